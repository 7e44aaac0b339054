/*
 * Converts between geographic coordinates and map tile indices for three projection codes. Code 1
 * uses spherical Mercator, code 2 uses ellipsoidal Mercator with an eccentricity term, and code 3
 * uses a grid obtained through OSGB36 and scaled by MapSource.OpenSpaceUpperBoundArray.
 * getMapTileFromCoordinates turns degrees into a tile row and column. getBoundingBoxFromMapTile
 * reverses this, calling tile2lon and tile2lat for the edges of one tile.
 */
package com.dornefen.maverick.util;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.util.constants.OpenStreetMapViewConstants;

public class MapUtil implements OpenStreetMapViewConstants {
	/**
	 * 
	 * @param aLatitude latitude in microdegrees (E6)
	 * @param aLongitude longitude in microdegrees (E6)
	 * @return map tile number
	 */
	public static int[] getMapTileFromCoordinates(final int aLatitude, final int aLongitude, final int aZoom, final int[] aUseAsReturnValue, final int aProjection) {
		// Microdegrees to degrees: 52520000 becomes 52.52.
		return getMapTileFromCoordinates(aLatitude / 1E6, aLongitude / 1E6, aZoom, aUseAsReturnValue, aProjection);
	}
	
	public static int[] getMapTileFromCoordinates(final double aLatitude, final double aLongitude, final int aZoom, final int[] aUseAsReturnValue, final int aProjection) {
		int [] OutData;
		// Reusing the caller's array avoids an allocation per call; it must hold the MAPTILE_LAT
		// and MAPTILE_LON indices. A projection code other than 1, 2 or 3 leaves the array
		// untouched.
		if(aUseAsReturnValue != null) {
			OutData=aUseAsReturnValue;
		} else {
			OutData=new int[2];
		}
		switch(aProjection){
			case 1:
				// At zoom 1 and latitude 0, tan 0 + 1/cos 0 = 1 and its log is 0, so Y = floor(1/2
				// * 2) = 1; longitude 0 likewise gives X = floor(180/360 * 2) = 1.
				OutData[MAPTILE_LAT] = (int) Math.floor((1 - (Math.log(Math.tan(Math.PI * aLatitude / 180) + 1 / Math.cos(Math.PI * aLatitude / 180)) / Math.PI)) / 2 * (1 << aZoom));  /* Y */
				OutData[MAPTILE_LON] = (int) Math.floor(((aLongitude + 180) / 360) * (1 << aZoom));  /* X */
				break;
			case 2:
				final double cEarth_e = Math.sqrt(272335601265./*E_squared*/) / 6378137;
				final double cLatitude_Rad = Math.PI * aLatitude / 180;
				// The isometric latitude is the spherical term minus a correction weighted by the
				// eccentricity, so Y differs from projection 1 at the same latitude.
				final double cIsometric_Latitude = (Math.log( (1.+ Math.sin(cLatitude_Rad))/(1.- Math.sin(cLatitude_Rad))) / 2)-(cEarth_e *Math.log((1+cEarth_e *Math.sin(cLatitude_Rad))/(1-cEarth_e *Math.sin(cLatitude_Rad)))/2) ;
				final double cTiles_At_Current_Zoom = 1 << aZoom;
				OutData[MAPTILE_LAT] = (int) Math.floor((cTiles_At_Current_Zoom/2) - (cIsometric_Latitude * cTiles_At_Current_Zoom / 2 / Math.PI));  /* Y */
				OutData[MAPTILE_LON] = (int) Math.floor(((aLongitude + 180) / 360) * (1 << aZoom));  /* X */
				break;
			case 3:
				{
					double[] OSRef=OSGB36.LatLon2OSGB(aLatitude, aLongitude);
					// The array is indexed by zoom minus OpenSpaceMinZoom, so a zoom below that
					// minimum throws ArrayIndexOutOfBoundsException. The first grid value is
					// subtracted from 1, so Y decreases as that value increases.
					OutData[MAPTILE_LAT] = (int) ((1 - (OSRef[0] / 1000000)) * MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom]); /* Y */
					OutData[MAPTILE_LON] = (int) (OSRef[1] / 1000000 * MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom]); /*  X */
				}
				break;
		}
		return OutData;
	}
	
	public static BoundingBoxE6 getBoundingBoxFromMapTile(final int[]aMapTile, final int aZoom, final int aProjection) {
		final int y=aMapTile[MAPTILE_LAT];
		final int x=aMapTile[MAPTILE_LON];
		if(aProjection == 3) {
			double[] LatLon0=OSGB36.OSGB2LatLon(((MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom] - y - 1)*1000000)/MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom], (x*1000000)/MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom]);
			double[] LatLon1=OSGB36.OSGB2LatLon(((MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom] - y - 1+1)*1000000)/MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom], ((x+1)*1000000)/MapSource.OpenSpaceUpperBoundArray[aZoom-MapSource.OpenSpaceMinZoom]);
			return new BoundingBoxE6(LatLon1[0], LatLon1[1], LatLon0[0], LatLon0[1]);
		} else {
			// The top edges of rows y and y+1 bound the tile north and south; columns x+1 and x
			// give east and west.
			return new BoundingBoxE6(tile2lat(y, aZoom, aProjection), tile2lon(x + 1, aZoom), tile2lat(y + 1, aZoom, aProjection), tile2lon(x, aZoom));
		}
	}

	private static double tile2lon(final int aX, final int aZoom) {
		// Zoom 2 has 4 columns, so column 1 starts at 1/4 * 360 - 180 = -90 degrees.
		return aX / Math.pow(2.0, aZoom) * 360.0 - 180;
	}

	private static double tile2lat(final int aY, final int aZoom, final int aProjection) {
		if(aProjection == 1) {
			final double n = Math.PI - ((2.0 * Math.PI * aY) / Math.pow(2.0, aZoom));
			// The constant converts radians to degrees; row 0 gives n = π and about 85.05 degrees,
			// the top edge of the map.
			return 57.29577951308232 * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
		} else {
			double FExct=Math.sqrt(272335601265./*E_squared*/) / 6378137;//0.0818191908352 Eccentricity
			int TilesAtZoom=1 << aZoom;
			// Starts from the spherical inverse of the row as the first guess for the iteration.
			double PreLat=(2*Math.atan(Math.exp( (aY-(TilesAtZoom/2))/(-1*(TilesAtZoom / (2*Math.PI)) ) ) )-(Math.PI/2));
			double degrees=(PreLat*180/Math.PI);
			double radians=(degrees/57.29577951308232);
			PreLat=radians;
			
			// Iterate the ellipsoidal latitude until it converges
			double Lat= Math.asin(1 - ((1 + Math.sin(PreLat)) * (Math.pow(((1 - Math.sin(PreLat) * FExct)), (FExct)))) / 
					(Math.exp(2 * (aY - (TilesAtZoom / 2)) / (-1 * (TilesAtZoom / (2 * Math.PI)) )) * Math.pow((1 + Math.sin(PreLat) * FExct), (FExct)) ) );
			double dif= Math.abs(PreLat-Lat);
			
			// Each pass feeds the previous latitude back in, stopping once successive values in
			// radians differ by less than 1e-7.
			while(dif>=0.0000001) {
				PreLat=Lat;
				Lat= Math.asin(1 - ((1 + Math.sin(PreLat)) * (Math.pow(((1 - Math.sin(PreLat) * FExct)), (FExct)))) /
						 (Math.exp(2 * (aY - (TilesAtZoom / 2)) / (-1 * (TilesAtZoom / (2 * Math.PI)) )) * Math.pow((1 + Math.sin(PreLat) * FExct), (FExct)) ) );
					dif= Math.abs(PreLat-Lat);
			}
			return (Lat*180/Math.PI);
		} 
	}
}
