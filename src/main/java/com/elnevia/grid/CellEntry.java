/*
 * Unpacks one long from the cell table into the block distance, column and row through the static
 * decode. The constructor is private, so decode is the only way to get an entry.
 */
package com.elnevia.grid;

/**
 * <p>
 * One packed cell table entry, as WordListLoader.buildIndex writes it: the width before the cell
 * from bit 27, the column in bits 13-26 and the row in bits 0-12.
 * </p>
 */
final class CellEntry
{
  private final long distance;
  private final int column;
  private final int row;

  private CellEntry(long distance, int column, int row)
  {
    this.distance = distance;
    this.column = column;
    this.row = row;
  }

  /**
   * Example: width 3, column 5 and row 7 packed together decode to distance 3 * 1546 = 4638,
   * column 5, row 7. The unsigned shift keeps a set top bit from making the width negative.
   */
  static CellEntry decode(long value)
  {
    // The width counts sub-columns; each holds 1546 squares.
    return new CellEntry((value >>> 27) * 1546L, (int) ((value >>> 13) & 0x3FFF), (int) (value & 0x1FFF));
  }

  /**
   * @return the number of squares in the block before this cell
   */
  final long getDistance()
  {
    return distance;
  }

  final int getColumn()
  {
    return column;
  }

  final int getRow()
  {
    return row;
  }
}
