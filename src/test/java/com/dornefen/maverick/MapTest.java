/*
 * Drives Main's map the way a user and the system would: simulated positions, touch and key
 * events, drawer and menu picks, and activity results handed back by hand. Tiles come from the
 * test server AppHost.tiles, under the root returned by AppHost.start(). Results are checked on
 * the map view's centre and zoom, on Main's static state, on files written under root/Maverick,
 * and on pixels of a screenshot. The helpers at the end turn latitude and longitude into view
 * pixels with spherical Mercator, and gap() spaces out taps that must not join into a double tap.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.dornefen.maverick.model.DataSource;
import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.Waypoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.TileServer;

/** The map jobs, from Main's start: browse, choose maps and overlays, atlas, downloader, drawing, hit tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/**
	 * Tolerance for coordinates in degrees.
	 */
	private static final double DELTA = 1e-6;

	/**
	 * Main keeps these in static fields, which outlive an activity within one JVM. Without the
	 * reset, a target, selection or track from an earlier test would show up in the next one.
	 */
	@Before
	public void freshProcess() {
		// A new process starts with these unset
		Main.targetLocation = null;
		Main.trackBackTarget = Main.trackBackNearest = Main.trackBackPartnerLoc = null;
		Main.selectedLocation = null;
		Main.mLastLocation = null;
		Main.currentTrack.clear();
		Main.currentTrackBack.clear();
	}

	@Test
	public void browse() throws Exception {
		AppHost.start();
		// The position is sent before the activity is built, and the asserts below show the map
		// opening on it.
		fix(48.0, 11.0);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = map(main);
		TextView badge = (TextView) main.findViewById(R.id.TextViewZoom);
		assertEquals(11.0, map.getMapCenterLon(), DELTA);

		// A drag pans; the next fix no longer recentres the map, "back to location" does
		drag(map, 200, 200, 100, 150);
		// The finger moves left and up, so the view shows ground further east and south: longitude
		// rises above 11 and latitude falls below 48.
		double lon = map.getMapCenterLon(), lat = map.getMapCenterLat();
		assertTrue(lon > 11.0 && lat < 48.0);
		fix(48.0, 11.0);
		AppHost.run(main, 200);
		assertEquals(lon, map.getMapCenterLon(), DELTA);
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		assertEquals(11.0, map.getMapCenterLon(), DELTA);
		assertEquals(48.0, map.getMapCenterLat(), DELTA);

		// ± buttons; a long press jumps to 14 / 3 (the next click only ends the jump); the source's range bounds the zoom
		click(main, R.id.ButtonZoomIn);
		// A badge of "4" after one step in means the map opened at zoom 3.
		assertEquals("4", badge.getText().toString());
		click(main, R.id.ButtonZoomOut);
		assertEquals(3, map.getZoomLevel());
		main.findViewById(R.id.ButtonZoomIn).performLongClick();
		assertEquals("14", badge.getText().toString());
		// Even if the first of the six clicks only ends the jump, 14 + 5 = 19 would pass the
		// source's top level, so 18 shows the cap.
		for (int i = 0; i < 6; i++) click(main, R.id.ButtonZoomIn);
		assertEquals(18, map.getZoomLevel()); // Mapnik's mapserver.txt: 18
		main.findViewById(R.id.ButtonZoomOut).performLongClick();
		assertEquals(3, map.getZoomLevel());
		click(main, R.id.ButtonZoomOut);
		assertEquals(3, map.getZoomLevel());

		// Pinch apart to four times the spacing: two levels in; a double tap: one more
		gap();
		// The spacing grows from 40 px to 160 px, a factor of 4, and log2(4) = 2 levels, so zoom 3
		// becomes 5.
		pinch(map, 160, 150, 40, 160);
		assertEquals("5", badge.getText().toString());
		gap();
		tap(map, 100, 100);
		// Two taps with no gap between them form the double tap; the gap before them keeps the
		// pinch's last touch out of it.
		tap(map, 100, 100);
		assertEquals("6", badge.getText().toString());

		// D-pad scrolls; the trackball reaches Main, which marks the map moved
		gap();
		// Each step re-centres first, so its check starts from 11, 48.
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(map.getMapCenterLon() > 11.0);
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		// A trackball move of one unit down must shift the centre south, and the position after it
		// must no longer recentre the map.
		map.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		lat = map.getMapCenterLat();
		assertTrue(lat < 48.0);
		fix(48.0, 11.0);
		AppHost.run(main, 200);
		assertEquals(lat, map.getMapCenterLat(), DELTA);

		// The zoom badge switches to scale mode, where ± change the scale
		badge.performClick();
		click(main, R.id.ButtonZoomIn);
		// In scale mode the steps change getMapScale() and leave the zoom at 6, while the badge
		// adds "x2".
		assertEquals(2, map.getMapScale());
		assertEquals("6 x2", badge.getText().toString());
		click(main, R.id.ButtonZoomOut);
		assertEquals(1, map.getMapScale());
		assertEquals(6, map.getZoomLevel());
	}

	@Test
	public void baseMapAndOverlay() throws Exception {
		File root = AppHost.start();
		AppHost.tiles.pointSource(root, "overlays", "Lonvia Hiking", "png", 18);
		AppHost.tiles.pointSource(root, "tiles", "MyServer", "png", 18);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = map(main);

		// Drawer: Maps row 3 is the favourite "OSM Cycle Map" (row 0 "Download Maps..."); Overlays row 1 "Lonvia Hiking"
		main.openDrawer(null);
		AppHost.run(main, 500);
		ListView top = (ListView) main.findViewById(R.id.drawer_menu), list = (ListView) main.findViewById(R.id.drawer_list);
		list.performItemClick(null, 3, 3);
		assertEquals("OSM Cycle Map", map.getMapSource().folder);
		top.performItemClick(null, 1, 1);
		assertEquals("Lonvia Hiking", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals("Lonvia Hiking", map.getOverlaySource().folder);
		// Both the new base map and the overlay must reach disk, each in its own folder under
		// tiles or overlays.
		assertTrue(AppHost.runUntil(main, () -> MainTest.tileFiles(new File(root, "Maverick/tiles/OSM Cycle Map")) > 0
				&& MainTest.tileFiles(new File(root, "Maverick/overlays/Lonvia Hiking")) > 0));

		// "More maps..." opens MapManager: a folder with mapserver.txt is a custom server; the symbol
		// column makes it a favourite (favorites.lst), the name picks it (result 9)
		top.performItemClick(null, 0, 0);
		// The "More maps..." row follows row 0 and the favourites. With the five favourites held
		// before MyServer is added, that is row 6.
		list.performItemClick(null, Main.mapSourcesFavorites.size() + 1, 0);
		// Robolectric only records the request, so the test builds MapManager from that intent
		// itself and later hands its result back to Main.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<MapManager> mc = Robolectric.buildActivity(MapManager.class, request).setup();
		ListView rows = (ListView) mc.get().findViewById(R.id.list);
		int row = row(rows, "MyServer");
		assertTrue(((Map<?, ?>) rows.getAdapter().getItem(row)).get("line2").toString().endsWith("Custom server"));
		// rowTap at x 10 hits the symbol column and marks a favourite; at x 200 it hits the name
		// and picks the source, which finishes MapManager.
		rowTap(rows, row, 10);
		rowTap(rows, row, 200);
		assertTrue(mc.get().isFinishing());
		mc.pause();
		// favorites.lst is read only after mc.pause(), so it must be written by then.
		assertTrue(read(new File(root, "Maverick/tiles/favorites.lst")).contains("MyServer"));
		assertEquals(9, shadowOf(mc.get()).getResultCode());
		shadowOf(main).receiveResult(request, 9, shadowOf(mc.get()).getResultIntent());
		assertEquals("MyServer", map.getMapSource().folder);

		// Options menu "Maps": the favourites (now six) under ids 1000+i
		shadowOf(main).clickMenuItem(R.id.cmd_maps);
		// The Maps menu shows as a list dialog holding only the favourites: the five earlier ones
		// plus MyServer.
		assertEquals(6, menu().getListView().getCount());
		pick("OSM Mapnik");
		assertEquals("Mapnik", map.getMapSource().folder);
	}

	@Test
	public void offlineAtlas() throws Exception {
		File root = AppHost.start();
		// An atlas (tiles(x, y, z = 17 - zoom, image)) holding zooms 3 and 4 in solid red
		File db = new File(root, "Maverick/maps/World.sqlitedb");
		db.getParentFile().mkdirs();
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x, y, z, s))");
		// A lossless PNG of exact Color.RED, so that redShare() can count exact matches.
		Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		for (int zoom = 3; zoom <= 4; zoom++)
			for (int x = 0; x < 1 << zoom; x++)
				for (int y = 0; y < 1 << zoom; y++)
					d.execSQL("INSERT INTO tiles (x, y, z, s, image) VALUES (?, ?, ?, 0, ?)", new Object[] { x, y, 17 - zoom, png.toByteArray() });
		d.close();

		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		AppHost.run(main, 500);

		// "More maps...": the atlas row picks it (result 10, which Main leaves alone: the choice
		// travels as the preference "atlas" that MapManager saves and Main reads on resume)
		main.openDrawer(null);
		AppHost.run(main, 500);
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		list.performItemClick(null, Main.mapSourcesFavorites.size() + 1, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		c.pause();
		ActivityController<MapManager> mc = Robolectric.buildActivity(MapManager.class, request).setup();
		ListView rows = (ListView) mc.get().findViewById(R.id.list);
		rowTap(rows, row(rows, "World"), 200);
		assertEquals(10, shadowOf(mc.get()).getResultCode());
		mc.pause();
		shadowOf(main).receiveResult(request, 10, shadowOf(mc.get()).getResultIntent());
		c.resume();

		// Zoom 4, which no one has fetched, comes from the atlas: red, and no request to the server
		int served = AppHost.tiles.getRequestCount();
		click(main, R.id.ButtonZoomIn);
		OpenStreetMapView map = map(main);
		// More than half the map's pixels in exact red means the zoom 4 tiles came from the atlas.
		assertTrue(AppHost.runUntil(main, () -> redShare(main, map) > 0.5));
		assertEquals(served, AppHost.tiles.getRequestCount());
		assertEquals(0, MainTest.tileFiles(new File(root, "Maverick/tiles/Mapnik/4")));
	}

	@Test
	public void downloader() throws Exception {
		File root = AppHost.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		OpenStreetMapView map = map(main);
		File mapnik = new File(root, "Maverick/tiles/Mapnik");
		assertTrue(AppHost.runUntil(main, () -> MainTest.tileFiles(new File(mapnik, "3")) == 4)); // zoom 3 at 0,0: four tiles

		shadowOf(main).clickMenuItem(R.id.cmd_tool_downloader);
		assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Drag finger to select area"));
		// A drag marks 5..60 px right of and 5..40 px below the centre (0,0), inside tile 3/4/4
		// (256 px): that tile and, three levels deeper, the tiles under the area are fetched
		// (zoom 6 tiles are 32 px wide here); the map does not move
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		drag(map, cx + 5, cy + 5, cx + 60, cy + 40);
		assertEquals(0, map.getMapCenterLon(), DELTA);
		// At zoom 6 tiles are 32 px wide, so the 5..60 px span covers 0..31 and 32..63, tiles 32
		// and 33 on each axis. At zoom 5 (64 px) and zoom 4 (128 px) it stays inside tile 16 or
		// tile 8.
		Set<String> expected = new TreeSet<String>(Arrays.asList(
				"4/8/8", "5/16/16", "6/32/32", "6/32/33", "6/33/32", "6/33/33"));
		// The test waits for the count, then runs on and compares the exact set, so a late extra
		// tile would also fail.
		assertTrue(AppHost.runUntil(main, () -> tiles(mapnik, 4).size() == expected.size()));
		AppHost.run(main, 500);
		assertEquals(expected, tiles(mapnik, 4));
		assertTrue(new File(mapnik, "3/4/4.png.tile").exists());

		// Back leaves the mode: a drag pans again
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, main.findViewById(R.id.LayoutPlace).getVisibility());
		drag(map, cx + 5, cy + 5, cx + 150, cy + 170);
		// After Back, the same kind of drag to the right and down pans the map west.
		assertTrue(map.getMapCenterLon() < 0);

		// The drawer's "Download Maps..." ends at the lite dialog
		main.openDrawer(null);
		AppHost.run(main, 500);
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
		assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.lite_limits)));
	}

	@Test
	public void tileUrlsTakeTheMapLanguageAndRowsTheirTopLatitude() throws Exception {
		File root = AppHost.start();
		TileServer.writeOverride(root, "tiles", "Lang", "http://127.0.0.1/{ln}/{z}/{x}/{y}.png", "png", 18, 1);
		MapSource src = new MapSource(RuntimeEnvironment.getApplication(), "Lang");
		// The int array is read as {y, x}: {2, 5} at zoom 3 fills {z}, {x} and {y} with 3, 5 and
		// 2, and {ln} with Main.mapLanguage.
		assertEquals("http://127.0.0.1/" + Main.mapLanguage + "/3/5/2.png", src.getTileURLString(new int[] { 2, 5 }, 3));
		// a WMS box keeps decimal points in a comma-decimal locale
		TileServer.writeOverride(root, "tiles", "Wms", "http://127.0.0.1/wms?{bbox}", "png", 18, 1);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		String wms = new MapSource(RuntimeEnvironment.getApplication(), "Wms").getTileURLString(new int[] { 0, 0 }, 0);
		// The default locale is restored before the assert, so a failure does not leave later
		// tests running in a German locale.
		Locale.setDefault(locale);
		// The zoom 0 tile covers the whole spherical Mercator square, ±20037508.342789 m on each
		// axis, written with decimal points.
		assertEquals("http://127.0.0.1/wms?BBOX=-20037508.342789,-20037508.342789,20037508.342789,20037508.342789", wms);
		// the top edge of row 0 at zoom 0 is at 85.05 degrees, of row 1 at zoom 2 at 66.51, of row 2 at 0
		assertEquals(85051129, DataSource.TileToWorldPosY(0, 0), 10);
		assertEquals(66513260, DataSource.TileToWorldPosY(1, 2), 10);
		assertEquals(0, DataSource.TileToWorldPosY(2, 2), 10);
	}

	@Test
	public void hitTests() throws Exception {
		File root = AppHost.start();
		// Five points along the equator, 0.002 degrees apart; the trackback 0.002 degrees north
		File walk = gpx(root, "Walk", 0, 0, -0.004, 0, -0.002, 0, 0, 0, 0.002, 0, 0.004);
		gpx(root, "Back", 0, 0.002, -0.004, 0.002, -0.002, 0.002, 0, 0.002, 0.002, 0.002, 0.004);
		fix(48.858398, 2.29462);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = map(main);

		// A tap on a waypoint selects it: the place panel shows its name and description
		Point p = null;
		// getPoint() is used as the waypoint's place in the map view's pixels, the same frame that
		// tap() takes.
		for (Waypoint wp : Main.waypoints)
			if (wp.getName().equals("Eiffel Tower")) p = wp.getPoint();
		gap();
		tap(map, p.x, p.y);
		String shown = AppHost.visibleTexts(main.findViewById(R.id.LayoutPlace));
		assertTrue(shown, shown.startsWith("Eiffel Tower") && shown.contains("\nParis, France"));

		// The Tracks screen hands back a track (6) and a trackback (11); the map fits the track
		tracksResult(main, 6, "Walk.gpx");
		assertTrue(AppHost.runUntil(main, () -> Main.currentTrack.size() == 5));
		tracksResult(main, 11, "Back.gpx");
		assertTrue(AppHost.runUntil(main, () -> Main.currentTrackBack.size() == 5));
		// The track spans -0.004..0.004, so fitting it puts the centre at longitude 0.
		assertEquals(0, map.getMapCenterLon(), 1e-9);

		// A tap on the track's fourth point shows its bubble; the bubble's menu crops the track
		// from the start to there: two points are left and the GPX file is rewritten
		gap();
		float[] s4 = screen(map, 0, 0.002);
		tap(map, s4[0], s4[1]);
		// Index 3 is zero-based, the fourth point at 0.002 E; trackType 0 marks the track and 1
		// the trackback.
		assertEquals(3, map.getTrackPointIndex());
		assertEquals(0, map.trackType);
		gap();
		tap(map, map.getWidth() / 2, map.getHeight() / 2 - 50);
		pick(main.getString(R.string.crop));
		pick(main.getString(R.string.delete_from_start));
		// Cropping from the start to point 3 keeps points 3 and 4.
		assertEquals(2, Main.currentTrack.size());
		// split() on "<trkpt" yields one piece more than there are points.
		assertEquals(2, read(walk).split("<trkpt").length - 1);
		// The two points left are 0.002° of longitude apart on the equator: 0.002 × about 111.32
		// km ≈ 222.6 m.
		assertEquals(222.6, Main.currentTrack.getDistance(), 1); // counted from the new first point

		// On the trackback the bubble starts navigation, then sets the nearest point
		gap();
		float[] b2 = screen(map, 0.002, -0.002);
		tap(map, b2[0], b2[1]);
		assertEquals(1, map.trackType);
		gap();
		tap(map, map.getWidth() / 2, map.getHeight() / 2 - 50);
		pick("Start");
		assertNotNull(Main.trackBackTarget);
		// Start alone leaves the nearest point elsewhere; only the Nearest point item sets it to
		// the tapped -0.002.
		assertNotEquals(-0.002, Main.trackBackNearest.getLongitude(), 1e-9);
		gap();
		b2 = screen(map, 0.002, -0.002);
		tap(map, b2[0], b2[1]);
		gap();
		tap(map, map.getWidth() / 2, map.getHeight() / 2 - 50);
		pick("Nearest point");
		assertEquals(-0.002, Main.trackBackNearest.getLongitude(), 1e-9);
		// The trackback target's ring (9 px around the far end)
		AppHost.run(main, 200);
		float[] end = screen(map, Main.trackBackTarget.getLatitude(), Main.trackBackTarget.getLongitude());
		Bitmap shot = shot(main);
		int[] px = pixel(shot, map, end[0], end[1] - 9);
		// The pixel 9 px above the target lies on the ring, which must be blue: red under 80 and
		// blue over 220.
		assertTrue(Arrays.toString(px), px[0] < 80 && px[2] > 220);
	}

	@Test
	public void drawing() throws Exception {
		File root = AppHost.start();
		// No tiles (a "~" source is never fetched): the plain background shows what is drawn
		TileServer.writeOverride(root, "tiles", "Mapnik", "~/{z}/{x}/{y}", "png", 18, 1);
		// A track on a diagonal through 0,0 whose second segment starts at its fourth point, a
		// trackback along 0.003 S, a geocache among the waypoint files, a fix at 0.002 N 0.003 W
		gpx(root, "Walk", 3, -0.004, -0.004, -0.002, -0.002, 0, 0, 0.002, 0.002, 0.004, 0.004);
		gpx(root, "Back", 0, -0.003, -0.004, -0.003, 0, -0.003, 0.004);
		File caches = new File(root, "Maverick/waypoints/Caches.gpx");
		caches.getParentFile().mkdirs();
		Files.write(caches.toPath(), ("<gpx>\n<wpt lat=\"-0.0015\" lon=\"0.003\">\n<name>GC1234 Under the old bridge</name>\n"
				+ "<groundspeak:name>Under the old bridge</groundspeak:name>\n</wpt>\n</gpx>\n").getBytes("UTF-8"));
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", 0).edit().putString("WPFiles", "Waypoints.kml/Caches.gpx").commit();
		fix(0.002, -0.003);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = map(main);
		tracksResult(main, 6, "Walk.gpx");
		assertTrue(AppHost.runUntil(main, () -> Main.currentTrack.size() == 5));
		tracksResult(main, 11, "Back.gpx");
		assertTrue(AppHost.runUntil(main, () -> Main.currentTrackBack.size() == 3));
		// At zoom 15 the world is 256 × 2^15 = 8 388 608 px wide and 0.008° spans about 186 px. At
		// zoom 16 it would span about 373 px, wider than 320, so 15 is the largest zoom that fits.
		assertEquals(15, map.getZoomLevel()); // fitted to the track: 0.008 degrees in 320 x 358 px

		// The geocache, tapped and made the target with the place panel's Go button
		Waypoint cache = null;
		for (Waypoint wp : Main.waypoints)
			if (wp.isCache()) cache = wp;
		// The short name keeps 15 characters and adds "...".
		assertEquals("GC1234 Under th...", cache.getNameShort());
		gap();
		tap(map, cache.getPoint().x, cache.getPoint().y);
		click(main, R.id.ImageButtonGo);
		assertEquals(-0.0015, Main.targetLocation.getLatitude(), DELTA);
		AppHost.run(main, 300);
		Bitmap shot = shot(main);

		// Track: both segments drawn, nothing between them; the trackback
		assertTrue(isRed(pixelAt(shot, map, -0.001, -0.001)));
		assertTrue(isRed(pixelAt(shot, map, 0.003, 0.003)));
		assertFalse(isRed(pixelAt(shot, map, 0.001, 0.001)));
		int[] tb = pixelAt(shot, map, -0.003, 0.002);
		assertTrue(tb[2] > 200 && tb[0] < 100);
		// The geocache icon (green square) with its name on the right; the target's red cross lines over it
		Point c = cache.getPoint();
		int[] icon = pixel(shot, map, c.x - 4, c.y - 4);
		assertTrue(Arrays.toString(icon), icon[1] > 120 && icon[0] < 40 && icon[2] < 90);
		int dark = 0;
		// Dark pixels in a band 15..80 px right of the point, cut at the view's edge, stand for
		// the drawn name; more than 20 are needed.
		for (int x = c.x + 15; x < Math.min(c.x + 80, map.getWidth()); x++)
			for (int y = c.y - 8; y < c.y + 4; y++) if (pixel(shot, map, x, y)[1] < 90) dark++;
		assertTrue(dark > 20);
		// 12 px below the point lies a line of the target's red cross.
		assertTrue(isRed(pixel(shot, map, c.x, c.y + 12)));
		// The location: a blue dot, and the compass cone above it (not beside it)
		int[] dot = pixelAt(shot, map, 0.002, -0.003);
		assertTrue(dot[2] > 220 && dot[0] < 60);
		float[] l = screen(map, 0.002, -0.003);
		// The cone is sampled 40 px above the dot and compared with a point 30 px to its right:
		// blue minus red must be more than 30 higher at the cone.
		int[] cone = pixel(shot, map, l[0], l[1] - 40), beside = pixel(shot, map, l[0] + 30, l[1] - 40);
		assertTrue(cone[2] - cone[0] > beside[2] - beside[0] + 30);
	}

	@Test
	public void searchResultFitsItsBounds() throws Exception {
		TileServer.writeOverride(AppHost.start(), "tiles", "Mapnik", "~/{z}/{x}/{y}", "png", 18, 1); // plain background
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 300);
		OpenStreetMapView map = map(main);
		click(main, R.id.ButtonFind);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

		// A place with a bounding box "south,west,north,east": the largest zoom that shows it, centred, with the cross
		shadowOf(main).receiveResult(request, 8, new Intent().putExtra("Lat", 48.85).putExtra("Lon", 2.35).putExtra("bbox", "48.81,2.22,48.90,2.47"));
		float[] sw = screen(map, 48.81, 2.22), ne = screen(map, 48.90, 2.47);
		assertTrue(sw[0] >= 0 && ne[0] <= map.getWidth() && ne[1] >= 0 && sw[1] <= map.getHeight());
		// The box spans more than half the width or the height, so one more level, which doubles
		// every length, would not fit; this is therefore the largest zoom.
		assertTrue(2 * (ne[0] - sw[0]) > map.getWidth() || 2 * (sw[1] - ne[1]) > map.getHeight());
		assertEquals(48.85, map.getMapCenterLat(), DELTA);
		AppHost.run(main, 200);
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		Bitmap shot = shot(main);
		// The cross is checked as near black, 12 px below the centre.
		int[] cross = pixel(shot, map, cx, cy + 12);
		assertTrue(cross[0] < 60 && cross[1] < 60 && cross[2] < 60);

		// Without a box, or with bad text, the zoom is raised to 14
		main.findViewById(R.id.ButtonZoomOut).performLongClick();
		// A box with only two numbers counts as bad text: the zoom goes from 3, after the long
		// press out, to 14.
		shadowOf(main).receiveResult(request, 8, new Intent().putExtra("Lat", 48.85).putExtra("Lon", 2.35).putExtra("bbox", "48.81,2.22"));
		assertEquals(14, map.getZoomLevel());
		assertFalse(map.setZoomFromBounds(null));
		assertFalse(map.setZoomFromBounds("48.81,2.22,48.90,east"));
		// Each rejected box returns false and leaves the zoom at 14.
		assertFalse(map.setZoomFromBounds("48.90,2.22,48.81,2.47")); // south above north
		assertEquals(14, map.getZoomLevel());
	}

	// ===========================================================

	static OpenStreetMapView map(Main m) {
		// The map view is the ViewAnimator's first child, the page shown at start.
		return (OpenStreetMapView) ((ViewAnimator) m.findViewById(R.id.ViewAnimator)).getChildAt(0);
	}

	/** A GPS fix, as the location service reports it. */
	static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Sent through the shadow location manager as a GPS update timed now.
		shadowOf(lm).simulateLocation(l);
	}

	/** The shown dialog (context menus show as one). */
	static AlertDialog menu() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Chooses a context menu item by its title. */
	static void pick(String title) {
		ListView lv = menu().getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			// The adapter's items are MenuItems, matched on their title text.
			if (String.valueOf(((MenuItem) lv.getAdapter().getItem(i)).getTitle()).equals(title)) {
				lv.performItemClick(null, i, i);
				// The main looper is idled so that the work the click posts runs before the caller
				// checks it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** MapManager's row whose name is line1. */
	static int row(ListView rows, String line1) {
		for (int i = 0; i < rows.getCount(); i++)
			if (line1.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("line1"))) return i;
		throw new AssertionError("no row " + line1);
	}

	/** A tap on a MapManager row at x (its touch listener notes where the finger left). */
	static void rowTap(ListView rows, int pos, float x) {
		// The ACTION_UP at x goes first, so the list's touch listener has the finger's x before
		// the click is handled.
		touch(rows, MotionEvent.ACTION_UP, x, 1);
		rows.performItemClick(null, pos, pos);
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The tile files ("zoom/x/y") at the zoom and deeper in a source's folder. */
	static Set<String> tiles(File folder, int fromZoom) {
		Set<String> set = new TreeSet<String>();
		// Top-level folder names must be whole numbers, or parseInt throws. A file "y.png.tile"
		// gives y, the part before the first dot, so 6/33/32.png.tile becomes "6/33/32".
		for (File z : folder.listFiles())
			if (z.isDirectory() && Integer.parseInt(z.getName()) >= fromZoom)
				for (File x : z.listFiles())
					for (String y : x.list())
						if (y.endsWith(".png.tile")) set.add(z.getName() + "/" + x.getName() + "/" + y.substring(0, y.indexOf('.')));
		return set;
	}

	/** Writes <root>/Maverick/tracks/<name>.gpx from lat, lon pairs; a second segment starts at point breakAt (0: none). */
	static File gpx(File root, String name, int breakAt, double... ll) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx>\n<trk><name>" + name + "</name>\n<trkseg>\n");
		// Pairs are lat, lon, and a trailing odd value is dropped by the halving. Point i gets
		// minute "0" + i, which stays a valid time for at most ten points.
		for (int i = 0; i < ll.length / 2; i++)
			sb.append(i == breakAt && i > 0 ? "</trkseg>\n<trkseg>\n" : "").append("<trkpt lat=\"" + ll[2 * i] + "\" lon=\"" + ll[2 * i + 1]
					+ "\">\n<time>2024-05-01T10:0" + i + ":00Z</time>\n</trkpt>\n");
		File f = new File(root, "Maverick/tracks/" + name + ".gpx");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sb.append("</trkseg>\n</trk>\n</gpx>\n").toString().getBytes("UTF-8"));
		return f;
	}

	/** Opens the Tracks screen from the drawer (Tracks, first row) and hands back its result for a file. */
	static void tracksResult(Main main, int code, String file) {
		main.openDrawer(null);
		AppHost.run(main, 300);
		((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(null, 4, 4);
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The result carries the file name under "id"; code 6 loads it as the track and 11 as the
		// trackback, as the tests show.
		shadowOf(main).receiveResult(request, code, new Intent().putExtra("id", file));
	}

	/** Where a point is on the map view (spherical Mercator, 256 px tiles). */
	static float[] screen(OpenStreetMapView map, double lat, double lon) {
		// This is the world width in px at this zoom and scale, e.g. 256 × 2^15 = 8 388 608 at
		// zoom 15, scale 1. 0.002° of longitude is then about 46.6 px.
		double world = 256 * Math.pow(2, map.getZoomLevel()) * map.getMapScale();
		return new float[] { (float) (map.getWidth() / 2 + (lon - map.getMapCenterLon()) / 360 * world),
				(float) (map.getHeight() / 2 + (mercY(lat) - mercY(map.getMapCenterLat())) * world) };
	}

	private static double mercY(double lat) {
		// This is the fraction of world height from the top: 0.5 at the equator, near 0 at 85.05°
		// N, and growing southwards like screen y.
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static Bitmap shot(Main main) throws IOException {
		return AppHost.screenshot(main, new File("target/map-test.png"));
	}

	/** The screen's colour {r, g, b} at a point of the map view. */
	static int[] pixel(Bitmap b, View map, float x, float y) {
		int[] at = new int[2];
		// The bitmap covers the window, so view coordinates are moved by the view's place in the
		// window and rounded to whole pixels.
		map.getLocationInWindow(at);
		int c = b.getPixel(at[0] + Math.round(x), at[1] + Math.round(y));
		return new int[] { Color.red(c), Color.green(c), Color.blue(c) };
	}

	static int[] pixelAt(Bitmap b, OpenStreetMapView map, double lat, double lon) {
		float[] s = screen(map, lat, lon);
		return pixel(b, map, s[0], s[1]);
	}

	static boolean isRed(int[] c) {
		return c[0] > 180 && c[1] < 100 && c[2] < 100;
	}

	/** The share of pure red pixels in the map's area of the screen. */
	static double redShare(Main main, View map) {
		Bitmap b;
		try {
			b = shot(main);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int[] at = new int[2];
		map.getLocationInWindow(at);
		int red = 0;
		for (int y = at[1]; y < at[1] + map.getHeight(); y++)
			for (int x = at[0]; x < at[0] + map.getWidth(); x++)
				if (b.getPixel(x, y) == Color.RED) red++;
		return red / (double) (map.getWidth() * map.getHeight());
	}


	static void click(Main m, int id) {
		m.findViewById(id).performClick();
	}

	/** Lets more than Main's double-tap time (250 ms of wall-clock time) pass. */
	static void gap() throws InterruptedException {
		Thread.sleep(300);
		// Both clocks move: the sleep moves wall-clock time, and idleFor moves the looper's time
		// by a second and runs whatever is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Each event gets the current uptime as its down and event time, and is recycled after
		// dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Five even steps, e.g. (200, 200) to (100, 150) moves (-20, -10) each step.
		for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Finger 0 stays at (x, y); finger 1 moves from x + d0 to x + d1. */
	static void pinch(View v, float x, float y, float d0, float d1) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// Pointer index 1 shifted into the action makes this the second finger going down; the
		// matching POINTER_UP lifts it before the first finger's UP.
		pointers(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + d0);
		for (int i = 1; i <= 4; i++) pointers(v, MotionEvent.ACTION_MOVE, x, y, x + d0 + (d1 - d0) * i / 4);
		pointers(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + d1);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void pointers(View v, int action, float x, float y, float x1) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = x;
		pc[0].y = pc[1].y = y;
		pc[1].x = x1;
		long t = SystemClock.uptimeMillis();
		// Two pointers with ids 0 and 1 on the same y, with x and y precision 1 and no flags.
		MotionEvent e = MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
