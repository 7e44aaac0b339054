/*
 * Drives the Main activity through Robolectric to test navigation as a user would: GPS and network
 * fixes, the target, the pages, the radar and a trackback. Each test calls start, which launches
 * Main, and then feeds fixes through the shadowed location manager in gps. After each fix, touch
 * or click, the helpers advance the app's looper clock with AppHost.run, so that posted UI updates
 * land before anything is read. Results are read back from the visible texts, from reflected
 * fields, or from a RecordingCanvas that notes what a view draws. The last two tests check
 * GeoUtils and SatView directly, without an activity.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.GeoUtils;
import com.dornefen.maverick.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** Position, target, pages and wear jobs, each from Main's start with fixes fed as a device would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {
	/**
	 * Set by launch and replaced on every restart, so tests must re-read main and gps after
	 * restart rather than holding old references.
	 */
	ActivityController<Main> controller;
	Main main;
	/**
	 * The shadow behind Main's location service; simulateLocation, simulateGpsFirstFix and
	 * simulateGpsStatus on it stand in for the device's GPS callbacks.
	 */
	ShadowGpsStatusLocationManager gps;

	@Test
	public void positionFollowsGpsAndNetworkFixesAndTheGpsButton() throws Exception {
		start();
		// no GPS fix yet: a network fix places the marker and centres the map
		fix(LocationManager.NETWORK_PROVIDER, 48.0, 2.0, 0, 0, 500);
		// A network fix with accuracy 500 is enough to centre the map while no GPS fix has
		// arrived.
		assertEquals(48.0, map().getMapCenterLat(), 1e-6);
		assertEquals(48.0, marker().getLatitude(), 1e-6);

		// Calendar months count from zero, so the fix time indicator shows the month one higher
		// than the constructor's month argument.
		long fixTime = new GregorianCalendar(2024, 5, 21, 10, 15).getTimeInMillis();
		Location l = location(LocationManager.GPS_PROVIDER, 51.5, -0.12, 5, 35, 8);
		l.setTime(fixTime);
		deliver(l);
		// The first-fix callback is what raises the "Location found" toast; delivering the
		// location alone is not enough.
		gps.simulateGpsFirstFix(12000);
		assertEquals("Location found", ShadowToast.getTextOfLatestToast());
		gps.simulateGpsStatus(ShadowGpsStatusLocationManager.satellites(9, 6));
		AppHost.run(main, 200);
		assertEquals(51.5, map().getMapCenterLat(), 1e-6);
		// Main.dSat is static and holds the used-satellite count, so satellites(9, 6) gives 6 used
		// and 9 in view, drawn as "6/9".
		assertEquals(6, Main.dSat);
		assertTrue(drawnTexts(main.findViewById(R.id.gpsButton)).contains("6/9"));
		String top = screen();
		// A speed of 5 m/s is 5 × 3.6 = 18 km/h, and the altitude of 35 is shown with an up arrow.
		assertTrue(top, top.contains("18 km/h") && top.contains("\u2191 35 m"));

		// accuracy and fix time chosen for the top indicators in the target dialog
		((View) main.findViewById(R.id.tvTargetMain).getParent()).performClick();
		// Spinner positions 5 and 3 select accuracy and fix time, as the following assertion
		// shows; the choice only takes effect after the OK click.
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.SpinnerInd1)).setSelection(5);
		((Spinner) d.findViewById(R.id.SpinnerInd2)).setSelection(3);
		d.findViewById(R.id.ButtonTargetOK).performClick();
		top = screen();
		assertTrue(top, top.contains("~ 8 m") && top.contains("6/21 @ 10:15"));

		// the trip computer shows the same fix
		shadowOf(main).clickMenuItem(R.id.cmd_page_trip);
		AppHost.run(main, 500);
		View tripComp = main.findViewById(R.id.tripcomp);
		// The trip computer shows the indicators only after a tap in its lower panel, 300 dp down,
		// so the dp value is scaled by density to get pixels.
		tap(tripComp, tripComp.getWidth() / 2f, 300 * main.getResources().getDisplayMetrics().density); // lower panel: indicators
		List<String> trip = drawnTexts(tripComp);
		assertTrue(trip.toString(), trip.containsAll(java.util.Arrays.asList("Altitude", "35", "Satellites", "6", "Accuracy", "8",
				"Speed", "18", "Fix time", "6/21 @ 10:15")));
		shadowOf(main).clickMenuItem(R.id.cmd_page_map);

		// a dragged map stays put while the marker follows; "back to location" recentres
		drag(map(), 300, 300, 500, 600);
		fix(LocationManager.GPS_PROVIDER, 51.51, -0.11, 5, 35, 8);
		assertEquals(51.51, marker().getLatitude(), 1e-6);
		// With delta 1e-3 this passes only if the centre is more than 0.001° away from the fix.
		assertNotEquals(51.51, map().getMapCenterLat(), 1e-3);
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		assertEquals(51.51, map().getMapCenterLat(), 1e-6);

		// GPS button off: GPS fixes and satellites no longer arrive, a distant network fix does
		main.findViewById(R.id.gpsButton).performClick();
		AppHost.run(main, 200);
		assertTrue(drawnTexts(main.findViewById(R.id.gpsButton)).contains("GPS off"));
		assertEquals(0, Main.dSat);
		// While GPS is off this fix is ignored, so the marker stays at 51.51.
		fix(LocationManager.GPS_PROVIDER, 52.0, -0.11, 5, 35, 8);
		assertEquals(51.51, marker().getLatitude(), 1e-6);
		// A network fix, even with accuracy 1000, still moves the marker while GPS is off.
		fix(LocationManager.NETWORK_PROVIDER, 51.6, -0.11, 0, 0, 1000);
		assertEquals(51.6, marker().getLatitude(), 1e-6);

		// and on again
		main.findViewById(R.id.gpsButton).performClick();
		// Switching GPS back on also restores following, so this fix recentres the map.
		fix(LocationManager.GPS_PROVIDER, 52.0, -0.11, 5, 35, 8);
		assertEquals(52.0, map().getMapCenterLat(), 1e-6);
	}

	@Test
	public void goToSetsTheTargetShownInTheBarTheDialogAndTheRadar() throws Exception {
		start();
		fix(LocationManager.GPS_PROVIDER, 48.855, 2.29, 2, 40, 5);
		Waypoint tower = null;
		// If no waypoint has this name, tower stays null and the test fails with a
		// NullPointerException.
		for (Waypoint w : Main.waypoints) if (w.getName().equals("Eiffel Tower")) tower = w;

		// a tap on a waypoint selects it; "Go" makes it the target
		map().setZoomLevel(14);
		map().setMapCenter(tower);
		// Zoom 14 with the tower at the centre puts the waypoint under a tap in the middle of the
		// view.
		tap(map(), map().getWidth() / 2f, map().getHeight() / 2f);
		assertTrue(screen().contains("Eiffel Tower ("));
		main.findViewById(R.id.ImageButtonGo).performClick();
		AppHost.run(main, 200);
		double m = Main.mLastLocation.distanceTo(tower.getLocation());
		String bar = screen();
		assertTrue(bar, bar.contains("To: Eiffel Tower") && bar.contains(Utils.metersToString(m, 0)));
		// The fix speed is 2 m/s, so the expected time to the target is the distance divided by 2,
		// truncated to whole seconds.
		assertTrue(bar, bar.contains(Utils.secondsToString((long) (m / 2))));

		// the radar page: bearing and distance of the target, and the time to reach it
		shadowOf(main).clickMenuItem(R.id.cmd_page_compass);
		AppHost.run(main, 500);
		assertEquals(Utils.metersToString(m, 0), text(R.id.TextViewDistance));
		assertEquals(Utils.secondsToString((long) (m / 2)), text(R.id.TextViewRadarETA));
		RecordingCanvas radar = draw(main.findViewById(R.id.radar));
		float[] blip = radar.bitmaps.get(radar.bitmaps.size() - 1);
		// The radar's last bitmap is the target blip; adding 8 moves from its top-left to its
		// centre, as the test assumes. atan2(dx, −dy) gives a bearing measured clockwise from
		// screen-up, because y grows downward.
		double bearing = Math.toDegrees(Math.atan2(blip[0] + 8 - radar.w / 2f, -(blip[1] + 8 - radar.w / 2f)));
		double expected = GeoUtils.bearing(48.855, 2.29, tower.getLatitude(), tower.getLongitude());
		// Both angles are brought into 0–360 before comparing, with 3° tolerance; for example, −10
		// and 350 both become 350.
		assertEquals((expected + 360) % 360, (bearing + 360) % 360, 3);
		shadowOf(main).clickMenuItem(R.id.cmd_page_map);

		// the target dialog: two navigation indicators, show target, cancel
		Dialog d = targetDialog();
		assertEquals("Eiffel Tower", ((TextView) d.findViewById(R.id.TextViewTarget)).getText().toString());
		((Spinner) d.findViewById(R.id.SpinnerIndNav1)).setSelection(6);
		((Spinner) d.findViewById(R.id.SpinnerIndNav2)).setSelection(2);
		d.findViewById(R.id.ButtonTargetOK).performClick();
		bar = screen();
		assertTrue(bar, bar.contains("7.2 km/h") && bar.contains("\u2191 40 m"));
		// Moving the centre away first lets the assertion prove that "show target" really
		// recentres on the tower.
		map().setMapCenter(0.0, 0.0);
		targetDialog().findViewById(R.id.ButtonNavShow).performClick();
		assertEquals(tower.getLatitude(), map().getMapCenterLat(), 1e-6);
		targetDialog().findViewById(R.id.ButtonCancelNav).performClick();
		assertEquals("Navigation cancelled", ShadowToast.getTextOfLatestToast());
		// Once navigation is cancelled, the bar no longer shows a target and falls back to the map
		// source name.
		assertTrue(screen().contains("OSM Mapnik"));

		// "Go to" from the map's context menu targets the map centre
		map().setMapCenter(48.86, 2.30);
		// The context item's title comes from the string resource, so pick matches it as shown on
		// screen.
		contextItem(map(), main.getString(R.string.goto2));
		assertTrue(screen().contains("To: Manual target"));

		// a three-word result handed back through the search panel
		main.findViewById(R.id.ButtonFind).performClick();
		Intent find = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FindPanel.class.getName(), find.getComponent().getClassName());
		// A result from FindPanel with name and coordinates becomes the target and centres the map
		// on it; the result code 7 is passed as it stands.
		shadowOf(main).receiveResult(find, 7, new Intent().putExtra("Name", "index.home.raft").putExtra("Lat", 48.87)
				.putExtra("Lon", 2.31));
		AppHost.run(main, 200);
		assertTrue(screen().contains("To: index.home.raft"));
		assertEquals(48.87, map().getMapCenterLat(), 1e-6);

		// target and navigation indicators come back after a restart
		restart();
		fix(LocationManager.GPS_PROVIDER, 48.855, 2.29, 2, 40, 5);
		bar = screen();
		assertTrue(bar, bar.contains("To: index.home.raft") && bar.contains("7.2 km/h") && bar.contains("\u2191 40 m"));
	}

	@Test
	public void aTrackbackStartedOnTheInfoPagesShowsOnTheRadar() throws Exception {
		// The static target is cleared before launch, so any blip on the radar can only come from
		// the trackback.
		Main.targetLocation = null; // no target yet
		start();
		// Five track points 0.0002° apart going north; the fix that follows lies near the last of
		// them.
		for (int i = 0; i < 5; i++) Main.currentTrackBack.add(new TrackPoint(false, 47.0 + i * 0.0002, 8.0));
		fix(LocationManager.GPS_PROVIDER, 47.0008, 8.0001, 1, 420, 5);
		main.findViewById(R.id.ButtonWPLMenu).performClick();
		main.findViewById(R.id.ButtonTrackBack).performClick();
		pick("Start");
		fix(LocationManager.GPS_PROVIDER, 47.0007, 8.0001, 1, 420, 5);
		// The blip fades in only as the radar sweep passes it, so one second of looper time is run
		// before drawing.
		AppHost.run(main, 1000); // the sweep passes the blip
		RecordingCanvas radar = draw(main.findViewById(R.id.radar));
		// Index 2 of each entry is the paint alpha recorded by RecordingCanvas, so a value above
		// zero means the blip is visible.
		assertTrue(radar.bitmaps.get(radar.bitmaps.size() - 1)[2] > 0); // the blip's alpha
	}

	@Test
	public void pagesSwitchByButtonDrawerMenuAndSwipeAndTheLastComesBack() throws Exception {
		start();
		View animator = main.findViewById(R.id.ViewAnimator);
		main.findViewById(R.id.ButtonWPLMenu).performClick();
		// The map/info button flips the animator to child 1, the info pages.
		assertEquals(1, ((ViewAnimator) animator).getDisplayedChild());
		assertPage(1); // the compass page by default

		// A swipe to the left moves to the next page; two swipes to the right then go from page 2
		// back to page 0.
		swipe(main.findViewById(R.id.dragableSpace), -1);
		assertPage(2);
		swipe(main.findViewById(R.id.dragableSpace), 1);
		swipe(main.findViewById(R.id.dragableSpace), 1);
		assertPage(0);

		shadowOf(main).clickMenuItem(R.id.cmd_page_map);
		assertEquals(0, ((ViewAnimator) animator).getDisplayedChild());
		shadowOf(main).clickMenuItem(R.id.cmd_page_trip);
		assertEquals(1, ((ViewAnimator) animator).getDisplayedChild());
		assertPage(2);

		// the drawer's Pages list
		main.openDrawer(null);
		AppHost.run(main, 1500);
		ListView top = (ListView) main.findViewById(R.id.drawer_menu), sub = (ListView) main.findViewById(R.id.drawer_list);
		// Item 5 of the top drawer list opens the Pages sub-list, whose item 1 is the timer on
		// page 0.
		shadowOf(top).performItemClick(5);
		AppHost.run(main, 300);
		assertEquals("Timer", sub.getAdapter().getItem(1));
		shadowOf(sub).performItemClick(1);
		assertPage(0);
		shadowOf(sub).performItemClick(0);
		// Sub-item 0 is the map, so the animator goes back to child 0 rather than the page
		// changing.
		assertEquals(0, ((ViewAnimator) animator).getDisplayedChild());
		shadowOf(sub).performItemClick(3);
		assertPage(2);

		// the map/info button comes back to the map; after a restart it opens the last page
		main.findViewById(R.id.ButtonWPLMenu).performClick();
		assertEquals(0, ((ViewAnimator) animator).getDisplayedChild());
		restart();
		// After the restart, the info view opens on the page last shown, page 2, instead of the
		// default page 1.
		main.findViewById(R.id.ButtonWPLMenu).performClick();
		assertPage(2);
	}

	@Test
	public void navigationGoesOnFixAfterFixWithoutAWatchConnection() throws Exception {
		start();
		Intent target = new Intent(main, Main.class).putExtra("TargetName", "Tower").putExtra("TargetLatitude", 51.51f)
				.putExtra("TargetLongitude", -0.10f);
		// newIntent delivers the target extras to the running activity, as a second launch with a
		// target would.
		controller.newIntent(target);
		String last = "";
		for (int i = 0; i < 6; i++) {
			// Each fix is 0.001° further north, so distance and time change and every bar text
			// must differ from the one before.
			fix(LocationManager.GPS_PROVIDER, 51.5 + i * 0.001, -0.12, 5, 35, 8);
			String bar = screen();
			assertTrue(bar, bar.contains("To: Tower"));
			assertNotEquals(last, bar);
			last = bar;
		}
		AppHost.run(main, 500);
		// Every thread's stack is scanned; a stack holding both "await" and Main's class name
		// fails the test, so no Main code may be left parked waiting.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
			String trace = java.util.Arrays.toString(st);
			assertFalse(trace, trace.contains("await") && trace.contains(Main.class.getName()));
		}
	}

	// ---- the rules the jobs rest on

	@Test
	public void geoUtilsDistanceAndBearing() {
		// One degree on the equator is 111.195 km, which matches an earth radius of 6371 km (2π ×
		// 6371 / 360).
		assertEquals(111.195, GeoUtils.distanceKm(0, 0, 0, 1), 0.001);
		assertEquals(10007.543, GeoUtils.distanceKm(0, 0, 90, 0), 0.001);
		assertEquals(343.5, GeoUtils.distanceKm(51.5074, -0.1278, 48.8566, 2.3522), 0.5);
		// Bearings are measured clockwise from north: east is 90, west 270, north 0, south 180.
		assertEquals(90, GeoUtils.bearing(0, 0, 0, 1), 1e-9);
		assertEquals(270, GeoUtils.bearing(0, 0, 0, -1), 1e-9);
		assertEquals(0, GeoUtils.bearing(0, 0, 1, 0), 1e-9);
		assertEquals(180, GeoUtils.bearing(1, 0, 0, 0), 1e-9);
		assertEquals(148.1, GeoUtils.bearing(51.5074, -0.1278, 48.8566, 2.3522), 0.2);
	}

	@Test
	public void satellitesInViewAndUsedComeFromTheGpsStatus() {
		SatView sat = new SatView(org.robolectric.RuntimeEnvironment.getApplication());
		// Without a layout the view has zero size, and draw could not create its bitmap.
		sat.layout(0, 0, 100, 100);
		sat.SetEnabledGPS(true);
		sat.SetSatellites(android.location.GpsStatus.create(ShadowGpsStatusLocationManager.satellites(11, 4), 0));
		assertEquals(4, Main.dSat);
		assertTrue(drawnTexts(sat).contains("4/11"));
		// A null status resets the used count to zero.
		sat.SetSatellites(null);
		assertEquals(0, Main.dSat);
		sat.SetSatellites(android.location.GpsStatus.create(ShadowGpsStatusLocationManager.satellites(5, 5), 0));
		// Switching GPS off zeroes the count even when the last status reported 5 of 5.
		sat.SetEnabledGPS(false);
		assertEquals(0, Main.dSat);
		assertTrue(drawnTexts(sat).contains("GPS off"));
	}

	// ---- host helpers

	void start() throws Exception {
		AppHost.start();
		launch();
	}

	void launch() {
		// setup takes the activity through create, start, resume and visible, so the views exist
		// and have been measured when the test reads them.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		gps = Shadow.extract(main.getSystemService(Context.LOCATION_SERVICE));
		// Lets the start-up work posted on the looper finish before the first fix.
		AppHost.run(main, 500);
	}

	void stop() {
		controller.pause().stop().destroy();
	}

	void restart() {
		stop();
		launch();
	}

	/**
	 * Builds a fix stamped with the current wall and elapsed time and hands it to the app through
	 * the shadow.
	 */
	void fix(String provider, double lat, double lon, float speed, double alt, float acc) {
		deliver(location(provider, lat, lon, speed, alt, acc));
	}

	static Location location(String provider, double lat, double lon, float speed, double alt, float acc) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setAltitude(alt);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	void deliver(Location l) {
		gps.simulateLocation(l);
		AppHost.run(main, 200);
	}

	OpenStreetMapView map() {
		return MapTest.map(main);
	}

	Location marker() {
		// Reads the map's private marker location by reflection; it can differ from the map centre
		// once the map has been dragged.
		return ReflectionHelpers.getField(map(), "mLocation");
	}

	int page() {
		View space = main.findViewById(R.id.dragableSpace);
		// Pages are laid side by side, so the scroll offset divided by the width and rounded gives
		// the index; for example, 720 / 360 gives page 2.
		return Math.round(space.getScrollX() / (float) space.getWidth());
	}

	String screen() {
		// Runs the looper first so that texts updated by the last action are on screen.
		AppHost.run(main, 100);
		return AppHost.visibleTexts(main.getWindow().getDecorView());
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	Dialog targetDialog() {
		((View) main.findViewById(R.id.tvTargetMain).getParent()).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Long-presses the view and picks the item with the given title from its context menu. */
	void contextItem(View v, String title) {
		v.performLongClick();
		pick(title);
	}

	/** Picks the item with the given title from the context menu shown. */
	void pick(String title) {
		AppHost.run(main, 100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(list).performItemClick(i);
				AppHost.run(main, 100);
				return;
			}
		throw new AssertionError("no item " + title);
	}

	void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 80 ms after down at the same point, short enough to count as a tap and not a
		// long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.run(main, 100);
	}

	void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Five moves 20 ms apart, then the up at 120 ms, each step covering a fifth of the
		// distance.
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		AppHost.run(main, 300);
	}

	/** A quick horizontal swipe across the view: -1 to the left (next page), 1 to the right. */
	void swipe(View v, int dir) {
		float w = v.getWidth(), y = v.getHeight() / 2f;
		// The swipe runs between 80% and 20% of the width, for example from 288 to 72 px on a 360
		// px view when going left.
		drag(v, dir < 0 ? w * 0.8f : w * 0.2f, y, dir < 0 ? w * 0.2f : w * 0.8f, y);
	}

	/** Lets the page animation run (on the looper's clock) until the page shows, then checks it. */
	void assertPage(int p) {
		waitFor(() -> page() == p);
		assertEquals(p, page());
	}

	/** Lets the app run until the condition holds, for at most about ten seconds. */
	void waitFor(java.util.function.BooleanSupplier done) {
		// At most 100 rounds of 100 ms on the looper clock, and it stops as soon as the condition
		// holds; assertPage then checks the page either way.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) AppHost.run(main, 100);
	}

	static List<String> drawnTexts(View v) {
		return draw(v).texts;
	}

	static RecordingCanvas draw(View v) {
		// The bitmap matches the view's size, so the view must already be laid out with a non-zero
		// width and height.
		RecordingCanvas c = new RecordingCanvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		return c;
	}

	/** A canvas that notes the texts drawn and where bitmaps go. */
	static class RecordingCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		/**
		 * Each entry in bitmaps is {left, top, alpha}, each in textsAt is {x, y}, and each in arcs
		 * is {start, sweep}.
		 */
		final List<float[]> textsAt = new ArrayList<>(), bitmaps = new ArrayList<>(), arcs = new ArrayList<>();
		final int w;

		RecordingCanvas(Bitmap b) {
			super(b);
			w = b.getWidth();
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Texts are trimmed so that padded labels can be matched as they read.
			texts.add(text.trim());
			textsAt.add(new float[] { x, y });
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// A null paint draws fully opaque, so it is recorded as an alpha of 255.
			bitmaps.add(new float[] { left, top, paint == null ? 255 : paint.getAlpha() });
			super.drawBitmap(bitmap, left, top, paint);
		}

		@Override
		public void drawArc(android.graphics.RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
			arcs.add(new float[] { startAngle, sweepAngle });
			super.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
		}
	}
}
