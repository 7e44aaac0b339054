/*
 * Static helpers shared across the app. They format durations, distances, speeds, altitudes and
 * coordinates for display, using the unit and format codes declared at the top. They parse
 * coordinate text into signed decimal degrees and read or write plain text files. convertTrack
 * streams a GPX file line by line into a KML gx:MultiTrack, while writeHeaderGPX and
 * writeTrackPoint produce GPX text for a caller to assemble. The coordinate formatters reuse the
 * DecimalFormat instances held in Main when those are set; otherwise they build their own with a
 * dot decimal separator.
 */
package com.dornefen.maverick.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornefen.maverick.Main;
import com.dornefen.maverick.R;
import com.dornefen.maverick.model.TrackPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * All members are static; the only shared state is the constant tables here and the format objects
 * read from Main.
 */
public class Utils {
	/**
	 * Altitude value that marks a Location as a segment break rather than a real fix;
	 * isLocationSeparator tests for it by exact equality.
	 */
	public static final double SEGMENT_FAKE_ALT = 9999999.;

	/**
	 * Track format codes; each value also indexes aTrackExt, so TRACK_KML (1) maps to the kml
	 * extension.
	 */
	public static final int TRACK_GPX = 0, TRACK_KML = 1;
	/**
	 * Distance unit codes read by metersToString, metersToStringShort and metersAltToString; any
	 * other value yields the text wrong format.
	 */
	public static final int UNITS_DIST_METERS = 0, 
							UNITS_DIST_IMPER = 1, 
							UNITS_DIST_NM = 2;
	/**
	 * Speed unit codes read by getNiceSpeed and speedToStr.
	 */
	public static final int UNITS_SPD_KMH = 0, UNITS_SPD_MPH = 1, UNITS_SPD_KNOTS = 2;

	/**
	 * Coordinate display formats for getNiceLocation; the first three go through getNiceLatitude
	 * and getNiceLongtitude, the last three through jcoord grid conversions.
	 */
	public static final int LOCATION_FMT_DDM = 0, 
			LOCATION_FMT_DDMS = 1, 
			LOCATION_FMT_DD = 2, 
			LOCATION_FMT_UMT = 3,
			LOCATION_FMT_EASTNORTH = 4,
			LOCATION_FMT_GRIDREF = 5;

	
	
	public final static String sD = "º";
	/**
	 * File extensions indexed by the TRACK_ codes; convertTrack uses this to name its output file.
	 */
	public static String[] aTrackExt = {"gpx", "kml"};
	
	/**
	 * Slot indices into an array of displayed values; IND_LAST equals the highest index, so an
	 * array of IND_LAST + 1 entries holds every slot.
	 */
	public final static int IND_LAT = 0, IND_LON = 1, IND_ALT = 2, IND_FIX = 3,
							IND_SAT = 4, IND_ACC = 5, IND_SPEED = 6,
							IND_BEARING = 7, IND_ORIENT = 8, IND_PITCH = 9, 
							IND_SUNRISE = 10, IND_SUNSET = 11, 
							IND_UTM_EAST = 12, IND_UTM_NORTH = 13, IND_UTM_ZONE = 14,
							IND_OSGB_GRID = 15, IND_OSGB_EAST = 16, IND_OSGB_NORTH = 17,
							IND_DISTANCE = 18, IND_ETT = 19, IND_TIMER_DISTANCE = 20, 
							IND_TIMER_AVG_SPEED = 21, 
							IND_LAST = 21; // last element of array
	
    /**
     * Compass names for 45 degree sectors; the ninth entry repeats N so bearings from 337.5 to 360
     * wrap back to north in getNiceDirection.
     */
    private static String[] mDirs = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
	
	
	
