/*
 * Immutable holder of three int ordinals, with no checks on their range.
 */
package com.elnevia.grid;

/**
 * The three word ordinals of a square: first, second and third word. The encoder unpacks them as
 * the lattice point (x, y, z).
 */
public final class WordTriple
{
  public final int first;
  public final int second;
  public final int third;

  public WordTriple(int first, int second, int third)
  {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
