/*
 * Prepares a Robolectric environment for the app and drives it. start grants permissions, resets
 * the service records and makes sure local tile, upload and geocoder servers run, then writes the
 * upload and geocoder addresses into the default shared preferences. The servers live in static
 * fields, so one JVM starts each once and later tests reuse it. run and runUntil advance the
 * paused main looper while real time passes, so the app's background threads get to work. The
 * Searchables and Services shadows replace platform behaviour the app relies on.
 */
package com.dornefen.maverick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.maverick.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.GeocoderServer;
import standin.TileServer;
import standin.UploadServer;

/**
 * The app's host on this machine: starts the stand-ins from stubs/, points the app's settings at
 * them and grants the permissions a user would. Used by the launcher and the tests.
 */
public final class AppHost {
	public static TileServer tiles;
	/** The track upload stand-in and its one account. */
	public static UploadServer upload;
	public static final String UPLOAD_USER = "walker", UPLOAD_PASSWORD = "hills";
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
		// The Services maps are static, so without this they would carry services and bindings
		// from an earlier test into this one.
		Services.running.clear();
		Services.bound.clear();
		File root = Utils.getRootFolder();
		if (tiles == null) {
			tiles = new TileServer(0);
			tiles.start();
		}
		// Runs on every start, not only when the server is created, so the sources are set from
		// this call's root folder even when the server already ran.
		for (String folder : new String[] { "Mapnik", "OSM Cycle Map" }) tiles.pointSource(root, "tiles", folder, "png", 18);
		if (upload == null) {
			upload = new UploadServer(0, UPLOAD_USER, UPLOAD_PASSWORD);
			upload.start();
		}
		// commit writes synchronously, so an activity created next already reads the new address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("upload_server", upload.getUrl()).commit();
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
		// frame holds the earliest time for the next draw; starting at 0 makes the first pass
		// draw.
		long end = System.currentTimeMillis() + millis, frame = 0;
		do {
			// Advances the looper's clock by 20 ms and runs what falls due; the sleep below then
			// gives real threads 20 ms as well.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (shown != null && System.currentTimeMillis() >= frame) {
				View v = shown.getWindow().getDecorView();
				// A window not yet laid out has width 0, for which createBitmap would throw, so
				// drawing waits for layout.
				if (v.getWidth() > 0) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
				frame = System.currentTimeMillis() + 100;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the run at once and skips the final idle.
				return;
			}
		} while (System.currentTimeMillis() < end);
		// The do-while makes at least one pass even for 0 ms; this last idle runs whatever is
		// already due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app (see run) until the condition holds, for at most 30 s; tells whether it held. */
	public static boolean runUntil(Activity shown, BooleanSupplier condition) {
		// The condition is tested before each 100 ms run and once more after the deadline. A
		// condition that already holds returns at once, without running the app.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; run(shown, 100))
			if (condition.getAsBoolean()) return true;
		return condition.getAsBoolean();
	}

	/** Clicks the TextView (buttons included) that shows the text. */
	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		org.junit.Assert.assertNotNull(text, v);
		v.performClick();
	}

	/** The first TextView at or below v that shows the text. */
	static View find(View v, String text) {
		// Depth-first, parent before children, children in order. contentEquals compares
		// characters only, so styled text still matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The first view of the class at or below v. */
	static <T> T find(View v, Class<T> cls) {
		// Same depth-first order as the text search; v itself counts, so the root can be the
		// answer.
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		return null;
	}

	/** The texts of the shown TextViews (buttons included), one a line. */
	public static String visibleTexts(View v) {
		StringBuilder sb = new StringBuilder();
		// isShown also requires every ancestor to be visible; empty texts are left out.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static Bitmap screenshot(Activity a, File png) throws IOException {
		View root = a.getWindow().getDecorView();
		// Width and height are raised to at least 1, so a window not yet laid out still gives a
		// 1x1 image instead of an exception.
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

	/**
	 * The platform's search service (robolectric.properties): reads an activity's searchable
	 * meta-data from the manifest as a device does, where Robolectric's answers none.
	 */
	@Implements(SearchManager.class)
	public static class Searchables extends ShadowSearchManager {
		@Implementation
		@Override
		protected SearchableInfo getSearchableInfo(ComponentName name) {
			Application app = RuntimeEnvironment.getApplication();
			try {
				ActivityInfo info = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
				// The meta-data holds the XML resource id; missing meta-data or a missing entry
				// gives 0, meaning the activity is not searchable.
				int xml = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
				if (xml == 0) return null;
				// Calls the platform's hidden static parser by reflection, with the app's own
				// resources.
				return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", ClassParameter.from(Context.class, app),
						ClassParameter.from(XmlPullParser.class, app.getResources().getXml(xml)), ClassParameter.from(ComponentName.class, name));
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	/** The running instance of one of the app's services, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		// Keyed by component, as startService stores it; a service never started, or already
		// stopped, gives null.
		ServiceController<?> c = Services.running.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		return c == null ? null : cls.cast(c.get());
	}

	/**
	 * The app's own services as a device's service manager runs them (registered in
	 * robolectric.properties): startService creates the service and starts it, a bind (made before
	 * or after) connects with the service's binder once it runs, stopService destroys it and tells
	 * the bound clients (BIND_AUTO_CREATE creates nothing here; the app binds without it). Other
	 * apps' services keep Robolectric's behaviour.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Services extends ShadowContextImpl {
		/**
		 * Controllers of the app's own services that have been created and not yet stopped.
		 */
		static final Map<ComponentName, ServiceController<?>> running = new HashMap<>();
		/**
		 * One binder per running service, made by onBind on the first connect and handed to every
		 * later one.
		 */
		static final Map<ComponentName, IBinder> binders = new HashMap<>();
		/**
		 * Every live binding with its intent, in the order made, so reconnects after a start run
		 * in that order.
		 */
		static final Map<ServiceConnection, Intent> bound = new LinkedHashMap<>();
		/**
		 * Shared by all services and never reset, so each startCommand gets a new, growing id,
		 * across tests too.
		 */
		private static int startId;

		private static boolean own(Intent i) {
			// Only explicit intents naming this app's package count; an intent with no component
			// goes to Robolectric.
			return i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
		}

		@Override
		@Implementation
		protected ComponentName startService(final Intent intent) {
			ComponentName cn = super.startService(intent);
			// Posted to the main looper, so the service is created and started only when the
			// looper runs, as in run, not inside the caller.
			if (own(intent)) new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					ServiceController<?> c = running.get(intent.getComponent());
					boolean created = c == null;
					if (created) {
						try {
							c = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
						} catch (ClassNotFoundException e) {
							throw new IllegalStateException(e);
						}
						running.put(intent.getComponent(), c);
						// Drops a binder left from an earlier instance of this component, so the
						// new instance's onBind supplies a fresh one.
						binders.remove(intent.getComponent());
					}
					c.withIntent(intent).startCommand(0, ++startId);
					// Only a newly created service connects the waiting bindings. The copy lets a
					// callback bind or unbind while the loop runs.
					if (created) for (Map.Entry<ServiceConnection, Intent> b : new ArrayList<>(bound.entrySet()))
						if (b.getValue().getComponent().equals(intent.getComponent())) connect(b.getKey(), b.getValue());
				}
			});
			return cn;
		}

		private static void connect(ServiceConnection conn, Intent intent) {
			ServiceController<?> c = running.get(intent.getComponent());
			// Skips the call when the service stopped, or the connection was unbound, after the
			// connect was posted.
			if (c == null || !bound.containsKey(conn)) return;
			IBinder b = binders.get(intent.getComponent());
			if (b == null) binders.put(intent.getComponent(), b = c.get().onBind(intent));
			conn.onServiceConnected(intent.getComponent(), b);
		}

		@Override
		@Implementation
		protected boolean stopService(final Intent intent) {
			// Other apps' intents keep Robolectric's behaviour; for the app's own, super still
			// runs before the controller is removed.
			if (!own(intent)) return super.stopService(intent);
			super.stopService(intent);
			final ServiceController<?> c = running.remove(intent.getComponent());
			// destroy and the disconnect calls wait for the looper. Bindings stay in bound, so a
			// later startService reconnects them on creation.
			if (c != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					c.destroy();
					for (Map.Entry<ServiceConnection, Intent> b : new ArrayList<>(bound.entrySet()))
						if (b.getValue().getComponent().equals(intent.getComponent())) b.getKey().onServiceDisconnected(intent.getComponent());
				}
			});
			// True only when an own service was running.
			return c != null;
		}

		@Override
		@Implementation
		protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
			if (!own(intent)) return super.bindService(intent, conn, flags);
			// Recorded first, so a service started later connects this binding when it is created.
			bound.put(conn, intent);
			if (running.containsKey(intent.getComponent())) new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					connect(conn, intent);
				}
			});
			// Always true for own services. flags are ignored, so binding alone never creates the
			// service.
			return true;
		}

		@Override
		@Implementation
		protected void unbindService(ServiceConnection conn) {
			// remove returns null for a connection not bound here, which then goes to Robolectric;
			// unbinding never calls onServiceDisconnected.
			if (bound.remove(conn) == null) super.unbindService(conn);
		}
	}
}
