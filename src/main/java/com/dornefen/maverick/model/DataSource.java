/*
 * Describes one tile source and builds the local file path and the download URL for each of its
 * tiles. The constructor finds the row in the given definition table whose first column matches
 * the folder. It copies that row's fields, lets a mapserver.txt file under the source folder
 * override them, and otherwise switches to per-zoom tile sizes when the URL template holds
 * {openspace}. Tile ids are two-element int arrays read through MAPTILE_LAT and MAPTILE_LON.
 * getTileURLString replaces template placeholders using the quadkey, bbox, flipped-row and
 * OpenSpace helpers. The static helpers turn tile coordinates into millionths of a degree.
 */
package com.dornefen.maverick.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dornefen.maverick.Main;
import com.dornefen.maverick.PreferencesFromXml;
import com.dornefen.maverick.util.Utils;

import java.io.File;
import java.util.Locale;

/** This class represents a particular map source.
 * 	Also provides functionality for calculating a
 * 	particular tile's location.
 * 
 */
public class DataSource {
	/**
	 * Index 0 of a tile id holds the row (y) and index 1 holds the column (x), so every path and
	 * URL builder reads x from MAPTILE_LON and y from MAPTILE_LAT.
	 */
	public static final int MAPTILE_LAT = 0;
	public static final int MAPTILE_LON = 1;
	
	public String name = "";
	public String folder = "";
	public String IMAGE_FILENAMEENDING = "png";
	public String BASEURL = "~/{z}/{x}/{y}";
	public int ZOOM_MAXLEVEL = 20;
	public int ZOOM_MINLEVEL = 0;
	public int MAPTILE_SIZEPX = 256;
	public int PROJECTION = 1;
	
	/**
	 * Null unless the credential branch in the constructor finds both a login and a password; it
	 * then holds base64 of "login:pass" without line wraps.
	 */
	protected String mAuthString = null;
	protected String region = "";
	public String type;
	public boolean isMap;
	
	/**
	 * Set only by the four-argument constructor; the no-argument constructor leaves it null.
	 */
	private File root;
	
	/** Creates a datasource for an overlay.
	 */
	public DataSource() {
	}
	
	/** Creates a datasource for a map and takes info
	 * 	from the map array of parameters.
	 * 
	 * @param ctx Prompts for auth info if necessary.
	 * @param aFolder The name of the map/overlay source.
	 * @param maps The array of map definitions.
	 * @param type The type ("tiles" or "overlays").
	 */
	@SuppressLint("NewApi") public DataSource(Context ctx,
											  String aFolder,
											  String[][] maps,
											  String type) {
		root = Utils.getRootFolder();
		folder = aFolder;
		name=aFolder;
		this.type = type;
		isMap=type.equals(MapSource.TYPE);
		// Table columns are: 0 folder, 1 display name, 2 region, 3 URL template, 4 extension, 5
		// max zoom, 6 projection. When no row matches, name stays the folder and the field
		// defaults remain. A non-numeric zoom or projection column throws out of the constructor.
		for(int i=0; i<maps.length; i++) {
			if(maps[i][0].equalsIgnoreCase(aFolder)) {
				this.name = maps[i][1];
				region = maps[i][2];
				BASEURL = maps[i][3];
				IMAGE_FILENAMEENDING = maps[i][4];
				ZOOM_MAXLEVEL = Integer.parseInt(maps[i][5]);
				PROJECTION = Integer.parseInt(maps[i][6]);
				
				// An exact, case-sensitive test, unlike the case-insensitive row match above.
				if(aFolder.equals("NearMap Australia")) {
					SharedPreferences sp =
							PreferenceManager.getDefaultSharedPreferences(ctx);
					
					// This local shadows the name field, which keeps the display name from the
					// table.
					String name=sp.getString("nearmap_login", "");
					String pass=sp.getString("nearmap_pass", "");
					
					// With either value empty, a dialog offers a button that opens the preferences
					// screen, and mAuthString stays null for this instance.
					if(name.length()>0 && pass.length()>0) {
						mAuthString = Base64.encodeToString((name + ":" + pass).getBytes(), Base64.NO_WRAP);
					} else {
						new AlertDialog.Builder(ctx)
							.setTitle("Login required")
							.setMessage("Please enter login information for NearMap.")
							.setPositiveButton("Settings", new DialogInterface.OnClickListener() { 
								@Override public void onClick(DialogInterface dialog, int whichButton) {
									ctx.startActivity(new Intent(ctx, PreferencesFromXml.class));
								}
							})
							.show();
					}
				}
				// Only the first matching row is used.
				break;
			}
		}
		
		// The first line is split on '|' as url|extension|maxzoom|projection, for example
		// root/Maverick/tiles/Mapnik/mapserver.txt. An empty file, missing fields or bad numbers
		// are swallowed, and the table values stay.
		File f = new File(root + "/Maverick/" + type + "/" + folder + "/" + "mapserver.txt");
		if(f.exists()) {
			try {
				String[] param = Utils.getFileContentsAsList(f).get(0).split("\\|");
				// The numbers are read first, so a malformed line leaves the table's values whole.
				int maxZoom = Integer.parseInt(param[2].trim()), projection = Integer.parseInt(param[3].trim());
				BASEURL 			= param[0].trim();
				IMAGE_FILENAMEENDING = param[1].trim();
				ZOOM_MAXLEVEL 		= maxZoom;
				PROJECTION 			= projection;
				// Returning here skips the {openspace} check, so a template read from the file
				// keeps a 256 px tile size and a minimum zoom of 0.
				return;
			} catch(Exception ex) {}
		}
		
		if(BASEURL.contains("{openspace}")) {
			// override default OpenSpace values
			// when it is applicable
			MAPTILE_SIZEPX = -1;
			ZOOM_MINLEVEL = OpenSpaceMinZoom;
		}
	}
	
