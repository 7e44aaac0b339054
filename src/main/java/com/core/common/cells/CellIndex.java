package com.core.common.cells;

/**
 * The three word ordinals of a square: first, second and third word.
 */
public class CellIndex
{
  public final int first;
  public final int second;
  public final int third;

  public CellIndex(int first, int second, int third)
  {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
