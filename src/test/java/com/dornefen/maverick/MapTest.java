package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The map jobs, from Main's start: browse, choose maps and overlays, atlas, downloader, drawing, hit tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	private static final double DELTA = 1e-6;

	@Before
	public void freshProcess() {
		// A new process starts with these unset
		Main.targetLocation = null;
		Main.trackBackTarget = Main.trackBackNearest = Main.trackBackPartnerLoc = null;
		Main.selectedLocation = null;
		Main.currentTrack.clear();
		Main.currentTrackBack.clear();
	}

	@Test
	public void browse() throws Exception {
		AppHost.start();
		fix(48.0, 11.0);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = map(main);
		TextView badge = (TextView) main.findViewById(R.id.TextViewZoom);
		assertEquals(11.0, map.getMapCenterLon(), DELTA);

		// A drag pans; the next fix no longer recentres the map, "back to location" does
		drag(map, 200, 200, 100, 150);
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
		assertEquals("4", badge.getText().toString());
		click(main, R.id.ButtonZoomOut);
		assertEquals(3, map.getZoomLevel());
		main.findViewById(R.id.ButtonZoomIn).performLongClick();
		assertEquals("14", badge.getText().toString());
		for (int i = 0; i < 6; i++) click(main, R.id.ButtonZoomIn);
		assertEquals(18, map.getZoomLevel()); // Mapnik's mapserver.txt: 18
		main.findViewById(R.id.ButtonZoomOut).performLongClick();
		assertEquals(3, map.getZoomLevel());
		click(main, R.id.ButtonZoomOut);
		assertEquals(3, map.getZoomLevel());

		// Pinch apart to four times the spacing: two levels in; a double tap: one more
		gap();
		pinch(map, 160, 150, 40, 160);
		assertEquals("5", badge.getText().toString());
		gap();
		tap(map, 100, 100);
		tap(map, 100, 100);
		assertEquals("6", badge.getText().toString());

		// D-pad scrolls; the trackball reaches Main, which marks the map moved
		gap();
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(map.getMapCenterLon() > 11.0);
		main.findViewById(R.id.ButtonBack2Loc).performClick();
		map.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		lat = map.getMapCenterLat();
		assertTrue(lat < 48.0);
		fix(48.0, 11.0);
		AppHost.run(main, 200);
		assertEquals(lat, map.getMapCenterLat(), DELTA);

		// The zoom badge switches to scale mode, where ± change the scale
		badge.performClick();
		click(main, R.id.ButtonZoomIn);
		assertEquals(2, map.getMapScale());
		assertEquals("6 x2", badge.getText().toString());
		click(main, R.id.ButtonZoomOut);
		assertEquals(1, map.getMapScale());
		assertEquals(6, map.getZoomLevel());
	}

	@Test
	public void baseMapAndOverlay() throws Exception {
		File root = AppHost.start();
		serve(root, "tiles", "OSM Cycle Map");
		serve(root, "overlays", "Lonvia Hiking");
		serve(root, "tiles", "MyServer");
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
		assertTrue(until(main, () -> MainTest.tileFiles(new File(root, "Maverick/tiles/OSM Cycle Map")) > 0
				&& MainTest.tileFiles(new File(root, "Maverick/overlays/Lonvia Hiking")) > 0));

		// "More maps..." opens MapManager: a folder with mapserver.txt is a custom server; the symbol
		// column makes it a favourite (favorites.lst), the name picks it (result 9)
		top.performItemClick(null, 0, 0);
		list.performItemClick(null, Main.mapSourcesFavorites.size() + 1, 0);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		org.robolectric.android.controller.ActivityController<MapManager> mc = Robolectric.buildActivity(MapManager.class, request).setup();
		ListView rows = (ListView) mc.get().findViewById(R.id.list);
		int row = row(rows, "MyServer");
		assertTrue(((java.util.Map<?, ?>) rows.getAdapter().getItem(row)).get("line2").toString().endsWith("Custom server"));
		rowTap(rows, row, 10);
		rowTap(rows, row, 200);
		assertTrue(mc.get().isFinishing());
		mc.pause();
		assertTrue(read(new File(root, "Maverick/tiles/favorites.lst")).contains("MyServer"));
		assertEquals(9, shadowOf(mc.get()).getResultCode());
		shadowOf(main).receiveResult(request, 9, shadowOf(mc.get()).getResultIntent());
		assertEquals("MyServer", map.getMapSource().folder);

		// Options menu "Maps": the favourites (now six) under ids 1000+i
		shadowOf(main).clickMenuItem(R.id.cmd_maps);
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
		android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x, y, z, s))");
		android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
		red.eraseColor(android.graphics.Color.RED);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		for (int zoom = 3; zoom <= 4; zoom++)
			for (int x = 0; x < 1 << zoom; x++)
				for (int y = 0; y < 1 << zoom; y++)
					d.execSQL("INSERT INTO tiles (x, y, z, s, image) VALUES (?, ?, ?, 0, ?)", new Object[] { x, y, 17 - zoom, png.toByteArray() });
		d.close();

		org.robolectric.android.controller.ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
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
		org.robolectric.android.controller.ActivityController<MapManager> mc = Robolectric.buildActivity(MapManager.class, request).setup();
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
		assertTrue(until(main, () -> redShare(main, map) > 0.5));
		assertEquals(served, AppHost.tiles.getRequestCount());
		assertEquals(0, MainTest.tileFiles(new File(root, "Maverick/tiles/Mapnik/4")));
	}

	@Test
	public void downloader() throws Exception {
		File root = AppHost.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		OpenStreetMapView map = map(main);
		File mapnik = new File(root, "Maverick/tiles/Mapnik");
		assertTrue(until(main, () -> MainTest.tileFiles(new File(mapnik, "3")) == 4)); // zoom 3 at 0,0: four tiles

		shadowOf(main).clickMenuItem(R.id.cmd_tool_downloader);
		assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Drag finger to select area"));
		// A drag marks 5..60 px right of and 5..40 px below the centre (0,0), inside tile 3/4/4
		// (256 px): that tile and, three levels deeper, the tiles under the area are fetched
		// (zoom 6 tiles are 32 px wide here); the map does not move
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		drag(map, cx + 5, cy + 5, cx + 60, cy + 40);
		assertEquals(0, map.getMapCenterLon(), DELTA);
		java.util.Set<String> expected = new java.util.TreeSet<String>(java.util.Arrays.asList(
				"4/8/8", "5/16/16", "6/32/32", "6/32/33", "6/33/32", "6/33/33"));
		assertTrue(until(main, () -> tiles(mapnik, 4).size() == expected.size()));
		AppHost.run(main, 500);
		assertEquals(expected, tiles(mapnik, 4));
		assertTrue(new File(mapnik, "3/4/4.png.tile").exists());

		// Back leaves the mode: a drag pans again
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, main.findViewById(R.id.LayoutPlace).getVisibility());
		drag(map, cx + 5, cy + 5, cx + 150, cy + 170);
		assertTrue(map.getMapCenterLon() < 0);

		// The drawer's "Download Maps..." ends at the lite dialog
		main.openDrawer(null);
		AppHost.run(main, 500);
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
		assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.lite_limits)));
	}

	// ===========================================================

	static OpenStreetMapView map(Main m) {
		return (OpenStreetMapView) ((ViewAnimator) m.findViewById(R.id.ViewAnimator)).getChildAt(0);
	}

	/** A GPS fix, as the location service reports it. */
	static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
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
			if (String.valueOf(((android.view.MenuItem) lv.getAdapter().getItem(i)).getTitle()).equals(title)) {
				lv.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** MapManager's row whose name is line1. */
	static int row(ListView rows, String line1) {
		for (int i = 0; i < rows.getCount(); i++)
			if (line1.equals(((java.util.Map<?, ?>) rows.getAdapter().getItem(i)).get("line1"))) return i;
		throw new AssertionError("no row " + line1);
	}

	/** A tap on a MapManager row at x (its touch listener notes where the finger left). */
	static void rowTap(ListView rows, int pos, float x) {
		touch(rows, MotionEvent.ACTION_UP, x, 1);
		rows.performItemClick(null, pos, pos);
	}

	static String read(File f) throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The tile files ("zoom/x/y") at the zoom and deeper in a source's folder. */
	static java.util.Set<String> tiles(File folder, int fromZoom) {
		java.util.Set<String> set = new java.util.TreeSet<String>();
		for (File z : folder.listFiles())
			if (z.isDirectory() && Integer.parseInt(z.getName()) >= fromZoom)
				for (File x : z.listFiles())
					for (String y : x.list())
						if (y.endsWith(".png.tile")) set.add(z.getName() + "/" + x.getName() + "/" + y.substring(0, y.indexOf('.')));
		return set;
	}

	/** The share of pure red pixels in the map's area of the screen. */
	static double redShare(Main main, View map) {
		android.graphics.Bitmap b;
		try {
			b = AppHost.screenshot(main, new File("target/map-atlas.png"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		int[] at = new int[2];
		map.getLocationInWindow(at);
		int red = 0;
		for (int y = at[1]; y < at[1] + map.getHeight(); y++)
			for (int x = at[0]; x < at[0] + map.getWidth(); x++)
				if (b.getPixel(x, y) == android.graphics.Color.RED) red++;
		return red / (double) (map.getWidth() * map.getHeight());
	}

	/** Points a source at the tile stand-in, under a path of its own (tiles are cached by URL). */
	static void serve(File root, String type, String folder) throws java.io.IOException {
		standin.TileServer.writeOverride(root, type, folder, "http://127.0.0.1:" + AppHost.tiles.getPort() + "/"
				+ folder.replace(' ', '_') + "/{z}/{x}/{y}.png", "png", 18, 1);
	}

	/** Runs the app until the condition holds (false after 30 s). */
	static boolean until(android.app.Activity a, java.util.function.BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); AppHost.run(a, 200))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}

	static void click(Main m, int id) {
		m.findViewById(id).performClick();
	}

	/** Lets more than Main's double-tap time (250 ms of wall-clock time) pass. */
	static void gap() throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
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
		for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Finger 0 stays at (x, y); finger 1 moves from x + d0 to x + d1. */
	static void pinch(View v, float x, float y, float d0, float d1) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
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
		MotionEvent e = MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