	/**
	 * Shows a dialog with the limits message and two buttons, each of which opens its address
	 * through an ACTION_VIEW intent started from ctx.
	 */
	public static void liteVersion(final Context ctx) {
		new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.lite_limits))
		.setPositiveButton("Get Pro version",
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	ctx.startActivity(
			            		new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornefen.maverick.full")));
				    }
				})
		.setNeutralButton("Visit website", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ctx.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/maverick.php")));
		            }    				
		}).show();
	}

	
	
    /**
     * Line ending appended by the track writers below, so exported files use CRLF line breaks.
     */
    static protected String cr = "\r\n";
	/**
	 * Opening of a GPX root element declaring the 1.1 namespace, kept as one string.
	 */
	public static final String sHeaderGPX ="<gpx version=\"1.0\" creator=\"Maverick - http://www.app-vendor.example\" \n" +
	" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" " +
	"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n";
    
	/**
	 * Formats a duration as h:mm:ss.t, with unpadded hours that wrap at 24; 3723456 ms gives
	 * tenths 4, seconds 3, minutes 2 and hours 1, so 1:02:03.4.
	 */
	public static String millisecondsToString(long milliseconds) {
	    int hours, minutes, seconds, tenths;

	    // Tenths come from the leftover milliseconds and are truncated, so 999 ms gives 9.
	    tenths = (int) ((milliseconds % 1000) / 100);
	    
	    seconds = (int) ((milliseconds / 1000) % 60);
	    minutes	= (int) ((milliseconds / (1000 * 60)) %60);
	    // The modulo drops whole days, so 25 hours prints as 1.
	    hours	= (int) ((milliseconds / (1000 * 60 *60)) % 24);
	    
	    String milisec = Integer.toString(tenths);
	    String sec = ((seconds < 10) ? "0" : "") + seconds;
	    String min = ((minutes < 10) ? "0" : "") + minutes;
	    String hr = Integer.toString(hours);
	    
	    return hr + ":" + min + ":" + sec + "." + milisec;
	}
    
    
	/**
	 * Capitalises the first character and then turns every underscore into a space, so first_name
	 * becomes First name. An empty string skips the capitalising step and comes back empty; null
	 * throws at the equals call.
	 */
	public static String firstUpper(String input){
		String ss = input;
		if (!input.equals(""))
			ss = input.substring(0,1).toUpperCase()+input.substring(1);
		
		return ss.replace("_", " ");
	}
    
	/**
	 * Gives hours and zero-padded minutes only, with seconds dropped rather than rounded: 3599999
	 * ms gives 0:59.
	 */
	public static String millisecondsToStringM(long milliseconds) {
	    int hours, minutes;

	    minutes	= (int) ((milliseconds / (1000 * 60)) %60);
	    hours	= (int) ((milliseconds / (1000 * 60 *60)) % 24);
	    
	    
	    String min = ((minutes < 10) ? "0" : "") + minutes;
	    String hr = Integer.toString(hours);
	    
	    return hr + ":" + min;
	}

	
		
	
	/**
	 * Brings an angle in degrees into -180..180 by adding or removing whole turns, so 370 becomes
	 * 10 and -190 becomes 170; exactly 180 and -180 are returned unchanged. Each loop pass moves
	 * one turn, so very large inputs loop many times.
	 */
	public static float normAngle(float diff) {
		while ( diff < -180 )
			diff += 360;
		while ( diff > 180 )
			diff -= 360;
			
		return diff;
	}
	/**
	 * Signed shortest turn from lastDirection to curSetPoint: from 350 to 10 the raw difference of
	 * -340 normalises to +20.
	 */
	public static float calcNormDiff(float lastDirection, float curSetPoint) {
		float diff = curSetPoint - lastDirection;
		
		diff = normAngle(diff);
		return diff;
	}

	/*
	 * Утилитные функции для работы с веб-адресами, HTML-сущностями
	 */
	
	public static String trimWebSite(String url) {
		if (url == null)
	    	return "";
	    String site = url; 
	    site = site.replace("http://", "");
	    if (site.endsWith("/"))
	    	site = site.substring(0, site.length()-1);
	    return site;
	}
	
	/**
	 * "&amp;" is decoded last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
	 */
	public static String decodeHTML(String s) {
		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&").replace("&euro;", "€");
	}

	
	
	/**
	 * Formats as hh:mm:ss with every field padded to two digits and hours wrapping at 24; 45296000
	 * ms gives 12:34:56.
	 */
	public static String millisecondsToStringSec(long milliseconds) {
	    int hours, minutes, seconds, milisec;

	    milisec = (int) (milliseconds % 1000) / 10;
	    seconds = (int) ((milliseconds / 1000) % 60);
	    minutes	= (int) ((milliseconds / (1000 * 60)) %60);
	    hours	= (int) ((milliseconds / (1000 * 60 *60)) % 24);
	    
	    String sec = ((seconds < 10) ? "0" : "") + seconds;
	    String min = ((minutes < 10) ? "0" : "") + minutes;
	    String hr	  = ( (hours < 10) ? "0" : "")+ hours;
	    
	    
	    return hr + ":" + min + ":" + sec;
	}


	/*
	 * Возвращает человеко-читаемый блок таймера 
	 */
	public static String getNiceLastTime(long when) {
		// Returns the time elapsed since the epoch-millisecond value when, in the largest unit
		// whose whole count is non-zero.
		String strLast = "";
		Date now = new Date();
		long diff = now.getTime() - when;
		// A when later than now returns the empty string.
		if(diff < 0)
			return strLast;
		long diffSeconds = diff / 1000;
		long diffMinutes = diff / (60 * 1000);
		long diffHours = diff / (60 * 60 * 1000);
		long diffDays = diff / (24 * 60 * 60 * 1000);

		// Each unit is truncated, so 90 minutes shows as 1 h and 47 hours as 1 d.
		if (diffDays > 0)
			strLast = "" + diffDays + " d";
		else if (diffHours > 0)
			strLast = "" + diffHours + " h";
		else if (diffMinutes > 0)
			strLast = "" + diffMinutes + " m";
		else
			strLast = "" + diffSeconds + " s";
		return strLast;
	}
	
	/**
	 * Turns metres into display text, switching to the larger unit past a threshold. Metres under
	 * 1000 are truncated to whole metres, so 999.9 gives 999 m and 1500 gives 1.5 km.
	 */
	public static String metersToString(double dist, int fmt) {
		String s = "";
		// This format uses the default locale's symbols, so the decimal separator may be a comma,
		// unlike the coordinate formatters below.
		DecimalFormat df = new DecimalFormat("0.0"); 
		
		switch (fmt) {
		case UNITS_DIST_METERS:
			if (dist < 1000)
				s = (int)dist + " m";
			else
				s = df.format(dist / 1000.) + " km";
			break;
		// Under 100 m the result is in yards at about 1.094 per metre, so 50 m gives 54 yrd; from
		// 100 m it is in miles, so 1609.344 m gives 1.0 mi.
		case UNITS_DIST_IMPER:
			if (dist < 100)
				s = (int)(dist*1.094f) + " yrd";
			else
				s = df.format(dist / 1609.344) + " mi";
			break;

		// Under 1000 m this branch also shows yards, so 900 m gives 984 yrd; above that it divides
		// by 1852, so 3704 m gives 2.0 nmi.
		case UNITS_DIST_NM:
			if (dist < 1000)
				s = (int)(dist*1.094f) + " yrd";
			else
				s = df.format(dist / 1852.f) + " nmi";
			break;			
		default: s = "wrong format"; break;
		}

		return s;
	}
	
	
	/**
	 * Same branches and thresholds as metersToString, with the unit written straight after the
	 * number, as in 1.5km.
	 */
	public static String metersToStringShort(double dist, int fmt) {
		String s = "";
		DecimalFormat df = new DecimalFormat("0.0");
		
		switch (fmt) {
		case UNITS_DIST_METERS:
			if (dist < 1000)
				s = (int)dist + "m";
			else
				s = df.format(dist / 1000.) + "km";
			break;
		case UNITS_DIST_IMPER:
			if (dist < 100)
				s = (int)(dist*1.094f) + "yrd";
			else
				s = df.format(dist / 1609.344) + "mi";
			break;

		case UNITS_DIST_NM:
			if (dist < 1000)
				s = (int)(dist*1.094f) + "yrd";
			else
				s = df.format(dist / 1852.f) + "nmi";
			break;			
		default: s = "wrong format"; break;
		}

		return s;
	}
	
	/**
	 * Altitude is truncated toward zero. Metres are shown as they are; the imperial and nautical
	 * codes both give feet through metersToFeet, so 10 m gives 32 ft.
	 */
	public static String metersAltToString(double alt, int fmt) {
		String s = "";
		
		switch (fmt) {
		case UNITS_DIST_METERS:
			s = (int)(alt) + " m";
			break;
		case UNITS_DIST_IMPER:
			s = (int)(Utils.metersToFeet(alt)) + " ft";
			break;
		case UNITS_DIST_NM:
			s = (int)(Utils.metersToFeet(alt)) + " ft";
			break;
		default: s = "wrong format"; break;
		}
		
		
		return s;
	}

	
    /**
     * Formats the magnitude with the DDM, DDMS or DD helper, with any other code falling back to
     * DD, then appends the hemisphere from the sign. Only positive values get N, so exactly 0.0
     * gets S.
     */
    public static String getNiceLatitude(double loc, int locationFmtDd) {
    	StringBuilder sb = new StringBuilder();
    	String s;
    	switch (locationFmtDd) {
    		case LOCATION_FMT_DDM:
    			s = getDDM(loc);
    			break;
    		case LOCATION_FMT_DDMS:
    			s = getDDMS(loc); 
    			break;
    		case LOCATION_FMT_DD:
    		default:
    			s =  getDD(loc);
    			break;
    	}
    	sb.append(s);
    	if (loc > 0.0)
    		sb.append(" N");
    	else
    		sb.append(" S");
    	
		return sb.toString();
	}
    
    /**
     * Works like getNiceLatitude, with E for positive values and W otherwise, zero included.
     */
    public static String getNiceLongtitude(double loc, int locationFmtDd) {
    	StringBuilder sb = new StringBuilder();
    	String s;
    	switch (locationFmtDd) {
    	case LOCATION_FMT_DDM:
    		s =  getDDM(loc);
    		break;
    	case LOCATION_FMT_DDMS:
    		s = getDDMS(loc); 
    		break;
		case LOCATION_FMT_DD:
		default:
    		s = getDD(loc);
    		break;
    	}
		sb.append(s);
    	if (loc > 0.0)
    		sb.append(" E");
    	else            
    		sb.append(" W");
    	return sb.toString();
    }
	
	
	/**
	 * Parses text such as 51°30'15"N into signed decimal degrees. Degree, minute and second marks
	 * become colons, and quotes and spaces are removed. A W or S anywhere forces a negative
	 * result, and the letters N, E, W and S are stripped before location_convert does the
	 * arithmetic. That example becomes 51:30:15, about 51.50417.
	 */
	public static double String2Degrees(String coord) {
		boolean neg = false;
		// The ASCII double quote is deleted while the prime marks become colons; a trailing colon
		// left this way is harmless because StringTokenizer skips empty tokens.
		String cord = coord.toUpperCase().replace("°", ":")
				.replace("'", ":").replace("\"", "")
				.replace("″", ":").replace("′", ":")
				.replaceAll(" " ,""); // all spaces must be deleted
		
		if (cord.contains("W"))
			neg = true;
		if (cord.contains("S"))
			neg = true;
		String csign = cord.replace("N", "").replace("E","").replace("W","").replace("S", "");
		
		
		try {
			double coord2 = location_convert(csign);
			// The sign from the letters wins over any leading minus, because the magnitude is
			// taken first.
			if(neg)
				return -Math.abs(coord2);
			return coord2;
		} catch (IllegalArgumentException | IndexOutOfBoundsException ie) {
			ie.printStackTrace();
			// Empty input makes charAt throw StringIndexOutOfBoundsException inside
			// location_convert; that exception also lands here, giving 0.0 after a printed stack
			// trace.
			return 0.0;
		}
	}
	
	/*
	 * GPS traslation methods
	 */
	public static double NMEA2Degrees(String coord, String side, boolean latitude) {
        // Splits an NMEA field after two digits for latitude or three for longitude and adds the
        // minutes divided by 60: 4807.038 with N gives 48 + 7.038/60 = 48.1173. A side containing
        // W or S flips the sign.
        String D = coord.substring(0, latitude?2:3);
		double Degrees = Double.parseDouble(D);
        double Min = Double.parseDouble(coord.substring(latitude?2:3));
        // Equal to Degrees + Min/60, computed in seconds.
        double DecDegrees = (Degrees*3600 + Min*60)/3600;
        int sgn = side.contains("W")||side.contains("S")?-1:1;
        return sgn*DecDegrees;
	}
	
	/**
	 * Converts colon-separated D, D:M or D:M:S text, with an optional leading minus, into decimal
	 * degrees. One token is parsed as a decimal with no range check. With two or three tokens,
	 * degrees must be a whole number, and minutes must be whole when seconds follow. For example,
	 * 12:30:36 gives (43200 + 1800 + 36)/3600 = 12.51.
	 */
	public static double location_convert(String coordinate) {
		if(coordinate == null) {
			throw new NullPointerException("coordinate");
		}
		boolean negative = false;
		// An empty string throws StringIndexOutOfBoundsException here, before any parsing.
		if(coordinate.charAt(0) == '-') {
			coordinate = coordinate.substring(1);
			negative = true;
		}
		StringTokenizer st = new StringTokenizer(coordinate, ":");
		int tokens = st.countTokens();
		// A string holding only colons gives zero tokens.
		if(tokens < 1) {
			throw new IllegalArgumentException("coordinate=" + coordinate);
		}
		try {
			String degrees = st.nextToken();
			double val;
			if(tokens == 1) {
				val = Double.parseDouble(degrees);
				return negative ? -val : val;
			}
			String minutes = st.nextToken();
			int deg = Integer.parseInt(degrees);
			double min;
			double sec = 0.0d;
			boolean isNegative180 = false;

			if(st.hasMoreTokens()) {
				min = Integer.parseInt(minutes);
				String seconds = st.nextToken();
				sec = Double.parseDouble(seconds);
			} else {
				min = Double.parseDouble(minutes);
			}

			// Lets exactly -180 with zero minutes and seconds pass the degree check below; +180 is
			// still rejected.
			isNegative180 = negative && (deg == 180) && (min == 0) && (sec == 0);
		
			// deg must be in range 0 to 179 inclusive (exactly -180 is also allowed)
			// min must be in range 0 to 60 inclusive
			// sec must be in range 0 to 60 inclusive

			if(deg < 0 || (deg > 179 && !isNegative180)) {
				throw new IllegalArgumentException("coordinate=" + coordinate);
			}
			if(min < 0 || min > 60) {
				throw new IllegalArgumentException("coordinate=" + coordinate);
			}
			if(sec < 0 || sec > 60) {
				throw new IllegalArgumentException("coordinate=" + coordinate);
			}

			val = (deg*3600.0 + min*60.0 + sec)/3600.0;
			return negative ? -val : val;
		} catch(NumberFormatException nfe) {
			throw new IllegalArgumentException("coordinate=" + coordinate);
		}
	}
	
	/**
	 * Shifts the bearing by half a sector (22.5) and divides by 45: 100 gives 122.5/45, index 2,
	 * which is E; 350 gives index 8, the trailing N. Only values above 360 return ERROR.
	 */
	public static String getNiceDirection(float bearing) {
		if (bearing > 360f)
			return "ERROR";
		else
			return mDirs[(int) ((float) (bearing + 22.5) / 45.0f)];
	}
	
	/**
	 * Gives degrees and minutes to three places from the magnitude, with the sign dropped: 12.5
	 * gives 12°30.000'. Main.df3 is used when set; otherwise a local dot-separator format is built
	 * for this call.
	 */
	private static String getDDM(double d) {
		DecimalFormat df3;
		if(Main.df3 == null) {
			df3 = new DecimalFormat("00.000"); 
			DecimalFormatSymbols dfs = df3.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df3.setDecimalFormatSymbols(dfs);
		} else {
			df3 = Main.df3;
		}

		String s;
		// Zero has its own literal matching the padded form.
		if(d == 0.0d) {
			s = "0°00.000'";
		} else {
			if(d < 0.0d) { d = -d; }

			int i = (int) Math.floor(d);
			d = (d - i)*60.0d;

			s = String.format("%s°%s'", i, df3.format(d));
		}
		return s;
	}
	
	/**
	 * Gives degrees, whole minutes and seconds to two places from the magnitude: 12.51 gives
	 * 12°30'36.00". Floating error can leave the seconds at 35.99999 before the two-place format
	 * rounds them.
	 */
	private static String getDDMS(double d) {
		DecimalFormat df2;
		if(Main.df2 == null) {
			df2 = new DecimalFormat("00.00");
			DecimalFormatSymbols dfs = df2.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df2.setDecimalFormatSymbols(dfs);
		} else {
			df2 = Main.df2;
		}

		String s;
		if(d == 0.0d) {
			s = "0°00'00.00\"";
		} else {
			if(d < 0.0d) { d = -d; }

			int i = (int) Math.floor(d);
			d = (d - i)*60.0d;

			int j = (int) Math.floor(d);
			d = (d - j)*60.0d;

			s = String.format("%s°%s'%s\"", 
					i, j, df2.format(d));
		}
		return s;
	}
	/**
	 * Gives signed decimal degrees to five places with no degree sign or hemisphere. Replacing
	 * commas afterwards forces a dot separator even if Main.df5 uses a comma.
	 */
	public static String getPlainDD(double latitude) {
		
		DecimalFormat df5;
		if(Main.df5 == null) {
			df5 = new DecimalFormat("00.00000");
			DecimalFormatSymbols dfs = df5.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df5.setDecimalFormatSymbols(dfs);
		} else {
			df5 = Main.df5;
		}
		String s = String.format("%s", df5.format(latitude)).replace(",", ".");
		
		return s;
	}
	
	/**
	 * Gives the magnitude only, to five places with a degree sign; the hemisphere letter from
	 * getNiceLatitude or getNiceLongtitude carries the sign. The pattern pads to two integer
	 * digits, so 5.5 gives 05.50000°.
	 */
	public static String getDD(double latitude) {
		DecimalFormat df5;
		if(Main.df5 == null) {
			df5 = new DecimalFormat("00.00000");
			DecimalFormatSymbols dfs = df5.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df5.setDecimalFormatSymbols(dfs);
		} else {
			df5 = Main.df5;
		}
		

		String s;
		if(latitude == 0.0d) {
			s = "0.00000°";
		} else {
			if(latitude < 0.0d) { latitude = -latitude; }
			s = String.format("%s°", df5.format(latitude));
		}
		return s;
	}
	
	/**
	 * Uses a fixed factor of 3.28 feet per metre, so 10 m gives 32.8.
	 */
	public static double metersToFeet(double meters) {
		return meters * 3.28;
	}
	
	/**
	 * Converts metres per second to the chosen unit; an unknown code matches no case and returns
	 * 0. For example, 10 m/s gives 36 km/h, 22.4 mph or about 19.4 knots.
	 */
	public static double getNiceSpeed(float speed, int fmt) {
		double res = 0;
		switch (fmt) {
		case UNITS_SPD_KMH:
			res = speed * 3.6; // * 60 * 60 / 1000
			break;

		case UNITS_SPD_MPH:
			res = speed * 2.24; // * 60 * 60 / 1609.344
			break;
		case UNITS_SPD_KNOTS:
			res = speed * 1.9438445; // * 60 * 60 / 1852
		}
		
		return res;
	}
	
	/**
	 * Converts metres per second and appends the unit. Values below 10 keep one decimal in the
	 * default locale's format, and larger ones are truncated, so 2 m/s gives 7.2 km/h and 5 m/s
	 * gives 18 km/h. An unknown code leaves the speed unchanged and the suffix prints as null.
	 */
	public static String speedToStr(double Speed, int fmt) {
		String spd = null;
		switch (fmt) {
		case UNITS_SPD_KMH:
			Speed *= 3.6; // * 60 * 60 / 1000
			spd = " km/h";
			break;

		case UNITS_SPD_MPH:
			Speed *= 2.24; // * 60 * 60 / 1609.344
			spd = " mph";
			break;
		case UNITS_SPD_KNOTS:
			Speed *= 1.9438445; // * 60 * 60 / 1852
			spd = " kt";
			break;
		}
		
		String s;
		if (Speed < 10) {
			DecimalFormat df = new DecimalFormat("0.0");
			s = df.format(Speed) + spd;
		} else
			s = (int) Speed + spd;

		return s;
	}
	
	
	/**
	 * Like millisecondsToStringSec but from whole seconds: 3725 gives 01:02:05, with hours
	 * wrapping at 24.
	 */
	public static String secondsToString(long seconds) {
	    int hours, minutes, sec;

	    sec = (int) ((seconds % 60));
	    minutes	= (int) ((seconds / 60) %60);
	    hours	= (int) ((seconds / (60 * 60)) % 24);
	    
	    String sec1 = ((sec < 10) ? "0" : "") + sec;
	    String min = ((minutes < 10) ? "0" : "") + minutes;
	    String hr	  = ( (hours < 10) ? "0" : "")+ hours;
	    
	    return hr + ":" + min + ":" + sec1;
	}
	
	/**
	 * Hours are unpadded, minutes padded and seconds dropped: 3725 gives 1:02.
	 */
	public static String secondsToStringShort(long seconds) {
	    int hours, minutes;

	    minutes	= (int) ((seconds / 60) %60);
	    hours	= (int) ((seconds / (60 * 60)) % 24);
	    
	    String min = ((minutes < 10) ? "0" : "") + minutes;
	    
	    return hours + ":" + min;
	}
	 
	/**
	 * Builds one display string for a position. The three angle formats join latitude and
	 * longitude text with delim. UTM gives the longitude zone, the latitude zone, then truncated
	 * easting and northing. The two OSGB36 formats give either easting and northing through
	 * Main.df2 or a six-figure grid reference. Any other code returns an empty string.
	 */
	public static String getNiceLocation(double lat, double lon, String delim, int fmt) {
		String curLocation;
		
		switch (fmt) {
		case LOCATION_FMT_DDM:
		case LOCATION_FMT_DDMS:
		case LOCATION_FMT_DD: 
			curLocation = Utils.getNiceLatitude(lat, fmt) + delim + Utils.getNiceLongtitude(lon, fmt); 
			break;			
		case LOCATION_FMT_UMT: {
			LatLng ll = new LatLng(lat,lon);
			UTMRef utm = ll.toUTMRef(); 

			curLocation = utm.getLngZone() + " " + utm.getLatZone() + " " + 
			((int) utm.getEasting()) + ", " + ((int) utm.getNorthing()); 
			}  
			break;
		case LOCATION_FMT_EASTNORTH: {
			LatLng ll = new LatLng(lat,lon);
			ll.toOSGB36();
			OSRef osRef = ll.toOSRef();
			curLocation = Main.df2.format(osRef.getEasting()) + ", " + 
				Main.df2.format(osRef.getNorthing());  
			} break;
		case LOCATION_FMT_GRIDREF: 
				LatLng ll = new LatLng(lat,lon);
				ll.toOSGB36();
				OSRef osRef = ll.toOSRef();
				curLocation = osRef.toSixFigureString(); 
				break;				
			default:
				curLocation = "";			
			}
		return curLocation;
	}
	
	/**
	 * Uses whole units in steps of 1024, truncated, so 1536 bytes gives 1 KB.
	 */
	public static String bytes2string(long length) {
		
		String s = "";
		if (length >= 1024 * 1024) // 1MB
			s = (int)(length / 1024 / 1024) + " MB";
		else if (length >= 1024)
			s = (int)(length / 1024) + " KB";
		else
			s = length + " B";
		return s;
	}
	
	/*
	 * Закачка страницы по адресу
	 */
    static public String loadURL(String url_str) throws Exception {
    	 // Reads the whole response body one byte at a time into a growing buffer and decodes it
    	 // with the platform default charset; any failure propagates to the caller.
    	 URL updateURL = new URL(url_str);
         URLConnection conn = updateURL.openConnection();
         InputStream is = conn.getInputStream();
         BufferedInputStream bis = new BufferedInputStream(is);
         // 50 is only the starting capacity; the buffer grows as bytes are appended.
         ByteArrayBuffer baf = new ByteArrayBuffer(50);
         int current = 0;
         while((current = bis.read()) != -1){
            baf.append((byte)current);
         }
         
         String content = new String(baf.toByteArray());
         bis.close();
         return content;
    }
    
    
    //fetches the text from a text file and returns it
    //as a list of lines
    public static ArrayList<String> getFileContentsAsList(File aFile) {
    	// Returns every line without its terminator. An IOException, including a missing file, is
    	// printed, and the lines read so far are returned, possibly none.
    	ArrayList<String> contents = new ArrayList<String>();
    	BufferedReader input;
		try {
			input = new BufferedReader(new FileReader(aFile));
	    	try {
	    		String line = null; //not declared within while loop
				  /*
				  * readLine is a bit quirky :
				  * it returns the content of a line MINUS the newline.
				  * it returns null only for the END of the stream.
				  * it returns an empty String if two newlines appear in a row.
				  */
				  while (( line = input.readLine()) != null){
				    contents.add(line);
				  }
			}
	    	finally {
				// Closing in finally releases the reader even when readLine throws.
				input.close();
			}
		} catch (IOException ex){
			ex.printStackTrace();
		}
		return contents;
    };
    
    
    /**
     * Overwrites fn with each entry followed by the system line separator, so the last line also
     * ends with one; write errors are printed, not thrown.
     */
    public static void saveListAsFile(ArrayList<String> array, String fn) {
        File file = new File(fn);
 
        try {
        	String separator = System.getProperty("line.separator");
        	BufferedWriter out = new BufferedWriter(new FileWriter(file));
        	
        	for (int i = 0; i < array.size(); i++)
        		out.write(array.get(i)+separator);
 
        	out.close();
        } catch (IOException e) {
            		e.printStackTrace();
        }
    }
    
    
    /**
     * Converts the GPX track at fn into a KML file in exportFolder, replacing any file of the same
     * name. It reads one line at a time and expects tags on separate lines. Time and ele lines
     * update the pending timestamp and altitude, trkseg tags open and close gx:Track elements, and
     * each point end writes a when and gx:coord pair. The output File is returned whether or not
     * conversion succeeded.
     */
    public static File convertTrack(String fn, String trackname, int trackType, File exportFolder) {
    	// All three date formats use GMT, so parsed times and written stamps share one zone; parse
    	// ignores any fraction or zone suffix after the seconds.
    	SimpleDateFormat dform = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dform.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd");
		dfD.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dfT = new SimpleDateFormat("HH:mm:ss");
		dfT.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Coordinates are written with six decimals and a dot separator, whatever the device
		// locale.
		DecimalFormat coordFormat = new DecimalFormat("0.000000");
		DecimalFormatSymbols dfs = coordFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		coordFormat.setDecimalFormatSymbols(dfs);

		// These values carry over between lines, so a point without its own ele or time reuses the
		// previous point's values, starting from zero.
		Double rLat = 0.0, rLon = 0.0;
		Double alt = 0.0;
		long tm = 0;
		Location trkpt = new Location("t");
		BufferedWriter fileWriter = null;
		BufferedReader in = null;

    	if (!exportFolder.exists())
    		exportFolder.mkdirs();
    	
		// Any @ in the track name becomes - in the file name, and the extension comes from
		// aTrackExt by trackType.
		File out = new File(exportFolder, trackname.replace("@", "-") + "."+aTrackExt[trackType]);
		
		if (out.exists())
			out.delete();
		
		try {
			File trackFile = new File(fn);
			FileInputStream inFile = new FileInputStream(trackFile);			
			InputStreamReader isr = new InputStreamReader(inFile);
			in = new BufferedReader(isr, 8192);
			fileWriter = new BufferedWriter(new FileWriter(out), 8192);

			// Only TRACK_KML writes a header here.
			switch (trackType) {
				case TRACK_KML: {
					fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + cr);
					fileWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\" " +
							"xmlns:gx=\"http://www.google.com/kml/ext/2.2\">" + cr);
					fileWriter.write("<Document>" + cr);
					fileWriter.write("<open>1</open>" + cr);
					fileWriter.write("<visibility>1</visibility>" + cr);
					
					fileWriter.write("" + cr);
					// The name sits in CDATA, so markup characters in trackname need no escaping.
					fileWriter.write("<name><![CDATA["+trackname+"]]></name>"+cr);
					fileWriter.write("<Style id=\"track\">" + cr);
					fileWriter.write("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>" + cr);
					fileWriter.write("<IconStyle>" + cr);
					fileWriter.write("<scale>1.3</scale>" + cr);
					fileWriter.write("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>" + cr);
					fileWriter.write("</IconStyle>" + cr);
					fileWriter.write("</Style>" + cr);
					fileWriter.write("" + cr);
					fileWriter.write("<Placemark id=\"tour\">" + cr);
					fileWriter.write("<name><![CDATA["+trackname+"]]></name>"+cr);
					fileWriter.write("<styleUrl>#track</styleUrl>" + cr);
					fileWriter.write("<gx:MultiTrack>" + cr);
					fileWriter.write("<altitudeMode>absolute</altitudeMode>" + cr);
					fileWriter.write("<gx:interpolate>1</gx:interpolate>" + cr);
					break;
					}
				
			}
			

			// Set when a trkpt tag closes itself on its own line, so that point is written at once
			// instead of waiting for </trkpt>.
			boolean bClosed = false;

			// loop through the track lines
			while(true) {
				String str = in.readLine();
				if (str == null)
					break;
				
				// The time text must sit between <time> and </time> on the same line; a parse
				// failure is printed and the previous tm is kept.
				if (str.contains("<time>") && trkpt != null) {
				    try {
						Date d = dform
							.parse(str.substring(
									str.indexOf("<time>") + 6, 
									str.indexOf("</time>")
									).replace("T", " "));
						tm = d.getTime();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				if (str.contains("<ele>") && trkpt != null) {
	            	try {
	            		// Altitude is floored to whole metres and keeps its last value when the
	            		// text is not a number.
	            		alt = Math.floor(Double.valueOf(str.substring(str.indexOf("<ele>") + 5, 
					        str.indexOf("</ele>"))));
	            		trkpt.setAltitude(alt);
	            	} catch(Exception ee) {
	            		ee.printStackTrace();
	            	}
				}
				
				// Segment tags end the pass with continue, so the point handling below is skipped
				// for those lines.
				if (str.contains("<trkseg")) {
					fileWriter.write("<gx:Track>" + cr);
					continue;
				} else if (str.contains("</trkseg")) {
					fileWriter.write("</gx:Track>" + cr);
					continue;
				} else if (str.contains("<trkpt")) {
					// The value starts five characters after lat=, past the equals sign and
					// opening quote, and ends at the next quote found two characters further on,
					// so lat="48.1" yields 48.1.
					int offset = str.indexOf("lat=", 0);
					// lat
					String latid = str.substring(offset + 5, str
							.indexOf("\"", offset+7));
					// lon
					offset = str.indexOf("lon=", 0);
					String longit = str.substring(offset + 5, str
							.indexOf("\"", offset+7));
					
					// A new Location is made per point, but the output below uses the carried
					// rLat, rLon, alt and tm values rather than this object.
					trkpt = new Location("t");
					rLat = Double.valueOf(latid); 
					rLon = Double.valueOf(longit);
					trkpt.setLatitude(rLat);
					trkpt.setLongitude(rLon);
					bClosed = str.contains("/>");
				}
				// A point is emitted when its element closes: first when, then longitude, latitude
				// and altitude, the order gx:coord uses.
				if (bClosed || str.contains("</trkpt>")){
					bClosed = false;
					fileWriter.write("" + cr);
					
					// Date and time are formatted separately in GMT and joined with T and a zero
					// millisecond part, giving an ISO 8601 UTC stamp.
					fileWriter.write("<when>"+dfD.format(new Date(tm))+"T"+
							dfT.format(new Date(tm))+".000Z</when>"+cr);
					
					
					fileWriter.write("<gx:coord>"+
							coordFormat.format(rLon) + " " +
							coordFormat.format(rLat) + " " +alt+"</gx:coord>"+cr
							);
				}
			}
			
			inFile.close();
			in.close();
			isr.close();
			

			// add footer
			fileWriter.write("</gx:MultiTrack>"+cr);
			fileWriter.write("</Placemark>"+cr);
			fileWriter.write("</Document>"+cr);
			fileWriter.write("</kml>"+cr);

			fileWriter.flush();
			fileWriter.close();
			
		return out; 
		}
		catch (IOException ee) {
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// A failure partway still closes both files; closing again after success does nothing.
			try {
				if (in != null) in.close();
				if (fileWriter != null) fileWriter.close();
			} catch (IOException e) {}
		}
			
		// Reached only after an exception; out may then be missing or hold a partial file.
		return out;
	}


	/**
	 * True only for a non-null Location whose altitude equals SEGMENT_FAKE_ALT exactly; null gives
	 * false.
	 */
	public static boolean isLocationSeparator(Location location) {
		if (location != null && location.getAltitude() == Utils.SEGMENT_FAKE_ALT)
			return true;
		
		return false;
	}
	
	/**
	 * Writes the XML declaration and a GPX 1.0 root with the given time and track name, then opens
	 * trk and trkseg. They stay open for writeTrackPoint output unless tail is true, in which case
	 * everything is closed to give a complete empty track. Both strings are written unescaped.
	 */
	public static void writeHeaderGPX(BufferedWriter fw, String trackFilename, String time, boolean tail) 
		throws IOException {


		fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+cr);
		fw.write("<gpx"+cr);
		fw.write(" version=\"1.0\""+cr);
		fw.write(" creator=\"Maverick - http://www.gps-vendor.example\""+cr);
		fw.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+cr);
		fw.write(" xmlns=\"http://www.topografix.com/GPX/1/0\""+cr);
		fw.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">"+cr);
	   fw.write("<time>"+time+"</time>"+cr);
	   fw.write("<trk>"+cr);
	   fw.write(" <name>"+trackFilename+"</name>"+cr);
	   fw.write(" <trkseg>"+cr);
		   
		   if (tail) {
			   fw.write(" </trkseg>"+cr);
			   fw.write("</trk>"+cr);
			   fw.write("</gpx>"+cr);
		   }
		   
	}
	
	/**
	 * Appends one trkpt to the buffer. A point flagged as a new segment first closes the current
	 * trkseg and opens another, so a trkseg must already be open, as writeHeaderGPX leaves it.
	 * Altitude is truncated to an int, and speed is written as getSpeed returns it.
	 */
	public static void writeTrackPoint(StringBuffer fw, TrackPoint trackPoint, NumberFormat coordFormat, String time) { 
		if(trackPoint.isNewSegment()) {
			fw.append(" </trkseg>"+cr);
			fw.append(" <trkseg>"+cr);
		}
							   fw.append("  <trkpt lat=\"" + coordFormat.format(trackPoint.getLatitude()) + "\" lon=\"" + coordFormat.format(trackPoint.getLongitude()) + "\">"+cr);
							   fw.append("    <ele>" + (int)trackPoint.getAltitude() + "</ele>"+cr);
							   fw.append("    <time>" + time + "</time>"+cr);
							   fw.append("    <speed>" + trackPoint.getSpeed() + "</speed>"+cr);
							   fw.append("  </trkpt>"+cr);
	}


	/**
	 * Builds a fresh six-decimal, dot-separator format on each call; DecimalFormat is not
	 * thread-safe, so a separate copy per caller avoids sharing one.
	 */
	public static DecimalFormat getCoordFormat() {
		DecimalFormat result = new DecimalFormat("0.000000");
		DecimalFormatSymbols dfs = result.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		result.setDecimalFormatSymbols(dfs);
		return result;
	}


	/**
	 * Same pattern and zone as dfD in convertTrack.
	 */
	public static SimpleDateFormat getTrackDateFormat() {
		SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd");
		result.setTimeZone(TimeZone.getTimeZone("GMT"));
		return result;
	}
	/**
	 * Same pattern and zone as dfT in convertTrack.
	 */
	public static SimpleDateFormat getTrackTimeFormat() {
		SimpleDateFormat result = new SimpleDateFormat("HH:mm:ss");
		result.setTimeZone(TimeZone.getTimeZone("GMT"));
		return result;
	}

	/**
	 * Chooses the storage root, which is external storage unless the redirect folder under it
	 * holds entries. An entry starting with to. names an absolute path with dots for slashes:
	 * to.sdcard.data loses its first two characters and becomes /sdcard/data. That path is used
	 * only if it exists and is writable.
	 */
	public static File getRootFolder() {
		File root = Environment.getExternalStorageDirectory();
		File f = new File(root, "Maverick/redirect");
		boolean newRoot = false;
		if (f.isDirectory()) {
			String[] list = f.list();
			// get new dir 
			for (String l: list) {
				if (l.startsWith("to.")) {
					l=l.substring(2).replace(".", "/");
					File r = new File(l);
					if (r.exists() && r.canWrite()) {
						root = r;
						newRoot = true;
					}
					// The break runs whether or not that path was usable, so later to. entries are
					// never tried.
					break;
				}
			}
			// if not found, set first 
			if (!newRoot) {
				// Without a usable to. entry, the first listed name is tried under external
				// storage, then under its parent; File.list gives no guaranteed order, so which
				// name comes first is not fixed.
				if (list.length > 0) {
					String dir = list[0];
					File r = new File(root, dir);
					
					if (!r.exists()) {
						r = new File(root.getParentFile(), list[0]);
					}
					
					if (r.exists() && r.canWrite())
						root = r;
				}
			}
		}
		return root;
	}


	/**
	 * Empty when root is null or is external storage itself; otherwise the path with every
	 * /storage occurrence removed.
	 */
	public static String getNiceRoot(File root) {
		if(root != null && !Environment.getExternalStorageDirectory().equals(root))
			return root.toString().replace("/storage", "");
		return "";
	}


	/**
	 * Strips everything from the last dot on, so archive.tar.gz gives archive.tar. A name with no
	 * dot comes back unchanged, and null gives null. A dot in a folder name counts too when the
	 * input is a path.
	 */
	public static String getFileName(String filename) {
		if (filename == null)
			return null;
		int pos = filename.lastIndexOf(".");
		String result = filename;
		if (pos > -1)
			result = filename.substring(0, pos);
		return result;
	}
	
	/**
	 * Returns the extension with its dot, so track.gpx gives .gpx; no dot gives an empty string
	 * and null gives null.
	 */
	public static String getFileExt(String filename) {
		if (filename == null)
			return null;
		int pos = filename.lastIndexOf(".");
		String result = "";
		if (pos > -1)
			result = filename.substring(pos);
		return result;
	}


	/**
	 * Replaces the action bar title with an inflated subtitle layout whose two text views receive
	 * title and folder; the built-in title is hidden so only this view shows.
	 */
	public static void setActionBarText(Context ctx, ActionBar actionBar, String title, String folder) {
		actionBar.setDisplayShowCustomEnabled(true); 
		actionBar.setDisplayShowTitleEnabled(false); 
		LayoutInflater inflator = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View v = inflator.inflate(R.layout.subtitle, null); 
		((TextView) v.findViewById(R.id.title)).setText(title); 
		((TextView) v.findViewById(R.id.subtitle)).setText(folder); 
		//assign the view to the actionbar 
		actionBar.setCustomView(v);
	}



}
