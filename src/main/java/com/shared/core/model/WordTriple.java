package com.shared.core.model;

import com.core.common.cells.CellIndex;

/**
 * The lattice point (x, y, z) the encoder unpacks; x, y and z are the first, second and third
 * word ordinals.
 */
public final class WordTriple extends CellIndex
{
  public WordTriple(int x, int y, int z)
  {
    super(x, y, z);
  }
}
