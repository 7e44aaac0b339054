package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.GeoPoint;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	
	final static Handler mHandler = new Handler();
	
	public static boolean isTablet;
	
	public static File root=null;
	public static ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	public static Track currentTrack = new Track();
	public static Track currentTrackBack = new Track();
	public static DecimalFormat coordFormat;

	public static ArrayList<String> waypointFiles = new ArrayList<String>();	
	public static RelativeLayout LayoutPlace;
	public static Location targetLocation = null;
	
	public static TrackPoint trackBackTarget = null;
	
	private OpenStreetMapView osmView;
	
	private boolean isFullscreen;
		
	private String sWaypointFiles="";
		
	private int iLastPage;

	private boolean importPoints;
	private boolean QueryGPS;

	final Runnable mHandlerWaypointsLoaded;
	
	private static boolean[] waypointFilesR;
	public boolean bDownloaderMode;

	private TextView tvPlace;
	private TextView tvPlaceDesc;

	private View mActionView;
	private TextView tvTarget; //target button text
	private TextView tvTargetInfo1;
	private TextView tvTargetInfo2;
	private int[] topIndicators = new int[2];
	
	protected String TargetName;

	private static boolean mapMoved = false;

	private boolean trackBackForward;
	private int trackBackNearestInd;

	private TripComputerView mTripComp;

	private void LoadWaypointsFirst() {

		File folder = new File( root + "/Maverick/waypoints" );
		// Moving the old Waypoints.kml is attempted only when the waypoints folder is first
		// created.
		if (!folder.exists())
		{
			folder.mkdirs();
			
			File fs = new File( root + "/Maverick/Waypoints.kml" );
			if (fs.exists())
			{
				File toFile = new File(folder, "Waypoints.kml");
				if (fs.renameTo(toFile))
				{
					new AlertDialog.Builder(this)
					.setTitle("Note")
					.setMessage("File Waypoints.kml was moved to the sdcard/Maverick/waypoints. Please move it back to sdcard/Maverick folder manually if you revert to a previous version.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}}).show(); 
				}
			}
		}
		
		Thread t = new Thread() {
            public void run() {
        		try {
					sleep(50);
				} catch (InterruptedException e) {e.printStackTrace();}

            	// An empty setting would split into one empty name, so the list is replaced only
            	// when names were saved.
            	if (!sWaypointFiles.equals(""))
        			waypointFiles = new ArrayList<String>(Arrays.asList(sWaypointFiles.split("/")));
            	
        		LoadWaypoints();
            	
            	// The cache is rebuilt before the UI callback is posted, so the callback sees the
            	// loaded waypoints.
            	osmView.rebuildCache();

                // Loading runs off the UI thread, and completion is handed back to the main thread
                // through the handler.
                mHandler.post(mHandlerWaypointsLoaded);
            }
        };
        t.start();
	}
	
	public static void LoadWaypoints() {
		waypoints.clear();
		// Rebuilt on every load so that index i matches waypointFiles index i, which is also the
		// file number stored in each waypoint.
		waypointFilesR = new boolean[waypointFiles.size()];
		
		for (int i=0; i<waypointFiles.size(); i++)
		{
			waypointFilesR[i] = false;
			if (waypointFiles.get(i).endsWith(".gpx"))
			{
				LoadWaypointsGPX(waypointFiles.get(i), i);
			}
			if (waypointFiles.get(i).endsWith(".kml"))
			{
				LoadWaypointsKML(waypointFiles.get(i), i);
			}
			if (waypointFiles.get(i).endsWith(".footprints"))
			{
				LoadWaypointsFootprints(waypointFiles.get(i), i);
				// Footprints entries are always read-only, since SaveWaypoints writes only .kml
				// and .gpx.
				waypointFilesR[i] = true;
			}
		}
	}

	private static void LoadWaypointsFootprints(String trk, int iFile) {
		try {
			File path = new File(root + "/.footprints/footprints.db");
			// The older database location is tried first, and the newer layout is used only when
			// it is absent; the photo column differs between the two.
			Boolean newVersion = !path.exists();
			if (newVersion)
				path = new File(root + "/.data/footprints/footprints.db");

			SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.query("footprint", null, null, null, "", null, null, null);
			if (c != null )
			{
			    while (c.moveToNext()) {
			    	Waypoint wp = new Waypoint();
			    	wp.setName(c.getString(c.getColumnIndex("name")));
			    	// Coordinates are stored as integer millionths of a degree, e.g. 48858398
			    	// becomes 48.858398.
			    	wp.setLatitude((double)c.getInt(c.getColumnIndex("latitude"))/1E6);
			    	wp.setLongitude((double)c.getInt(c.getColumnIndex("longitude"))/1E6);
			    	wp.setAddress(c.getString(c.getColumnIndex("addr")));
			    	if (newVersion)
			    	{
			    		wp.setPhotoPath(root + "/.data/footprints/thumbnails/" + c.getString(c.getColumnIndex("pic_name")));
			    	}
			    	else
			    		wp.setPhotoPath(c.getString(c.getColumnIndex("pic_path")));
			    	wp.setDescription(c.getString(c.getColumnIndex("comment")));
					// This file index is what SaveWaypoints uses to pick which waypoints go back
					// into this file.
					wp.setFile(iFile);
			    	waypoints.add(wp);
			    }
				c.close();
			}
			db.close();
		} catch (Exception e) {e.printStackTrace();}
	}

	private static void LoadWaypointsGPX(String trk, int iFile) {
		Boolean process=false;
		Boolean ro = false;
		try {
			File trackFile = new File(root  + "/Maverick/waypoints", trk);
			FileInputStream inFile = new FileInputStream(trackFile);
			InputStreamReader isr = new InputStreamReader(inFile);
			BufferedReader in = new BufferedReader(isr);
			String line;
			long position=0;
	        Waypoint wp=null;

			while ((line = in.readLine()) != null) {
				if (line.contains("<wpt"))
				{
					int offset=line.indexOf("lat=", 0); //parse coords
					// The value starts five characters after "lat=" (lat="12.5" gives "12.5"), and
					// the closing quote is searched from one character later, so the value is at
					// least one character long.
					int offset2=line.indexOf('"', offset+"lat=\"".length()+1);
					String latid=line.substring(offset+5, offset2);
					offset=line.indexOf("lon=", 0);
					offset2=line.indexOf('"', offset+"lon=\"".length()+1);
					String longit=line.substring(offset+5, offset2);
					process=true;

					wp = new Waypoint();
					wp.setLatitude(Double.valueOf(latid));
					wp.setLongitude(Double.valueOf(longit));
					// The position is the running offset reached before this line, i.e. where the
					// <wpt> line starts.
					wp.setPosition(position);
					wp.setFile(iFile);
				}
				if (process)
				{
					if (line.contains("<name>"))
					{
						int offset=line.indexOf("<name>", 0);
						String name = line.substring(offset+"<name>".length(), line.indexOf("</name>", offset+"<name>".length()));
						wp.setName(name);
					}
					if (line.contains("<ele>"))
					{
						int offset=line.indexOf("<ele>", 0);
						String s = line.substring(offset+"<ele>".length(), line.indexOf("</ele>", offset+"<ele>".length()));
						try {						
							wp.setAltitude(Double.parseDouble(s));
						} catch (Exception e) {wp.setAltitude(0);}
					}
					if (line.contains("<cmt>"))
					{
						int offset=line.indexOf("<cmt>", 0);
						wp.setCmt(line.substring(offset+"<cmt>".length(), line.indexOf("</cmt>", offset+"<cmt>".length())));
					}
					if (line.contains("<sym>"))
					{
						int offset=line.indexOf("<sym>", 0);
						wp.setSym(line.substring(offset+"<sym>".length(), line.indexOf("</sym>", offset+"<sym>".length())));
					}
					if (line.contains("<type>"))
					{
						int offset=line.indexOf("<type>", 0);
						wp.setType(line.substring(offset+"<type>".length(), line.indexOf("</type>", offset+"<type>".length())));
					}
					if (line.contains("<time>"))
					{
						int offset=line.indexOf("<time>", 0);
						wp.setTime(line.substring(offset+"<time>".length(), line.indexOf("</time>", offset+"<time>".length())));
					}
					if (line.contains("<desc>")) {
						int offset = line.indexOf("<desc>", 0);
						int offset2 = line.indexOf("</desc>", offset+"<desc>".length());
						if (offset2==-1)
						{
							// description spans several lines
							String desc = line.substring(offset + "<desc>".length());
							// Middle lines are joined with a newline, and the closing line
							// contributes only the text before </desc>.
							while ((line = in.readLine()) != null) {
								int offset21=line.indexOf("</desc>");
								if (offset21!=-1)
								{
									desc += line.substring(0, offset21);
									wp.setDescription(desc);
									break;
								}
								desc += "\n" + line;
							}
						}
						else
						{
							wp.setDescription(line.substring(offset + "<desc>".length(), offset2));
						}
					}
					if (line.contains("<groundspeak:name>"))
					{
						wp.setCache(true);
						// Any geocache entry makes the whole file read-only, and SaveWaypointsGPX
						// then refuses to overwrite it.
						ro = true;
						wp.setDescription(line.substring(line.indexOf("<groundspeak:name>", 0)+"<groundspeak:name>".length(), line.indexOf("</groundspeak:name>")));
					}
				}
				
				if (line.contains("</wpt>"))
				{
					waypoints.add(wp);
				}
				
				// Each line is counted with two terminator characters, so a stored position equals
				// the character offset of its <wpt> line only when the file uses CR LF line
				// endings.
				position += line.length()+2;
			}
			inFile.close();
			in.close();
			isr.close();
		} catch (IOException e) {	
		} catch (Exception e) {e.printStackTrace();}
		// This runs even when the file could not be opened or parsed, so the flag is always set
		// for this index.
		waypointFilesR[iFile] = ro;
	}

	private static void LoadWaypointsKML(String trk, int iFile) {
		try {
			File klmfile = new File(root + "/Maverick/waypoints", trk);
			// The sample places are created only for a missing Waypoints.kml when no earlier file
			// in this pass has added waypoints.
			if (!klmfile.exists() && trk.equals("Waypoints.kml") && waypoints.size()== 0) {
				// default sample waypoints
				Waypoint wp = new Waypoint("Opera House");
				wp.setDescription("Sydney, Australia");
				wp.setFile(iFile);
				wp.setCache(false);
				wp.setLatLon(-33.85687, 151.215);
				waypoints.add(wp);
				
				Waypoint wp1 = new Waypoint("Egyptian Pyramids");
				wp1.setDescription("Switch map to satellite view");
				wp1.setFile(iFile);
				wp1.setCache(false);
				wp1.setLatLon(29.975885, 31.131166);
				waypoints.add(wp1);

				Waypoint wp2 = new Waypoint("Eiffel Tower");
				wp2.setDescription("Paris, France");
				wp2.setFile(iFile);
				wp2.setCache(false);
				wp2.setLatLon(48.858398, 2.29462);
				waypoints.add(wp2);
			} else {
				String content = getFileString(klmfile);
				int nPlacemark = 0;

				while (true) {
					nPlacemark = content.indexOf("<Placemark", nPlacemark);
					if (nPlacemark == -1)
						break;
					// Skipping past the tag start makes the next search find the following
					// placemark instead of this one.
					nPlacemark += 3;
					int ePlacemark = content.indexOf("</Placemark>",
							nPlacemark);

					int offset = content.indexOf("<name>", nPlacemark);
					String sName = content.substring(offset
							+ "<name>".length(), content.indexOf("</name>",
							offset + "<name>".length()));
					sName = stripTags(sName);

					String sDesc = "";
					String sWeb = null;
					String sPhone = null;
					offset = content.indexOf("<description>", nPlacemark);
					// The field is used only if it lies inside this placemark; otherwise the next
					// placemark's description would be taken.
					if (offset != -1 && offset < ePlacemark) {
						sDesc = content.substring(offset
								+ "<description>".length(), content.indexOf(
								"</description>",
								offset + "<name>".length()));
						sDesc = stripTags(sDesc);
						if (sDesc.startsWith("http://")) {
							sDesc = sDesc.substring("http://".length());
							int p = sDesc.indexOf('\r');
							if (p==-1)
								p = sDesc.indexOf(' ');
							sWeb = sDesc.substring(0, p>-1 ? p : sDesc.length());
							if (p>-1)
								sDesc = sDesc.substring(p+1);
						}
						
						// A leading "+" line is treated as a phone number and removed from the
						// description.
						if (sDesc.startsWith("+")) {
							int p = sDesc.indexOf('\r');
							sPhone = sDesc.substring(0, p>-1 ? p : sDesc.length());
							if (p>-1)
								sDesc = sDesc.substring(p+1);

						}

					}
	
					String sAddr = "";
					offset = content.indexOf("<address>", nPlacemark);
					if (offset != -1 && offset < ePlacemark) {
						sAddr = content.substring(offset
								+ "<address>".length(), content.indexOf(
								"</address>",
								offset + "<address>".length()));
					}

					offset = content.indexOf("<coordinates>", nPlacemark);
					String sLoc = content
							.substring(offset + "<coordinates>".length(),
									content.indexOf("</coordinates>", offset
											+ "<coordinates>".length()));
					// KML lists longitude first, e.g. "151.215,-33.85687,0", so index 1 is
					// latitude and index 0 is longitude.
					String[] aLoc = TextUtils.split(sLoc, ",");

					Waypoint wp = new Waypoint(sName);
					wp.setDescription(sDesc);
					wp.setFile(iFile);
					wp.setCache(false);
					wp.setPhone(sPhone);
					wp.setWeb(sWeb);
					wp.setAddress(sAddr);
					if (aLoc.length >= 2) {
						wp.setLatLon(Double.valueOf(aLoc[1]),
								Double.valueOf(aLoc[0]));
						if (aLoc.length == 3)
							wp.setAltitude(Double.valueOf(aLoc[2]));
					}
					waypoints.add(wp);
				}
			}
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static String escapeTags(String v)
	{
		// The ampersand is replaced first so that the entities added afterwards are not escaped a
		// second time.
		return v.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&#039;");
	}
	
	protected static String stripTags(String s) {
	    StringBuilder res=new StringBuilder();
	    String v = s;
	    // Entities are decoded before any other work, the reverse of escapeTags.
	    v = v.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&#039;", "'");

	    try {
	    
	    int n=0;
	    String CR = "<br/>";
	    String matehd = "&#160;";
	    String matehd2 = "&#32;";
	    
	    // Only CDATA content has markup removed; other text keeps its angle brackets.
	    if (v.startsWith("<![CDATA[")) {
	    	v = v.replace(CR, "\n").replace("<![CDATA[", "").replace("]]>", "").replace(matehd, " ").replace(matehd2, " ").replace("&raquo;", "").replace("&euro;", "\u20ac");
	    	
			for(int i=0; i<v.length(); i++){
		        // n tracks the tag depth, so characters are kept only outside any <...>.
		        if (v.charAt(i) == '<')  n++;
		        else if (v.charAt(i) == '>')  n--;
		            else if (n==0) res.append(v.charAt(i));
		    }
	    }else
	    {
			res.append(v);
	    }
	    s = res.toString();
	    } catch (Exception e) {}
		// If anything fails, the original input is returned unchanged, because s is reassigned
		// only at the end of the try block.
		return s;
	}

	/**
	 * A file that is neither .kml nor .gpx is left unwritten and reported as saved.
	 */
	public static boolean SaveWaypoints(int iFile) {
		boolean result = true;
		String sF=waypointFiles.get(iFile);
		if (sF.toLowerCase().endsWith(".kml"))
			result = SaveWaypointsKML(iFile);
		if (sF.toLowerCase().endsWith(".gpx"))
			result = SaveWaypointsGPX(iFile);
		return result;
	}
	
	private static boolean SaveWaypointsGPX(int iFile) {
		boolean result = false;

		// Files flagged while loading, such as geocache GPX files, are never rewritten.
		if (waypointFilesR[iFile]) //file is read-only
			return false;
		
		try {
			// Nothing is written and false is returned when storage is not writable.
			if (root.canWrite()) {
				File klmfile = new File(root + "/Maverick/waypoints", waypointFiles.get(iFile));
				BufferedWriter out = new BufferedWriter(new FileWriter(klmfile));
				String Tab = "\t";
				
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r");
				out.write("<gpx version=\"1.0\" creator=\"Maverick - http://www.mapvendor.example\" "+
						"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
				out.write("<name>"+waypointFiles.get(iFile).replace(".gpx", "")+"</name>\n");

				// The file is rewritten completely, holding only the waypoints whose file index is
				// iFile.
				if (waypoints.size()>0)
					for (Waypoint wp: waypoints) {
						if (wp.getFile()==iFile)
						{
							out.write("<wpt lat=\"" + coordFormat.format(wp.getLatitude()) + "\" lon=\"" + coordFormat.format(wp.getLongitude()) + "\">\n");
							// An altitude of zero is treated as absent and is not written.
							if (wp.getAltitude()!=0)
									out.write(Tab+"<ele>"+ wp.getAltitude() +"</ele>\n");
							if (wp.getTime() != null)
								out.write(Tab+"<time>"+ wp.getTime() +"</time>\n");
							out.write(Tab+"<name>"+ wp.getName() +"</name>\n");
							if (wp.getCmt()!=null)
								out.write(Tab+"<cmt>"+ wp.getCmt() +"</cmt>\n");
							if (!wp.getDescription().equals(""))
								out.write(Tab+"<desc>"+ wp.getWebKML() + wp.getPhoneKML() +  wp.getDescription()+"</desc>\n");
							if (wp.getSym()!=null)
								out.write(Tab+"<sym>"+ wp.getSym()+"</sym>\n");
							if (wp.getType()!=null)
								out.write(Tab+"<type>"+ wp.getType()+"</type>\n");
							out.write("</wpt>\n");
						}
					}

				out.write("</gpx>\n");
				out.close();
				result = true;
			}
		}catch (IOException e) {}
		return result;
	}

	public static boolean SaveWaypointsKML(int iFile) {
		boolean result=false;
		try {
			if (root.canWrite()) {

				// Write waypoints
				File klmfile = new File(root + "/Maverick/waypoints", waypointFiles.get(iFile));
				FileWriter klmWriter = new FileWriter(klmfile);
				BufferedWriter out = new BufferedWriter(klmWriter);

				String CR = "\r";
				String Tab = "\t";

				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r");
				out.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">\r");
				out.write("<Document>" + CR);
				out.write(Tab + "<name>Waypoints.kml</name>" + CR);
				out.write(Tab + "<Folder>" + CR);
				out.write(Tab + Tab + "<name>Maverick</name>" + CR);
				out.write(Tab + Tab + "<open>1</open>" + CR);

				for (Waypoint wp : waypoints) {
					if (wp.getFile()==iFile)
						out.write(wp.writeKML(coordFormat));
				}

				out.write(Tab + "</Folder>" + CR);
				out.write("</Document>" + CR);
				out.write("</kml>" + CR);
				out.close();
				
				result = true;
			}
		} catch (IOException e) {}
		return result;
	}
	
	protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	private void saveSettings()
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings = getSharedPreferences("PrefsFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Zoom", osmView.getZoomLevel());
		editor.putInt("MapScale", osmView.getMapScale());
		GeoPoint p = osmView.getMapCenter();
		editor.putInt("Latitude",  p.getLatitudeE6());
		editor.putInt("Longitude", p.getLongitudeE6());
		editor.putString("MapSource", osmView.getMapSource().folder);
		editor.putString("OverlaySource", osmView.getOverlaySource().folder);
		
		editor.putBoolean("QueryGPS", QueryGPS);
		editor.putBoolean("MapMoved", mapMoved);
		editor.putBoolean("ImportPoints", importPoints);

		editor.putString("TrackFilename", currentTrack.getNameExt());
		editor.putString("TrackbackFilename", currentTrackBack.getNameExt());

		// A separate flag records whether a track-back target exists, because its saved
		// coordinates fall back to -1.
		editor.putBoolean("TrackbackTarget", trackBackTarget != null);
		editor.putBoolean("TrackbackDirection", trackBackForward);
		editor.putInt("TrackbackNearest", trackBackNearestInd);
		editor.putFloat("TrackbackTargetLat", (float) (trackBackTarget != null ? trackBackTarget.getLatitude() : -1d));
		editor.putFloat("TrackbackTargetLon", (float) (trackBackTarget != null ? trackBackTarget.getLongitude() : -1d));

		if (mTripComp != null) {
			// Eight trip computer indicators and two panels are saved, only when the trip computer
			// view exists.
			for (int ind=0; ind<8; ind++)
				editor.putInt("indicator"+ind, mTripComp.indicators[ind]);
			editor.putInt("panel0", mTripComp.panels[0]);
			editor.putInt("panel1", mTripComp.panels[1]);
		}

		editor.putInt("topind0", topIndicators[0]);
		editor.putInt("topind1", topIndicators[1]);

		editor.putInt("Page", iLastPage);
		editor.putString("TargetName", TargetName != null ? TargetName : "");
		// -1 is stored for both coordinates when no target is set.
		editor.putFloat("TargetLatitude", (float) (targetLocation != null ? targetLocation.getLatitude() : -1d));
		editor.putFloat("TargetLongitude", (float) (targetLocation != null ? targetLocation.getLongitude() : -1d));

		sWaypointFiles="";
		for (int i=0; i<waypointFiles.size(); i++)
			sWaypointFiles = (i>0 ? sWaypointFiles+"/" : "")+waypointFiles.get(i);
		editor.putString("WPFiles", sWaypointFiles);

		// Commit the edits!
		editor.commit();
		
	}
	
	private void startDownloader()
	{
		bDownloaderMode = true;
		Main.LayoutPlace.setVisibility(View.VISIBLE);
		tvPlace.setText("Map Downloader");
		tvPlaceDesc.setText("Drag finger to select area");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// disable fullscreen
		if (isFullscreen) {
			setScreenMode(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// The action view is looked up and wired only on the first menu creation.
		if (tvTarget == null) {
			mActionView = MenuItemCompat.getActionView(menu.findItem(R.id.cmd_target));
			tvTarget = (TextView) mActionView.findViewById(R.id.tvTargetMain);
			tvTargetInfo1 = (TextView) mActionView.findViewById(R.id.tvTargetInfo2);
			tvTargetInfo2 = (TextView) mActionView.findViewById(R.id.tvTargetInfo1);
			showTarget();
			setIndicator(tvTargetInfo1, topIndicators[0]);
			setIndicator(tvTargetInfo2, topIndicators[1]);
			mActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTargetDialog();
				}
			});
		}
		return true;
	}
	
	public void onOptionsMenuClosed(Menu menu)
	{
		// enable fullscreen
		if (isFullscreen) {
			setScreenMode(true);
		}
		// On phones, drawing of the location is switched back on after the menu closes.
		if (!isTablet)
			osmView.setDrawLocation(true);
		super.onOptionsMenuClosed(menu);
	}

}