    /**
     * Longitude in millionths of a degree: tile_x=1 at zoom 1 gives 0.5*360-180 = 0, and tile_x=0
     * gives -180000000. The float step limits precision to about seven significant digits before
     * scaling.
     */
    public static long TileToWorldPosX(double tile_x, int zoom) {
        float x;
        double unit = 1 / Math.pow(2, zoom);
        double relative_x = tile_x * unit;
        x = (float)(relative_x * 360 - 180);
        return (long)(1E6 * x);
    }
    
    /** Generates absolute(?) filesystem path to tile
     * 
     * @param tileID x,y id of the tile.
     * @param zoomLevel Map zoom level.
     * @param folder Derived source folder.
     * @return Filepath.
     */
	public String getTileFileString(int[] tileID, int zoomLevel, String folder) {
		// The caller's folder picks the type directory and this.folder picks the source. For
		// example, x=10, y=12 at zoom 5 with png gives
		// root/Maverick/tiles/Mapnik/5/10/12.png.tile.
		return root + "/Maverick/" + folder + "/" +
						this.folder		+ "/" +
						zoomLevel		+ "/" +
						tileID[MAPTILE_LON]		+ "/" +
						tileID[MAPTILE_LAT]		+ "." +
						IMAGE_FILENAMEENDING + ".tile";
	}
	
	/** Generates URL of the tile.
	 * 
	 * @param tileID x,y tile id.
	 * @param zoomLevel Zoom level of the map.
	 * @return The tile URL.
	 */
	public String getTileURLString(int[] tileID, int zoomLevel) {
		// String.replace swaps every occurrence. A template without a given placeholder skips its
		// helper, so quadkey, bbox and OpenSpace work is only done when needed.
		String s = BASEURL;
		if(s.contains("{z}"))			s = s.replace("{z}", "" + zoomLevel);
		if(s.contains("{x}")) 			s = s.replace("{x}", "" + tileID[MAPTILE_LON]);
		if(s.contains("{y}")) 			s = s.replace("{y}", "" + tileID[MAPTILE_LAT]);
		if(s.contains("{ln}"))			s = s.replace("{ln}", Main.mapLanguage);
		// Yields 0..15 for non-negative ids; x=5, y=6 gives 1 + 2*4 = 9.
		if(s.contains("{w}")) 			s = s.replace("{w}", "" + (tileID[MAPTILE_LON] % 4 + 
																   tileID[MAPTILE_LAT] % 4 * 4));
		if(s.contains("{quadkey}")) 	s = s.replace("{quadkey}", encodeQuadTree(tileID, zoomLevel));
		if(s.contains("{bbox}"))    	s = s.replace("{bbox}", bbox(tileID, zoomLevel));
		if(s.contains("{nzy}"))			s = s.replace("{nzy}", String.valueOf(nzy(tileID, zoomLevel)));
		if(s.contains("{openspace}")) 	s = s.replace("{openspace}", OpenSpace(tileID, zoomLevel));
		return s;
	}
	
	/**
	 * Counts rows from the bottom instead of the top: at zoom 3, y=2 becomes 7-2 = 5.
	 */
	private int nzy(int[] tileID, int zoom) {
		return ((1 << zoom)-1) - tileID[MAPTILE_LAT];
	}
	
	/**
	 * Inverse Mercator, atan(sinh(pi - 2*pi*y/2^zoom)), in millionths of a degree. tile_y=1 at
	 * zoom 1 gives 0, and tile_y=0 gives about 85.05 degrees.
	 */
	public static long TileToWorldPosY(double tile_y, int zoom) {
        float y;
        double unit = 1 / Math.pow(2, zoom);
        double relative_y = tile_y * unit;
        double rad_lat_asinh = Math.sinh(Math.PI - 2 * Math.PI * relative_y);
        y = (float)(180.0 / Math.PI * Math.atan(rad_lat_asinh));
        return (long)(1E6 * y);
	}
    
    /**
     * Half the projected world width is pi times this radius, about 20037508.34 metres.
     */
    private final static double 	EarthRadius 		= 6378137;
    
