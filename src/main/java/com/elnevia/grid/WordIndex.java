/*
 * Converts between grid cells and a linear distance used by the encoder, per language. buildIndex
 * in WordListLoader fills the three tables through the setters, and each language supplies an
 * order of blocks. distance and locate walk that order, summing block weights scaled by 1546
 * before adding the offset inside a block. All setters must run before either lookup.
 */
package com.elnevia.grid;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * An index which can be used for doing 3 word address lookups
 * through a PositionLookup view.
 * </p>
 */
public final class WordIndex
{
  /**
   * Per block, the summed row width times weight of its entries; times 1546 this is the block's
   * span of distance.
   */
  private long[] cellWeights;
  /**
   * Per block, packed entries: the running width before the entry from bit 27 up, the column from
   * bit 13, the row in the low 13 bits.
   */
  private long[][] cellTable;
  /**
   * Entries packed as row << 42, column << 28, block << 18 plus position in the block, sorted by
   * value.
   */
  private long[] sortedIndex;
  Map<String, short[]> wordsByLanguage = new HashMap<>();

  private static long cellWidth(int row)
  {
    return (long) Math.max(1, Math.floor(1546.0
        * Math.cos(((row + 0.5) / 24.0 - 90.0) / 180.0 * Math.PI)));
  }

  public final long distance(short[] words, int column, int row)
  {
    // The key uses the same row and column bit positions as the sortedIndex entries; the found
    // entry gives the starting column, block and position.
    int i = GridUtils.search(sortedIndex, ((long) column << 28) + ((long) row << 42) + 183500800L);
    long l = sortedIndex[i];
    int column1 = (int) ((l & 0x3fff0000000L) >> 28);
    int wordBlockIndex = (int) ((l & 0xffc0000L) >> 18);
    int wordIndexInBlock = (int) (l & 0x3ffffL);
    CellEntry ix = CellEntry.decode(cellTable[wordBlockIndex][wordIndexInBlock]);

    long distToBlockStart = ix.getDistance();

    // Sums the weights of blocks that come before this one in the language order; if the block is
    // absent, every listed block is summed.
    long distToWordBlock = 0;
    for (int i1 : words)
    {
      if (wordBlockIndex == i1) break;
      distToWordBlock += cellWeights[i1];
    }

    // Preceding blocks' weight times 1546, plus the entry's stored distance, plus whole cells
    // between the entry's start column and this column, each 1546 times the row width.
    return distToWordBlock * 1546L + distToBlockStart
        + (1546L * cellWidth(row) * (column - column1));
  }

  public final PositionLookup forLanguage(String lang)
  {
    return new LanguageView(this, lang);
  }

  public final GridPosition locate(short[] words, long distance)
  {
    // Distances past this bound give null, which Encoder.decode passes on as null.
    if (distance > 56764364751359L)
    {
      return null;
    }
    else
    {
      long remaining = distance;
      short block = 0;
      // Subtracts each block's span in language order until the remainder falls inside one; if
      // none does, the last block and its leftover remainder are used.
      for (int blockIndex = 0; blockIndex < words.length; blockIndex++)
      {
        block = words[blockIndex];
        long blockWeight = (cellWeights[block] * 1546L);
        if (blockWeight > remaining)
        {
          break;
        }
        remaining -= blockWeight;
      }

      // Distance at which the chosen block starts.
      long position = distance - remaining;

      // Moves the in-block width to the distance bits of cellTable entries so the search finds the
      // entry covering it.
      long key = (remaining / 1546L << 27) + 70770688L + 4319L;
      int index = GridUtils.search(cellTable[block], key);
      CellEntry ix = CellEntry.decode(cellTable[block][index]);
      long distFromBlockStart = remaining - ix.getDistance();
      int roww = ix.getRow();
      long scale = cellWidth(roww) * 1546L;
      // Whole cells past the entry's start, e.g. width 1546 gives a scale of 1546 * 1546 =
      // 2390116, so 5000000 past the entry gives colw 2.
      int colw = (int) (distFromBlockStart / scale);
      long colb = scale * colw + ix.getDistance();
      // The third value is where that cell's distance starts; Encoder.decode subtracts it to get
      // sub-column and sub-row.
      return new GridPosition(colw + ix.getColumn(), ix.getRow(), position + colb);
    }
  }

  /**
   * A repeated language code replaces the earlier block order.
   */
  public final void putLanguage(String lang, short[] words)
  {
    wordsByLanguage.put(lang, words);
  }

  public final void setCellWeights(long[] cellWeights)
  {
    this.cellWeights = cellWeights;
  }

  public final void setCellTable(long[][] cellTable)
  {
    this.cellTable = cellTable;
  }

  public final void setSortedIndex(long[] sortedIndex)
  {
    this.sortedIndex = sortedIndex;
  }
}
