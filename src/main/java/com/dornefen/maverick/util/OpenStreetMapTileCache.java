/*
 * Keeps recently used map tile bitmaps in an LRUMapTileCache whose capacity is chosen from the
 * screen size, and synchronizes get and put so several threads can share one cache.
 */
package com.dornefen.maverick.util;

import android.graphics.Bitmap;

import com.dornefen.maverick.Main;
import com.dornefen.maverick.util.constants.OpenStreetMapViewConstants;

/** Cache for map tiles. */
public class OpenStreetMapTileCache implements OpenStreetMapViewConstants {

	protected LRUMapTileCache mCachedTiles;

	// ===========================================================
	// Constructors
	// ===========================================================

	public OpenStreetMapTileCache() {
	    int size = 25;
	    
	    if (Main.screenH >=1000 || Main.screenW > 1000) {
	        size = 35;
	    }
	    
	    // The checks run in rising order so the larger one wins: an 1800-pixel-high screen first
	    // gets 35, then 100.
	    if (Main.screenH >=1700 || Main.screenW > 1700) {
	        size = 100;
	    }
		
		this.mCachedTiles = new LRUMapTileCache(size);
	}

	public synchronized Bitmap getMapTile(final String aTileURLString, final int[] aPoint) {
	    return mCachedTiles.get(aTileURLString, aPoint);
	}
	
	public synchronized void putTile(final String aTileURLString, final Bitmap aTile, final int[] aPoint){
		this.mCachedTiles.put(aTileURLString, aTile, aPoint);
	}
	
}
