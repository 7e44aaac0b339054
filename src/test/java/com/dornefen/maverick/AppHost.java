package com.dornefen.maverick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import standin.GeocoderServer;
import standin.TileServer;

/**
 * The app's host on this machine: starts the stand-ins from stubs/, points the app's settings at
 * them and grants the permissions a user would. Used by the launcher and the tests.
 */
public final class AppHost {
	public static TileServer tiles;
	public static GeocoderServer geocoder;

	private AppHost() {
	}

	/** Prepares storage, permissions and the tile and geocoder stand-ins; call before an activity is created. */
	public static File start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		// As on a device, binding without BIND_AUTO_CREATE reaches no service that nobody started.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackingService.class));
		File root = Utils.getRootFolder();
		if (tiles == null) {
			tiles = new TileServer(0);
			tiles.start();
		}
		for (String folder : new String[] { "Mapnik", "CycleMap" }) tiles.pointSource(root, "tiles", folder, "png", 18);
		if (geocoder == null) {
			geocoder = new GeocoderServer(new File("stubs/standin/places.txt"));
			geocoder.start();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("geocoder_server", geocoder.url()).commit();
		return root;
	}

	/**
	 * Lets the main looper and the app's background threads run for about the given time, drawing
	 * the activity's window every 100 ms as a display would.
	 */
	public static void run(Activity shown, long millis) {
		long end = System.currentTimeMillis() + millis, frame = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (shown != null && System.currentTimeMillis() >= frame) {
				View v = shown.getWindow().getDecorView();
				if (v.getWidth() > 0) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
				frame = System.currentTimeMillis() + 100;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews (buttons included), one a line. */
	public static String visibleTexts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static Bitmap screenshot(Activity a, File png) throws IOException {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return bmp;
	}
}
