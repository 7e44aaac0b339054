/*
 * Drives the three word address features under Robolectric: the find panel reached from the map,
 * the share screen, and direct calls on the loaded SDK. The UI tests build Main and follow by hand
 * each activity it starts (Main, then FindPanel, then FindPanelW3W), keeping every controller and
 * request intent in fields so results can later be replayed back up the chain. The engine tests
 * share one SDK in Globals.w3wSDK, which sdk() creates only when it is still null. Every wait is a
 * bounded poll of AppHost.run, because the SDK loads and answers off the main thread.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.Spinner;

import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.apiinstance.ApiInstance;
import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.common.LatLng;
import com.elnevia.common.words.EncryptedWordList;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Three word addresses: the jobs from the map, and the engine's rules through the SDK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class W3wTest {
	/**
	 * Two reference points in opposite hemispheres; LONDON is also the bias point passed to
	 * blendAt.
	 */
	private static final LatLng LONDON = new LatLng(51.50070, -0.12460), SAO_PAULO = new LatLng(-23.55050, -46.63330);
	/**
	 * Main, FindPanel and the two request intents are kept so backToTheMap can return each result
	 * to the activity that asked, with the intent it used.
	 */
	private Main main;
	private FindPanel find;
	private Intent toFind, toPanel;
	/**
	 * Controller of the word panel; submit and the suggestion test deliver their intents to the
	 * panel through it.
	 */
	private ActivityController<FindPanelW3W> panel;

	/**
	 * A typed query: the language list must match the word list assets, then a two-word query and
	 * one of three unknown words must each raise their own toast and leave the panel open, and a
	 * real address must finish with result 7 and centre the map on its square.
	 */
	@Test
	public void typedAddressTakesTheMapToItsSquareAndBadOnesAreToldApart() throws Exception {
		FindPanelW3W w = openPanel();
		// the language spinner offers the languages the assets hold word lists for
		Spinner languages = (Spinner) w.findViewById(R.id.languageSelector);
		Set<Object> held = new HashSet<>(), offered = new HashSet<>();
		// An asset named en.wordlist_java stands for "en"; the sets make order and duplicates
		// irrelevant.
		for (String list : w.getAssets().list("wordlists")) held.add(list.replace(".wordlist_java", ""));
		for (int i = 0; i < languages.getCount(); i++) offered.add(languages.getItemAtPosition(i));
		assertEquals(held, offered);
		assertEquals("en", languages.getSelectedItem());

		// Two words fail the shape check, while three lowercase words of the right shape pass it
		// and fail only the lookup, so the two toasts differ.
		submit(w, "index.home");
		assertEquals("Input query is not a valid three word address", ShadowToast.getTextOfLatestToast());
		submit(w, "zzzz.zzzz.zzzz");
		assertEquals("No result found", ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());

		// A real address taken from the shared SDK, so the test needs no fixed words.
		W3wPosition square = Globals.w3wSDK.reverseGeocode(LONDON);
		submit(w, square.threeWordAddr);
		// The result then travels to FindPanel and on to Main in backToTheMap.
		assertEquals(7, shadowOf(w).getResultCode());
		backToTheMap(w);
		// osmView is private in Main, so reflection reads it.
		OpenStreetMapView map = ReflectionHelpers.getField(main, "osmView");
		assertEquals(16, map.getZoomLevel());
		// The E6 getters are divided by 1E6 to compare in degrees; 2e-6 allows for their rounding.
		assertEquals(square.centreLatLng.lat, map.getMapCenterLatitudeE6() / 1E6, 2e-6);
		assertEquals(square.centreLatLng.lng, map.getMapCenterLongitudeE6() / 1E6, 2e-6);
		// The words must also be visible on the map screen, not just used for the move.
		assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(square.threeWordAddr));
	}

	/**
	 * One letter of a real address is mistyped; the search view's suggestions must come to offer
	 * the right words with their place, and tapping that row must return the square's words and
	 * centre in the Name, Lat and Lon extras.
	 */
	@Test
	public void mistypedAddressOffersTheRightOneAndChoosingItReturnsItsSquare() throws Exception {
		FindPanelW3W w = openPanel();
		W3wPosition square = Globals.w3wSDK.reverseGeocode(SAO_PAULO);
		String words = square.threeWordAddr;
		SearchView search = (SearchView) w.findViewById(R.id.EditTextSearch);
		// The second character becomes x, or z when it already is x, so the query always differs
		// by one letter; e.g. index.home.raft would become ixdex.home.raft.
		search.setQuery(words.charAt(0) + (words.charAt(1) == 'x' ? "z" : "x") + words.substring(2), false);
		// Stays -1 until the right suggestion appears, then holds its cursor row.
		int row = -1;
		// Up to 100 rounds for the suggestions to arrive; the loop stops at the first round that
		// finds the row.
		for (int i = 0; i < 100 && row < 0; i++) {
			AppHost.run(w, 100);
			// The cursor is null until the first suggestions come back.
			Cursor c = search.getSuggestionsAdapter().getCursor();
			if (c != null) for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				if (c.getString(c.getColumnIndex("suggest_text_1")).equals(words)) {
					// suggest_text_1 and suggest_text_2 are the standard SearchManager suggestion
					// columns for the main and second line.
					row = c.getPosition();
					assertEquals("Sao Paulo, Sao Paulo, BR", c.getString(c.getColumnIndex("suggest_text_2")));
				}
		}
		assertTrue(row >= 0);
		// a tap on that row of the drop-down
		AutoCompleteTextView text = (AutoCompleteTextView) search.findViewById(w.getResources().getIdentifier("android:id/search_src_text", null, null));
		// Calls the drop-down's listener directly with the found row as both position and id, as a
		// tap would.
		text.getOnItemClickListener().onItemClick(null, null, row, row);
		// The suggestion click starts an intent instead of acting in place; delivering it to the
		// panel lets it look the words up and set its result.
		panel.newIntent(shadowOf(w).getNextStartedActivity());
		assertEquals(7, shadowOf(w).getResultCode());
		Intent result = shadowOf(w).getResultIntent();
		assertEquals(words, result.getStringExtra("Name"));
		// The extras carry the square centre exactly, hence 1e-9.
		assertEquals(square.centreLatLng.lat, result.getDoubleExtra("Lat", 0), 1e-9);
		assertEquals(square.centreLatLng.lng, result.getDoubleExtra("Lon", 0), 1e-9);
	}

	/**
	 * Opens the map's context menu and chooses Share location; the share screen's words box must
	 * come to show the address of the square holding the shared point, and both the shared text
	 * and the view beside the box must carry that address's link.
	 */
	@Test
	public void sharedPointShowsItsWordsAndSendsTheirLink() throws Exception {
		AppHost.start();
		main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		OpenStreetMapView map = ReflectionHelpers.getField(main, "osmView");
		main.openContextMenu(map);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The item is found by its label, so its position in the menu does not matter.
		int item = 0;
		while (!menu.getListView().getAdapter().getItem(item).toString().equals("Share location")) item++;
		shadowOf(menu).clickOnItem(item);
		// The menu starts SharePlace; its intent carries the shared point as Lat and Lon, checked
		// below.
		Intent toShare = shadowOf(main).getNextStartedActivity();
		SharePlace share = Robolectric.buildActivity(SharePlace.class, toShare).setup().get();
		CheckBox words = (CheckBox) share.findViewById(R.id.cbShareW3W);
		// The box reads w3w until the words are resolved; up to 300 rounds.
		for (int i = 0; i < 300 && words.getText().toString().equals("w3w"); i++) AppHost.run(share, 100);
		// Geocoding the shown words gives the square, which must contain the shared point.
		W3wPosition square = Globals.w3wSDK.forwardGeocode(words.getText().toString());
		assertInside(square, toShare.getDoubleExtra("Lat", 0), toShare.getDoubleExtra("Lon", 0));

		share.findViewById(R.id.ButtonShare).performClick();
		// The share button starts a chooser; the intent it wraps is in EXTRA_INTENT.
		Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The link must be followed by a newline, so it ends its line of the message.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://w3w.co/" + square.threeWordAddr + "\n"));
		((ViewGroup) words.getParent()).getChildAt(1).performClick();
		// Child 1 of the box's parent opens the same link as a view intent, without the newline.
		assertEquals("http://w3w.co/" + square.threeWordAddr, shadowOf(share).getNextStartedActivity().getDataString());
	}

	/**
	 * Round trips points over the globe, including the equator-meridian crossing, just inside both
	 * poles and at the date line, then checks that two ordinal boundaries do not fold onto the
	 * origin.
	 */
	@Test
	public void positionsComeBackFromTheirWordsEverywhere() throws Exception {
		W3wAndroidSDK sdk = sdk();
		// ±89.99999 sit just inside the poles, 179.999999 just short of the date line and -180
		// exactly on it, with -0.000001 placing that last point just south of the equator.
		double[][] points = { { 51.5007, -0.1246 }, { -33.8688, 151.2093 }, { 40.7128, -74.006 }, { -54.8019, -68.303 }, { 0, 0 },
				{ 89.99999, 12.5 }, { -89.99999, -170.25 }, { 89.999999, 179.999999 }, { -0.000001, -180 } };
		for (double[] p : points) {
			W3wPosition square = sdk.reverseGeocode(new LatLng(p[0], p[1]));
			assertInside(square, p[0], p[1]);
			// The words must lead back to the same words and, within 1e-9, the same centre.
			W3wPosition back = sdk.forwardGeocode(square.threeWordAddr);
			assertEquals(square.threeWordAddr, back.threeWordAddr);
			assertEquals(square.centreLatLng.lat, back.centreLatLng.lat, 1e-9);
			assertEquals(square.centreLatLng.lng, back.centreLatLng.lng, 1e-9);
		}
		// The first square of the range starting at distance n^3 has the ordinals (n, 0, 0); it must
		// not fold onto the square at distance 0, (0, 0, 0).
		EncryptedWordList list = EncryptedWordList.open(RuntimeEnvironment.getApplication().getAssets().open("wordlists/en.wordlist_java"));
		// The first word of the list three times names the square with ordinals (0, 0, 0).
		LatLng origin = sdk.forwardGeocode(list.wordAt(0) + "." + list.wordAt(0) + "." + list.wordAt(0)).centreLatLng;
		for (int n : new int[] { 2500, 5000 }) {
			// For n = 2500 this is wordAt(2500).wordAt(0).wordAt(0), the ordinals (2500, 0, 0).
			String words = list.wordAt(n) + "." + list.wordAt(0) + "." + list.wordAt(0);
			LatLng first = sdk.forwardGeocode(words).centreLatLng;
			// The centre must map back to the same words, so that square exists and is its own.
			assertEquals(words, sdk.reverseGeocode(first).threeWordAddr);
			// Compared exactly, because a fold would give the very same centre.
			assertFalse(first.lat == origin.lat && first.lng == origin.lng);
		}
	}

	/**
	 * Out-of-range input wraps: latitude -100 must land where 80 does (-100 + 180), and longitude
	 * -190 where 170 does (-190 + 360).
	 */
	@Test
	public void positionsPastThePolesOrTheDateLineWrapOntoTheGlobe() throws Exception {
		W3wAndroidSDK sdk = sdk();
		assertEquals(sdk.reverseGeocode(new LatLng(80, 10)).threeWordAddr, sdk.reverseGeocode(new LatLng(-100, 10)).threeWordAddr);
		assertEquals(sdk.reverseGeocode(new LatLng(10, 170)).threeWordAddr, sdk.reverseGeocode(new LatLng(10, -190)).threeWordAddr);
	}

	/**
	 * Each garbled word keeps one candidate, so autosuggest must give one suggestion, and
	 * blendWords and blendAt near LONDON must each give one blend with the same words.
	 */
	@Test
	public void blendsOfInputWithFewSuggestionsHoldTheOnesThereAre() throws Exception {
		W3wAndroidSDK sdk = sdk();
		// api is a private field of the SDK, read by reflection to reach the blend methods.
		ApiInstance api = ReflectionHelpers.getField(sdk, "api");
		// a word this garbled keeps a single candidate, so the three of them make one suggestion
		String word = "acegikmoqsuwyacegikmoqsuwyace", words = word + "." + word + "." + word;
		List<Suggestion> autos = sdk.autosuggest(words, null);
		assertEquals(1, autos.size());
		for (List<Blend> blends : Arrays.asList(api.blendWords(words, "en"), api.blendAt(words, LONDON, "en"))) {
			assertEquals(1, blends.size());
			assertEquals(autos.get(0).words, blends.get(0).threeWordAddress);
		}
	}

	/**
	 * Addresses match regardless of case; malformed ones raise InvalidThreeWordAddressException,
	 * while a well-formed one with a word outside the list gives null.
	 */
	@Test
	public void addressesMustBeThreeWordsOfTheList() throws Exception {
		W3wAndroidSDK sdk = sdk();
		String words = sdk.reverseGeocode(LONDON).threeWordAddr;
		assertEquals(words, sdk.forwardGeocode(words.toUpperCase()).threeWordAddr);
		// Four words, an empty word between two dots, a digit in a word, and spaces in place of
		// dots.
		for (String bad : new String[] { "index.home.raft.soap", "index..home", "1ndex.home.raft", "index home raft" }) {
			try {
				sdk.forwardGeocode(bad);
				// Reached only when nothing was thrown; the message names the input.
				fail(bad);
			} catch (InvalidThreeWordAddressException expected) {
			}
		}
		// Keeps the first two words and their dot and swaps the third for qqqq: the right shape,
		// so no exception, but no square.
		assertNull(sdk.forwardGeocode(words.substring(0, words.lastIndexOf('.') + 1) + "qqqq"));
	}

	/**
	 * Main's find button leads to FindPanel and its word button to FindPanelW3W; each request
	 * intent is captured, and the panel is returned only once its search view is enabled.
	 */
	private FindPanelW3W openPanel() throws Exception {
		AppHost.start();
		main = Robolectric.buildActivity(Main.class).setup().get();
		AppHost.run(main, 500);
		main.findViewById(R.id.ButtonFind).performClick();
		toFind = shadowOf(main).getNextStartedActivityForResult().intent;
		find = Robolectric.buildActivity(FindPanel.class, toFind).setup().get();
		find.findViewById(R.id.buttonW3W).performClick();
		toPanel = shadowOf(find).getNextStartedActivityForResult().intent;
		// setup() runs the panel through create to resume; the controller is kept for later
		// intents.
		panel = Robolectric.buildActivity(FindPanelW3W.class, toPanel).setup();
		FindPanelW3W w = panel.get();
		// the SDK loads off the main thread and answers on it
		for (int i = 0; i < 300 && !((SearchView) w.findViewById(R.id.EditTextSearch)).isEnabled(); i++) AppHost.run(w, 100);
		return w;
	}

	// The search key on the panel's search view: it sends ACTION_SEARCH to the panel (singleTop)
	private void submit(FindPanelW3W w, String query) {
		((SearchView) w.findViewById(R.id.EditTextSearch)).setQuery(query, true);
		// With submit set to true, setQuery makes the search view start ACTION_SEARCH, which
		// Robolectric records instead of delivering.
		Intent search = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// Delivered as a new intent to the panel already open.
		panel.newIntent(search);
	}

	// The platform hands the panel's result to FindPanel, and FindPanel's to the map
	private void backToTheMap(FindPanelW3W w) {
		// FindPanel must finish once it has the panel's answer; its own result then goes to Main.
		shadowOf(find).receiveResult(toPanel, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertTrue(find.isFinishing());
		shadowOf(main).receiveResult(toFind, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		// Lets Main apply the result before the map is read.
		AppHost.run(main, 500);
	}

	/**
	 * Returns the shared SDK, loading it for English when none exists and waiting up to 300 rounds
	 * for the loaded callback; a load failure is thrown as an AssertionError.
	 */
	private static W3wAndroidSDK sdk() throws Exception {
		AppHost.start();
		if (Globals.w3wSDK == null) {
			new W3wAndroidSDKFactory(RuntimeEnvironment.getApplication(), "en", new W3wLoadedListener() {
				@Override
				public void loaded(W3wAndroidSDK sdk) {
					Globals.w3wSDK = sdk;
				}

				@Override
				public void fail(Exception e) {
					throw new AssertionError(e);
				}
			}).init();
			for (int i = 0; i < 300 && Globals.w3wSDK == null; i++) AppHost.run(null, 100);
		}
		// Still null means loading did not finish within the rounds allowed.
		assertNotNull(Globals.w3wSDK);
		return Globals.w3wSDK;
	}

	private static void assertInside(W3wPosition square, double lat, double lng) {
		// The point must lie within the square's bounds, with a 1e-9 margin for floating error.
		assertTrue(square.threeWordAddr + " " + lat, square.south <= lat + 1e-9 && lat <= square.north + 1e-9);
		// Longitudes 180 and -180 are the same meridian, so a square starting at -180 holds
		// either, as for the test point at (-0.000001, -180).
		assertTrue(square.threeWordAddr + " " + lng, square.west <= lng + 1e-9 && lng <= square.east + 1e-9
				|| Math.abs(lng) == 180 && square.west == -180);
	}
}
