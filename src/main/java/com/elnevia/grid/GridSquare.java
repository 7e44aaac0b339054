/*
 * Immutable cell of the grid: a column and row, each 1/24 degree, plus a sub-column and sub-row
 * inside that cell and the row's sub-column count. It turns these into a rounded centre point or
 * rounded edge coordinates; each row splits into 1546 sub-rows, and each column into columnCount
 * sub-columns.
 */
package com.elnevia.grid;

import com.elnevia.common.LatLng;

/**
 * <p>
 * Represents a square on the elnevia grid.
 * </p>
 */
public final class GridSquare
{
  private final int column;
  private final int row;
  private final int subColumn;
  private final int subRow;
  /**
   * Sub-columns across this row's cell; longitude is divided by it, so it must not be zero.
   */
  private final int columnCount;

  public GridSquare(int column, int row, int subColumn, int subRow, int columnCount)
  {
    this.column = column;
    this.row = row;
    this.subColumn = subColumn;
    this.subRow = subRow;
    this.columnCount = columnCount;
  }

  public final LatLng toLatLng()
  {
    // Adds half a sub-cell to reach the centre, e.g. column 4320, subColumn 0, columnCount 1546
    // gives (4320 + 0.5/1546) / 24 - 180, about 0.0000135.
    final double longitude = ((this.column + (this.subColumn + 0.5) / columnCount) / 24.0)
        - 180.0;
    final double latitude = ((this.row + (this.subRow + 0.5) / 1546.0) / 24.0)
        - 90.0;
    return new LatLng(Encoder.roundCoordinate(latitude), Encoder.roundCoordinate(longitude));
  }

  public final double getSouth()
  {
    return Encoder.roundCoordinate(
        ((double) this.row + (this.subRow / 1546.0)) / 24.0
            - 90.0);
  }

  public final double getWest()
  {
    return Encoder.roundCoordinate(((double) this.column + ((double) this.subColumn / (double) columnCount)) / 24.0
        - 180.0);
  }

  /**
   * North and east use index + 1, so each equals the south or west edge of the next sub-cell.
   */
  public final double getNorth()
  {
    return Encoder.roundCoordinate(
        ((double) this.row + (((double) this.subRow + 1) / 1546.0)) / 24.0
            - 90.0);
  }

  public final double getEast()
  {
    return Encoder.roundCoordinate(
        ((double) this.column + (((double) this.subColumn + 1) / (double) this.columnCount)) / 24.0
            - 180.0);
  }
}
