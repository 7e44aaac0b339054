/*
 * Drives the trip computer and compass pages through a NavigationTest helper that starts Main and
 * feeds it positions. Each test then checks Main's static choice arrays, the texts the views draw
 * and the top indicators' screen text. The first test fills every trip slot from its context menu,
 * switches both panels, and expects the choices back after a stop and relaunch. The second sends
 * accelerometer, magnetic and pressure readings through shadow sensors. The third calls
 * SunCalculator directly.
 */
package com.dornefen.maverick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.dornefen.maverick.util.SunCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The trip computer and compass pages, from Main's start with fixes and sensor readings fed as a device would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoPagesTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own helper and its
	 * own started app.
	 */
	final NavigationTest app = new NavigationTest();

	@Test
	public void tripComputerSlotsTakeAnyIndicatorAndPanelsSwitchAndBothSurviveARestart() throws Exception {
		app.start();
		app.fix(LocationManager.GPS_PROVIDER, 51.500729, -0.124625, 3, 20, 5); // Big Ben
		shadowOf(app.main).clickMenuItem(R.id.cmd_page_trip);
		AppHost.run(app.main, 1500);
		String[] names = app.main.getResources().getStringArray(R.array.trip_compnav);
		assertEquals(22, names.length);

		// the lower panel starts as a speedometer: a tap turns it into indicators
		tap(trip().getWidth() / 2f, 300);
		assertEquals(0, Main.tripPanels[1]);

		// every indicator from a slot's context menu, slot after slot; UTM and OS grid end in slots 0-5
		int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 18, 19, 20, 21, 12, 13, 14, 15, 16, 17 };
		// Slots cycle with k % 8, so later picks overwrite earlier ones: k 16..21 leave 12..17 in
		// slots 0..5, and k 14 and 15 leave 20 and 21 in slots 6 and 7, giving the [12, 13, 14,
		// 15, 16, 17, 20, 21] expected after the relaunch.
		for (int k = 0; k < order.length; k++) {
			int slot = k % 8;
			tapSlot(slot);
			ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
			assertEquals(22, list.getAdapter().getCount());
			app.pick(names[order[k]]);
			assertEquals(order[k], Main.tripIndicators[slot]);
			assertTrue(NavigationTest.drawnTexts(trip()).contains(names[order[k]]));
		}
		List<String> texts = NavigationTest.drawnTexts(trip());
		// The grid reference agrees with the OS values checked below: 530 268 and 179 644, taken
		// within their 100 km square and cut to 100 m, give 302 and 796.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("30 U", "TQ302796")));
		double e = Double.parseDouble(texts.get(texts.indexOf("UTM easting") + 1));
		double n = Double.parseDouble(texts.get(texts.indexOf("UTM northing") + 1));
		double ose = Double.parseDouble(texts.get(texts.indexOf("OS easting") + 1));
		double osn = Double.parseDouble(texts.get(texts.indexOf("OS northing") + 1));
		assertEquals(699_565.7, e, 1);
		assertEquals(5_709_430.7, n, 1);
		assertEquals(530_268, ose, 5);
		assertEquals(179_644, osn, 5);

		// the centre buttons switch a panel to the speedometer; a tap on it switches back
		tap(trip().getWidth() / 2f, 100);
		// These taps hit the horizontal centre, clear of the columns that tapSlot uses 90 dp in
		// from each edge. y 100 dp reaches the upper panel (index 0) and 300 dp the lower one
		// (index 1); value 1 is the speedometer and 0 the indicators.
		assertEquals(1, Main.tripPanels[0]);
		assertTrue(NavigationTest.drawnTexts(trip()).contains("Speedometer"));
		tap(trip().getWidth() / 2f, 300);
		assertEquals(1, Main.tripPanels[1]);
		tap(trip().getWidth() / 2f, 300);
		assertEquals(0, Main.tripPanels[1]);

		// a new process reads the choices back
		app.stop();
		// Zeroing the static arrays between stop and launch means the asserted values can only
		// come from what the app stored, not from memory left in this JVM.
		Arrays.fill(Main.tripIndicators, 0);
		Arrays.fill(Main.tripPanels, 0);
		app.launch();
		assertEquals("[12, 13, 14, 15, 16, 17, 20, 21]", Arrays.toString(Main.tripIndicators));
		assertEquals(1, Main.tripPanels[0]);
		assertEquals(0, Main.tripPanels[1]);
	}

	@Test
	public void compassAndPitchTurnRoseConeAndIndicatorsAndTheBarometerGivesAltitude() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
				bar = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		for (Sensor s : new Sensor[] { acc, mag, bar }) sensors.addSensor(s);
		app.start();
		app.fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 3, 20, 5);
		assertTrue(app.screen().contains("\u2191 20 m"));

		// use_barometer (on by default): the pressure gives the altitude
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(bar, new float[] { 1000f }).build(), bar);
		// The expected value uses the platform's standard-atmosphere formula: 1000 hPa gives about
		// 110.9 m, which the int cast cuts to 110.
		int alt = (int) SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1000f);
		assertTrue(app.screen().contains("\u2191 " + alt + " m"));

		// compass and pitch chosen for the top indicators
		Dialog d = app.targetDialog();
		((Spinner) d.findViewById(R.id.SpinnerInd1)).setSelection(8);
		((Spinner) d.findViewById(R.id.SpinnerInd2)).setSelection(9);
		d.findViewById(R.id.ButtonTargetOK).performClick();

		// device flat, heading east: the map's cone and indicator 8
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.81f }).build(), acc);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -20, 0, -40 }).build(), mag);
		app.waitFor(() -> Math.abs(Main.iLastCompass - 90) <= 1);
		assertEquals(90, Main.iLastCompass, 1);
		assertEquals(90, shown("\u25CA"), 2);
		float[] cone = NavigationTest.draw(app.map()).arcs.get(0);
		// The start angle is the heading in canvas angles, which run clockwise from the right (90
		// - 90 = 0), less 25°.
		assertEquals(90 - 90 - 25, cone[0], 1.5);

		// tilted by 30.5 degrees: the pitch indicator
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 4.979f, 8.453f }).build(), acc);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -20, -20.30f, -34.47f }).build(), mag);
		AppHost.run(app.main, 500);
		assertEquals(-30, shown("\u2195"), 1);

		// on the compass page, heading north-east turns the rose: N sits up and left
		shadowOf(app.main).clickMenuItem(R.id.cmd_page_compass);
		AppHost.run(app.main, 1500);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.81f }).build(), acc);
		// The field (-14.14, 14.14) points up and to the left on the flat device, so north is 45°
		// left of its top and the heading is north-east, 45°.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -14.14f, 14.14f, -40 }).build(), mag);
		app.waitFor(() -> Math.abs(Main.iLastCompass - 45) <= 1);
		assertEquals(45, Main.iLastCompass, 1);
		NavigationTest.RecordingCanvas rose = NavigationTest.draw(app.main.findViewById(R.id.radar));
		float[] north = rose.textsAt.get(rose.texts.indexOf("N"));
		float c = rose.w / 2f;
		// This is the angle of the N label from the view centre, with 14 px taken off its y.
		// Screen y grows downwards, so up and to the left is atan2(-, -) = -135°; c serves as the
		// centre on both axes.
		assertEquals(-135, Math.toDegrees(Math.atan2(north[1] - 14 - c, north[0] - c)), 2);
	}

	@Test
	public void sunriseAndSunsetForAKnownPlaceAndDate() {
		Location london = new Location("");
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		GregorianCalendar midsummer = new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
		midsummer.clear();
		midsummer.set(2024, 5, 21, 12, 0);
		SunCalculator sun = new SunCalculator(london, "Europe/London");
		// 90.8333 is the usual zenith for sunrise and sunset, 90°50′, which takes in refraction
		// and the sun's radius. Times come back as decimal hours and are checked within 3 minutes.
		assertEquals(4 + 43 / 60.0, sun.computeSunriseTime(90.8333, midsummer), 3 / 60.0); // 04:43 BST
		assertEquals(21 + 21 / 60.0, sun.computeSunsetTime(90.8333, midsummer), 3 / 60.0); // 21:21 BST
		Location tromso = new Location("");
		tromso.setLatitude(69.65);
		tromso.setLongitude(18.96);
		// At 69.65° N the sun stays up on this day, so the sunrise has no solution and the result
		// is NaN.
		assertTrue(Double.isNaN(new SunCalculator(tromso, "Europe/Oslo").computeSunriseTime(90.8333, midsummer)));

		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("--:--", SunCalculator.timeToString(Double.NaN, ctx));
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "24");
		// Decimal hours become clock time, 4.75 h being 4 h 45 min; the TIME_12_24 setting picks
		// the form, and "24" pads the hour to two digits.
		assertEquals("04:45", SunCalculator.timeToString(4.75, ctx));
		Settings.System.putString(ctx.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("9:30 PM", SunCalculator.timeToString(21.5, ctx));
		assertEquals("12:05 AM", SunCalculator.timeToString(5 / 60.0, ctx));
	}

	/** The number a top indicator shows after its symbol. */
	int shown(String symbol) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(symbol + " (-?\\d+)\u00B0").matcher(app.screen());
		assertTrue(app.screen(), m.find());
		return Integer.parseInt(m.group(1));
	}

	@org.junit.After
	public void noBarometerInTheNextProcess() {
		// Main's static barAltitude outlives the activity within one JVM, so it is set back after
		// every test and a later test starts as a process without a barometer reading.
		Main.barAltitude = -999f;
	}

	View trip() {
		return app.main.findViewById(R.id.tripcomp);
	}

	/** Taps the cell of a slot: two columns, rows 100 dp high. */
	void tapSlot(int slot) {
		float dp = app.main.getResources().getDisplayMetrics().density;
		// Even slots take the left column, 90 dp from the left edge, and odd ones 90 dp from the
		// right. Row slot / 2 is hit at its middle, so slot 5 is tapped on the right at 250 dp.
		tap(slot % 2 == 0 ? 90 * dp : trip().getWidth() - 90 * dp, slot / 2 * 100 + 50);
	}

	/** Taps the trip computer at x (px) and y (dp). */
	void tap(float x, float yDp) {
		app.tap(trip(), x, yDp * app.main.getResources().getDisplayMetrics().density);
	}
}
