/*
 * Holds one block of word entries as three parallel arrays of equal length, indexed together by
 * position.
 */
package com.elnevia.grid;

final class WordBlock
{
  public short[] wordIndices;
  public short[] rowIndices;
  public short[] weights;

  public WordBlock(short rowCount, short[] wordIndices, short[] rowIndices, short[] weights)
  {
    this.wordIndices = wordIndices;
    this.rowIndices = rowIndices;
    this.weights = weights;

  }
}
