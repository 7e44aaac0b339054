/*
 * Exercises waypoints end to end under Robolectric: loading the chosen KML, GPX, cache and
 * footprint collections, adding, editing, moving and deleting points, their photos, and writing
 * files back. startMain prepares storage, preferences and a last GPS fix, resets Main's static
 * state and waits for loading. The tests then open the screens Main starts by hand with started
 * and open, and pass each child's result back with returnTo or back. Main.waypoints is the list
 * most checks read, while FragmentWaypoints.list is the displayed row order that rowOf, pick and
 * details match names against.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Wrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Phone-sized by default; the tablet tests override this to get the list and details panes side by
 * side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaypointsTest {
	/**
	 * Two placemarks: Tower, with an escaped ampersand in its description and altitude 30, and
	 * Bridge with no description; coordinates are lon,lat,alt.
	 */
	static final String KML = "<?xml version=\"1.0\"?>\n<kml><Document><Folder>\n"
			+ "<Placemark><name>Tower</name><description>old &amp; tall</description>"
			+ "<Point><coordinates>2.29462,48.858398,30</coordinates></Point></Placemark>\n"
			+ "<Placemark><name>Bridge</name><Point><coordinates>2.3,48.86,0</coordinates></Point></Placemark>\n"
			+ "</Folder></Document></kml>\n";
	/**
	 * One GPX point with elevation 12.0, a two-line description and a symbol, with LF line ends.
	 */
	static final String GPX = "<?xml version=\"1.0\"?>\n<gpx>\n<wpt lat=\"48.87\" lon=\"2.31\">\n\t<ele>12.0</ele>\n"
			+ "\t<name>Arch</name>\n\t<desc>first line\nsecond line</desc>\n\t<sym>Flag</sym>\n</wpt>\n</gpx>\n";
	/**
	 * A geocache GPX with CRLF line ends and cache extension elements: title, owner, ratings 2.5
	 * and 1.5, a short description, a hint and one log; the waypoint it loads is named GC12345.
	 */
	static final String CACHE = "<?xml version=\"1.0\"?>\r\n<gpx>\r\n<wpt lat=\"48.853\" lon=\"2.349\">\r\n"
			+ "  <name>GC12345</name>\r\n  <url>http://www.geocaching.com/seek/cache_details.aspx?wp=GC12345</url>\r\n"
			+ "  <groundspeak:cache id=\"1\">\r\n    <groundspeak:name>Notre Dame Cache</groundspeak:name>\r\n"
			+ "    <groundspeak:placed_by>Quasimodo</groundspeak:placed_by>\r\n"
			+ "    <groundspeak:difficulty>2.5</groundspeak:difficulty>\r\n    <groundspeak:terrain>1.5</groundspeak:terrain>\r\n"
			+ "    <groundspeak:country>France</groundspeak:country>\r\n"
			+ "    <groundspeak:short_description html=\"False\">Under the bells</groundspeak:short_description>\r\n"
			+ "    <groundspeak:encoded_hints>Behind the gargoyle</groundspeak:encoded_hints>\r\n"
			+ "    <groundspeak:logs>\r\n      <groundspeak:log id=\"9\">\r\n        <groundspeak:date>2014-05-02T00:00:00</groundspeak:date>\r\n"
			+ "        <groundspeak:finder id=\"3\">Esmeralda</groundspeak:finder>\r\n"
			+ "        <groundspeak:text encoded=\"False\">Found it</groundspeak:text>\r\n      </groundspeak:log>\r\n"
			+ "    </groundspeak:logs>\r\n  </groundspeak:cache>\r\n</wpt>\r\n</gpx>\r\n";

	/** Storage with the given waypoint files, then Main started with its waypoints loaded. */
	static ActivityController<Main> startMain(String wpFiles, String... nameAndText) throws IOException {
		// Same, with a null intent.
		return startMain(null, wpFiles, nameAndText);
	}

	/** The same, with the intent another app sent to Main. */
	static ActivityController<Main> startMain(Intent intent, String wpFiles, String... nameAndText) throws IOException {
		// AppHost.start gives the storage root; the files go under its Maverick/waypoints.
		File root = AppHost.start();
		File dir = new File(root, "Maverick/waypoints");
		dir.mkdirs();
		// nameAndText alternates file name and content, so its length must be even.
		for (int i = 0; i < nameAndText.length; i += 2) write(new File(dir, nameAndText[i]), nameAndText[i + 1]);
		// A null wpFiles leaves WPFiles unset, so Main uses its default collection; otherwise the
		// list is slash-separated, such as a.kml/b.gpx.
		if (wpFiles != null)
			RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", 0).edit().putString("WPFiles", wpFiles).commit();
		Location here = new Location(LocationManager.GPS_PROVIDER); // a last fix near the waypoints
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		FragmentWaypoints.loadedIndex = -1; // a fresh process
		// The location statics are cleared too, since static fields can outlive a test in the same
		// JVM.
		Main.mLastLocation = null;
		Main.selectedLocation = null;
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, intent).setup();
		// Loading is asynchronous; up to 300 rounds.
		for (int i = 0; i < 300 && !c.get().bWaypointsLoaded; i++) AppHost.run(c.get(), 100);
		assertTrue(c.get().bWaypointsLoaded);
		return c;
	}

	/** A KML file with n placemarks "P1".."Pn", each farther north of Paris. */
	static String kml(int n) {
		// For n = 3 this gives P1 at latitude 48.87, P2 at 48.88 and P3 at 48.89, all at longitude
		// 2.35 with no altitude, inside Document with no Folder.
		StringBuilder sb = new StringBuilder("<kml><Document>\n");
		for (int i = 1; i <= n; i++)
			sb.append("<Placemark><name>P" + i + "</name><Point><coordinates>2.35," + (48.86 + i / 100.0) + "</coordinates></Point></Placemark>\n");
		return sb.append("</Document></kml>\n").toString();
	}

	/**
	 * Creates missing folders and overwrites f with the UTF-8 bytes of s.
	 */
	static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static Waypoint named(String name) {
		// The first waypoint with exactly that name, or null; callers use the null to prove a
		// deletion.
		for (Waypoint wp : Main.waypoints) if (wp.getName().equals(name)) return wp;
		return null;
	}

	/** Clicks the drawer's top entry and then its sub-entry, as a user would. */
	static void drawer(Main main, int top, int sub) {
		// drawer_menu holds the top entries and drawer_list the sub-entries of the chosen one, so
		// the two clicks must come in this order.
		ListView t = (ListView) main.findViewById(R.id.drawer_menu), s = (ListView) main.findViewById(R.id.drawer_list);
		t.performItemClick(null, top, 0);
		s.performItemClick(null, sub, 0);
		AppHost.run(main, 400);
	}

	/** The activity the given one started last, checked to be of the class. */
	static Intent started(Activity from, Class<?> cls) {
		// Takes the oldest started intent not yet taken, so each call consumes one.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> ActivityController<T> open(Intent i, Class<T> cls) {
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Hands the finished child's result back to Main, which then resumes. */
	static void returnTo(ActivityController<Main> mc, Intent request, Activity child) {
		// Main gets the child's code and data for the request it made, then resumes as on return.
		shadowOf(mc.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		mc.resume();
		AppHost.run(mc.get(), 300);
	}

	/** Clicks the item with the given title in the context menu (or submenu) on the screen. */
	static void choose(String title) {
		// The first item whose text equals the title is clicked.
		ListView lv = shown().getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(title)) {
				lv.performItemClick(null, i, i);
				// Idles the main looper so work the click posts, such as a submenu, is done before
				// the next choose.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The dialog on top of the screen. */
	static AlertDialog shown() {
		AlertDialog top = null;
		// The last dialog still showing, in show order, counts as the top; a non-alert dialog
		// would fail the cast.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = (AlertDialog) d;
		assertNotNull(top);
		return top;
	}

	static void camera(Main main) {
		// Only the key-down is sent.
		main.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		AppHost.run(main, 300);
	}

	/** Another app's places: one footprint, Cafe at Rue X. */
	static void footprints() {
		// Uses Main.root, so it must run after startMain.
		File db = new File(Main.root, ".footprints/footprints.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase sq = SQLiteDatabase.openOrCreateDatabase(db, null);
		sq.execSQL("CREATE TABLE footprint (name TEXT, latitude INTEGER, longitude INTEGER, addr TEXT, pic_path TEXT, comment TEXT)");
		// One row named Cafe with an address and no picture path; the tests find it by name.
		sq.execSQL("INSERT INTO footprint VALUES ('Cafe', 48856000, 2352000, 'Rue X', NULL, 'good')");
		sq.close();
	}

	static String liteDialog() {
		return shadowOf(shown()).getMessage().toString();
	}

	/**
	 * Starting from the default collection alone, WaypointFiles turns it off and the other four
	 * on; Main must reload those four, store the choice, treat only a.kml and b.gpx as writable,
	 * and draw and list every point.
	 */
	@Test
	public void collectionsChosenInWaypointFilesAreLoadedDrawnAndListed() throws Exception {
		ActivityController<Main> mc = startMain((String) null, "a.kml", KML, "b.gpx", GPX, "cache.gpx", CACHE);
		Main main = mc.get();
		assertNotNull(named("Eiffel Tower")); // the samples of a missing Waypoints.kml
		// Created after start, so the footprints first appear as a choice in WaypointFiles.
		footprints();

		drawer(main, 2, 1); // Waypoints → Collections
		// Main is paused while the child runs, as it would be on a device.
		mc.pause();
		ActivityController<WaypointFiles> fc = open(started(main, WaypointFiles.class), WaypointFiles.class);
		ListView lv = (ListView) fc.get().findViewById(R.id.listWPFiles);
		// Five choices: Waypoints.kml, the three written files, and the footprints database last.
		assertEquals(5, lv.getCount());
		assertEquals("Waypoints.kml", lv.getItemAtPosition(0));
		assertTrue(lv.isItemChecked(0));
		assertEquals("Database.footprints", lv.getItemAtPosition(4));
		// Each click toggles a row: row 0 goes off and rows 1 to 4 on, giving the four names in
		// the list checked below.
		lv.performItemClick(null, 0, 0); // off
		for (int i = 1; i < 5; i++) lv.performItemClick(null, i, 0);
		fc.get().findViewById(R.id.ButtonWPFDone).performClick();
		fc.pause().stop().destroy();
		mc.resume();
		AppHost.run(main, 500);

		// The choice is kept in row order, and the preference joins the same names with slashes.
		assertEquals("[a.kml, b.gpx, cache.gpx, Database.footprints]", Main.waypointFiles.toString());
		assertEquals("a.kml/b.gpx/cache.gpx/Database.footprints", main.getSharedPreferences("PrefsFile", 0).getString("WPFiles", ""));
		// 2 from a.kml, 1 from b.gpx, 1 cache and 1 footprint make 5.
		assertEquals(5, Main.waypoints.size());
		assertEquals("Rue X", named("Cafe").getAddress());
		assertTrue(named("GC12345").isCache());
		assertEquals(-2, Main.getCurrentWaypointsFile()); // a.kml and b.gpx; geocaches and footprints are read-only
		// Index 2 is cache.gpx, which is read-only, so saving it is refused.
		assertFalse(Main.SaveWaypoints(2));
		assertNotNull(named("Tower").getPoint()); // drawn on the map around the last position

		drawer(main, 2, 0); // and listed
		mc.pause();
		// The list shows all five, and its title counts the four files.
		FragmentWaypoints fw = open(started(main, FragmentWaypoints.class), FragmentWaypoints.class).get();
		assertEquals(5, ((ListFragment) fw.getSupportFragmentManager().findFragmentById(R.id.wplist)).getListView().getCount());
		assertEquals("4 files selected", ((TextView) fw.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Three waypoints are added three ways, through the map menu of the Mark button, the camera
	 * key and the manual Coordinates screen, each landing in the file chosen and named by the
	 * count; then the limit of 10 blocks any more.
	 */
	@Test
	public void addFromTheMapMenuTheMarkButtonAndCoordinatesIntoTheChosenFile() throws Exception {
		ActivityController<Main> mc = startMain("a.kml/b.gpx/c.kml", "a.kml", KML, "b.gpx", GPX, "c.kml",
				kml(4));
		Main main = mc.get();
		File dir = new File(Main.root, "Maverick/waypoints");
		// n is 7 here: 2 in a.kml, 1 in b.gpx and 4 in c.kml.
		int n = Main.waypoints.size();

		main.findViewById(R.id.ButtonMark).performClick(); // nothing selected: the map's menu
		choose(main.getString(R.string.addwaypoint));
		choose("b.gpx"); // several writable files: the submenu
		// Appended at index n and named by the new count, Waypoint 8 when n is 7, at the last fix
		// 48.8566, 2.3522.
		assertEquals("Waypoint " + (n + 1), Main.waypoints.get(n).getName());
		// GPX is written with six decimals and LF line ends.
		assertTrue(read(new File(dir, "b.gpx")).contains("<wpt lat=\"48.856600\" lon=\"2.352200\">\n\t<name>Waypoint " + (n + 1) + "</name>"));

		camera(main); // addLocation → the mark button's menu of files
		choose("a.kml");
		String kml = read(new File(dir, "a.kml"));
		// KML is written with CR line ends, tabs and lon,lat,alt order, and the file's other
		// placemarks remain.
		assertTrue(kml, kml.contains("<name>Waypoint " + (n + 2) + "</name>\r\t\t\t<Point>\r\t\t\t\t<coordinates>2.352200,48.856600,0</coordinates>"));
		assertTrue(kml.contains("<name>Tower</name>"));

		drawer(main, 2, 2); // Waypoints → Add manually
		mc.pause();
		Intent req = started(main, Coordinates.class);
		ActivityController<Coordinates> cc = open(req, Coordinates.class);
		Coordinates co = cc.get();
		((EditText) co.findViewById(R.id.EditTextLat)).setText("48.9");
		((EditText) co.findViewById(R.id.EditTextLon)).setText("2.4");
		((Spinner) co.findViewById(R.id.SpinnerWPF)).setSelection(1);
		// Spinner row 1 is the second writable file, b.gpx, as the check below confirms.
		co.findViewById(R.id.ButtonSave).performClick();
		// 12 is what Coordinates answers on save.
		assertEquals(12, shadowOf(co).getResultCode());
		returnTo(mc, req, co);
		// At index n + 2 after the two earlier additions, and named with n + 2, i.e. Mark 9 when n
		// is 7.
		assertEquals("Mark " + (n + 2), Main.waypoints.get(n + 2).getName());
		assertTrue(read(new File(dir, "b.gpx")).contains("<wpt lat=\"48.900000\" lon=\"2.400000\">\n\t<name>Mark " + (n + 2) + "</name>"));

		// At ten waypoints the camera key shows the lite-limits dialog instead of adding.
		assertEquals(10, Main.waypoints.size());
		camera(main);
		assertEquals(main.getString(R.string.lite_limits), liteDialog());
		// The long press is not handled, so no file menu appears, and the count stays 10.
		assertFalse(main.findViewById(R.id.ButtonMark).performLongClick()); // no file menu past the limit
		assertEquals(10, Main.waypoints.size());
	}

	/**
	 * With a.kml the only writable file, the camera key adds at the fix without asking and opens
	 * the editor asking for a photo; the photo comes first from the gallery, then from the camera,
	 * each saved as photos/<name>.jpg, and is finally viewed through the app's file provider.
	 */
	@Test
	public void cameraKeyAddsAWaypointAndOpensItsEditorWhosePhotosComeFromGalleryAndCamera() throws Exception {
		ActivityController<Main> mc = startMain("a.kml", "a.kml", KML);
		Main main = mc.get();
		camera(main); // one writable file: added at the position, then its editor with a photo asked for
		// a.kml holds 2, so the new one is index 2, named Waypoint 3.
		assertEquals("Waypoint 3", Main.waypoints.get(2).getName());
		assertTrue(read(new File(Main.root, "Maverick/waypoints/a.kml")).contains("<coordinates>2.352200,48.856600,0</coordinates>"));
		Intent edit = started(main, FragmentWaypoints.class);
		assertEquals(2, edit.getIntExtra("Waypoint", -1));
		assertTrue(edit.getBooleanExtra("takePhoto", false));
		mc.pause();

		FragmentWaypoints fw = open(edit, FragmentWaypoints.class).get(); // phone: straight to the details
		ActivityController<FragmentWaypoints.DetailsActivity> dc = open(started(fw, FragmentWaypoints.DetailsActivity.class),
				FragmentWaypoints.DetailsActivity.class);
		FragmentWaypoints.DetailsActivity da = dc.get();
		File photo = new File(Main.root, "Maverick/photos/Waypoint 3.jpg");

		ShadowActivity.IntentForResult pick = shadowOf(da).getNextStartedActivityForResult(); // the gallery
		// The mask keeps the low 16 bits, where a request code sits when the upper bits route
		// results; 3111 is the gallery request.
		assertEquals(3111, pick.requestCode & 0xffff);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picked = jpeg(new File(Main.root, "DCIM/picked.jpg"), Color.RED);
		// The gallery answers with a file URI to the picked image.
		shadowOf(da).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The copy happens off the main thread; waitFor polls for the file.
		waitFor(da, photo);
		// Red at pixel (1, 1) shows the copy holds the picked image.
		assertEquals(Color.RED, BitmapFactory.decodeFile(photo.getPath()).getPixel(1, 1));
		ImageView iv = (ImageView) da.findViewById(R.id.ImageViewFootprint);
		// Up to 100 rounds for the image to show.
		for (int i = 0; i < 100 && iv.getDrawable() == null; i++) AppHost.run(da, 100); // shown
		assertNotNull(iv.getDrawable());

		da.findViewById(R.id.ButtonCamera).performClick();
		pick = shadowOf(da).getNextStartedActivityForResult();
		assertEquals(4222, pick.requestCode & 0xffff);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
		// The camera request names its output URI in EXTRA_OUTPUT.
		Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream o = da.getContentResolver().openOutputStream(out)) { // the camera app writes there
			o.write(Files.readAllBytes(jpeg(new File(Main.root, "DCIM/shot.jpg"), Color.BLUE).toPath()));
		}
		// The gallery copy is removed first, so waitFor below sees only the camera's copy.
		photo.delete();
		shadowOf(da).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		waitFor(da, photo);
		// Blue shows the camera image replaced the red one.
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(photo.getPath()).getPixel(1, 1));

		iv.performClick(); // view it in another app through the FileProvider
		Intent view = shadowOf(da).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view uses a content URI of the app's provider authority, and reading it must yield
		// the photo's full length in bytes.
		assertEquals("image/*", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.dornefen.maverick.provider", view.getData().getAuthority());
		try (InputStream in = da.getContentResolver().openInputStream(view.getData())) {
			assertEquals(photo.length(), in.readAllBytes().length);
		}
	}

	/**
	 * Fills an 8 by 8 bitmap with one colour and writes it to f, creating folders; any pixel, e.g.
	 * (1, 1), reads back that colour.
	 */
	static File jpeg(File f, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	static void waitFor(Activity a, File f) {
		// Fails when runUntil gives up before f exists.
		assertTrue(AppHost.runUntil(a, f::exists));
	}

	@Test
	public void listNearestFirstOpensDetailsThatSaveMoveDeleteAndHandResultsToMain() throws Exception {
		ActivityController<Main> mc = startMain("a.kml/b.kml", "a.kml", KML, "b.kml", kml(9));
		Main main = mc.get();
		// A photo named after Tower, to follow its rename.
		jpeg(new File(Main.root, "Maverick/photos/Tower.jpg"), Color.GREEN);
		File a = new File(Main.root, "Maverick/waypoints/a.kml");

		main.findViewById(R.id.ButtonMark).performClick(); // map menu → Find nearest → Waypoints
		choose(main.getString(R.string.findnearest));
		choose("Waypoints");
		// Find nearest passes the position to the list as Lat.
		assertTrue(started(main, FragmentWaypoints.class).hasExtra("Lat"));
		main.findViewById(R.id.ButtonFind).performClick(); // search → Waypoints
		FindPanel fp = open(started(main, FindPanel.class), FindPanel.class).get();
		AppHost.click(fp, "Waypoints");
		// The search panel passes the fix's latitude too.
		assertEquals(48.8566, started(fp, FragmentWaypoints.class).getDoubleExtra("Lat", 0), 1e-9);
		drawer(main, 2, 0); // Waypoints → Browse
		Intent browse = started(main, FragmentWaypoints.class);
		mc.pause();

		ActivityController<FragmentWaypoints> fc = open(browse, FragmentWaypoints.class);
		FragmentWaypoints fw = fc.get();
		ListView lv = ((ListFragment) fw.getSupportFragmentManager().findFragmentById(R.id.wplist)).getListView();
		// 2 from a.kml and 9 from b.kml.
		assertEquals(11, lv.getCount());
		double last = -1;
		for (int i = 0; i < 11; i++) { // nearest first, each with its distance
			// line3 holds the raw distance, which must never fall down the list; dist is the label
			// shown, such as " (1.2 km)".
			double d = Double.parseDouble(FragmentWaypoints.list.get(i).get("line3"));
			assertTrue(d >= last);
			last = d;
			assertTrue(FragmentWaypoints.list.get(i).get("dist").matches(" \\([0-9.]+ k?m\\)"));
		}
		// P1 at 48.87, 2.35 is the nearest to the fix at 48.8566, 2.3522.
		assertEquals("P1", FragmentWaypoints.list.get(0).get("line1"));
		// Row 10 is the eleventh; rows past the limit show the lite dialog instead of details.
		lv.performItemClick(null, 10, 10);
		assertEquals(fw.getString(R.string.lite_limits), liteDialog()); // rows from the 11th
		shown().dismiss();

		FragmentWaypoints.DetailsActivity da = details(fw, lv, "Tower");
		EditText name = (EditText) da.findViewById(R.id.EditTextPlace), desc = (EditText) da.findViewById(R.id.EditTextDesc);
		// The escaped ampersand in the KML reads back as a plain one.
		assertEquals("old & tall", desc.getText().toString());
		// The details show the file and the folder the waypoint came from.
		assertTrue(AppHost.visibleTexts(da.getWindow().getDecorView()).contains("a.kml @ Maverick/waypoints"));
		name.setText("Old Tower");
		desc.setText("rebuilt");
		da.findViewById(R.id.ButtonSave).performClick();
		assertTrue(da.isFinishing());
		// The saved placemark carries the new name and description, separated by CR and tabs.
		assertTrue(read(a).contains("<name>Old Tower</name>\r\t\t\t<description>rebuilt</description>"));
		// The photo is renamed with the waypoint.
		assertTrue(new File(Main.root, "Maverick/photos/Old Tower.jpg").exists());
		assertFalse(new File(Main.root, "Maverick/photos/Tower.jpg").exists());

		da = details(fw, lv, "Bridge"); // Edit location through Coordinates
		da.findViewById(R.id.ButtonEditLoc).performClick();
		Intent req = started(da, Coordinates.class);
		// Coordinates opens at the waypoint's latitude, 48.86 for Bridge.
		assertEquals(48.86, req.getDoubleExtra("Lat", 0), 1e-9);
		Coordinates co = open(req, Coordinates.class).get();
		((EditText) co.findViewById(R.id.EditTextLat)).setText("48.5");
		co.findViewById(R.id.ButtonSave).performClick();
		// The answer goes back to the details, which must still save to write the new latitude.
		shadowOf(da).receiveResult(req, shadowOf(co).getResultCode(), shadowOf(co).getResultIntent());
		da.findViewById(R.id.ButtonSave).performClick();
		// Bridge's altitude stays 0.
		assertTrue(read(a).contains("<coordinates>2.300000,48.500000,0</coordinates>"));

		// Counted before the delete, so the checks show exactly one removal.
		int n = Main.waypoints.size();
		da = details(fw, lv, "P5"); // Delete: only that waypoint goes, once
		shadowOf(da).clickMenuItem(R.id.cmd_delete);
		// back hands the details' result to the list.
		back(fw, da);
		assertEquals(n - 1, Main.waypoints.size());
		assertEquals(null, named("P5"));
		assertFalse(read(new File(Main.root, "Maverick/waypoints/b.kml")).contains("P5"));
		// The list drops that row too, leaving 10.
		assertEquals(10, lv.getCount());
		fw.onBackPressed(); // back to the map: nothing more is deleted there
		returnTo(mc, browse, fw);
		assertEquals(n - 1, Main.waypoints.size());

		OpenStreetMapView map = MapTest.map(main);
		for (int cmd : new int[] { R.id.ButtonShowMap, R.id.ButtonPlaceGoTo, R.id.cmd_im_here }) { // results 2, 5, 4
			drawer(main, 2, 0);
			browse = started(main, FragmentWaypoints.class);
			mc.pause();
			fw = open(browse, FragmentWaypoints.class).get();
			lv = ((ListFragment) fw.getSupportFragmentManager().findFragmentById(R.id.wplist)).getListView();
			// Each round reopens the list from the drawer and P3's details.
			da = details(fw, lv, "P3");
			if (cmd == R.id.ButtonShowMap) {
				da.findViewById(R.id.ButtonShare).performClick();
				// Share, checked in the first round only, starts SharePlace with the waypoint's
				// name.
				assertEquals("P3", started(da, SharePlace.class).getStringExtra("Name"));
			}
			if (cmd == R.id.cmd_im_here) shadowOf(da).clickMenuItem(cmd);
			else da.findViewById(cmd).performClick();
			back(fw, da);
			assertTrue(fw.isFinishing());
			returnTo(mc, browse, fw);
			// Show map centres the map on P3, at latitude 48.89.
			if (cmd == R.id.ButtonShowMap) assertEquals(named("P3").getLatitude(), map.getMapCenterLat(), 1e-4);
		}
		assertEquals("P3", main.TargetName);
		assertEquals(named("P3").getLatitude(), Main.targetLocation.getLatitude(), 1e-9);
		assertEquals(named("P3").getLatitude(), Main.mLastLocation.getLatitude(), 1e-9);
		assertEquals(n - 1, Main.waypoints.size());
	}

	/**
	 * On a large landscape screen the list and the details pane share FragmentWaypoints: the pane
	 * opens on the nearest point, saves edits when another row is chosen, takes the Coordinates
	 * answer itself, deletes in place and finishes on Show map.
	 */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-large-land-mdpi")
	public void onATabletTheDetailsAreThePaneBesideTheList() throws Exception {
		ActivityController<Main> mc = startMain("a.kml/b.kml", "a.kml", KML, "b.kml", kml(3));
		Main main = mc.get();
		drawer(main, 2, 0);
		Intent browse = started(main, FragmentWaypoints.class);
		mc.pause();
		FragmentWaypoints fw = open(browse, FragmentWaypoints.class).get();
		AppHost.run(fw, 300);
		ListView lv = ((ListFragment) fw.getSupportFragmentManager().findFragmentById(R.id.wplist)).getListView();
		EditText name = (EditText) fw.findViewById(R.id.EditTextPlace);
		assertEquals("P1", name.getText().toString()); // the nearest, in the pane

		name.setText("P1 renamed");
		// rowOf finds the row in displayed order, not by waypoint index.
		lv.performItemClick(null, rowOf("Bridge"), 0); // the edits are saved on moving on
		AppHost.run(fw, 300);
		name = (EditText) fw.findViewById(R.id.EditTextPlace);
		assertEquals("Bridge", name.getText().toString());
		// P1 is in b.kml, so that file gets the rename.
		assertTrue(read(new File(Main.root, "Maverick/waypoints/b.kml")).contains("<name>P1 renamed</name>"));

		fw.findViewById(R.id.ButtonEditLoc).performClick();
		Intent req = started(fw, Coordinates.class);
		Coordinates co = open(req, Coordinates.class).get();
		((EditText) co.findViewById(R.id.EditTextLon)).setText("2.5");
		co.findViewById(R.id.ButtonSave).performClick();
		shadowOf(fw).receiveResult(req, shadowOf(co).getResultCode(), shadowOf(co).getResultIntent());
		fw.findViewById(R.id.ButtonSave).performClick();
		// Bridge is in a.kml; only its longitude changed, to 2.5.
		assertTrue(read(new File(Main.root, "Maverick/waypoints/a.kml")).contains("<coordinates>2.500000,48.860000,0</coordinates>"));
		assertTrue(shadowOf(fw).getResultCode() != 12); // Coordinates' result stays with the pane

		int n = Main.waypoints.size();
		shadowOf(fw).clickMenuItem(R.id.cmd_delete); // in place
		AppHost.run(fw, 300);
		assertEquals(n - 1, Main.waypoints.size());
		assertEquals(null, named("Bridge"));
		// The list loses the row in the same screen.
		assertEquals(n - 1, lv.getCount());

		lv.performItemClick(null, rowOf("Tower"), 0);
		AppHost.run(fw, 300);
		fw.findViewById(R.id.ButtonShowMap).performClick();
		assertTrue(fw.isFinishing());
		returnTo(mc, browse, fw);
		// Tower's latitude from the KML, 48.858398.
		assertEquals(48.858398, MapTest.map(main).getMapCenterLat(), 1e-4);
		assertEquals(n - 1, Main.waypoints.size());
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-large-land-mdpi")
	public void thePaneFollowsRenamesRowsAndDeletionsAndAsksBeforeImHere() throws Exception {
		ActivityController<Main> mc = startMain("a.kml/b.kml", "a.kml", KML, "b.kml", kml(1)); // Tower 0, Bridge 1, P1 2
		File photos = new File(Main.root, "Maverick/photos");
		jpeg(new File(photos, "Tower.jpg"), Color.GREEN);
		drawer(mc.get(), 2, 0);
		Intent browse = started(mc.get(), FragmentWaypoints.class);
		mc.pause();
		ActivityController<FragmentWaypoints> fc = open(browse, FragmentWaypoints.class);
		FragmentWaypoints fw = fc.get();
		ListView lv = ((ListFragment) fw.getSupportFragmentManager().findFragmentById(R.id.wplist)).getListView();
		pick(fw, lv, "Tower");
		assertEquals(rowOf("Tower"), lv.getCheckedItemPosition()); // its row, not its index
		for (String n : new String[] { "Old Tower", "Older Tower" }) { // the photo follows each rename
			((EditText) fw.findViewById(R.id.EditTextPlace)).setText(n);
			fw.findViewById(R.id.ButtonSave).performClick();
		}
		// Tower.jpg became Old Tower.jpg and then Older Tower.jpg.
		assertTrue(new File(photos, "Older Tower.jpg").exists());

		shadowOf(fw).clickMenuItem(R.id.cmd_delete); // Bridge now has index 0 ...
		pick(fw, lv, "Bridge"); // ... and shows
		assertEquals("Bridge", ((EditText) fw.findViewById(R.id.EditTextPlace)).getText().toString());
		pick(fw, lv, "P1");
		// After this second delete only Bridge is left, at index 0.
		shadowOf(fw).clickMenuItem(R.id.cmd_delete);
		fc.pause().resume(); // a pane for the gone index 1: nothing to save
		AppHost.run(fw, 300);
		// Saving there must not throw.
		fw.findViewById(R.id.ButtonSave).performClick();

		pick(fw, lv, "Bridge");
		((EditText) fw.findViewById(R.id.EditTextPlace)).setText("Bridge 2");
		shadowOf(fw).clickMenuItem(R.id.cmd_im_here); // asks first, then saves and goes
		assertFalse(fw.isFinishing());
		// The positive button confirms; the save and finish follow.
		shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(fw, 100);
		assertTrue(fw.isFinishing());
		assertEquals(4, shadowOf(fw).getResultCode());
		assertTrue(read(new File(Main.root, "Maverick/waypoints/a.kml")).contains("<name>Bridge 2</name>"));
	}

	/**
	 * Taps the named row and lets the pane update.
	 */
	static void pick(FragmentWaypoints fw, ListView lv, String name) {
		lv.performItemClick(null, rowOf(name), 0);
		AppHost.run(fw, 300);
	}

	@Test
	public void thePlaceScreenAsksAfterTypingTakesPhotosAndSharesTheStoredAddress() throws Exception {
		startMain("a.kml/Database.footprints", "a.kml", KML);
		footprints();
		// Reloads so the footprint made after start joins the list.
		Main.LoadWaypoints();
		int cafe = Main.waypoints.indexOf(named("Cafe"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Place.class).putExtra("Waypoint", cafe);
		Place p = open(i, Place.class).get();
		p.findViewById(R.id.ButtonShare).performClick();
		assertEquals("Rue X", started(p, SharePlace.class).getStringExtra("Address")); // its own address
		Activity da = open(new Intent(p, FragmentWaypoints.DetailsActivity.class).putExtra("index", cafe), FragmentWaypoints.DetailsActivity.class).get();
		da.findViewById(R.id.ButtonShare).performClick();
		assertEquals("Rue X", started(da, SharePlace.class).getStringExtra("Address"));

		p = open(i.putExtra("Waypoint", Main.waypoints.indexOf(named("Tower"))), Place.class).get();
		// Registers Media for the media store authority, so the camera request can call it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		p.findViewById(R.id.ButtonPhoto).performClick();
		Intent shot = shadowOf(p).getNextStartedActivity();
		jpeg(new File(Main.root, "Maverick/temp.jpg"), Color.BLUE); // the camera writes the output file
		shadowOf(p).receiveResult(shot, Activity.RESULT_OK, new Intent());
		// The shot is filed under the waypoint's name.
		assertTrue(new File(Main.root, "Maverick/photos/Tower.jpg").exists());

		((EditText) p.findViewById(R.id.EditTextDesc)).setText("typed"); // a soft keyboard sends no key events
		// Back after a typed change must ask before leaving.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(p.isFinishing()); // asks first
		// Cancelling keeps the screen and the edit.
		shown().cancel();
		p.findViewById(R.id.ButtonEditLoc).performClick();
		Intent req = started(p, Coordinates.class);
		Coordinates co = open(req, Coordinates.class).get();
		((EditText) co.findViewById(R.id.EditTextLat)).setText("48.5");
		co.findViewById(R.id.ButtonSave).performClick(); // answers 12
		shadowOf(p).receiveResult(req, shadowOf(co).getResultCode(), shadowOf(co).getResultIntent());
		shadowOf(p).clickMenuItem(2); // I'm here: asks too, then saves and goes
		assertFalse(p.isFinishing());
		shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(p, 100);
		// After confirming, a.kml holds the typed description and latitude 48.5, with Tower's
		// altitude 30 kept.
		assertEquals(4, shadowOf(p).getResultCode());
		String kml = read(new File(Main.root, "Maverick/waypoints/a.kml"));
		assertTrue(kml, kml.contains("<description>typed</description>") && kml.contains(",48.500000,30</coordinates>"));
	}

	/** The device's media store as far as a camera request asks it: a scanned file keeps its path. */
	public static class Media extends ContentProvider {
		/**
		 * Returns the file path passed as arg as a file URI in EXTRA_STREAM; the other operations
		 * do nothing.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Index of the first row whose line1 equals name, in displayed order; the test fails when
	 * there is none.
	 */
	static int rowOf(String name) {
		for (int i = 0; i < FragmentWaypoints.list.size(); i++) if (FragmentWaypoints.list.get(i).get("line1").equals(name)) return i;
		throw new AssertionError("no row " + name);
	}

	/**
	 * A tap on the drawn cache selects it, and the Mark button then opens Cache, whose texts,
	 * hidden hint, ratings, description, logs and link, map and go-to buttons are checked.
	 */
	@Test
	public void editingAGeocacheOpensItsCachePage() throws Exception {
		ActivityController<Main> mc = startMain("cache.gpx", "cache.gpx", CACHE);
		Main main = mc.get();
		Waypoint gc = named("GC12345");
		OpenStreetMapView map = MapTest.map(main);
		map.setMapCenter(gc);
		AppHost.run(main, 300);
		android.graphics.Point p = gc.getPoint(); // drawn there; a tap selects it
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
		assertEquals(gc, Main.selectedLocation);
		main.findViewById(R.id.ButtonMark).performClick(); // edit the selected place
		Intent req = started(main, Cache.class);
		mc.pause();

		Cache cache = open(req, Cache.class).get();
		String texts = AppHost.visibleTexts(cache.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Notre Dame Cache") && texts.contains("GC12345") && texts.contains("By Quasimodo"));
		assertFalse(texts.contains("Behind the gargoyle")); // hints hidden until Decrypt
		AppHost.click(cache, "Decrypt");
		assertTrue(AppHost.visibleTexts(cache.getWindow().getDecorView()).contains("Behind the gargoyle"));
		assertEquals(2.5f, ((RatingBar) cache.findViewById(R.id.RatingBarDif)).getRating(), 0);
		assertEquals(1.5f, ((RatingBar) cache.findViewById(R.id.RatingBarTer)).getRating(), 0);
		// The web view data is URL-encoded, so it is decoded before matching.
		assertTrue(URLDecoder.decode(shadowOf((WebView) cache.findViewById(R.id.WebView)).getLastLoadData().data, "UTF-8")
				.contains("Under the bells"));
		String logs = URLDecoder.decode(shadowOf((WebView) cache.findViewById(R.id.WebViewLogs)).getLastLoadData().data, "UTF-8");
		assertTrue(logs, logs.contains("Esmeralda") && logs.contains("Found it"));

		cache.findViewById(R.id.ButtonCacheUrl).performClick();
		assertEquals("http://www.geocaching.com/seek/cache_details.aspx?wp=GC12345", shadowOf(cache).getNextStartedActivity().getDataString());
		cache.findViewById(R.id.ButtonCacheMap).performClick();
		// Map answers 2 and Go to then 5, the code Main receives.
		assertEquals(2, shadowOf(cache).getResultCode());
		cache.findViewById(R.id.ButtonCacheGoTo).performClick();
		assertEquals(5, shadowOf(cache).getResultCode());
		returnTo(mc, req, cache);
		assertEquals("GC12345", main.TargetName);
	}

	/**
	 * KML and GPX with the rarer fields are read, written back and read again to the same fields;
	 * then a waypoint with markup characters must still give parseable XML that reads back the
	 * same.
	 */
	@Test
	public void kmlAndGpxWaypointFilesAreReadAndWrittenBack() throws Exception {
		String kml = "<kml><Document><Folder>\n<Placemark><name>Cafe &amp; Bar</name>"
				+ "<description>http://cafe.example\r+33 1 23\rgood coffee</description><address>1 Rue X</address>"
				+ "<Point><coordinates>2.3,48.8,35</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Spot</name><description><![CDATA[line<br/>two <b>bold</b>]]></description>"
				+ "<Point><coordinates>2.31,48.81</coordinates></Point></Placemark>\n</Folder></Document></kml>\n";
		// Adds time, cmt and type to the GPX point.
		String gpx = GPX.replace("<name>", "<time>2015-01-02T03:04:05Z</time>\n\t<name>").replace("<sym>", "<cmt>c</cmt>\n\t<type>T</type>\n\t<sym>");
		startMain("a.kml/b.gpx", "a.kml", kml, "b.gpx", gpx);
		String loaded = describe();
		// Cafe's first CR line, without its scheme, becomes web and the second phone, the rest the
		// description; CDATA loses its tags, with the break as a newline; Spot has no altitude, so
		// 0; ele 12.0 reads as 12.
		assertEquals("Cafe & Bar|good coffee|cafe.example|+33 1 23|1 Rue X|48.8|2.3|35|null|null|null|null\n"
				+ "Spot|line\ntwo bold||||48.81|2.31|0|null|null|null|null\n"
				+ "Arch|first line\nsecond line||||48.87|2.31|12|2015-01-02T03:04:05Z|c|Flag|T\n", loaded);

		// Saves a.kml and then b.gpx; the second save runs only when the first succeeds.
		assertTrue(Main.SaveWaypoints(0) && Main.SaveWaypoints(1));
		File dir = new File(Main.root, "Maverick/waypoints");
		assertTrue(read(new File(dir, "a.kml")).contains("<name>Cafe &amp; Bar</name>\r\t\t\t<description>http://cafe.example\r+33 1 23\rgood coffee</description>"
				+ "\r\t\t\t<address>1 Rue X</address>\r\t\t\t<Point>\r\t\t\t\t<coordinates>2.300000,48.800000,35</coordinates>"));
		// ele is written as 12, and time, cmt and type fall in GPX element order.
		assertTrue(read(new File(dir, "b.gpx")).contains("<wpt lat=\"48.870000\" lon=\"2.310000\">\n\t<ele>12</ele>\n\t<time>2015-01-02T03:04:05Z</time>"
				+ "\n\t<name>Arch</name>\n\t<cmt>c</cmt>\n\t<desc>first line\nsecond line</desc>\n\t<sym>Flag</sym>\n\t<type>T</type>\n</wpt>"));
		// The written files must reload to exactly the first description.
		Main.LoadWaypoints();
		assertEquals(loaded, describe());

		// angle brackets and a web address's ampersands are escaped: the file stays XML and reads back the same
		Waypoint w = new Waypoint("<Quai> 5");
		w.setDescription("a < b");
		w.setWeb("shop.example/?a=1&b=2");
		w.setAddress("Main St & 5th Ave");
		w.setLatLon(48.9, 2.4);
		w.setFile(0);
		// Inserted at index 2, in file 0, a.kml.
		Main.waypoints.add(2, w);
		loaded = describe();
		assertTrue(Main.SaveWaypoints(0));
		// Parsing fails if any of those characters went unescaped.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "a.kml"));
		Main.LoadWaypoints();
		assertEquals(loaded, describe());
	}

	/**
	 * For altitudes above and below sea level, writeEXIF must store the position and altitude so
	 * ExifInterface reads them back, with -12 checking the sign.
	 */
	@Test
	public void aPhotosExifTakesTheWaypointsPositionAndAltitude() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		for (int alt : new int[] { 35, -12 }) {
			try (FileOutputStream o = new FileOutputStream(f)) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			Waypoint wp = new Waypoint("P");
			wp.setLatLon(48.8584, -2.2945);
			wp.setAltitude(alt);
			Wrapper.writeEXIF(f, wp);
			ExifInterface ei = new ExifInterface(f.getPath());
			float[] ll = new float[2];
			assertTrue(ei.getLatLong(ll));
			// The west longitude, -2.2945, must come back negative.
			assertEquals(-2.2945, ll[1], 1e-4);
			assertEquals(alt, ei.getAltitude(0), 0);
		}
	}

	@Test
	public void importedPointsSkipALineThatIsNoPoint() throws Exception {
		// One point per line as lat, lon: name, with an empty line between the two.
		write(new File(AppHost.start(), "Maverick/import"), "48.10000, 11.50000: Home\n\n48.20000, 11.60000: Work");
		startMain(new Intent().putExtra("ImportPoints", true), "a.kml", "a.kml", KML);
		// Started with ImportPoints, Main shows the import dialog, whose button imports.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonImport).performClick();
		assertEquals(11.6, named("Work").getLongitude(), 1e-9);
		String kml = read(new File(Main.root, "Maverick/waypoints/a.kml"));
		// Both points land in a.kml, the only writable file.
		assertTrue(kml, kml.contains("<name>Home</name>") && kml.contains("<name>Work</name>"));
	}

	/**
	 * One pipe-separated line per waypoint: name, description, web, phone, address, latitude,
	 * longitude, altitude, time, cmt, sym and type; absent values print as null.
	 */
	static String describe() {
		StringBuilder sb = new StringBuilder();
		for (Waypoint w : Main.waypoints)
			sb.append(w.getName() + "|" + w.getDescription() + "|" + w.getWeb() + "|" + w.getPhone() + "|" + w.getAddress() + "|"
					+ w.getLatitude() + "|" + w.getLongitude() + "|" + w.getAltitude() + "|" + w.getTime() + "|" + w.getCmt() + "|"
					+ w.getSym() + "|" + w.getType() + "\n");
		return sb.toString();
	}

	/** Taps the list row of the named waypoint and opens the details screen it starts. */
	static FragmentWaypoints.DetailsActivity details(FragmentWaypoints fw, ListView lv, String name) {
		for (int i = 0; i < FragmentWaypoints.list.size(); i++)
			if (FragmentWaypoints.list.get(i).get("line1").equals(name)) {
				// On a phone the row click starts DetailsActivity, which is then opened.
				lv.performItemClick(null, i, i);
				return open(started(fw, FragmentWaypoints.DetailsActivity.class), FragmentWaypoints.DetailsActivity.class).get();
			}
		throw new AssertionError("no row " + name);
	}

	/** The details screen is done: its result goes to the list that opened it, which resumes. */
	static void back(FragmentWaypoints fw, Activity details) {
		assertTrue(details.isFinishing());
		// The list gets the details' result as an answer to the intent that started them.
		shadowOf(fw).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppHost.run(fw, 200);
	}
}