    /**
     * Edges in metres from a top-left origin, with rows growing downward. At zoom 1, x=1, y=0:
     * tileSize=pi*R, so minx=0, maxx=pi*R, miny=0 and maxy=pi*R.
     */
    private CharSequence bbox(int[] tileID, int zoom) {
		double[] TILE_ORIGIN = {-shpereDist(EarthRadius), shpereDist(EarthRadius)};
		
		int x = tileID[MAPTILE_LON], y = tileID[MAPTILE_LAT];
		double tileSize = 2 * shpereDist(EarthRadius) / Math.pow(2.0, zoom);
		
		double minx = TILE_ORIGIN[0] + (x * tileSize);
		double maxx = TILE_ORIGIN[0] + ((x + 1) * tileSize);
		double miny = TILE_ORIGIN[1] - ((y + 1) * tileSize);
		double maxy = TILE_ORIGIN[1] - ((y * tileSize));
		
    	// Locale.US keeps '.' as the decimal separator on every device; %f prints six decimals.
    	return String.format(Locale.US, GEOSERVER_FORMAT, minx, miny, maxx, maxy);
    }

    private static final String GEOSERVER_FORMAT = "BBOX=%f,%f,%f,%f";

	private double shpereDist(double earthRadius2) {
		return Math.PI * earthRadius2;
	}
	
	/**
	 * Each digit is the x bit plus twice the y bit, filled from the last digit back. x=3, y=5 at
	 * zoom 3 gives "213", zoom 0 gives an empty string, and a negative zoom throws
	 * NegativeArraySizeException.
	 */
	private String encodeQuadTree(int[] tileID, int zoomLevel) {
    	
		int tilex = tileID[MAPTILE_LON];
		int tiley = tileID[MAPTILE_LAT];
		
		char[] NUM_CHAR = {'0','1','2','3'};
		int num;
		char[] tileNum2 = new char[zoomLevel];
		for (int i = zoomLevel-1; i >= 0; i--) {
		   num = (tilex%2) | ((tiley%2) << 1);
		   tileNum2[i] = NUM_CHAR[num];
		   tilex = tilex >> 1;
		   tiley = tiley >> 1;
		}
		
		return new String(tileNum2);
    	
    }
	
	/**
	 * Below zoom 6 this returns "~". Above zoom 16 the array index overruns. At zoom 6 the step is
	 * 1000000/2 = 500000, so x=1, y=0 gives BBOX=500000,500000,1000000,1000000 and a width of 200,
	 * since layer 2500 is not below 5.
	 */
	private String OpenSpace(int[] tileID, int zoomLevel) {
		if(zoomLevel < OpenSpaceMinZoom)
			return "~";
		else {
			int million = 1000000/getTileUpperBoundOS(zoomLevel);
			return "LAYERS=" + OpenSpaceLayersArray[zoomLevel - OpenSpaceMinZoom] + "&SRS=EPSG%3A27700&" +
					   "BBOX="	+ tileID[MAPTILE_LON] * million 	+ "," + 
					   		"" 	+ (getTileUpperBoundOS(zoomLevel) - 1 - tileID[MAPTILE_LAT]) * million	+ "," + 
					   		"" 	+ (tileID[MAPTILE_LON] + 1) * million				+ "," + 
					   		"" 	+ (getTileUpperBoundOS(zoomLevel) - 1 - tileID[MAPTILE_LAT] + 1) * million + "&" +
					   "WIDTH="	+ ((OpenSpaceLayersArray[zoomLevel - OpenSpaceMinZoom] < 5) ? 250 : 200) 	+ "&" +
					   "HEIGHT=" + ((OpenSpaceLayersArray[zoomLevel - OpenSpaceMinZoom] < 5) ? 250 : 200) + "";
		}
	}

	/**
	 * Both arrays are indexed by zoom - OpenSpaceMinZoom and must keep the same 11 entries,
	 * covering zooms 6 to 16.
	 */
	public static final int[] OpenSpaceUpperBoundArray = {2,5,10,25,50,100,200,500,1000,2000,4000};
	public static final int[] OpenSpaceLayersArray = {2500,1000,500,200,100,50,25,10,5,2,1};

	public int getTileUpperBoundOS(int zoomLevel) {
		return OpenSpaceUpperBoundArray[zoomLevel - OpenSpaceMinZoom];
	}
	
	/**
	 * For the -1 marker the size is 250 at zooms 15 and 16, where the layers are 2 and 1, and 200
	 * at the other zooms from 6 up.
	 */
	public int getTileSize(int zoomLevel) {
		int ret = 0;
		
		switch(MAPTILE_SIZEPX) {
			default:
				ret = MAPTILE_SIZEPX;
				break;
			case -1:
				ret = (OpenSpaceLayersArray[zoomLevel - OpenSpaceMinZoom] < 5) ? 250 : 200;
				break;
		}

		return ret;
	}
	
	/**
	 * Also copied into ZOOM_MINLEVEL for {openspace} templates.
	 */
	public static final int OpenSpaceMinZoom = 6;

	public int getMinZoom() {
		return ZOOM_MINLEVEL;
	}
	
	public String getAuthString() {
		return mAuthString;
	}
	
}
