/*
 * Covers sharing a place through SharePlace from the map menu, the search panel, the options menu,
 * the drawer and waypoint details, and how settings changes reach Main. startMain is the common
 * entry: it starts Main, feeds a GPS fix at LAT, LON and recentres the map, so Main.mLastLocation
 * is set before any share. Each activity is built from the intent the previous one recorded. The
 * helpers drawer, clickPref and choose tap list rows by position or by preference key, idling the
 * main looper where a dialog must show or close.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSettingsTest {
	/**
	 * The fix startMain feeds; share intents must carry exactly these degrees.
	 */
	static final double LAT = 47.3769, LON = 8.5417;

	/** Starts Main, gives it a GPS fix and brings the map back to the location. */
	static ActivityController<Main> startMain() throws Exception {
		AppHost.start();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		AppHost.run(controller.get(), 1000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation reaches the listeners Main registered, and the run that follows lets
		// Main act on the fix.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.run(controller.get(), 200);
		// Centres the map on the fix, so later map shares use this location.
		controller.get().findViewById(R.id.ButtonBack2Loc).performClick();
		AppHost.run(controller.get(), 200);
		// Checked here so every test starts from a known last location.
		assertEquals(LAT, Main.mLastLocation.getLatitude(), 1e-9);
		return controller;
	}

	@Test
	public void shareThisPointSendsTheTickedPartsAndTheMapImage() throws Exception {
		File root = AppHost.start();
		Main main = startMain().get();
		main.findViewById(R.id.ButtonMark).performClick(); // map menu: Share location
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<SharePlace> controller = Robolectric.buildActivity(SharePlace.class, intent).setup();
		SharePlace share = controller.get();
		// The w3w box shows its placeholder text until the words arrive, so waiting for any other
		// text waits for the lookup.
		SearchTest.waitFor(share, () -> !text(share, R.id.cbShareW3W).equals("w3w"));

		String coords = Utils.getNiceLocation(LAT, LON, ", ", Main.unitLoc);
		assertEquals(coords, text(share, R.id.cbShareLoc));
		assertEquals("Resolving...", text(share, R.id.cbShareAddr)); // asked the platform geocoder, which has no answer here
		String words = text(share, R.id.cbShareW3W);
		// Three lowercase words joined by dots.
		assertTrue(words, words.matches("[a-z]+\\.[a-z]+\\.[a-z]+"));
		OpenStreetMapView preview = AppHost.find(share.findViewById(R.id.MapHolder), OpenStreetMapView.class);
		int zoom = preview.getZoomLevel();
		// Tile requests are counted before zooming, so the wait below shows the new zoom level
		// fetched tiles.
		int served = AppHost.tiles.getRequestCount();
		share.findViewById(R.id.ButtonZoomIn2).performClick();
		assertEquals(zoom + 1, preview.getZoomLevel());
		SearchTest.waitFor(share, () -> AppHost.tiles.getRequestCount() > served);

		// These taps toggle the boxes: the map becomes ticked and the link unticked, as the
		// reopened screen shows, so the sent text holds the coordinates and the w3w link but no
		// map link.
		share.findViewById(R.id.cbShareMap).performClick();
		share.findViewById(R.id.cbShareLink).performClick();
		share.findViewById(R.id.ButtonShare).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My location:\n" + coords + "\nhttp://w3w.co/" + words + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
		// With the map ticked, the send is image/png with the PNG in EXTRA_STREAM, written under
		// the app's folder at the preview's width.
		assertEquals("image/png", send.getType());
		File png = new File(root, "Maverick/map.png");
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(preview.getWidth(), javax.imageio.ImageIO.read(png).getWidth());

		// the boxes come back as they were left
		controller.pause();
		SharePlace again = Robolectric.buildActivity(SharePlace.class, intent).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cbShareMap)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cbShareLink)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cbShareLoc)).isChecked());
	}

	@Test
	public void sharePlacesFromTheSearchAndTheWaypointDetails() throws Exception {
		Main main = startMain().get();
		main.findViewById(R.id.ButtonFind).performClick();
		FindPanel panel = Robolectric.buildActivity(FindPanel.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(panel).clickMenuItem(R.id.cmd_share);
		Intent intent = shadowOf(panel).getNextStartedActivity();
		// The search panel shares the last fix's location.
		assertEquals(LAT, intent.getDoubleExtra("Lat", 0), 1e-9);
		// no map type is passed: the preview shows the map last used in Main
		SharePlace share = Robolectric.buildActivity(SharePlace.class, intent).setup().get();
		assertEquals("OSM Mapnik", AppHost.find(share.findViewById(R.id.MapHolder), OpenStreetMapView.class).getMapSource().name);

		// the waypoint details pass the name and the address they show
		intent = new Intent(main, SharePlace.class).putExtra("Lat", LAT).putExtra("Lon", LON).putExtra("Name", "Office")
				.putExtra("Address", "Main Street 1\n8001 Zurich");
		share = Robolectric.buildActivity(SharePlace.class, intent).setup().get();
		// The passed address is shown as given, line break included.
		assertEquals("Main Street 1\n8001 Zurich", text(share, R.id.cbShareAddr));
		((CheckBox) share.findViewById(R.id.cbShareAddr)).setChecked(true);
		((CheckBox) share.findViewById(R.id.cbShareW3W)).setChecked(false);
		share.findViewById(R.id.ButtonShare).performClick();
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Office", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The name heads the text and is the subject; the map link uses five decimals and a
		// zero-padded two-digit longitude, so 8.5417 becomes 08.54170, and the send is plain text
		// with no image.
		assertEquals("Office:\nMain Street 1\n8001 Zurich\n" + Utils.getNiceLocation(LAT, LON, ", ", Main.unitLoc)
				+ "\nhttp://maps.google.com/maps?q=47.37690,08.54170\n", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", send.getType());
	}

	@Test
	public void shareMyLocationFromTheMenuAndTheDrawer() throws Exception {
		Main main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.cmd_share);
		Intent fromMenu = shadowOf(main).getNextStartedActivity();
		drawer(main, 6, 1); // Tools, Share Location
		Intent fromDrawer = shadowOf(main).getNextStartedActivity();
		// Both entries must open SharePlace at the fix.
		for (Intent i : new Intent[] { fromMenu, fromDrawer }) {
			assertEquals(SharePlace.class.getName(), i.getComponent().getClassName());
			assertEquals(LAT, i.getDoubleExtra("Lat", 0), 1e-9);
			assertEquals(LON, i.getDoubleExtra("Lon", 0), 1e-9);
		}
	}

	@Test
	public void changedSettingsTakeEffectInMainOnReturn() throws Exception {
		ActivityController<Main> mc = startMain();
		Main main = mc.get();
		// Three entries lead to settings; each must start PreferencesFromXml, checked in the order
		// they were started.
		drawer(main, 5, 7); // Pages, Settings
		drawer(main, 6, 4); // Tools, Settings
		shadowOf(main).clickMenuItem(R.id.cmd_settings);
		for (int i = 0; i < 3; i++)
			assertEquals(PreferencesFromXml.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Speed is shown in km/h before the change.
		assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("km/h"));

		// Main is paused while settings are in front; the new values show only after it resumes.
		mc.pause();
		PreferencesFromXml prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		choose(prefs, "units_speed", 1); // mph
		choose(prefs, "units_location", 2); // DD
		choose(prefs, "track_point_1", 3); // speed
		clickPref(prefs, "zoom_buttons"); // off
		mc.resume();
		// Checked after a short run so that Main's resume work has applied the new values.
		AppHost.run(main, 500);
		// Index 2 of units_location and index 3 of track_point_1 arrive as these static fields.
		assertEquals(2, Main.unitLoc);
		assertEquals(3, Main.trackPointIndLeft);
		assertEquals(View.GONE, main.findViewById(R.id.ButtonZoomIn).getVisibility());
		String shown = AppHost.visibleTexts(main.getWindow().getDecorView());
		// Every km/h label must have switched, not just one.
		assertTrue(shown, shown.contains("mph") && !shown.contains("km/h"));
	}

	@Test
	public void aboutOpensItsPageAndExternalCardWritesTheRedirectMarker() throws Exception {
		File root = AppHost.start();
		startMain();
		// A sibling directory of root, registered below as a mounted storage volume named SD card.
		File card = new File(root.getParentFile(), "sdcard1");
		card.mkdirs();
		StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card", Process.myUserHandle(), "mounted").build());

		PreferencesFromXml prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		Preference about = prefs.findPreference("pref_about");
		// The about entry's title is the lite name followed by Main.appVer.
		assertEquals("Maverick Lite " + Main.appVer, about.getTitle());
		assertNotNull(Main.appVer);
		clickPref(prefs, "pref_about");
		// Tapping about opens a web page through the intent's data.
		assertEquals(Uri.parse("http://appmaker.example/"), shadowOf(prefs).getNextStartedActivity().getData());

		// The summary names the directory on offer, which must exist and differ from root.
		String offered = prefs.findPreference("external_sd").getSummary().toString();
		assertTrue(offered, !offered.equals(root.getPath()) && new File(offered).isDirectory());
		// The marker's name is to followed by the offered path with every / turned into a dot, so
		// /x/sdcard1 gives to.x.sdcard1, under Maverick/redirect.
		File marker = new File(root, "Maverick/redirect/to" + offered.replace('/', '.'));
		clickPref(prefs, "external_sd");
		assertTrue(marker.exists());
		// The change takes effect only after a restart, so a toast is the only confirmation.
		assertEquals("Please restart Maverick to apply this setting", ShadowToast.getTextOfLatestToast());
		// A fresh screen reads the marker; tapping again deletes it, switching the redirect off.
		prefs = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		clickPref(prefs, "external_sd");
		assertFalse(marker.exists());
	}

	static String text(android.app.Activity a, int id) {
		// Casts to TextView, so a CheckBox's label text is returned as well.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the drawer's top entry and taps the sub-entry. */
	static void drawer(Main main, int top, int sub) {
		((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(null, top, 0);
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, sub, 0);
	}

	/** Taps the preference's row in the settings list. */
	static void clickPref(PreferenceActivity a, String key) {
		// Rows are found by key rather than position, so added or reordered rows do not shift the
		// target.
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		// A missing key fails the test instead of tapping nothing.
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks the entry at the index in its dialog. */
	static void choose(PreferenceActivity a, String key, int index) {
		clickPref(a, key);
		shadowOf(Looper.getMainLooper()).idle(); // the dialog shows
		// The index counts entries from the top of the dialog's list, as the callers' notes show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle(); // its dismissal stores the choice
	}
}
