/*
 * Runs the app from JVM system properties in a fixed order: host start, intent and activity setup,
 * a first run, satellites, the position, each click with a short run after it, a second run, and
 * finally the report. Each step is skipped when its property is missing, so with none set Main is
 * simply shown and photographed. Only the first activity is photographed; an activity it starts is
 * printed, not shown.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

/**
 * The app's start on its host (kept out of the test run; see README): creates Main, or the activity
 * named by -Dactivity with -Daction, -Ddata and -Dextras (k=v;k2=v2) as another app would send it,
 * feeds a GPS fix -Dfix=lat,lon[,speed m/s,altitude m] and the satellites -Dsats=inView/used as the
 * device's GPS would, clicks the views named by -Dclicks (id names, comma-separated), lets the app run for -Dseconds,
 * prints the screen's visible texts and writes a screenshot to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		AppHost.start();
		String name = System.getProperty("activity", "Main");
		// A name with no dot is taken as a class in the app's package, e.g. "MapManager";
		// asSubclass rejects classes that are not activities.
		Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.dornefen.maverick." + name)
				.asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
		if (System.getProperty("data") != null) intent.setData(Uri.parse(System.getProperty("data")));
		for (String kv : System.getProperty("extras", "").split(";")) {
			// Entries without "=" are skipped, which covers the empty default. The split is at the
			// first "=", so a value may contain more of them.
			if (!kv.contains("=")) continue;
			String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
			// Values are typed by their text: "k=file:/x.gpx;ro=true;n=5" puts a Uri, a boolean
			// and the String "5", so numbers stay strings.
			if (v.startsWith("file:") || v.startsWith("content:")) intent.putExtra(k, Uri.parse(v));
			else if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
			else intent.putExtra(k, v);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		// Together with the run at the end, the -Dseconds value is spent in two equal runs of
		// seconds × 500, which is 2000 each for the default 4.
		long seconds = Long.parseLong(System.getProperty("seconds", "4"));
		AppHost.run(activity, seconds * 500);
		ShadowGpsStatusLocationManager gps = Shadow.extract(activity.getSystemService(Context.LOCATION_SERVICE));
		if (System.getProperty("sats") != null) {
			String[] n = System.getProperty("sats").split("/");
			gps.simulateGpsStatus(ShadowGpsStatusLocationManager.satellites(Integer.parseInt(n[0]), Integer.parseInt(n[1])));
		}
		if (System.getProperty("fix") != null) {
			// The ",0,0" fills in a missing speed and altitude: "48,11" splits to 48, 11, 0, 0.
			// When all four are given, the two extra zeros are ignored.
			String[] f = (System.getProperty("fix") + ",0,0").split(",");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(f[0]));
			fix.setLongitude(Double.parseDouble(f[1]));
			fix.setSpeed(Float.parseFloat(f[2]));
			fix.setAltitude(Double.parseDouble(f[3]));
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			gps.simulateLocation(fix);
			// The app gets time to handle the position before any click.
			AppHost.run(activity, 500);
		}
		for (String id : System.getProperty("clicks", "").split(",")) {
			if (id.isEmpty()) continue;
			// "menu" prints the options menu's titles, "menu:T" selects the item titled T at any
			// depth, and anything else is a view id name. A name that finds no view is reported,
			// not fatal.
			if (id.equals("menu")) {
				activity.openOptionsMenu();
				Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
				System.out.print("---- options menu:");
				for (int i = 0; menu != null && i < menu.size(); i++) System.out.print(" [" + menu.getItem(i).getTitle() + "]");
				System.out.println();
			} else if (id.startsWith("menu:")) {
				activity.openOptionsMenu();
				choose(activity, Shadows.shadowOf(activity).getOptionsMenu(), id.substring(5));
			} else {
				View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
				if (v != null) v.performClick();
				else System.out.println("no view " + id);
			}
			AppHost.run(activity, 500);
		}
		AppHost.run(activity, seconds * 500);
		Activity shown = activity;
		// peek only reads the next started activity and does not launch it, so the screenshot and
		// texts still come from the first activity.
		Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
		if (next != null) System.out.println("started: " + next);
		File out = new File(System.getProperty("out", "target/screen.png"));
		AppHost.screenshot(shown, out);
		System.out.println("---- " + cls.getSimpleName() + " shows:");
		System.out.println(AppHost.visibleTexts(shown.getWindow().getDecorView()));
		System.out.println("---- screenshot: " + out.getAbsolutePath() + ", tiles served: " + AppHost.tiles.getRequestCount());
	}

	/** Chooses the item titled so, in the menu or a submenu (the pages stand in the Pages submenu). */
	static void choose(Activity activity, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// The search does not stop at a match: every item with this title, at any depth, is
			// selected.
			if (menu.getItem(i).getTitle().toString().equals(title)) activity.onOptionsItemSelected(menu.getItem(i));
			else if (menu.getItem(i).hasSubMenu()) choose(activity, menu.getItem(i).getSubMenu(), title);
		}
	}
}
