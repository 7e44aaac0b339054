package com.dornefen.maverick.model;

/** Represents a saved tile,
 * 	comparable by x,y,z coords.
 * 
 */
public class MarkedBlock {
    public int x, y, z;
    
    /** Creates a marked block.
     * 
	 * @param newx Horizontal tile number.
	 * @param newy Vertical tile number.
	 * @param newz Tile zoom level.
	 */
	public MarkedBlock(int newx, int newy, int newz) {
		x = newx;
		y = newy;
		z = newz;
	}
	
	/** Creates a marked block.
	 * 
	 * @param line A line in x,y,z form.
	 */
	public MarkedBlock(String line) {
		// Needs at least three comma-separated integers with no spaces. Extra fields are ignored,
		// and fewer or non-numeric fields throw.
		String[] xy = line.split(",");
		x = Integer.valueOf(xy[0]);
		y = Integer.valueOf(xy[1]);
		z = Integer.valueOf(xy[2]);
	}
	
	/** Checks if block coordinates match x.y.z
	 * 
	 * @param x2 X coord.
	 * @param y2 Y coord.
	 * @param z2 Zoom coord.
	 * @return True if matches.
	 */
	public boolean matches(int x2, int y2, int z2) {
		return x == x2 && y == y2 && z == z2;
	}
	
	/**
	 * Comparison goes through these methods, because equals and hashCode are not overridden.
	 */
	public boolean matches(MarkedBlock t) {
		return x == t.x && y == t.y && z == t.z;
	}
	
	public String toString() {
		return this.getClass().getName() + ' ' + x + ' ' + y + ' ' + z;
	}
	
	/** Returns block coords as an x,y,z line.
	 * 
	 * @return x,y,z.
	 */
	public CharSequence line() {
		// Produces the exact format the String constructor reads back.
		return x + "," + y + "," + z;
	}
}
