package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.SunCalculator;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;
import java.io.File;
import java.net.URLDecoder;
import java.util.Calendar;

/**
 * Main activity. It shows the map, track recording and trackback, and takes locations from the GPS
 * and network providers and from the fused client. Track, target and unit state are static, so
 * they outlive activity recreation.
 */
@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	public static RelativeLayout LayoutPlace;
	private static Sensor accSensor;
	private static Animation animOut;
	static boolean bUseBarometer;
	private static Sensor barSensor;
	private static Button btnMark;
	public static int iMinDistBetweenPts;
	public static int iMinTimeBetweenPts;
	public static int iTrackBufferSize;
	public static Location mLastLocation;
	private static SensorManager mSensorManager;
	private static Sensor magSensor;
	public static Waypoint selectedLocation;
	public static int trackPointIndLeft;
	public static int trackPointIndRight;
	public static Track currentTrack = new Track();
	public static Track currentTrackBack = new Track();
	public static String currentAtlas = "";
	public static String sSunset = "";
	public static String sSunrise = "";
	public static Location targetLocation = null;
	public static int unitLoc = 0;
	public static int unitDistance = 0;
	public static int unitSpeed = 0;
	public static int speedometerMax = 120;
	public static String mapLanguage = "en";
	static int pitchOffset = 0;
	public static TrackPoint trackBackNearest = null;
	public static TrackPoint trackBackTarget = null;
	public static TrackPoint trackBackPartnerLoc = null;
	public static int trackBackPartnerInd = 0;
	protected String TargetName;
	public boolean bDownloaderMode;
	private boolean bWakeLock;
	protected ImageButton btnDelLastTrack;
	Button btnMenu;
	protected Button btnTrackback;
	protected ImageButton btnUploadTrack;
	private Button btnZoomIn;
	private Button btnZoomOut;
	private int compassOffset;
	private int compassOffsetLand;
	private SQLiteDatabase database;
	private MyGPSListener gpsListener;
	private boolean importPoints;
	private boolean isFullscreen;
	private MyLocationListener locationListener;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerPanel;
	private ActionBarDrawerToggle mDrawerToggle;
	private GoogleApiClient mLocationClient;
	private LocationManager mLocationManager;
	ViewAnimator mViewAnimator;
	private boolean mapScaleMode;
	private MyNetworkLocationListener networkLocationListener;
	private OpenStreetMapView osmView;
	private RecTrackView recView;
	private SatView satView;
	private boolean trackBackForward;
	private int trackBackNearestInd;
	private TextView tvTrackName;
	protected TextView tvTrackbackName;
	private TextView tvZoom;
	private final SensorEventListener mListenerBarometer;
	private final SensorEventListener mListenerCompass;
	static final Handler mHandler = new Handler();
	private boolean QueryGPS;
	private boolean bUseNetwork;
	private boolean bFusedProvider;
	protected boolean bSmoothCompass = false;
	private boolean bCompassCone;
	private boolean bZoomButtons;
	public static File root;
	public static int screenW, screenH;
	private TrackingService mService = null;
	protected Messenger mMessengerService;
	private ServiceConnection mServiceConnection;
	
	/**
	 * Globals.w3wSDK is set only on a successful load. After a failure it keeps whatever it held
	 * before.
	 */
	private void initSdk(String language) {
		new W3wAndroidSDKFactory(getApplicationContext(), language,
				new W3wLoadedListener() {
					@Override
					public void loaded(W3wAndroidSDK w3wAndroidSDK) {
						Globals.w3wSDK = w3wAndroidSDK;
					}
					@Override
					public void fail(Exception error) {
						Toast.makeText(Main.this,
								"w3w_init_error", Toast.LENGTH_SHORT).show();
						error.printStackTrace();
					}
				}).init();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
		// Both orientations rebuild the layout. The shown child index is read before
		// removeAllViews() and restored only after setupUI() has bound the new views.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_PORTRAIT:
			int p = mViewAnimator.getDisplayedChild();
			mViewAnimator.removeAllViews();
			setContentView(R.layout.main);
			setupUI();
			showTarget();
			mViewAnimator.setDisplayedChild(p);
			break;
		}
	}
	protected void reloadTrack() {
		new LoadTrack().execute(currentTrack.getNameExt());
	}
	protected void reloadTrackback() {
		new LoadTrackBack().execute(currentTrackBack.getNameExt());
	}
	protected void onResume() {
		super.onResume();
		// A value that fails to parse skips every setting after it in this block. Those settings
		// keep their previous values.
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			unitDistance = Integer.parseInt(sp.getString("units_distance", "0"));
			unitSpeed = Integer.parseInt(sp.getString("units_speed", "0"));
			unitLoc = Integer.parseInt(sp.getString("units_location", "0"));
			trackPointIndLeft = Integer.parseInt(sp.getString("track_point_1", "1"));
			trackPointIndRight = Integer.parseInt(sp.getString("track_point_2", "1"));
			bUseNetwork = sp.getBoolean("use_network", true);
			bFusedProvider = sp.getBoolean("use_fused", true);
			bSmoothCompass = sp.getBoolean("smooth_compass", true);
			bUseBarometer = sp.getBoolean("use_barometer", true);
			bCompassCone = sp.getBoolean("map_compass", true);
			osmView.setShowCompass(bCompassCone);
			bZoomButtons = sp.getBoolean("zoom_buttons", true);
			btnZoomIn.setVisibility(bZoomButtons ? View.VISIBLE : View.GONE);
			btnZoomOut.setVisibility(bZoomButtons ? View.VISIBLE : View.GONE);
			tvZoom.setVisibility(bZoomButtons ? View.VISIBLE : View.GONE);
			bWakeLock = sp.getBoolean("wake_lock", true);
			// FLAG_KEEP_SCREEN_ON is passed as the mask, so a false wake_lock clears the flag
			// instead of leaving it set.
			getWindow().setFlags(bWakeLock ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mapLanguage = sp.getString("map_language", "en");
			try {
				// On a parse failure speedometerMax keeps its last value. A stored 0 falls back to
				// the 120 default below.
				speedometerMax = Integer.parseInt(sp.getString("max_speedometer", "120"));
			} catch (Exception e) {}
			if (speedometerMax == 0) speedometerMax = 120;
			// All three offsets share one try. A bad pitch_offset also leaves both compass offsets
			// unchanged.
			try {
				pitchOffset = Integer.parseInt(sp.getString("pitch_offset", "0"));
				compassOffset = Integer.parseInt(sp.getString("compass_offset", "0"));
				compassOffsetLand = Integer.parseInt(sp.getString("compass_offset_landscape", "90"));
			} catch (Exception e) {}
			iMinTimeBetweenPts = Integer.parseInt(sp.getString("track_min_time", "1"));
			iMinDistBetweenPts = Integer.parseInt(sp.getString("track_min_distance", "5"));
			iTrackBufferSize = Integer.parseInt(sp.getString("track_buffer", "50"));
			isFullscreen = sp.getBoolean("is_fullscreen", false);
			setScreenMode(isFullscreen);
			currentAtlas = sp.getString("atlas", "");
			if (osmView.atlas.setPath(currentAtlas))
				osmView.clearTilesCache();
			} catch (Exception e) {}
		// With unwritable storage this returns before the service is bound and before sensors and
		// location updates are registered. If storage permission is missing it is requested; if it
		// is already granted the activity finishes.
		if (!root.canWrite()) {
			Toast.makeText(getBaseContext(), "Unable to access SD card",
					Toast.LENGTH_LONG).show();
			if (!PermissionsGrantedStorage()) 
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
						android.Manifest.permission.ACCESS_COARSE_LOCATION,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						0);
			else finish();
			return;
		}
		updateAll();
		showTarget();
		bindService(new Intent(this, TrackingService.class), mServiceConnection,
				0);
		mSensorManager.registerListener(mListenerCompass, magSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mListenerCompass, accSensor,
				SensorManager.SENSOR_DELAY_UI);
		// barometer sampled once per second (period in microseconds)
		if (bUseBarometer && barSensor != null)
			mSensorManager.registerListener(mListenerBarometer, barSensor,
					1000000);
		startCompassAnim();
		try {
			if (bUseNetwork)
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						networkLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// QueryGPS is cleared when the GPS provider is disabled. It stays false on later resumes
		// until something else sets it.
		if (QueryGPS)
			try {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				mLocationManager.addGpsStatusListener(gpsListener);
				if (mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
					satView.SetEnabledGPS(QueryGPS);
				else
					QueryGPS = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (bFusedProvider)
			mLocationClient.connect();

		// Sunrise and sunset are computed only once a location is known. 90.8333 degrees is the
		// zenith angle passed for both.
		if (mLastLocation != null) {
			 String timeZoneId = Time.getCurrentTimezone();
			 SunCalculator sunCalc = new SunCalculator(mLastLocation, timeZoneId);
			 Calendar cal = Calendar.getInstance();
	         double sunriseCalc = sunCalc.computeSunriseTime(90.8333, cal);
	         double sunsetCalc = sunCalc.computeSunsetTime(90.8333, cal);
	         sSunrise = SunCalculator.timeToString(sunriseCalc, getApplicationContext());
	         sSunset = SunCalculator.timeToString(sunsetCalc, getApplicationContext());
		}
		// The map recenters on the location only while the user has not panned it.
		osmView.setCurrentLocation(mLastLocation, !mapMoved);
		osmView.rebuildCache();
		mapScaleMode = false;
		tvZoom.setBackgroundResource(R.drawable.zoombg);
		HidePlacePanel();
		// Runs the waypoints-loaded callback again so that state loaded before the pause is
		// reapplied to the new views.
		if (bWaypointsLoaded)
			mHandler.post(mHandlerWaypointsLoaded);
	}
	private int getDefaultOrientation()
	{
		// 1 means landscape and 0 means portrait, decided only by the stored screen size.
		return screenW > screenH ? 1 : 0;
	}
	@SuppressLint("NewApi")
	private boolean isTabletDevice(DisplayMetrics metrics) {
        // Large and xlarge layouts both count as a tablet here. isTabletDevice10 accepts only
        // xlarge.
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
            	(size == Configuration.SCREENLAYOUT_SIZE_LARGE))
            	return true;
        }
        return false;
    }
	@SuppressLint("NewApi")
	private boolean isTabletDevice10(DisplayMetrics metrics) {
        if (Build.VERSION.SDK_INT >= 11) { // honeycomb
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return (size == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        }
        return false;
    }
	/**
	 * Static, so a pan survives activity recreation.
	 */
	private static boolean mapMoved = false; 
	/**
	 * Does nothing without a fix. It centers on the location before adding a place, and opens the
	 * editor only if a place was selected.
	 */
	protected void cameraButtonPressed()
	{
		if (mLastLocation != null)
		{
			back2loc();
			addLocation();
			if (selectedLocation != null)
				EditPlace(true);
		}
	}
	protected void mapMoved()
	{
		mapMoved = true;
	}
	protected void showTrackName() {
		if (currentTrack.hasName()) {
			tvTrackName.setText(getString(R.string.symb_track) + " " + currentTrack.getName());
			Drawable dr = getResources().getDrawable(R.drawable.pencil16);
			dr.setBounds(0, 2, dr.getIntrinsicWidth(), dr.getIntrinsicHeight() + 2);
			tvTrackName.setCompoundDrawables(null, null, dr, null);
		} else {
			tvTrackName.setText("Tap Start button to record track");
			tvTrackName.setCompoundDrawables(null, null, null, null);
		}
		tvTrackbackName.setText(currentTrackBack.hasName()
				? getString(R.string.symb_trackback) + " " + currentTrackBack.getName() : "");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_CAMERA:
			cameraButtonPressed();
			return true;
		// Back first closes the downloader panel, then returns a non-first animator child to the
		// main view. Otherwise it falls through to the default handling.
		case KeyEvent.KEYCODE_BACK:
			if (bDownloaderMode) {
				LayoutPlace.setVisibility(View.GONE);
				bDownloaderMode = false;
				return true;
			}
			if (mViewAnimator.getDisplayedChild() != 0) {
				btnMenu.performClick();
				return true;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	private void Test() {
		if (tvTimerDistance != null) {
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			FindPanel();
			return true;
		// Opens the drawer and falls through, so the superclass also receives the key.
		case KeyEvent.KEYCODE_MENU:
			openDrawer(null);
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
	/**
	 * Static because it uses only the static panel, button and animation. It also drops the
	 * selected place.
	 */
	static void HidePlacePanel() {
		LayoutPlace.startAnimation(animOut);
		LayoutPlace.setVisibility(View.GONE);
		selectedLocation = null;
		btnMark.setBackgroundResource(R.drawable.center_menu);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		parseIntent(intent);
		super.onNewIntent(intent);
	}
	void parseIntent(Intent intent) {
		importPoints = intent.getBooleanExtra("ImportPoints", false);
		if (intent.hasExtra("TargetName")) {
			TargetName = intent.getStringExtra("TargetName");
			// Missing coordinate extras default to 0.
			osmView.setMapCenter((float) intent.getFloatExtra("TargetLatitude", 0), (float) intent.getFloatExtra("TargetLongitude", 0));
			targetLocation = new Location("");
			targetLocation.setLatitude(intent.getFloatExtra("TargetLatitude", 0));
			targetLocation.setLongitude(intent.getFloatExtra("TargetLongitude", 0));
			showTarget();
		}
		// The query arrives URL-encoded and is searched around the last location, which must be
		// non-null here.
		if (intent.hasExtra("SearchQuery"))
			Find(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
					URLDecoder.decode(intent.getStringExtra("SearchQuery")));
	}
	private void setScreenMode(boolean fullscreen) {
		WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
		if (fullscreen)
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		this.getWindow().setAttributes(attrs);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(mListenerCompass, magSensor);
		mSensorManager.unregisterListener(mListenerCompass, accSensor);
		if (bUseBarometer && barSensor != null)
			mSensorManager.unregisterListener(mListenerBarometer, barSensor);
		stopCompassAnim();
		mLocationManager.removeUpdates(locationListener);
		mLocationManager.removeGpsStatusListener(gpsListener);
		mLocationManager.removeUpdates(networkLocationListener);
		if (mLocationClient.isConnected())
			mLocationClient.disconnect();
		// Sends message 1 to the service before unbinding. unbindService throws when not bound,
		// for example after onResume returned early, and the catch absorbs that.
		try 
		{
			if (mService != null) {
			}
			if (mMessengerService != null)
			{
				Message msg = Message.obtain(null, 1);
				mMessengerService.send(msg);
			}
			unbindService(mServiceConnection);
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
		// Settings are written only when storage is writable.
		if (root.canWrite())
			saveSettings();
	}
	protected boolean bWaypointsLoaded;
	final Runnable mHandlerWaypointsLoaded;
	@Override
	protected void onStop() {
		super.onStop();
		if (database != null && database.isOpen())
			database.close();
	}
	void getTimerData() {
		if (mService != null) {
		}
	}
	protected TrackTimerView tvTimer;
	protected TextView tvTimerDistance;
	protected TextView tvTimerAvgSpeed;
	
	protected void updateAll() {
		showTrackName();
		updateTimerData();
		updateDataViews();
		// Trackback is available when either the current or the loaded track has points.
		btnTrackback.setEnabled(!currentTrack.isEmpty() || !currentTrackBack.isEmpty());
		btnDelLastTrack.setEnabled(currentTrack.hasName());
		btnUploadTrack.setEnabled(!currentTrack.isEmpty());
		showZoomLevel();
		osmView.rebuildCache();
		osmView.invalidate();
	}
	public void openDrawer(View v) {
		mDrawerLayout.openDrawer(mDrawerPanel);
	}	
	public void trackbackMenu(View v) {
		if (currentTrackBack.size() == 0)
			Utils.liteVersion(this);
		else
			btnTrackback.performLongClick();
		saveSettings();
		osmView.rebuildCache();
		osmView.invalidate();
	}
	/**
	 * Acts only when nothing is being recorded. Otherwise the call does nothing.
	 */
	private void startTrackback() {
		if (currentTrack.size() == 0) {
			if (currentTrackBack.size() > 0)
				startNavTrackback();
			else
				Toast.makeText(this, "Please record or load a track first.", Toast.LENGTH_LONG).show();
		}
	}
	private void startNavTrackback() {
		if (mLastLocation != null && currentTrackBack.size() != 0) {
			TargetName = null;
			targetLocation = null;
			trackBackForward = false;
			TrackPoint p0 = currentTrackBack.get(0);
			TrackPoint p1 = currentTrackBack.get(currentTrackBack.size() - 1);
			// The direction is taken from the end nearer the current location. Ties go forward.
			trackBackForward = p0.distanceTo(mLastLocation) <= p1
					.distanceTo(mLastLocation);
			// Copies are made so later updates of these points do not alter the loaded track.
			trackBackNearest = new TrackPoint(trackBackForward ? p0 : p1);
			trackBackTarget = new TrackPoint(trackBackForward ? p1 : p0);
			// The partner search in updateTimerData starts from the start end of the chosen
			// direction.
			trackBackPartnerInd = trackBackForward ? 0 : currentTrackBack.size() - 1;
			trackBackNearestInd = trackBackForward ? 0 : currentTrackBack.size() - 1;
			showTarget();
			osmView.invalidate();
			// An index error while following is logged so the data views still update.
			try {
				followTrackback(mLastLocation);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			updateDataViews();
			if (btnTrackback != null) {
				Drawable dr = getResources().getDrawable(R.drawable.ok);
				dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
				btnTrackback.setCompoundDrawables(dr, null, null, null);
			}
		}
	}
	protected void updateTimerData() {
		recView.newTrackPoint();
		tvTimer.update();
		tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
		tvTimerAvgSpeed.setText(currentTrack.getAvgSpeed(unitSpeed));
		// find the trackback point reached after the same elapsed time as the current track
		if (currentTrackBack.size() != 0) {
			long curStartTime;
			long tmTrack = currentTrack.getDuration() / 1000;
			long tmTrackBack = (currentTrackBack.get(currentTrackBack
					.size() - 1).getTime() - currentTrackBack.get(0).getTime()) / 1000;
			// Once the recording lasts as long as the trackback, the partner is the far end of the
			// trackback.
			if (tmTrack >= tmTrackBack)
				trackBackPartnerLoc = currentTrackBack
						.get(!trackBackForward ? 0 : currentTrackBack.size() - 1);
			else {
				curStartTime = currentTrackBack.get(trackBackForward ? 0 : currentTrackBack.size() - 1).getTime();
				// The search resumes at the last partner index, so elapsed time is assumed never
				// to decrease.
				int i = trackBackPartnerInd;
				TrackPoint l = new TrackPoint();
				try {
					while (true) {
						l.set(currentTrackBack.get(i));
						// Going backward, times fall with each step, so the difference is negated
						// to count up.
						long tmGone = trackBackForward ? (l.getTime() - curStartTime) / 1000
								: -(l.getTime() - curStartTime) / 1000;
						if (tmGone >= tmTrack) {
							// Only a change of index updates the partner and redraws the map.
							if (trackBackPartnerInd != i) {
								trackBackPartnerInd = i;
								if (trackBackPartnerLoc == null)
									trackBackPartnerLoc = l;
								else
									trackBackPartnerLoc.set(l);
								osmView.invalidate();
							}
							break;
						}
						if (trackBackForward) {
							if (++i > currentTrackBack.size() - 1)
								break;
						} else {
							if (--i < 0)
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Loads the specified track file.
	 */
	private class LoadTrack extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Loads into the shared static track off the main thread. Views are refreshed in
			// onPostExecute on the main thread.
			boolean r = currentTrack.loadTrack(params[0]);
			if (currentTrack.isStartup())
				;
			return r;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			osmView.rebuildCache();
			osmView.invalidate();
			if (result) {
				osmView.showTrack(currentTrack);
				updateAll();
				Toast.makeText(
						getBaseContext(),
						new StringBuilder()
						.append("Track loaded (").append(trackIsTrackback ? currentTrackBack.size() : currentTrack.size()).append(" points)"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Loads the specified track file for tracking back.
	 */
	private class LoadTrackBack extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The trackback is replaced in place. Only the map is refreshed, not the buttons or
			// names.
			return currentTrackBack.loadTrack(params[0]);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			osmView.rebuildCache();
			osmView.invalidate();
		}
	}
	
}
