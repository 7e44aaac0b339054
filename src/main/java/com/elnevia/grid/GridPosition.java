/*
 * Immutable column, row and distance with getters only; the distance is a long, as in CellEntry.
 */
package com.elnevia.grid;

/**
 * <p>
 * A grid cell and the distance of its first square.
 * </p>
 */
public final class GridPosition
{
  private final int column;
  private final int row;
  private final long distance;

  public GridPosition(int column, int row, long distance)
  {
    this.column = column;
    this.row = row;
    this.distance = distance;
  }

  public final long getDistance()
  {
    return distance;
  }

  public final int getColumn()
  {
    return column;
  }

  public final int getRow()
  {
    return row;
  }
}
