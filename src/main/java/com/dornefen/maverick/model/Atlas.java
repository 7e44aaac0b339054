package com.dornefen.maverick.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Contains the details/code for
 * 	opening and reading a supported-
 * 	format database for tiles.
 * 
 */
public class Atlas {
	
	/**
	 * Stays null until a path longer than one character opens successfully.
	 */
	private SQLiteDatabase mDatabase = null;
	private String path = "";
	
	/** Opens tile database.
	 * 
	 * @return True if successful.
	 */
	public boolean openDatabase() {
		try {
			// With no usable path nothing is opened, so a still-null handle makes the next line
			// throw, and the catch returns false.
			if(isActive())
				mDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			return mDatabase.isOpen();
		} catch(Exception e) {
			// This clears the path and closes any old handle. The nested call cannot recurse,
			// because setPath returns early once the path is already empty.
			setPath("");
			e.printStackTrace();
			return false;
		}
	}
	
	public String getPath() {
		return path;
	}
	
	/** Sets the .sqlite file path.
	 *  (Reopens the database in process).
	 */
	public boolean setPath(String path) {
		// The comparison ignores case, so a path differing only in case counts as unchanged and
		// keeps the current handle.
		if(this.path.equalsIgnoreCase(path))
			return false;
		this.path = path;
		if(mDatabase != null && mDatabase.isOpen()) mDatabase.close();
		openDatabase();
		return true;
	}
	
	public boolean isActive() {
		// An empty or one-character path means no database.
		return path.length() > 1;
	}
	
	/** Returns whether a database tile exists
	 *  in the atlas.
	 * 
	 * @param pt The tile x,y.
	 * @param zoomLevel The zoom level.
	 * @return Whether tile exists.
	 */
	public boolean isTileExist(int[] pt, int zoomLevel) {
		boolean ret = false;
		// Opens lazily on first query; if opening fails the result is false.
		if(mDatabase != null || openDatabase()) {
			try {
				// The table stores zoom inverted as 17 minus zoomLevel, e.g. zoom 15 is z = 2. x
				// comes from index 1 and y from index 0 of pt.
				Cursor c = mDatabase.rawQuery("SELECT 1 FROM tiles WHERE " +
											  "x = " + pt[DataSource.MAPTILE_LON] 		+ " AND " +
											  "y = " + pt[DataSource.MAPTILE_LAT] 		+ " AND " +
											  "z = " + (17 - zoomLevel)					+ " " +
											  "LIMIT 1", null);
				if(c != null) {
					if(c.moveToFirst()) {
						ret = true;
						c.close();
					} else {
						c.close();
					}
				}
			} catch(Exception e) {}
		}
		return ret;
	}
	
	/** Returns a tile image from the database.
	 * 
	 * @param x The horizontal location.
	 * @param y The vertical location.
	 * @param zoomLevel The zoom level.
	 * @return Image bytes, null on failure.
	 */
	public byte[] getTile(int x, int y, int zoomLevel) {
		byte[] ret = null;
		// Any query failure is swallowed and null is returned.
		if(mDatabase == null) openDatabase();
		try {
			Cursor c = mDatabase.rawQuery("SELECT image FROM tiles WHERE " +
					  "x = " + x 		+ " AND " +
					  "y = " + y 		+ " AND " +
					  "z = " + (17 - zoomLevel) +	" " +
					  "LIMIT 1", null);
			if(c != null) {
				if(c.moveToFirst()) ret = c.getBlob(c.getColumnIndexOrThrow("image"));
				c.close();
			}
		} catch(Exception e) {}
		return ret;
	}
	
    protected void finalize() throws Throwable {
    	if(mDatabase != null) mDatabase.close();
        super.finalize();
    }
	
}
