/*
 * Lists the track files in the Maverick/tracks folder under Main.root, newest first, each with
 * distance and duration looked up in the "tracks" database table. A row click, or the open and
 * trackback menu items, hands the file name back to the calling activity through setResult and
 * closes this screen. The other menu items send the file, open it in another app, upload it, or
 * convert it and hand the result to Google Earth. A horizontal swipe over a row sets
 * sSelectedTrack and shows the delete button on that row. sSelectedTrack is the state shared by
 * the swipe, the row click, the context menu and the delete dialog.
 */
package com.dornefen.maverick;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Tracks extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * An empty string means no row is selected. onItemClick only returns a track while it is
	 * empty, so a swipe that has just selected a row keeps the same touch from also acting as a
	 * click.
	 */
	private String sSelectedTrack = "";
	private Button btnDel;
	private ListView lv;

	public SimpleAdapter notes;
	public String addressString;
	protected float mLastMotionX;
	protected float mLastMotionY;
	private Location curLocation;
	private double rLat, rLon;

	/**
	 * Each row map holds line1 to line3 for the adapter, line4 with the last-modified time in
	 * milliseconds used for sorting, and file with the bare file name.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	DecimalFormat df = new DecimalFormat("0000000.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks);

		Utils.setActionBarText(this, getSupportActionBar(), "Tracks", Utils.getNiceRoot(Main.root) + "/Maverick/tracks");

		// If the storage root cannot be written, the activity closes before any view or listener
		// is set up.
		if (!Main.root.canWrite()) {
			Toast.makeText(getBaseContext(), "Unable to access SD card",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			addressString = "";
			lv = (ListView) findViewById(R.id.list);
			lv.setOnItemClickListener(this);
			// The map centre passed in by the caller is kept in curLocation.
			Bundle extras = getIntent().getExtras();
			rLat = extras.getDouble("Lat");
			rLon = extras.getDouble("Lon");
			curLocation = new Location("Map Center");
			curLocation.setLatitude(rLat);
			curLocation.setLongitude(rLon);
			// The list must be filled before the adapter is built, because the adapter reads this
			// same list object. Later rebuilds change it in place and then call
			// notifyDataSetChanged.
			RebuildList();
			notes = new SimpleAdapter(this, list, R.layout.two_line_row_track,
					new String[] { "line1", "line2", "line3" }, new int[] {
							R.id.txt, R.id.text2, R.id.text3 });
			lv.setAdapter(notes);
			registerForContextMenu(lv);

			btnDel = (Button) findViewById(R.id.ButtonDelWp);
			btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnDel.setVisibility(View.GONE);
					deleteTrack();
				}
			});

			// a horizontal swipe over a row selects it and shows the delete button next to it
			lv.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final float x = event.getX();
					final float y = event.getY();

					switch (event.getAction()) {
					// A new touch clears any earlier swipe selection and hides the delete button.
					case MotionEvent.ACTION_DOWN:
						mLastMotionX = x;
						mLastMotionY = y;
						if (!sSelectedTrack.equals("")) {
							btnDel.setVisibility(View.GONE);
							sSelectedTrack = "";
						}
						break;
					case MotionEvent.ACTION_UP:
						// Counts as a swipe only with more than 100 px of horizontal travel and
						// less than 25 px of vertical drift. For example, x moving from 20 to 150
						// with y moving 10 is a swipe; with y moving 30 it is not.
						if (Math.abs(x - mLastMotionX) > 100
								&& Math.abs(y - mLastMotionY) < 25) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int i = lv.pointToPosition((int) x, (int) y);
									// limit to 5 tracks in lite version: past them the row click
									// this swipe also makes shows the lite dialog
									if (i != AdapterView.INVALID_POSITION && i <= 4) {
										HashMap<String, String> temp;
										temp = list.get(i);
										sSelectedTrack = temp.get("file");

										ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) btnDel
												.getLayoutParams();
										// Child views are indexed from the first visible row. For
										// position 3 with first visible position 1, child 2 is
										// used, and the button is placed 7 px below that row's
										// top.
										marginParams.topMargin = lv
												.getChildAt(
														i
																- lv.getFirstVisiblePosition())
												.getTop() + 7;
										btnDel.setLayoutParams(marginParams);
										btnDel.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						break;
					}
					// Returning false lets the ListView still handle the same touch for scrolling,
					// clicks and long presses.
					return false;
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// -----------------------------------------------------------------------
	protected void deleteTrack() {
		// A track that is still recording under the selected name cannot be deleted.
		if (sSelectedTrack.equals(Main.currentTrack.getNameExt())
				&& Main.currentTrack.isRecording()) {
			Toast.makeText(
					getBaseContext(),
					"Can't delete current track, please start a new one first.",
					Toast.LENGTH_LONG).show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(sSelectedTrack)
					.setMessage("Delete this track?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The list and the database row are only updated when the file
									// existed and delete() succeeded. A database failure is
									// printed but does not undo the file deletion.
									File delFile = new File(Main.root
											+ "/Maverick/tracks",
											sSelectedTrack);
									if (delFile.exists()) {
										if (delFile.delete()) { // successfully
																// deleted
											RebuildList();
											notes.notifyDataSetChanged();
											// also, remove from distances db
											try {
												SQLiteDatabase db = Track
														.openDB(Main.root);
												db.delete(
														"tracks",
														"name = ?",
														new String[] { sSelectedTrack });
												db.close();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									// This runs even if the file was missing, so a current track
									// with the same name is always cleared.
									if (sSelectedTrack.equals(Main.currentTrack
											.getNameExt())) {
										Main.currentTrack.clear();
										Main.currentTrack.clearTimer();
									}
									sSelectedTrack = "";
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// user cancelled, do nothing
								}
							}).show();
		}
	}

	// -----------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.tracks, menu);
	}

	// -----------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (null != info) {
			// For SimpleAdapter the item id is the position, so listID equals info.position.
			long listID = lv.getAdapter().getItemId(info.position);
			sSelectedTrack = list.get((int) listID).get("file");
			if (info.position > 4) { // limit to 5 tracks in lite version
				Utils.liteVersion(this);
				return false;
			}
		} // end of if

		// When the menu info is null, the track selected earlier is used.
		switch (item.getItemId()) {
		case R.id.cmd_delete:
			deleteTrack();
			break;

		case R.id.cmd_open:
		case R.id.cmd_trackback:
			Bundle bundle;
			bundle = new Bundle();
			bundle.putString("id", sSelectedTrack);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// Gives result code 6 for open and 11 for trackback. onItemClick also returns 6, so a
			// plain row click is treated like open.
			setResult((item.getItemId() == R.id.cmd_open ? 5 : 10) + 1, mIntent);
			finish();
			break;

		case R.id.cmd_send_as_file:
			sendTrack(this, sSelectedTrack);
			break;

		case R.id.cmd_open_in:
			openIn(this, sSelectedTrack);
			break;

		case R.id.cmd_play_in_ge:
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The conversion runs off the UI thread. Its result is stored in fExportFile,
					// and then mGoogleEarth is posted, which reads that field.
					fExportFile = Utils
							.convertTrack(
									Main.root + "/Maverick/tracks/"
											+ sSelectedTrack, sSelectedTrack, 1,
									new File(Main.root + "/Maverick/export/"));
					mHandler.post(mGoogleEarth);
				}
			};
			thread.start();
			break;

		case R.id.cmd_upload:
			uploadTrack(this, sSelectedTrack);
		}
		return true;
	}

	static public void openIn(Context context, String filename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = Track.getMimeType(filename);
		// Builds a file URI into the tracks folder, with the MIME type chosen by Track.getMimeType
		// from the file name.
		intent.setDataAndType(Uri.parse("file://" + Main.root
				+ "/Maverick/tracks/" + filename), type);
		context.startActivity(intent);
	}

	static public void sendTrack(Context context, String filename) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/gpx");
		intent.putExtra(Intent.EXTRA_SUBJECT, filename);
		intent.putExtra(Intent.EXTRA_TEXT,
				"This file has been sent using Maverick.");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Main.root
				+ "/Maverick/tracks/" + filename));
		context.startActivity(Intent.createChooser(intent, "Send GPX file"));
	}

	static public void uploadTrack(Context context, String filename) {
		Intent intent = new Intent();
		intent.setClass(context, UploadTrack.class);
		intent.putExtra("filename", filename);
		intent.putExtra("folder", "/Maverick/tracks");
		context.startActivity(intent);
	}

	// -----------------------------------------------------------------------
	static public void startGoogleEarth(Context context, File exportFile) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(Uri.fromFile(exportFile),
					"application/vnd.google-earth.kml+xml")
					.setClassName("com.google.earth",
							"com.google.earth.EarthActivity")
					.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour"); // for
																					// Google
																					// Earth
			context.startActivity(intent);
		}

		catch (Exception e) {
			// If the Google Earth activity cannot be started, the market page for it is opened
			// instead.
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.google.earth")));
		}
	}

	protected File fExportFile;

	protected static final int CONTEXT_CLICK_ME = Menu.FIRST;
	final static Handler mHandler = new Handler();

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Rows from the sixth onward only show the lite-version dialog.
		if (position > 4) { // limit to 5 tracks in lite version
			Utils.liteVersion(this);
		} else {
			// A click returns a track only when no swipe selection is pending.
			if (sSelectedTrack.equals("")) {
				HashMap<String, String> item = list.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("id", item.get("file"));
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(6, mIntent);
				finish();
			}
		}
	}

	final Runnable mGoogleEarth = new Runnable() {
		@Override
		public void run() {
			startGoogleEarth(Tracks.this, fExportFile);
		}
	};

	/**
	 * Joins the distance, the duration as h:mm:ss and the size, with a dot separator only after a
	 * non-empty part. For example, 3725 s gives 1:02:05; hours wrap at 24, so 90000 s shows as
	 * 1:00:00.
	 */
	private String line2(String track, long distance, long duration, String size) {
		StringBuilder ret = new StringBuilder();
		if (distance > 0) {
			ret.append(Utils.metersToString(distance, Main.unitDistance));
		}

		if (duration > 0) {
			int min = (int) (duration / 60 % 60);
			int hr = (int) (duration / 3600 % 24);
			int sec = (int) (duration % 60);
			if (ret.length() > 0) {
				ret.append(" \u25cf ");
			}
			ret.append(
					hr
							+ ":"
							+ ((min < 10) ? "0" : "")
							+ min
							+ ":"
							+ ((sec < 10) ? "0" : "")
							+ sec);
		}

		if (ret.length() > 0) {
			ret.append(" \u25cf ");
		}
		ret.append(size);

		return ret.toString();
	}

	// Rebuilds the list of track files with their distance, duration and size
	private void RebuildList() {
		list.clear();

		// Leaves the list empty until Main's waypoints and current track exist.
		if (Main.waypoints == null || Main.currentTrack == null) {
			return;
		}

		int i, j, mNum;
		HashMap<String, String> temp;
		File[] GPXFiles;

		File mPath = new File(Main.root + "/Maverick/tracks");
		if (!mPath.exists())
			mPath.mkdirs();

		// Filter to only show files with a supported extension
		FilenameFilter filterGPX = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return Track.canOpenExt(filename);
			}
		};
		// listFiles returns null if the folder cannot be read, and the list then stays empty.
		GPXFiles = mPath.listFiles(filterGPX);

		if (GPXFiles == null) {
			return;
		}

		mNum = GPXFiles.length;

		Cursor c = null;
		SQLiteDatabase db = Track.openDB(Main.root);
		if (db != null) {
			c = db.query("tracks", new String[] { "name", "distance",
					"duration" }, null, null, null, null, null);
		}
		int columnIndex1;
		int columnIndex2;
		String trackName;

		for (j = 0; j < mNum; j++) {
			String fn = GPXFiles[j].getName();
			// Drops the last four characters of the file name, so run.gpx becomes run.
			trackName = fn.substring(0, fn.length() - 4);
			String details = "";
			// Scans the whole cursor for every file, matching the name without regard to case.
			// Duration is stored in milliseconds and divided by 1000 here. A file with no matching
			// row gets empty details.
			if (c != null && c.moveToFirst()) {
				do {
					String name = c.getString(c.getColumnIndex("name"));
					if (name.equalsIgnoreCase(fn)) {
						columnIndex1 = c.getColumnIndex("distance");
						columnIndex2 = c.getColumnIndex("duration");
						details += line2(fn, c.getLong(columnIndex1),
								c.getLong(columnIndex2) / 1000, Utils.bytes2string(GPXFiles[j].length()));
						break;
					}
				} while (c.moveToNext());
			}

			temp = new HashMap<String, String>();
			String cur = "";
			// Marks the row with a symbol when it is the current track or the current trackback.
			if (Main.currentTrack.named(fn)) {
				cur = " " + getString(R.string.symb_track);
			} else if (Main.currentTrackBack.named(fn)) {
				cur = " " + getString(R.string.symb_trackback);
			}
			temp.put("line1", trackName + cur);
			temp.put("line2", details);
			// While this file is being recorded, its stored details are replaced by a recording
			// notice.
			if (Main.currentTrack.isActive(fn)) {
				temp.put("line2", "Recording...");
			}
			temp.put("line3", Utils.getFileExt(fn).toLowerCase());
			temp.put("line4", "" + GPXFiles[j].lastModified());
			temp.put("file", fn);
			list.add(temp);
		}
		if (c != null) {
			c.close();
		}
		if (db != null) {
			db.close();
		}

		// sorting from newer to older
		for (i = 1; i < list.size(); i++) {
			temp = list.get(i);
			for (j = i; j > 0; j--) {
				if (Double.parseDouble(list.get(j - 1).get("line4")) <= Double
						.parseDouble(temp.get("line4"))) {
					list.set(j, list.get(j - 1));
				} else {
					break;
				}
			}
			list.set(j, temp);
		}

	} // end rebuildList

}
