package com.elnevia.grid;

/**
 * <p>
 * Provides methods for lookups on the grid for a given language. This can be
 * obtained from a {@link WordIndex} instance.
 * </p>
 */
public interface PositionLookup
{
  /**
   * <p>
   * Gets the distance from the first word on the grid to the word indicated by the position in column and row coordinates.
   * </p>
   *
   * @param column the column value for the position
   * @param row    the row value for the position
   * @return the distance from the first word to the one at the given grid position
   */
  long distance(int column, int row);

  /**
   * <p>
   * Performs a lookup of the position at the given distance from the first word in column, row, and distance coordinates,
   * and then returns the result.
   * </p>
   *
   * @param distance the distance from the first word
   * @return the column, row and distance, or null if the distance is out of range
   */
  GridPosition locate(long distance);
}
