/*
 * Drives the app's track features end to end under Robolectric. Each test starts Main on a fresh
 * storage root from AppHost, feeds GPS fixes through the shadow location manager, and taps views,
 * drawer entries, menus and dialogs. It then checks the GPX files, the tracks table in
 * maverick.db, shown texts, drawn pixels, notifications, broadcasts and started intents. Helpers
 * write tracks and DB rows, move between Main and the activities it starts (open, then back), and
 * wait for the app's threads with AppHost.run. Main and TrackingService keep their state in static
 * fields, so freshProcess resets them, and startMain or AppHost.start must run before any helper
 * that uses root or main.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** The track jobs, each from the app's start (Main), with fixes fed through the location manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TracksTest {
	/**
	 * One day in milliseconds, used to date test tracks one or two days before now.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Storage root returned by AppHost.start; track files live under Maverick/tracks below it, and
	 * maverick.db is opened from it.
	 */
	File root;
	ActivityController<Main> mc;
	Main main;
	/**
	 * Clock for fixes: it starts at the real current time and fix() advances it by 2 s each call,
	 * so fix times strictly increase; track() dates files relative to it.
	 */
	long t = System.currentTimeMillis();

	/**
	 * The static fields survive between tests in one JVM, so without this reset a test would start
	 * with the previous test's points, last fix and trackback targets.
	 */
	@Before
	public void freshProcess() {
		// a new app process: the static tracks and fix start empty
		Main.currentTrack = new Track();
		Main.currentTrackBack = new Track();
		Main.mLastLocation = null;
		Main.trackBackTarget = Main.trackBackNearest = null;
		TrackingService.currentTrack = new Track();
	}

	/**
	 * Prepares the storage root before Main exists, runs Main through its whole start-up
	 * lifecycle, then lets it work for 1 s so start-up loading is done before the test acts.
	 */
	void startMain() throws IOException {
		root = AppHost.start();
		mc = Robolectric.buildActivity(Main.class).setup();
		main = mc.get();
		AppHost.run(main, 1000);
	}

	/**
	 * Stored with commit, so the value is on disk before the next step; every preference here is a
	 * string, even numeric ones like track_buffer.
	 */
	void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** A GPS fix as the device's location manager delivers it, 2 s after the previous one. */
	void fix(double lat, double lon) {
		// A fixed altitude of 420, speed of 1.5 m/s and accuracy of 4 go with every fix; only
		// position and time vary.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(420);
		l.setSpeed(1.5f);
		l.setAccuracy(4);
		// Pre-increment: the first fix of a test is 2 s after the object's creation time, and each
		// later fix 2 s after the one before.
		l.setTime(t += 2000);
		// Sent through the shadow, so the app's own location listeners receive it as if it came
		// from the GPS provider.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.run(main, 300);
		// while recording, until the service has taken the fix on its own thread and told Main
		for (int i = 0; i < 50 && AppHost.service(TrackingService.class) != null && (Main.currentTrack.getLastPoint() == null
				|| Main.currentTrack.getLastPoint().getTime() != l.getTime()); i++) AppHost.run(main, 100);
		// The loop above waits at most 50 rounds of 100 ms (5 s) and stops once the last point
		// carries this fix's time; with no service running it is skipped. This final wait lets
		// Main redraw after the point arrives.
		AppHost.run(main, 200);
	}

	/**
	 * Clicks the view with that id, then gives the activity's handlers and threads half a second.
	 */
	void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.run(a, 500);
	}

	/**
	 * Current text of a TextView; the cast throws if the id belongs to another kind of view.
	 */
	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the drawer, clicks group top of drawer_menu, then entry item of the drawer_list that
	 * group fills; the tests use group 4 with items 0, 1 and 2, as their comments name them.
	 */
	void drawer(int top, int item) {
		main.openDrawer(null);
		AppHost.run(main, 300);
		ListView l = (ListView) main.findViewById(R.id.drawer_menu);
		l.performItemClick(l.getChildAt(top), top, top);
		AppHost.run(main, 300);
		l = (ListView) main.findViewById(R.id.drawer_list);
		// The row view comes from the adapter, not from the list's children, so the click does not
		// depend on that row having been laid out.
		l.performItemClick(l.getAdapter().getView(item, null, l), item, item);
		AppHost.run(main, 800);
	}

	/** Picks an entry of the shown menu dialog (context menu or submenu) by its title. */
	static void menu(Activity a, String title) {
		// Only the most recent dialog is searched, so the menu must be the last dialog shown;
		// entries are compared through String.valueOf.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (String.valueOf(l.getAdapter().getItem(i)).equals(title)) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
				AppHost.run(a, 500);
				return;
			}
		// No entry matched: failing here names the missing title instead of silently clicking
		// nothing.
		throw new AssertionError("no menu entry " + title);
	}

	/**
	 * Clicks a button, such as AlertDialog.BUTTON_POSITIVE, of the most recent dialog and waits
	 * for its handler.
	 */
	static void button(Activity a, int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.run(a, 500);
	}

	/**
	 * Returns an empty string once the latest dialog is dismissed, so a contains check cannot
	 * match text left in an old dialog.
	 */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() ? AppHost.visibleTexts(d.getWindow().getDecorView()) : "";
	}

	/** Opens the activity Main started (Main goes to the background meanwhile, as on a device). */
	<T extends Activity> T open(Class<T> cls, Intent i) {
		// The intent must name the expected class, or the activity built below would not be the
		// one Main asked for.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Main is paused before the child starts and stopped after it, the order a device follows
		// when one activity covers another.
		mc.pause();
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Clears Main's queue of started activities, so later getNextStartedActivity calls see
		// only intents started after this.
		shadowOf(main).clearNextStartedActivities();
		AppHost.run(a, 500);
		mc.stop();
		return a;
	}

	/** Back in Main with the result the other activity set. */
	void back(Intent request, Activity child) {
		// Restart and then resume bring Main back to the front. The result is delivered between
		// them only if the child finished, so a child left open sends none. The 1.5 s wait lets
		// Main act on it, e.g. load a track in the background.
		mc.restart();
		if (child.isFinishing()) shadowOf(main).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		mc.resume();
		AppHost.run(main, 1500);
	}

	/** A track file in the app's own GPX format: n points going north from lat, one every 10 s. */
	File track(String name, double lat, int n, long time, long modified) throws IOException {
		// Written to Maverick/tracks under root, the folder the Tracks list reads.
		File f = new File(root, "Maverick/tracks/" + name);
		f.getParentFile().mkdirs();
		BufferedWriter w = new BufferedWriter(new FileWriter(f));
		Utils.writeHeaderGPX(w, Utils.getFileName(name), "2020-01-01T00:00:00Z", false);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			// Point i lies i×0.0002° north of lat at longitude 8, about 22 m per step; e.g. n = 5
			// from 47.0 runs from 47.0 to 47.0008 over 40 s.
			TrackPoint p = new TrackPoint(false, lat + i * 0.0002, 8.0);
			p.setTime(time + i * 10000);
			// The timestamp is date, T, time and Z from the app's own formatters, so the app reads
			// it back the same way.
			Utils.writeTrackPoint(sb, p, Utils.getCoordFormat(), Utils.getTrackDateFormat().format(p.getTime()) + "T" + Utils.getTrackTimeFormat().format(p.getTime()) + "Z");
		}
		// Closes the segment, track and document that the header opened.
		w.write(sb + " </trkseg>\r\n</trk>\r\n</gpx>\r\n");
		w.close();
		// Set after writing, because writing would reset it. The tests use it to order the list:
		// in listsTracksNewestFirst, t0 has the latest time and shows first.
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Parses the file as XML and counts trkpt elements; a file left unclosed makes the parse throw
	 * instead of returning a count.
	 */
	static int points(File gpx) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
		return d.getElementsByTagName("trkpt").getLength();
	}

	/** distance (m) and duration (ms) of the file's row in maverick.db, or null */
	double[] row(String file) {
		// Opens maverick.db under root on each call and closes it afterwards, so the read sees
		// what the app has committed by then.
		SQLiteDatabase db = Track.openDB(root);
		Cursor c = db.query("tracks", new String[] { "distance", "duration" }, "name = ?", new String[] { file }, null, null, null);
		// Both columns come back as doubles; null means no row with that name, as after a rename
		// or a delete.
		double[] r = c.moveToFirst() ? new double[] { c.getDouble(0), c.getLong(1) } : null;
		c.close();
		db.close();
		return r;
	}

	/**
	 * Adds the kind of row the list reads for a track's figures; e.g. 1500 m and 3725000 ms show
	 * as 1.5 km and 1:02:05.
	 */
	void dbRow(String file, double distance, long duration) {
		SQLiteDatabase db = Track.openDB(root);
		ContentValues cv = new ContentValues();
		cv.put("name", file);
		cv.put("distance", distance);
		cv.put("duration", duration);
		db.insert("tracks", null, cv);
		db.close();
	}

	@Test
	public void recordsRenamesAndStartsANewTrackFromTheTimerPage() throws Exception {
		startMain();
		// With track_buffer at 2 the file is written while recording, so after four fixes it
		// already holds all four points.
		pref("track_buffer", "2");
		click(main, R.id.ButtonWPLMenu); // to the timer page
		// Starting the timer starts TrackingService in the foreground, with the app-name
		// notification id.
		click(main, R.id.ButtonTimerStart);
		TrackingService s = AppHost.service(TrackingService.class);
		assertNotNull(s);
		assertEquals(R.string.app_name, shadowOf(s).getLastForegroundNotificationId());
		assertEquals("Stop", text(main, R.id.ButtonTimerStart));
		String name = Main.currentTrack.getName();
		// The default name is the start date, then @, then the time with dashes.
		assertTrue(name.matches("\\d{4}-\\d\\d-\\d\\d @ \\d\\d-\\d\\d-\\d\\d"));

		// Four fixes 0.0005° apart make three gaps of about 55.6 m, which sum to the 166 m checked
		// below.
		for (int i = 0; i < 4; i++) fix(47.0 + i * 0.0005, 8.0);
		File gpx = new File(root, "Maverick/tracks/" + name + ".gpx");
		assertEquals(4, points(gpx)); // written while recording, in sections of track_buffer points
		// The DB row is already updated while recording; the distance is checked to within 2 m.
		assertEquals(166, row(name + ".gpx")[0], 2);
		assertEquals("166 m", text(main, R.id.TextViewDistanceTimer));
		assertTrue(text(main, R.id.TextViewAvgSpeed).endsWith("km/h"));
		// the trip computer's average speed (indicator 21) is the timer page's
		assertFalse(text(main, R.id.TextViewAvgSpeed).startsWith("0.0 "));
		assertEquals(text(main, R.id.TextViewAvgSpeed), Utils.speedToStr(Main.avgSpeed, Main.unitSpeed));
		assertEquals(4, Main.currentTrack.size());
		click(main, R.id.ButtonWPLMenu); // back to the map, which draws the track in red
		OpenStreetMapView map = MapTest.map(main);
		map.setZoomLevel(16);
		map.setMapCenter(47.00075, 8.0);
		AppHost.run(main, 300);
		// More than 50 pixels close to red (224,16,16) near the centre of the four points show
		// that the track was drawn.
		assertTrue(pixels(map, 224, 16, 16) > 50);
		// The ongoing notification reads distance, elapsed minutes and track name, joined by " -
		// ".
		android.app.Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
		assertTrue((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().matches("166 m - 0:0\\d - " + name));

		// rename from the track name on the timer page while recording
		click(main, R.id.TextViewTrackName);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.track_edit)).setText("Morning walk");
		button(main, AlertDialog.BUTTON_POSITIVE);
		// The shown name is the track symbol, a space and the new name.
		assertEquals(getSymbTrack() + " Morning walk", text(main, R.id.TextViewTrackName));
		// Two more fixes take the track from 47.0 to 47.0025 in all, about 278 m.
		fix(47.002, 8.0);
		fix(47.0025, 8.0);

		// Stopping writes the file under the new name: the old file and its DB row are gone, and
		// Morning walk.gpx holds all six points.
		shadowOf(main).clickMenuItem(R.id.cmd_track_start); // Stop from the options menu
		AppHost.run(main, 500);
		assertNull(AppHost.service(TrackingService.class));
		assertEquals("Start", text(main, R.id.ButtonTimerStart));
		assertFalse(gpx.exists());
		File renamed = new File(root, "Maverick/tracks/Morning walk.gpx");
		assertEquals(6, points(renamed));
		assertNull(row(name + ".gpx"));
		assertEquals(278, row("Morning walk.gpx")[0], 2);

		// New track clears the timer page but leaves the saved file on disk.
		click(main, R.id.ButtonResetTimer); // New track
		assertEquals("Tap Start button to record track", text(main, R.id.TextViewTrackName));
		assertEquals("0 m", text(main, R.id.TextViewDistanceTimer));
		assertTrue(renamed.exists());

		// the next recording counts from its own first point, in one segment
		click(main, R.id.ButtonTimerStart);
		String second = Main.currentTrack.getNameExt();
		// Three fixes 0.0005° apart make two gaps, about 111 m; nothing from the first recording
		// is added.
		for (int i = 0; i < 3; i++) fix(47.03 + i * 0.0005, 8.0);
		click(main, R.id.ButtonTimerStart);
		assertEquals("111 m", text(main, R.id.TextViewDistanceTimer));
		assertEquals(111, row(second)[0], 2);
		// countOf finds exactly one trkseg in the new file.
		assertEquals(1, countOf(new String(java.nio.file.Files.readAllBytes(new File(root, "Maverick/tracks/" + second).toPath())), "<trkseg>"));
	}

	/**
	 * Symbol placed before the current track's name on the timer page.
	 */
	String getSymbTrack() {
		return main.getString(R.string.symb_track);
	}

	@Test
	public void continuesAnOldTrackFromTheDrawerAndDeletesIt() throws Exception {
		// No startMain here: the file and the saved TrackFilename preference must exist before
		// Main starts, so that Main loads the old track at start-up.
		root = AppHost.start();
		File old = track("Old walk.gpx", 46.0, 3, t - 2 * DAY, t - 2 * DAY);
		main = null;
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", 0).edit().putString("TrackFilename", "Old walk.gpx").commit();
		mc = Robolectric.buildActivity(Main.class).setup();
		main = mc.get();
		AppHost.run(main, 1500);
		// Main has loaded the old file's three points at start.
		assertEquals(3, Main.currentTrack.size());

		// Recording while a track is loaded asks whether to continue it; answering yes appends the
		// new fixes to that file.
		drawer(4, 1); // Tracks → Record
		assertTrue(dialogText().contains("Continue this track?"));
		button(main, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(AppHost.service(TrackingService.class));
		fix(46.001, 8.0);
		fix(46.0015, 8.0);
		drawer(4, 1); // Tracks → Stop
		assertNull(AppHost.service(TrackingService.class));
		// The three old points plus the two new fixes.
		assertEquals(5, points(old));
		assertNotNull(row("Old walk.gpx"));

		// Deleting the last track asks with its file name, removes the file and its DB row, and
		// resets the track name on the timer page.
		click(main, R.id.ImageButtonDelLastTrack);
		assertTrue(dialogText().contains("Delete track Old walk.gpx?"));
		button(main, AlertDialog.BUTTON_POSITIVE);
		assertFalse(old.exists());
		assertNull(row("Old walk.gpx"));
		assertEquals("Tap Start button to record track", text(main, R.id.TextViewTrackName));
	}

	@Test
	public void recordsWithCoarseLocationOnly() throws Exception {
		startMain();
		// Fine location is denied after start-up; the record button still starts the service and
		// marks the track as recording.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		click(main, R.id.record);
		assertNotNull(AppHost.service(TrackingService.class));
		assertTrue(Main.currentTrack.isRecording());
	}

	/** What went to the Pebble app: one line per broadcast, action and data. */
	static String pebble() {
		// Collects, in order, each broadcast that goes to the Pebble app, one line per broadcast.
		String sent = "";
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().startsWith("com.getpebble.action.app.")) {
				// A broadcast that carries a uuid must carry the sports app's uuid.
				if (i.hasExtra("uuid")) assertEquals(com.getpebble.android.kit.Constants.SPORTS_UUID, i.getSerializableExtra("uuid"));
				// substring(25) drops the 25-character prefix com.getpebble.action.app., leaving
				// e.g. CONFIGURE or SEND; the line ends with the name extra if present, otherwise
				// with msg_data.
				sent += i.getAction().substring(25) + " " + (i.hasExtra("name") ? i.getStringExtra("name") : i.getStringExtra("msg_data")) + "\n";
			}
		return sent;
	}

	@Test
	public void sendsTheSportsDataToThePebbleWhileRecording() throws Exception {
		startMain();
		// The options-menu command starts recording, as the Start button would.
		shadowOf(main).clickMenuItem(R.id.cmd_track_start);
		AppHost.run(main, 500);
		fix(47.0, 8.0);
		fix(47.001, 8.0);
		// Waits up to 5 s for the service thread to send a distance of 0.1: fixes 0.001° apart are
		// about 111 m, which shows as 0.1 km.
		for (int i = 0; i < 50 && !pebble().contains("\"0.1\""); i++) AppHost.run(main, 100); // the service's thread
		shadowOf(main).clickMenuItem(R.id.cmd_track_start);
		AppHost.run(main, 500);

		// Stopping is the same options-menu command pressed again.
		String sent = pebble();
		// The sports app is first configured with the app name and started; STOP follows the last
		// update once recording ends.
		assertTrue(sent, sent.startsWith("CONFIGURE Maverick\nSTART null\n"));
		// before each update the units (key 3: 1 metric), then time, distance (km), speed (km/h) and its label
		assertTrue(sent, sent.replaceAll("\"length\":\\d+,", "").replaceAll("\"00:0\\d\"", "\"00:0x\"").contains("SEND [{\"key\":3,\"type\":\"uint\",\"value\":1}]\n"
				+ "SEND [{\"key\":0,\"type\":\"string\",\"value\":\"00:0x\"},{\"key\":1,\"type\":\"string\",\"value\":\"0.1\"},"
				+ "{\"key\":2,\"type\":\"string\",\"value\":\"5.4\"},{\"key\":5,\"type\":\"uint\",\"value\":0}]\nSTOP null\n"));
	}

	@Test
	public void listsTracksNewestFirstAndOpensOne() throws Exception {
		startMain();
		for (int i = 0; i < 6; i++) {
			// Six files t0 to t5: t0 was modified 1 minute ago and t5 6 minutes ago, and t_i has
			// 3+i points. Each gets a row of 1500+i m and 3725000 ms.
			track("t" + i + ".gpx", 45.0 + i, 3 + i, t - DAY, t - (i + 1) * 60000L);
			dbRow("t" + i + ".gpx", 1500 + i, 3725000);
		}
		// track_buffer 1 writes each point at once, so the recording has a file after its first
		// fix.
		pref("track_buffer", "1");
		click(main, R.id.record); // the record button on the map
		fix(47.0, 8.0);
		String recording = Main.currentTrack.getNameExt();

		drawer(4, 0); // Tracks → Browse
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Tracks tracks = open(Tracks.class, req);
		// Seven rows: the recording first, then t0 to t5, newest first.
		assertEquals(7, tracks.list.size());
		assertEquals(recording, tracks.list.get(0).get("file"));
		assertEquals("Recording...", tracks.list.get(0).get("line2"));
		assertEquals(Utils.getFileName(recording) + " " + main.getString(R.string.symb_track), tracks.list.get(0).get("line1"));
		assertEquals("t0", tracks.list.get(1).get("line1"));
		// The second line comes from the DB row: 1500 m as 1.5 km and 3725000 ms (3725 s) as
		// 1:02:05, then the file size.
		assertEquals("1.5 km \u25cf 1:02:05 \u25cf " + Utils.bytes2string(new File(root, "Maverick/tracks/t0.gpx").length()), tracks.list.get(1).get("line2"));
		assertEquals(".gpx", tracks.list.get(1).get("line3"));
		assertEquals("t5", tracks.list.get(6).get("line1"));
		assertTrue(AppHost.visibleTexts(tracks.getWindow().getDecorView()).contains("Recording..."));

		ListView lv = (ListView) tracks.findViewById(R.id.list);
		// Row 6 is t5, the oldest. Being outside the five newest, it only shows the lite_limits
		// message and the list stays open.
		lv.performItemClick(lv.getChildAt(6), 6, 6); // past the 5 newest
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().equals(tracks.getString(R.string.lite_limits)));
		assertFalse(tracks.isFinishing());

		// Row 2 is t1 with its 4 points; choosing it sets result code 6 and finishes the list.
		lv.performItemClick(lv.getChildAt(2), 2, 2); // t1
		assertEquals(6, shadowOf(tracks).getResultCode());
		back(req, tracks);
		assertNull(AppHost.service(TrackingService.class)); // loading a track stops the recording
		assertEquals("t1.gpx", Main.currentTrack.getNameExt());
		assertEquals(4, Main.currentTrack.size());
		assertEquals("Track loaded (4 points)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actsOnATrackFromItsRowMenu() throws Exception {
		startMain();
		// Six three-point files r0 to r5, with r0 the newest; row 5 is r5, the oldest.
		for (int i = 0; i < 6; i++) track("r" + i + ".gpx", 45.0, 3, t - DAY, t - (i + 1) * 60000L);
		dbRow("r0.gpx", 100, 20000);
		drawer(4, 0);
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Tracks tracks = open(Tracks.class, req);
		ListView lv = (ListView) tracks.findViewById(R.id.list);

		longPress(lv, 5); // past the 5 newest
		menu(tracks, tracks.getString(R.string.send_as_file));
		// On a limited row the menu action shows the lite_limits message and starts no activity.
		assertEquals(tracks.getString(R.string.lite_limits), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(tracks).getNextStartedActivity());
		// a swipe over that row shows the dialog again and no delete button
		ShadowDialog.getLatestDialog().dismiss();
		swipe(lv, 5);
		assertTrue(dialogText().contains(tracks.getString(R.string.lite_limits)));
		assertEquals(View.GONE, tracks.findViewById(R.id.ButtonDelWp).getVisibility());
		// Neither the menu nor the swipe removed r5.
		assertTrue(new File(root, "Maverick/tracks/r5.gpx").exists());

		// Row 0 is r0: sending it starts a chooser that wraps ACTION_SEND with the file's URI as
		// the stream.
		longPress(lv, 0);
		menu(tracks, tracks.getString(R.string.send_as_file));
		Intent chooser = shadowOf(tracks).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(root, "Maverick/tracks/r0.gpx")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		longPress(lv, 0);
		// Open in starts ACTION_VIEW with the gpx MIME type on the file URI.
		menu(tracks, tracks.getString(R.string.openin));
		Intent view = shadowOf(tracks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/gpx", view.getType());
		assertEquals("file://" + root + "/Maverick/tracks/r0.gpx", view.getDataString());

		longPress(lv, 0);
		// Google Earth receives a KML written to Maverick/export, named after the GPX with .kml
		// added.
		menu(tracks, tracks.getString(R.string.play_in_earth));
		SearchTest.waitFor(tracks, () -> shadowOf(tracks).peekNextStartedActivity() != null); // converted in the background
		File kml = new File(root, "Maverick/export/r0.gpx.kml");
		// One gx:coord per point of r0.
		assertEquals(3, countOf(new String(java.nio.file.Files.readAllBytes(kml.toPath())), "<gx:coord>"));
		Intent earth = shadowOf(tracks).getNextStartedActivity();
		assertEquals("com.google.earth", earth.getComponent().getPackageName());
		assertEquals(Uri.fromFile(kml), earth.getData());

		longPress(lv, 0);
		menu(tracks, tracks.getString(R.string.upload));
		Intent up = shadowOf(tracks).getNextStartedActivity();
		assertEquals(UploadTrack.class.getName(), up.getComponent().getClassName());
		assertEquals("r0.gpx", up.getStringExtra("filename"));

		longPress(lv, 0);
		// Deleting asks first; yes removes the file and its DB row and drops the list from 6 rows
		// to 5.
		menu(tracks, tracks.getString(R.string.delete));
		assertTrue(dialogText().contains("Delete this track?"));
		button(tracks, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Maverick/tracks/r0.gpx").exists());
		assertNull(row("r0.gpx"));
		assertEquals(5, tracks.list.size());

		// a sideways swipe over a row shows the delete button, which deletes that track
		swipe(lv, 0);
		// Row 0 is now r1, since r0 is gone; deleting it leaves four rows.
		click(tracks, R.id.ButtonDelWp);
		assertTrue(dialogText().contains("Delete this track?"));
		button(tracks, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "Maverick/tracks/r1.gpx").exists());
		assertEquals(4, tracks.list.size());
	}

	@Test
	public void keepsTheTrackBeingRecordedWhenItsRowIsDeleted() throws Exception {
		startMain();
		pref("track_buffer", "1");
		click(main, R.id.record);
		fix(47.0, 8.0);
		// The recording's file, which exists after one fix because track_buffer is 1; it is row 0
		// of the list.
		File recording = new File(root, "Maverick/tracks/" + Main.currentTrack.getNameExt());
		drawer(4, 0);
		Tracks tracks = open(Tracks.class, shadowOf(main).getNextStartedActivityForResult().intent);
		longPress((ListView) tracks.findViewById(R.id.list), 0);
		menu(tracks, tracks.getString(R.string.delete));
		// Deleting the current recording is refused with a toast and the file stays on disk.
		assertEquals("Can't delete current track, please start a new one first.", ShadowToast.getTextOfLatestToast());
		assertTrue(recording.exists());
	}

	/** A sideways swipe over the list row, as a user asks for its delete button. */
	static void swipe(ListView lv, int pos) {
		// pos is an adapter position; subtracting the first visible position gives the child
		// index, so the row must be on screen.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		int y = row.getTop() + row.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		// Down at x 20 and up at x 220 on the row's vertical middle, 100 ms apart: a 200-pixel
		// sideways move with no move events in between.
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 220, y, 0));
		// Waits on the activity that owns the list, for the delete button or dialog to appear.
		AppHost.run((Activity) lv.getContext(), 300);
	}

	/** A long press on the list row, as a user opens its menu. */
	static void longPress(ListView lv, int pos) {
		// Selecting the position scrolls the row into view, so it has a child view to press.
		lv.setSelection(pos);
		AppHost.run((Activity) lv.getContext(), 300);
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
		AppHost.run((Activity) lv.getContext(), 300);
	}

	/** Pixels of the map drawn in about the given colour. */
	static int pixels(View map, int r, int g, int b) {
		// An ARGB bitmap the size of the map; the map must already be laid out, since a width or
		// height of 0 makes createBitmap throw.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		map.draw(new android.graphics.Canvas(bmp));
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++) {
				int c = bmp.getPixel(x, y);
				// A pixel counts when the absolute differences in red, green and blue sum to under
				// 90, with alpha ignored; e.g. 200,40,40 against 224,16,16 differs by 24+24+24 =
				// 72 and counts.
				if (Math.abs(android.graphics.Color.red(c) - r) + Math.abs(android.graphics.Color.green(c) - g) + Math.abs(android.graphics.Color.blue(c) - b) < 90) n++;
			}
		return n;
	}

	static int countOf(String s, String part) {
		// The part is quoted so it matches literally, and limit -1 keeps trailing empty pieces, so
		// a match at the very end still counts: "a<x>" splits into "a" and "", giving 1.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * A down and an up at one point, 50 ms apart, which reads as a tap; then 400 ms for the map to
	 * react.
	 */
	void tap(View v, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.run(main, 400);
	}

	/** Taps the track at the given point (the map centred there), then the bubble above it. */
	void tapBubble(TrackPoint p) {
		OpenStreetMapView map = MapTest.map(main);
		// Centres the map on the point, so the track lies under the view's centre, where the first
		// tap lands.
		map.setMapCenter(p);
		AppHost.run(main, 300);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		// The second tap is 50 × Main.scaleUI pixels above the centre, where the bubble for the
		// tapped point is expected.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 50 * Main.scaleUI);
	}

	@Test
	public void followsATrackbackLoadedFromTheList() throws Exception {
		startMain();
		// With no trackback loaded, Tracks → Trackback only shows the lite_limits message.
		drawer(4, 2); // Tracks → Trackback with none loaded
		assertEquals(main.getString(R.string.lite_limits), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Five points from 47.0 to 47.0008, at longitude 8.
		track("back.gpx", 47.0, 5, t - DAY, t);
		drawer(4, 0);
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Tracks tracks = open(Tracks.class, req);
		ListView lv = (ListView) tracks.findViewById(R.id.list);
		longPress(lv, 0);
		// Trackback from the row menu returns result code 11, and Main then loads the file in the
		// background.
		menu(tracks, tracks.getString(R.string.trackback));
		assertEquals(11, shadowOf(tracks).getResultCode());
		back(req, tracks);
		AppHost.runUntil(main, () -> !text(main, R.id.TextViewTrackback).isEmpty()); // it loads in the background
		assertEquals(5, Main.currentTrackBack.size());
		assertEquals(main.getString(R.string.symb_trackback) + " back", text(main, R.id.TextViewTrackback));
		OpenStreetMapView map = MapTest.map(main);
		map.setZoomLevel(17);
		map.setMapCenter(Main.currentTrackBack.get(2));
		AppHost.run(main, 500);
		assertTrue(pixels(map, 32, 96, 255) > 50); // drawn in blue

		fix(47.0008, 8.0001); // near the far end
		click(main, R.id.ButtonWPLMenu); // to the timer page
		click(main, R.id.ButtonTrackBack);
		menu(main, "Start");
		// Starting from a fix near the last point, the target is the track's first point, 47.0.
		assertEquals(47.0, Main.trackBackTarget.getLatitude(), 1e-6); // from the nearer end back to the start
		assertEquals(main.getString(R.string.trackback), text(main, R.id.tvTargetMain));
		String dist = text(main, R.id.TextViewDistance);
		// The distance to the target shows in whole metres.
		assertTrue(dist, dist.matches("\\d+ m"));

		click(main, R.id.ButtonTrackBack);
		menu(main, "Reverse");
		// After Reverse, the nearest point is also the first point, 47.0.
		assertEquals(47.0, Main.trackBackNearest.getLatitude(), 1e-6);

		fix(47.0008, 8.0001);
		assertTrue(text(main, R.id.TextViewDistance).matches("\\d+ m"));
		// A new fix after Reverse changes the distance shown from the one read before.
		assertFalse(dist.equals(text(main, R.id.TextViewDistance)));

		click(main, R.id.ButtonWPLMenu); // back to the map
		// The bubble of point 2 (47.0004) offers Nearest point, which makes that point the
		// nearest.
		tapBubble(Main.currentTrackBack.get(2));
		menu(main, "Nearest point");
		assertEquals(47.0004, Main.trackBackNearest.getLatitude(), 1e-6);
		click(main, R.id.ButtonWPLMenu);

		// Stop clears the target and shows a toast; Close then unloads the trackback, which the
		// map no longer draws.
		click(main, R.id.ButtonTrackBack);
		menu(main, "Stop");
		assertNull(Main.trackBackTarget);
		assertEquals("Navigation cancelled", ShadowToast.getTextOfLatestToast());

		click(main, R.id.ButtonTrackBack);
		menu(main, main.getString(R.string.close));
		assertEquals(0, Main.currentTrackBack.size());
		click(main, R.id.ButtonWPLMenu);
		assertEquals(0, pixels(map, 32, 96, 255));
	}

	@Test
	public void aRestoredTrackbackIsFollowedAndItsPointsStayAsLoaded() throws Exception {
		root = AppHost.start();
		track("back.gpx", 47.0, 5, t - DAY, t); // 40 s long
		// saved with a nearest point past the end of the file as it is now
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", 0).edit().putString("TrackbackFilename", "back.gpx")
				.putBoolean("TrackbackDirection", true).putBoolean("TrackbackTarget", true).putFloat("TrackbackTargetLat", 47.0008f)
				.putFloat("TrackbackTargetLon", 8f).putInt("TrackbackNearest", 80).commit();
		// The preferences above are as a previous run left them: forward direction, a target at
		// 47.0008,8, and nearest index 80, past the file's five points. Main restores the
		// trackback from them at start, and runUntil waits until all five points are loaded.
		mc = Robolectric.buildActivity(Main.class).setup();
		main = mc.get();
		AppHost.runUntil(main, () -> Main.currentTrackBack.size() == 5);
		fix(47.0002, 8.0);
		// After one fix the nearest point is the last point, 47.0008, even though the saved index
		// lies past the end.
		assertEquals(47.0008, Main.trackBackNearest.getLatitude(), 1e-6);

		// a recording that outlasts the trackback, then a shorter one: the partner moves, the trackback's end stays
		for (int seconds : new int[] { 60, 15 }) {
			Main.currentTrack = new Track();
			// Each recording gets two points, at 0 s and at seconds s; seconds must be above 0, or
			// s never grows and the loop never ends.
			for (int s = 0; s <= seconds; s += seconds) {
				TrackPoint p = new TrackPoint(false, 47.0, 8.0);
				p.setTime(t + s * 1000L);
				Main.currentTrack.add(p);
			}
			// Recomputes the timer page data, including the trackback partner, from the recording
			// just set.
			main.updateTimerData();
		}
		// After the 60 s and 15 s recordings the partner is at 47.0004, point 2; the last loaded
		// point keeps its 47.0008, so the updates left the loaded points unchanged.
		assertEquals(47.0004, Main.trackBackPartnerLoc.getLatitude(), 1e-6);
		assertEquals(47.0008, Main.currentTrackBack.get(4).getLatitude(), 1e-6);
	}

	@Test
	public void sharesTheTrackFromTheTimerPageAndTheTrackBubble() throws Exception {
		startMain();
		click(main, R.id.ButtonTimerStart);
		// Four fixes 0.0003° apart, then stop; file is the saved name with its extension.
		for (int i = 0; i < 4; i++) fix(47.0 + i * 0.0003, 8.0);
		click(main, R.id.ButtonTimerStart);
		String file = Main.currentTrack.getNameExt();

		// The upload button's menu offers send as file, open in, Google Earth and upload, each
		// acting on the saved file.
		click(main, R.id.ButtonUpload);
		menu(main, main.getString(R.string.send_as_file));
		Intent send = (Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + root + "/Maverick/tracks/" + file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		click(main, R.id.ButtonUpload);
		menu(main, main.getString(R.string.openin));
		assertEquals("file://" + root + "/Maverick/tracks/" + file, shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.id.ButtonUpload);
		menu(main, main.getString(R.string.play_in_earth));
		Intent earth = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.earth.EarthActivity", earth.getComponent().getClassName());
		// The KML given to Earth has one gx:coord for each of the four points.
		assertEquals(4, countOf(new String(java.nio.file.Files.readAllBytes(new File(earth.getData().getPath()).toPath())), "<gx:coord>"));
		click(main, R.id.ButtonUpload);
		menu(main, main.getString(R.string.upload));
		assertEquals(file, shadowOf(main).getNextStartedActivity().getStringExtra("filename"));

		// The bubble of the track's second point opens a share submenu; its send as file uses the
		// file name as the subject.
		tapBubble(Main.currentTrack.get(1));
		menu(main, main.getString(R.string.share));
		menu(main, main.getString(R.string.send_as_file));
		send = (Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(file, send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void importsTracksAndWaypointsSentByOtherApps() throws Exception {
		startMain();
		// A GPX placed in Download and opened with ACTION_VIEW on its file URI.
		File dl = new File(root, "Download/ridge.gpx");
		dl.getParentFile().mkdirs();
		java.nio.file.Files.write(dl.toPath(), ("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n<trk><name>Ridge run</name>\n<trkseg>\n"
				+ "<trkpt lat=\"46.5\" lon=\"7.5\"></trkpt>\n<trkpt lat=\"46.501\" lon=\"7.5\"></trkpt>\n</trkseg></trk>\n</gpx>\n").getBytes());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(dl)).setClass(main, Import.class);
		Import imp = Robolectric.buildActivity(Import.class, view).setup().get();
		AppHost.run(imp, 800);
		// The import screen offers to save under the track's name element, with the track option
		// checked.
		assertEquals("Save file as...", text(imp, R.id.TextViewImport));
		assertEquals("Ridge run.gpx", text(imp, R.id.EditTextImport));
		assertTrue(((android.widget.RadioButton) imp.findViewById(R.id.RadioButtonImportTrack)).isChecked());
		// TextViewFE stays hidden while no file of that name exists yet; on the second import of
		// the same file it shows.
		assertEquals(View.GONE, imp.findViewById(R.id.TextViewFE).getVisibility());
		click(imp, R.id.ButtonImportClose);
		File saved = new File(root, "Maverick/tracks/Ridge run.gpx");
		assertTrue(saved.exists());
		assertEquals(Main.class.getName(), shadowOf(imp).getNextStartedActivity().getComponent().getClassName());
		// Loading the saved copy into a new Track shows that both points came through.
		Track tr = new Track();
		tr.init(root, "Maverick/tracks", null, main);
		assertTrue(tr.loadTrack("Ridge run.gpx"));
		assertEquals(2, tr.size());

		imp = Robolectric.buildActivity(Import.class, view).setup().get(); // the same again
		AppHost.run(imp, 800);
		assertEquals(View.VISIBLE, imp.findViewById(R.id.TextViewFE).getVisibility());

		// A stream shared with ACTION_SEND from a content URI: a waypoint carrying a groundspeak
		// cache element is offered as GC1234.gpx with the waypoint option checked, and is saved
		// among the waypoints.
		Uri content = Uri.parse("content://com.example.files/shared/77");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new java.io.ByteArrayInputStream(
				("<?xml version=\"1.0\"?>\n<gpx xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">\n<wpt lat=\"46.6\" lon=\"7.6\">"
						+ "<name>GC1234</name><groundspeak:cache/></wpt>\n</gpx>\n").getBytes()));
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx").putExtra(Intent.EXTRA_STREAM, content).setClass(main, Import.class);
		imp = Robolectric.buildActivity(Import.class, send).setup().get();
		AppHost.run(imp, 800);
		assertEquals("GC1234.gpx", text(imp, R.id.EditTextImport));
		assertTrue(((android.widget.RadioButton) imp.findViewById(R.id.RadioButtonImportWP)).isChecked());
		click(imp, R.id.ButtonImportClose);
		assertTrue(new File(root, "Maverick/waypoints/GC1234.gpx").exists());

		content = Uri.parse("content://com.example.files/shared/walk.gpx"); // the name closes past the first kb
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new java.io.ByteArrayInputStream(
				("<gpx><!--" + "x".repeat(1000) + "--><trk><name>Long walk</name></trk></gpx>").getBytes()));
		Import walk = Robolectric.buildActivity(Import.class, send.putExtra(Intent.EXTRA_STREAM, content)).setup().get();
		// The name is then taken from the URI's last segment; runUntil returns true once the field
		// shows it.
		assertTrue(AppHost.runUntil(walk, () -> "walk.gpx".equals(text(walk, R.id.EditTextImport))));
	}

	@Test
	public void uploadsATrackAndSharesItsLink() throws Exception {
		startMain();
		// A KML in the tracks folder; it is the only file, so it is row 0 of the list.
		File kml = new File(root, "Maverick/tracks/lake.kml");
		kml.getParentFile().mkdirs();
		String kmlText = "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Placemark><name>lake</name>\n<LineString>\n<coordinates>\n"
				+ "7.5,46.5,400 7.501,46.5,400 7.502,46.501,400\n</coordinates>\n</LineString></Placemark>\n</kml>\n";
		java.nio.file.Files.write(kml.toPath(), kmlText.getBytes());
		drawer(4, 0);
		Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
		Tracks tracks = open(Tracks.class, req);
		ListView lv = (ListView) tracks.findViewById(R.id.list);
		longPress(lv, 0);
		menu(tracks, tracks.getString(R.string.upload));
		UploadTrack up = Robolectric.buildActivity(UploadTrack.class, shadowOf(tracks).getNextStartedActivity()).setup().get();
		assertEquals("lake.kml", text(up, R.id.EditTextTrack));

		click(up, R.id.ButtonUpload); // no activity chosen yet
		assertTrue(dialogText().contains("Please select at least one activity."));
		button(up, AlertDialog.BUTTON_POSITIVE);
		// Confirming the message starts the activity picker for a result.
		Intent selReq = shadowOf(up).getNextStartedActivityForResult().intent;
		SelectAcivities sel = Robolectric.buildActivity(SelectAcivities.class, selReq).setup().get();
		((android.widget.CheckBox) sel.findViewById(R.id.acb1)).setChecked(true);
		((android.widget.CheckBox) sel.findViewById(R.id.acb6)).setChecked(true);
		// Back from SelectAcivities sets its result, which is handed to UploadTrack by hand as a
		// device would deliver it.
		sel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(up).receiveResult(selReq, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		// Boxes acb1 and acb6 show as "walking, cycling", and the form below sends them as walking
		// and biking.
		assertEquals("walking, cycling", text(up, R.id.TextViewActiv));

		((TextView) up.findViewById(R.id.EditTextUploadUser)).setText(AppHost.UPLOAD_USER);
		((TextView) up.findViewById(R.id.EditTextUploadPass)).setText("wrong");
		// A wrong password sent to AppHost's upload server brings the login error into a dialog.
		click(up, R.id.ButtonUpload);
		AppHost.run(up, 1500);
		assertTrue(dialogText(), dialogText().contains("Wrong username or password."));
		button(up, AlertDialog.BUTTON_POSITIVE);

		((TextView) up.findViewById(R.id.EditTextUploadPass)).setText(AppHost.UPLOAD_PASSWORD);
		((TextView) up.findViewById(R.id.EditTextTrackDesc)).setText("Round the lake");
		click(up, R.id.ButtonUpload);
		AppHost.run(up, 1500);
		assertTrue(dialogText(), dialogText().contains("Track successfully uploaded"));
		// The server gives the file id 1, and the link is that file's map page on the server.
		String link = AppHost.upload.getUrl() + "/map.do?fileId=1";
		Map<String, java.util.List<String>> form = AppHost.upload.getUpload("1");
		assertEquals("[walking, biking]", String.valueOf(form.get("trackTypes")));
		assertEquals("<p>Round the lake</p>", form.get("fileDescription").get(0));
		assertEquals(kmlText, new String(AppHost.upload.getFile("1")));
		// The upload leaves the KML unchanged and writes lake.url beside it, an internet shortcut
		// holding the link.
		assertEquals(kmlText, new String(java.nio.file.Files.readAllBytes(kml.toPath()))); // the track stays
		assertEquals("[InternetShortcut]\r\nURL=" + link + "\r\n",
				new String(java.nio.file.Files.readAllBytes(new File(root, "Maverick/tracks/lake.url").toPath())));
		button(up, AlertDialog.BUTTON_POSITIVE);

		// Share sends the link as plain text through a chooser.
		click(up, R.id.ButtonShareTrack);
		Intent share = (Intent) shadowOf(up).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", share.getType());

		// a server that answers with a page and no bracketed message: the page is the error shown
		pref("upload_server", AppHost.geocoder.url());
		// Started directly with the filename and folder extras, the way the list starts it.
		UploadTrack page = Robolectric.buildActivity(UploadTrack.class, new Intent(main, UploadTrack.class).putExtra("filename", "lake.kml")
				.putExtra("folder", "/Maverick/tracks")).setup().get();
		click(page, R.id.ButtonUpload);
		// runUntil waits for the server's answer, and the dialog shows that page's 404 Not Found
		// text as the error.
		assertTrue(dialogText(), AppHost.runUntil(page, () -> dialogText().contains("404 Not Found")));
	}
}
