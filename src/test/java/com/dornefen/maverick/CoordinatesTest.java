/*
 * Robolectric tests of coordinate handling. They cover entering and converting coordinates in the
 * Coordinates activity, importing points that other apps send to ImportGeoPoint, and parsing
 * coordinate text with Utils.String2Degrees. The activity tests call AppHost.start first and use
 * WaypointsTest's helpers for shown dialogs, started intents and a running Main. The parsing test
 * needs neither.
 */
package com.dornefen.maverick;

import static com.dornefen.maverick.WaypointsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Coordinates entry and points sent by other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoordinatesTest {

	/** Types the text key by key, as the typing aids see it. */
	static void type(EditText e, String s) {
		// Appending one character at a time fires the text watchers after each key; setText of the
		// whole string would fire them only once.
		for (char c : s.toCharArray()) e.append(String.valueOf(c));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void coordinatesAreEnteredInEachFormatWithTheTypingAidsAndSavedAsResult12() throws Exception {
		AppHost.start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Coordinates.class) // as a waypoint's "Edit location" sends it
				.putExtra("Lat", 48.8584).putExtra("Lon", -2.2945).putExtra("Alt", 30);
		Coordinates co = Robolectric.buildActivity(Coordinates.class, i).setup().get();
		EditText lat = (EditText) co.findViewById(R.id.EditTextLat), lon = (EditText) co.findViewById(R.id.EditTextLon);
		TabHost tabs = co.getTabHost();
		assertEquals(1, tabs.getCurrentTab()); // units_location 0: DDM
		// 48.8584° is 48° plus 0.8584 × 60 = 51.504'. 2.2945 gives 17.670', shown as W because the
		// longitude is negative.
		assertEquals("48°51.504' N", lat.getText().toString());
		assertEquals("2°17.670' W", lon.getText().toString());
		assertTrue(((RadioButton) co.findViewById(R.id.RadioButtonW)).isChecked());
		assertEquals("30", text(co, R.id.EditTextAlt));
		tabs.setCurrentTab(0);
		assertEquals("48.85840° N", lat.getText().toString());
		tabs.setCurrentTab(2);
		// The seconds are 0.504 × 60 = 30.24.
		assertEquals("48°51'30.24\" N", lat.getText().toString());

		shadowOf(co).clickMenuItem(R.id.cmd_delete); // clear
		assertEquals("", lat.getText().toString() + lon.getText());
		type(lat, "48 51 30.5 "); // a space closes degrees, minutes, seconds
		assertEquals("48°51'30.5\"", lat.getText().toString());
		((RadioButton) co.findViewById(R.id.RadioButtonS)).setChecked(true);
		// Checking a hemisphere button appends its letter to the text already typed.
		assertEquals("48°51'30.5\" S", lat.getText().toString());
		type(lon, "12:17:40:"); // so does a colon
		assertEquals("12°17'40\"", lon.getText().toString());
		((RadioButton) co.findViewById(R.id.RadioButtonE)).setChecked(true);
		((EditText) co.findViewById(R.id.EditTextAlt)).setText("35");

		shadowOf(co).clickMenuItem(R.id.cmd_copy);
		ClipboardManager cb = (ClipboardManager) co.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("48°51'30.5\" S, 12°17'40\" E", cb.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(co).clickMenuItem(R.id.cmd_delete);
		cb.setText("47.5 N 8.25 W"); // split at the hemisphere letter
		shadowOf(co).clickMenuItem(R.id.cmd_paste);
		assertEquals("47.5 N", lat.getText().toString());
		assertEquals("8.25 W", lon.getText().toString());

		tabs.setCurrentTab(3); // UTM: the lite limit
		assertEquals(co.getString(R.string.lite_limits), shadowOf(shown()).getMessage().toString());
		// The refused tab falls back to tab 0, not to the DMS tab shown before.
		assertEquals(0, tabs.getCurrentTab());
		shown().dismiss();

		co.findViewById(R.id.ButtonSave).performClick();
		// 8.25 W is saved as -8.25, and the altitude typed earlier, 35, replaces the 30 sent in.
		assertEquals(12, shadowOf(co).getResultCode());
		Intent r = shadowOf(co).getResultIntent();
		assertEquals(47.5, r.getDoubleExtra("Lat", 0), 1e-9);
		assertEquals(-8.25, r.getDoubleExtra("Lon", 0), 1e-9);
		assertEquals(35, r.getIntExtra("Alt", 0));
		assertFalse(r.hasExtra("File")); // only a new waypoint names its file

		// A second activity from the same intent checks that Cancel finishes with RESULT_CANCELED.
		Coordinates c2 = Robolectric.buildActivity(Coordinates.class, i).setup().get();
		c2.findViewById(R.id.ButtonCancel).performClick();
		assertTrue(c2.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c2).getResultCode());
	}

	static ImportGeoPoint geo(String uri) {
		// An explicit ACTION_VIEW intent, as another app's link would arrive, built and set up in
		// one step.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), ImportGeoPoint.class);
		return Robolectric.buildActivity(ImportGeoPoint.class, i).setup().get();
	}

	@Test
	public void pointsFromOtherAppsAreShownGoneToListedAndImportedIntoAFile() throws Exception {
		AppHost.start();
		ImportGeoPoint g = geo("geo:48.8584,2.2945?q=Eiffel%20Tower");
		assertEquals("48°51.504' N, 2°17.670' E", text(g, R.id.TextViewLoc));
		assertEquals("Eiffel Tower", text(g, R.id.EditTextImport));
		g.findViewById(R.id.ButtonImportGo).performClick();
		Intent go = WaypointsTest.started(g, Main.class);
		assertEquals("Eiffel Tower", go.getStringExtra("TargetName"));
		// The target travels as floats, so the expected values are float literals with no
		// tolerance.
		assertEquals(48.8584f, go.getFloatExtra("TargetLatitude", 0), 0);
		assertEquals(2.2945f, go.getFloatExtra("TargetLongitude", 0), 0);

		g = geo("geo:48.8584,2.2945?q=Eiffel%20Tower");
		g.findViewById(R.id.ButtonImportAdd).performClick();
		g = geo("http://maps.google.com/maps?q=Louvre@48.8606,2.3376");
		// The list is kept in a file, so the new activity shows the point the previous one added,
		// with five decimals and a two-digit longitude.
		assertEquals("48.85840, 02.29450: Eiffel Tower", text(g, R.id.TextViewImportBin)); // the list so far
		g.findViewById(R.id.ButtonImportAdd).performClick();
		assertEquals("48.85840, 02.29450: Eiffel Tower\n48.86060, 02.33760: Louvre", ImportGeoPoint.loadFile());
		g.findViewById(R.id.ButtonImport).performClick(); // Open
		Intent open = WaypointsTest.started(g, Main.class);
		assertTrue(open.getBooleanExtra("ImportPoints", false));

		ActivityController<Main> mc = WaypointsTest.startMain(open, "a.kml", "a.kml", WaypointsTest.KML);
		Main main = mc.get();
		Dialog d = ShadowDialog.getLatestDialog(); // Main's import dialog
		// Main finds the pending points and asks where to import them, with the waypoint file
		// preselected.
		assertEquals("Import 2 items to", ((TextView) d.findViewById(R.id.TextViewImportText)).getText().toString());
		assertEquals("a.kml", ((Spinner) d.findViewById(R.id.SpinnerWPF)).getSelectedItem());
		d.findViewById(R.id.ButtonImport).performClick();
		String kml = WaypointsTest.read(new File(Main.root, "Maverick/waypoints/a.kml"));
		// KML puts longitude before latitude, with a zero altitude.
		assertTrue(kml, kml.contains("<name>Louvre</name>") && kml.contains("<coordinates>2.337600,48.860600,0</coordinates>"));
		assertTrue(kml.contains("<name>Eiffel Tower</name>") && kml.contains("<name>Tower</name>"));

		g = geo("geo:0,0?q=Notre%20Dame"); // no coordinates: Main searches for the name
		assertTrue(g.isFinishing());
		// newIntent hands the started intent to the running Main, which opens FindPanel with the
		// name as Query.
		mc.newIntent(WaypointsTest.started(g, Main.class));
		assertEquals("Notre Dame", WaypointsTest.started(main, FindPanel.class).getStringExtra("Query"));

		g = geo("geo:48.8584,2.2945?q=Eiffel%20Tower");
		g.findViewById(R.id.ButtonImportClear).performClick();
		assertEquals("", text(g, R.id.TextViewImportBin));
		// Clear empties both the shown list and the stored file.
		assertEquals("", ImportGeoPoint.loadFile());
	}

	@Test
	public void geoUrisAndMapLinksAreParsedInEachForm() throws Exception {
		AppHost.start();
		// Each case gives the expected latitude, longitude and name. N47°10.5 means 47 + 10.5/60 =
		// 47.175 and E8°20.25 means 8 + 20.25/60 = 8.3375, with S and W made negative.
		String[][] cases = { // link, latitude, longitude, name
				{ "geo:47.1,-8.2?q=Hut", "47.1", "-8.2", "Hut" },
				{ "geo:47.1,-8.2", "47.1", "-8.2", "" },
				{ "http://maps.google.com/maps?q=N47%C2%B010.5%20E8%C2%B020.25", "47.175", "8.3375", "" },
				{ "http://maps.google.com/maps?q=N47%C2%B010.5%20E8%C2%B020.25%20(Alp%20Hut)", "47.175", "8.3375", "Alp Hut" },
				{ "http://maps.google.com/maps?q=S47%C2%B010.5%20W8%C2%B020.25%20(Hut)", "-47.175", "-8.3375", "Hut" },
				{ "https://maps.google.com/?q=Hut@47.1,8.2", "47.1", "8.2", "Hut" },
				{ "https://maps.google.com/?q=loc:47.1,8.2", "47.1", "8.2", "" },
				{ "https://www.google.com/maps?q=47.1,8.2(Hut)", "47.1", "8.2", "Hut" },
				{ "http://maps.google.com/maps?saddr=Home&daddr=47.1,8.2", "47.1", "8.2", "" } };
		for (String[] c : cases) {
			ImportGeoPoint g = geo(c[0]);
			// The expected text comes from Utils.getNiceLocation itself, so this checks parsing,
			// not formatting; the link serves as the failure message.
			assertEquals(c[0], Utils.getNiceLocation(Double.parseDouble(c[1]), Double.parseDouble(c[2]), ", ", 0), text(g, R.id.TextViewLoc));
			assertEquals(c[0], c[3], text(g, R.id.EditTextImport));
			assertFalse(g.isFinishing());
		}
		// A point at 0,0 counts as no coordinates, so the activity finishes and hands the name to
		// Main as SearchQuery.
		for (String link : new String[] { "geo:0,0?q=Alp%20Hut", "http://maps.google.com/maps?q=Alp%20Hut@0,0" }) {
			ImportGeoPoint g = geo(link); // 0,0: a search for the name
			assertTrue(g.isFinishing());
			assertEquals("Alp Hut", WaypointsTest.started(g, Main.class).getStringExtra("SearchQuery"));
		}
	}

	@Test
	public void coordinateTextIsParsedInEachFormat() {
		// 48:51:30.24 is 48 + 51/60 + 30.24/3600 = 48.8584. "-10W" stays -10 rather than flipping
		// to +10. Text that does not parse, 61 minutes, or no number at all gives 0.
		String[][] cases = { { "48.8584", "48.8584" }, { "-2.2945", "-2.2945" }, { "48.85840° N", "48.8584" },
				{ "2.2945° W", "-2.2945" }, { "48°51.504' N", "48.8584" }, { "2°17.670' W", "-2.2945" },
				{ "48°51'30.24\" N", "48.8584" }, { "S 48°51'30.24\"", "-48.8584" }, { "48:51:30.24", "48.8584" },
				{ "n 48°51.504'", "48.8584" }, { "-10W", "-10" }, { "abc", "0" }, { "48:61", "0" },
				{ "", "0" }, { "N", "0" } };
		// The tolerance is 1e-6 degrees, and the input serves as the failure message.
		for (String[] c : cases) assertEquals(c[0], Double.parseDouble(c[1]), Utils.String2Degrees(c[0]), 1e-6);
	}
}
