/*
 * Integer codes for latitude and longitude slots and for tile states, plus a compile-time debug
 * switch, shared by implementing classes.
 */
package com.dornefen.maverick.util.constants;

public interface OpenStreetMapViewConstants {
	public static final int MAPTILE_LAT = 0;
	public static final int MAPTILE_LON = 1;

	/**
	 * The three tile states use distinct values 0, 1 and 2.
	 */
	public static final int TILE_DOWNLOAD = 0;
	public static final int TILE_FOUND = 1;
	public static final int TILE_BLANK = 2;

	public static final boolean DEBUGMODE = false;

}
