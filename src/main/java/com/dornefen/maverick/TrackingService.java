/*
 * Records a GPS track in the background and mirrors its progress to a notification, the app's UI
 * and a Pebble sports watch app. Each GPS fix is handed from the location callback to a
 * HandlerThread, where ServiceHandler may swap in a barometric altitude, feeds the point into the
 * static currentTrack, writes a section, forwards it to Main and pings the registered Messenger
 * client. start() runs on every start request: it posts the ongoing notification, resets
 * currentTrack from preferences and the database, and registers the barometer, watch and GPS
 * listeners. onDestroy flushes and stops the track before tearing those listeners down. Clients
 * bind through LocalBinder to reach the service object or the handler's Messenger.
 */
package com.dornefen.maverick;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.util.Utils;
import com.dornefen.maverick.util.Wrapper;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class TrackingService extends Service {
	/**
	 * Set on each non-null fix in the location callback. mLastLocTime holds the fix's own
	 * timestamp, which the GPS status listener compares with the wall clock to detect stale data.
	 */
	public Location mLastLocation;
	public long mLastLocTime;
	/**
	 * Reply Messenger from MSG_REGISTER_CLIENT, notified of each accepted point; cleared on
	 * MSG_UNREGISTER_CLIENT or when a send throws.
	 */
	public Messenger mClient;

	private MyGPSListener gpsListener;
	private NotificationManager mNM;
	private NotificationCompat.Builder notification;
	private PendingIntent contentIntent;
	private SensorManager mSensorManager;
	private Sensor barSensor;
	public boolean bUseBarometer;
	private LocationManager lm;
	private LocationListener locationListener;
	/**
	 * Highest speed seen, in metres per second as reported by Location.getSpeed; readings of 120
	 * or more are ignored.
	 */
	public float dTopSpeed;
	/**
	 * Static, so it outlives a service instance; start() clears it and initializes it again on
	 * every start request.
	 */
	public static Track currentTrack = new Track();
	public int iMinDistBetweenPts;
	private int unitDistance, unitSpeed;
	public static File root; // Root folder
	/**
	 * Track size at the moment the last accepted point was forwarded to Main; getMarkedPos clamps
	 * it to the current size.
	 */
	private int position;
	public static DecimalFormat coordFormat;
	private StringBuffer sbTime = new StringBuffer();

	/**
	 * Latest barometer reading, written by mListenerBarometer and read on the handler thread;
	 * stays 0 until the first sensor event arrives.
	 */
	public float fPresure = 0;

    private PebbleKit.PebbleDataReceiver sportsDataHandler = null;
	/**
	 * Parameter lists used by prepareMethods to look up the foreground methods reflectively.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	/**
	 * Argument arrays reused on every reflective call instead of being allocated each time.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private final SensorEventListener mListenerBarometer = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		public void onSensorChanged(SensorEvent event) {	fPresure = event.values[0]; }
	};

	/**
	 * Concatenated time, distance and speed strings last sent to the watch; data is sent only when
	 * this changes.
	 */
	private String lastPebbleData = "";
	private String tag = "TrackingService";

	static final int MSG_REGISTER_CLIENT = 0;
	static final int MSG_UNREGISTER_CLIENT = 1;
	static final int MSG_LOCATION = 2;

	/**
	 * Assigned in onCreate and used from listener callbacks and onDestroy.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private Messenger mMessenger;

	/**
	 * Calls the method on this service; exceptions from the call or from access checks are caught
	 * and dropped, so the caller gets no signal that the switch did not happen.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
		} catch (IllegalAccessException e) {
			// Should not happen.
		}
	}

	/**
	 * Looks up startForeground/stopForeground by reflection, falling back to setForeground.
	 */
	void prepareMethods() {
		try {
			// The reflective path needs both methods; if either lookup fails, both are set to null
			// and the setForeground fallback is used for starting and stopping alike.
			mStartForeground = this.getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = this.getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
			try {
				mSetForeground = this.getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException e2) {
				// Should not happen.
			}
		}
	}

	/**
	 * Builds the notification, so prepareNotification must have run first; start() calls it just
	 * before this.
	 */
	void startForegroundCompat(int id) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification.build();
			invokeMethod(mStartForeground, mStartForegroundArgs);
		} else {
			// Fallback when startForeground is unavailable.
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			// On the fallback path the notification is not posted by the platform, so it is posted
			// here under the same id.
			mNM.notify(id, notification.build());
		}
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// TRUE also removes the foreground notification.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		} else {
			// Fallback when stopForeground is unavailable.
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	@Override
	public void onCreate() {
		// Must run before start() reaches startForegroundCompat, which reads the looked-up
		// methods.
		prepareMethods();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		coordFormat = Utils.getCoordFormat();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		barSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		// Location handling and track writes run on this thread, one message at a time and in
		// arrival order, keeping file and database work off the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mMessenger = new Messenger(mServiceHandler);
		gpsListener = new MyGPSListener();
	}

	@Override
	public void onStart(final Intent intent, int starId) {
		start(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		start(intent);
		// START_STICKY has the system recreate the service after it is killed; start() never reads
		// the intent, so a redelivered null intent is harmless.
		return START_STICKY;
	}

	void start(final Intent intent) {
		/*
		 * Main.currentTrack is null when the service runs without the app
		 * having been initialized.
		 */
		if (Main.currentTrack == null) {
			Toast.makeText(this, "Maverick GPS tracking service restarted", Toast.LENGTH_LONG).show();
		}
		prepareNotification();
		// The notification id is the app_name resource; showNotification posts under the same id,
		// so its updates replace this foreground notification.
		startForegroundCompat(R.string.app_name);

		/* Open up saved configuration */
		final SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);
		root = Utils.getRootFolder();
		// The track file name comes from "TrackFilename" in PrefsFile and may be null. The track
		// starts clean; a continued track takes its distance and last position from the database.
		currentTrack.clear();
		currentTrack.init(root, "Maverick/tracks", settings.getString("TrackFilename", null), this);
		currentTrack.loadFromDB();
		currentTrack.start();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		bUseBarometer = sp.getBoolean("use_barometer", true);
		// The preference is stored as a string; a non-numeric value makes parseInt throw. 0
		// selects metric units on the watch.
		unitSpeed = Integer.parseInt(sp.getString("units_speed", "0"));
		// The sampling period is in microseconds, so readings arrive about once a second.
		if (bUseBarometer && barSensor != null)
			mSensorManager.registerListener(mListenerBarometer, barSensor, 1000000);
		startWatchApp();

		/*
		 * GPS updates and status are requested only when the fine location
		 * permission they need is granted (always the case before Marshmallow).
		 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Zero minimum time and distance deliver every fix; filtering is left to
			// currentTrack.newLocation.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			lm.addGpsStatusListener(gpsListener);
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return m_binder;
	}
	private class MyGPSListener implements GpsStatus.Listener {
		@Override
		public void onGpsStatusChanged(int state) {
			switch (state) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // pertinent update time
				// Satellite status events keep arriving without fixes; once the last fix is over 2
				// s old, the watch and notification are refreshed so the elapsed time keeps
				// moving. Example: last fix at 10 000 ms and an event at 12 500 ms gives 2500 >
				// 2000, so both are updated.
				if( System.currentTimeMillis() - mLastLocTime > 2000L ) { // stale gps data
					updateWatchApp( currentTrack.getDistance(), getRecordedTime() / 1000 );
					updateStatus();
				}
				return;
			case GpsStatus.GPS_EVENT_STARTED:
				return;
			case GpsStatus.GPS_EVENT_STOPPED:
				return;
			}
		}
	}

	/**
	 * Returned from onBind. Local callers use getService, while getBinder exposes the Messenger
	 * that delivers to ServiceHandler.
	 */
	public class LocalBinder extends Binder {
		TrackingService getService() {
			return TrackingService.this;
		}

		public IBinder getBinder() {
			return mMessenger.getBinder();
		}
	}
	private final IBinder m_binder = new LocalBinder();
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location loc) {
			// Null fixes are skipped; otherwise the last location is recorded at once and the
			// point itself is processed later on the handler thread.
			if (loc != null) {
				mLastLocation = loc;
				mLastLocTime = loc.getTime();
				Message msg = mServiceHandler.obtainMessage(MSG_LOCATION);
				msg.obj = loc;
				mServiceHandler.sendMessage(msg);
			}
		}
		@Override
		public void onProviderDisabled(final String provider) {
		}
		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status,
		                            final Bundle extras) {
			switch(status) {
			case LocationProvider.OUT_OF_SERVICE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				// Refreshes the notification text when the GPS provider drops out temporarily.
				updateStatus();
				break;
			case LocationProvider.AVAILABLE:
				break;
			}
		}
	}

	private final class ServiceHandler extends Handler {
		private float dSpeed;

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClient = msg.replyTo;
				break;

			case MSG_UNREGISTER_CLIENT:
				mClient = null;
				break;

			case MSG_LOCATION:
				Location loc = (Location)msg.obj;

				// Replaces the GPS altitude with one derived from the last pressure reading
				// whenever the preference is on and the device has a pressure sensor.
				if (bUseBarometer && barSensor != null) {
					float barAltitude = Wrapper.SensorManager_getAltitude(fPresure);
					loc.setAltitude(barAltitude);
				}

				// Only points accepted by the track are written, forwarded to Main and announced
				// to the client.
				if (currentTrack.newLocation(loc)) {
					updateStatus();
					currentTrack.writeSection(false);
					if (Main.currentTrack != null) {
						Main.currentTrack.newLocation(loc);
						Main.mLastLocation = loc;
						position = currentTrack.size();
						// A missing or dead client makes send throw; the catch drops the client so
						// later fixes do not retry it.
						try {
							mClient.send(Message.obtain(null, MSG_LOCATION, 0, 0));
						} catch (Exception e) {
							mClient = null;
						}
					}
				}
				if (loc.hasSpeed()) {
					dSpeed = loc.getSpeed();
					// 120 m/s is about 432 km/h; faster readings are ignored when updating the top
					// speed.
					if (dSpeed < 120 && dSpeed > dTopSpeed)
						dTopSpeed = dSpeed;
				}
				// Runs for every fix, accepted or not; updateWatchApp only sends when the
				// displayed strings change.
				updateWatchApp( currentTrack.getDistance(), getRecordedTime() / 1000 );
				break;

			default:
				break;
			}
		}
	}

	public int getMarkedPos() {
		return Math.min(position, currentTrack.size());
	}

	public void writeBuffer() {
		currentTrack.writeSection(true);
	}

	public void dumpTrack() {
		currentTrack.clear();
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public double getDistance() {
		return currentTrack.getDistance();
	}

	public float getTopSpeed() {
		return dTopSpeed;
	}

	public int getTrackSize() {
		return currentTrack.size();
	}

	public TrackPoint getTrackItem(int i) {
		return currentTrack.get(i);
	}
	public void renameTrack(String filename) {
		currentTrack.setName(filename);
	}

	/**
	 * Formats elapsed track time as H:MM with hours wrapping at 24. Example: 3 725 000 ms gives 62
	 * % 60 = 2 minutes and 1 hour, so "1:02".
	 */
	public void updateStatus() {
		int hour, min;
		long time = getRecordedTime();
		min = (int)((time/60000) % 60);
		hour = (int)((time/3600000) % 24);
		sbTime.setLength(0);
		sbTime.append(hour).append(":").append((min < 10 ? "0" : "") + min);
		showNotification(currentTrack.getDistance(unitDistance) + " - " + sbTime + " - " + currentTrack.getName());
	}

	private long getRecordedTime() { return currentTrack.getDuration(); }

	/**
	 * The watch treats the value as a unit flag; updateWatchApp resends it before each change of
	 * displayed data.
	 */
	public void changeUnitsOnWatch(int sportsUnitsMetric) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(Constants.SPORTS_UNITS_KEY, (byte)sportsUnitsMetric);
		PebbleKit.sendDataToPebble(getApplicationContext(), Constants.SPORTS_UUID, data);
	}

	public void customizeWatchApp() {
		Bitmap customIcon = BitmapFactory.decodeResource(getResources(), R.drawable.watch);
		PebbleKit.customizeWatchApp(getApplicationContext(), Constants.PebbleAppType.SPORTS, "Maverick", customIcon);
	}

	/**
	 * Repeat calls unregister the previous receiver before creating a new one. The receiver only
	 * acknowledges incoming watch messages, then the app icon is set and the sports app launched.
	 */
	public void startWatchApp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// A repeated start replaces the receiver of the previous one.
			if (sportsDataHandler != null) unregisterReceiver(sportsDataHandler);
			sportsDataHandler = new PebbleKit.PebbleDataReceiver(Constants.SPORTS_UUID) {
                @Override
				public void receiveData(Context context, int transactionId, PebbleDictionary data) {
					PebbleKit.sendAckToPebble(context, transactionId);
				}
            };
     		PebbleKit.registerReceivedDataHandler(this, sportsDataHandler);
     		customizeWatchApp();
			PebbleKit.startAppOnPebble(getApplicationContext(), Constants.SPORTS_UUID);
		}
 	}

	public void stopWatchApp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			PebbleKit.closeAppOnPebble(getApplicationContext(), Constants.SPORTS_UUID);
			if (sportsDataHandler != null) {
				unregisterReceiver(sportsDataHandler);
				sportsDataHandler = null;
			}
		}
	}

	/**
	 * Expects meters and whole seconds. Distance is shown in kilometres to one decimal and speed
	 * comes from the last track point, or 0 on an empty track. Time shows H:MM once an hour has
	 * passed and MM:SS before that. Example: 3725 s gives "1:02", while 125 s gives "02:05".
	 */
	public void updateWatchApp(double meters, long time) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			TrackPoint last = currentTrack.getLastPoint();
			String distance = String.format("%1.1f", meters/1000);
			String addl_data = String.format("%1.1f", Utils.getNiceSpeed(last!=null ? last.getSpeed() : 0, unitSpeed));
			int sec = (int) (time % 60), min = (int) ((time / 60) % 60), hour = (int) ((time / 3600) % 24);
			String tm = hour > 0 ?
				"" + hour + ":" + (min < 10 ? "0" : "") + min :
				"" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;

			// Used only to detect changes: identical strings skip both the unit message and the
			// data message.
			String d = tm + distance + addl_data;
			if (!d.equals(lastPebbleData)) {
				changeUnitsOnWatch(unitSpeed == 0 ? Constants.SPORTS_UNITS_METRIC : Constants.SPORTS_UNITS_IMPERIAL);
				lastPebbleData = d;
				PebbleDictionary data = new PebbleDictionary();
				data.addString(Constants.SPORTS_TIME_KEY, tm);
				data.addString(Constants.SPORTS_DISTANCE_KEY, distance);
				data.addString(Constants.SPORTS_DATA_KEY, addl_data);
				data.addUint8(Constants.SPORTS_LABEL_KEY, (byte)Constants.SPORTS_DATA_SPEED);
				PebbleKit.sendDataToPebble(getApplicationContext(), Constants.SPORTS_UUID, data);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The buffered section is flushed while the track still has its start time (a new file's
		// header takes it), then the track is stopped, before the looper quits; location messages
		// still queued at that point are dropped.
		currentTrack.writeSection(true);
		currentTrack.stop();
		mServiceLooper.quit();
		stopForegroundCompat(R.string.app_name);
		stopWatchApp();
		mSensorManager.unregisterListener(mListenerBarometer);

		// Removal uses the same permission check as registration in start().
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			lm.removeUpdates(locationListener);
			lm.removeGpsStatusListener(gpsListener);
		}
	}

	/**
	 * Built once and reused by later start requests and status updates; only the content text
	 * changes afterwards.
	 */
	void prepareNotification() {
		if (notification == null) {
			notification = new NotificationCompat.Builder(this);
			// Tapping the notification opens Main.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
			/* set ongoing to make it not cancelable */
			notification
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setSmallIcon(R.drawable.tracking)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("Background GPS tracking started...");
		}
	}

	/**
	 * The builder is created if needed, so this works even if called before start().
	 */
	private void showNotification(final String nt) {
		prepareNotification();
		notification.setContentText(nt);
		mNM.notify(R.string.app_name, notification.build());
	}

	/**
	 * Compares by name only; a track whose name is null throws here.
	 */
	public boolean sameTrack(final Track track) {
		return track.getName().equals(currentTrack.getName());
	}

	/**
	 * The supplied track takes its info from currentTrack through copyInfo.
	 */
	public void copyTo(final Track t) {
		t.copyInfo(currentTrack);
	}
}
