/*
 * Drives the find flow end to end under Robolectric: Main opens FindPanel for a result, each
 * search typed into the panel runs as the AsyncTask held in mSearchProcess, and picking a row
 * opens FragmentPlaces, whose result travels back through the panel to Main to move the map. Each
 * activity is built by hand from the intent the previous one recorded, and results are fed back
 * with receiveResult in reverse order, so the test pauses and resumes Main's controller itself.
 * The second test checks every way into FindPanel, including geo links passed through
 * ImportGeoPoint, and the panel's shortcuts. search, searched and waitFor pump the main looper
 * until the panel's task reports FINISHED, and rows flattens the list into one string for
 * comparison.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	@Test
	public void findFromTheMapListsPlacesAndShowsTheChosenOneOnTheMap() throws Exception {
		AppHost.start();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Lets Main run so its start-up work is done before the Find button is pressed.
		AppHost.run(main, 2000);
		main.findViewById(R.id.ButtonFind).performClick();
		// Kept because Main's result is delivered later against this same request intent.
		Intent find = shadowOf(main).getNextStartedActivityForResult().intent;
		// Main stays paused while the panel is in front and is resumed only after the result has
		// been handed back.
		controller.pause();
		FindPanel panel = Robolectric.buildActivity(FindPanel.class, find).setup().get();
		ListView list = panel.findViewById(R.id.listViewFind);

		// with and without locality/district/country: the second line is those three or the formatted address
		search(panel, "bridge london");
		// rows joins each row's two lines with "; " and rows with ", ", so this is two results.
		assertEquals("[Tower Bridge; London, England, United Kingdom, London Bridge; London, England, United Kingdom]", rows(list));
		// a row tapped while the next search runs is the row shown
		EditText e = panel.findViewById(R.id.EditTextSearch);
		e.setText("mont blanc");
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Pumps at most 50 main-looper tasks until the second search's task is RUNNING; the bound
		// stops a search that never starts from looping forever.
		for (int i = 0; i < 50 && ((AsyncTask<?, ?, ?>) (Object) panel.mSearchProcess).getStatus() != AsyncTask.Status.RUNNING; i++)
			shadowOf(Looper.getMainLooper()).runOneTask(); // the search starts
		((AsyncTask<?, ?, ?>) (Object) panel.mSearchProcess).get(); // and has searched; its end waits for the main thread
		// get() has returned, but the completion posted to the main thread has not run yet, so the
		// list still holds the London rows and position 1 is London Bridge.
		list.performItemClick(null, 1, 1);
		assertEquals("London Bridge", shadowOf(panel).getNextStartedActivityForResult().intent.getStringExtra("name"));
		// Only now does the posted completion run and replace the rows with the new search's.
		searched(panel);
		assertEquals("[Mont Blanc; Mont Blanc, France]", rows(list));
		// While results are listed, the shortcuts panel is hidden.
		assertEquals(View.GONE, panel.findViewById(R.id.find_shortcuts_panel).getVisibility());
		// Back with results shows the shortcuts again and empties the list
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.find_shortcuts_panel).getVisibility());
		assertEquals(0, list.getCount());
		// A search with no matches leaves the list empty rather than keeping the old rows.
		search(panel, "atlantis");
		assertEquals(0, list.getCount());

		search(panel, "golden gate");
		// Passes the real child view, unlike the earlier tap with a null view.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent placeIntent = shadowOf(panel).getNextStartedActivityForResult().intent;
		// The place extra is four comma-separated coordinates, the same string the place screen
		// later returns as bbox.
		assertEquals("37.8078,-122.4799,37.8324,-122.4757", placeIntent.getStringExtra("place"));
		FragmentPlaces place = Robolectric.buildActivity(FragmentPlaces.class, placeIntent).setup().get();
		String shown = AppHost.visibleTexts(place.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("Golden Gate Bridge\nSan Francisco, CA, United States\nBridge\n"));
		assertTrue(shown, shown.contains(" km\n")); // distance from the search origin
		place.findViewById(R.id.ButtonPlaceShowMap).performClick();
		// Result code 8 is passed on unchanged at each step back, from the place to the panel and
		// then to Main.
		assertEquals(8, shadowOf(place).getResultCode());
		assertEquals("37.8078,-122.4799,37.8324,-122.4757", shadowOf(place).getResultIntent().getStringExtra("bbox"));

		// Delivering the place's result makes the panel finish and set its own result for Main.
		shadowOf(panel).receiveResult(placeIntent, 8, shadowOf(place).getResultIntent());
		assertTrue(panel.isFinishing());
		shadowOf(main).receiveResult(find, 8, shadowOf(panel).getResultIntent());
		// Main acts on the returned bbox only once it is resumed and has run for a while.
		controller.resume();
		AppHost.run(main, 200);
		OpenStreetMapView map = MapTest.map(main);
		// The centre must lie within 1e-4 degrees of these values, and the zoom must be at least
		// 12.
		assertEquals(37.8199, map.getMapCenterLatitudeE6() / 1E6, 1e-4);
		assertEquals(-122.4783, map.getMapCenterLongitudeE6() / 1E6, 1e-4);
		assertTrue("zoom " + map.getZoomLevel(), map.getZoomLevel() >= 12);
		// The zoom label must be refreshed to the map's own zoom text.
		assertEquals(map.getZoomLevelText(), ((TextView) main.findViewById(R.id.TextViewZoom)).getText().toString());
	}

	@Test
	public void everyEntryOpensFindPanelAndItsShortcutsOpenTheirScreens() throws Exception {
		AppHost.start();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		AppHost.run(main, 2000);

		// The hardware search key, the drawer entry and the map menu's Find nearest must each
		// start FindPanel for a result.
		main.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(FindPanel.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		ShareSettingsTest.drawer(main, 2, 3); // Waypoints, Add by address
		assertEquals(FindPanel.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		main.findViewById(R.id.ButtonMark).performClick(); // map menu: Find nearest, Address
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Each tap opens the next dialog, so both taps go to the latest one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		OpenStreetMapView map = MapTest.map(main);
		Intent near = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FindPanel.class.getName(), near.getComponent().getClassName());
		// The nearest search is centred on the map's current centre, passed as the Lat extra in
		// degrees.
		assertEquals(map.getMapCenterLatitudeE6() / 1E6, near.getDoubleExtra("Lat", 0), 1e-6);

		// a geo link with a name only comes through ImportGeoPoint and Main to a search for that name
		Activity importer = Robolectric.buildActivity(ImportGeoPoint.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Eiffel+Tower"))).setup().get();
		// Hands the intent that ImportGeoPoint started to the running Main as a new intent.
		controller.newIntent(shadowOf(importer).getNextStartedActivity());
		Intent find = shadowOf(main).getNextStartedActivityForResult().intent;
		// The q parameter is decoded, with + becoming a space, and sent as the Query extra.
		assertEquals("Eiffel Tower", find.getStringExtra("Query"));
		// a name with % or + is searched as written; a link without a name starts no search
		for (String link : new String[] { "geo:0,0?q=50%25+off%20C%2B%2B", "geo:0,0?z=10" }) {
			importer = Robolectric.buildActivity(ImportGeoPoint.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
			controller.newIntent(shadowOf(importer).getNextStartedActivity());
		}
		assertEquals("50% off C++", shadowOf(main).getNextStartedActivity().getStringExtra("Query")); // the last one started
		// Built from the Eiffel Tower intent, the panel searches its Query on start without any
		// typing.
		FindPanel panel = Robolectric.buildActivity(FindPanel.class, find).setup().get();
		searched(panel);
		assertEquals("[Eiffel Tower; Paris, Ile-de-France, France]", rows((ListView) panel.findViewById(R.id.listViewFind)));

		AppHost.click(panel, "Waypoints");
		assertEquals(FragmentWaypoints.class.getName(), shadowOf(panel).getNextStartedActivityForResult().intent.getComponent().getClassName());
		AppHost.click(panel, "Tracks");
		assertEquals(Tracks.class.getName(), shadowOf(panel).getNextStartedActivityForResult().intent.getComponent().getClassName());
		panel.findViewById(R.id.buttonW3W).performClick();
		assertEquals(FindPanelW3W.class.getName(), shadowOf(panel).getNextStartedActivityForResult().intent.getComponent().getClassName());
		AppHost.click(panel, "Online places");
		// Online places opens no screen here but a dialog with the lite_limits message.
		assertEquals(panel.getString(R.string.lite_limits), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Types the query and presses the keyboard's search key, then lets the search run. */
	static void search(FindPanel panel, String query) {
		EditText e = panel.findViewById(R.id.EditTextSearch);
		e.setText(query);
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		searched(panel);
	}

	/** Lets the panel's posted search start and run to its end. */
	static void searched(FindPanel panel) {
		// Runs the work posted by the editor action so that the search task gets started.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(panel, () -> ((AsyncTask<?, ?, ?>) (Object) panel.mSearchProcess).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Lets the app run until done (at most 30 s). */
	static void waitFor(Activity shown, BooleanSupplier done) {
		// AppHost.runUntil reports whether done became true in time; false fails the test with the
		// message timed out.
		assertTrue("timed out", AppHost.runUntil(shown, done));
	}

	/**
	 * Flattens the list into "[line1; line2, line1; line2]" from each row map, for example [Mont
	 * Blanc; Mont Blanc, France] for one row; an empty list gives [].
	 */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
			sb.append(i > 0 ? ", " : "").append(row.get("line1")).append("; ").append(row.get("line2"));
		}
		return sb.append("]").toString();
	}
}
