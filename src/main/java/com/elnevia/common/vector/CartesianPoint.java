/*
 * Immutable triple of integer coordinates with no behaviour of its own.
 */
package com.elnevia.common.vector;

/** A point on the sphere the city index uses, in integer units. */
public final class CartesianPoint {
  public final int x;
  public final int y;
  public final int z;

  public CartesianPoint(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
