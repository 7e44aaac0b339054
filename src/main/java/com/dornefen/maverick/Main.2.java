package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;
import com.dornefen.maverick.util.Wrapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
        // These interfaces are for Google Play Services, GPS fused location
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	public static DecimalFormat df5,
			df2, df3;
	public static DecimalFormat coordFormat;
	public static float scaleUI;
	static String appVer = null;

    protected TrackTimerView tvTimer;
    protected Button btnStartTimer;
    private Messenger mMessenger;
    protected Messenger mMessengerService;

    /**
     * Order of the trip computer indicators and the trip computer panels
     */
    public static int[] tripIndicators = new int[8];
    public static int[] tripPanels = new int[2];
	public static Location mLastLocation;
	public static int screenH;
	public static int screenW;
	public static ArrayList<Waypoint> waypoints = new ArrayList<>();
	public static Track currentTrack = new Track(), currentTrackBack = new Track();
	public static TrackPoint trackBackTarget = null;
	public static boolean isTablet;
	public static ArrayList<String> mapSourcesFavorites = new ArrayList<>(),
			overlaySourcesFavorites = new ArrayList<>();
	public static int mCurrentOrientation;
	public static boolean isLandscape;
	public static File root;
	private static boolean[] waypointFilesR;
	public static ArrayList<String> waypointFiles = new ArrayList<>();
	public static Location targetLocation = null;
	final int PAGE_MAP = 0, PAGE_INFO = 1;
	final Runnable mHandlerWaypointsLoaded = new Runnable() {
		public void run() {
			osmView.invalidate();
			bWaypointsLoaded = true;

			// The flag is cleared before the dialog is built, so the import is offered only once.
			// It runs after the waypoints are loaded, so imported points are appended to the
			// loaded list.
			if (importPoints) {
				importPoints = false;
				String x = ImportGeoPoint.loadFile();
				// The import text holds one item per line, so the count shown in the dialog is the
				// number of lines.
				final String[] sa = x.split("\n");
				final Dialog dialog = new Dialog(Main.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.import_points);
				final TextView tvImpTxt = (TextView) dialog.findViewById(R.id.TextViewImportText);
				final Spinner spWPF = (Spinner) dialog.findViewById(R.id.SpinnerWPF);

				tvImpTxt.setText("Import " + sa.length + " items to");

				// -1 means there is no writable waypoints file, so the Import button is disabled
				// before the dialog is shown.
				final int p = getCurrentWaypointsFile();
				if (p == -1) {
					tvImpTxt.setText("Select at least one writable file with waypoints");
					dialog.findViewById(R.id.ButtonImport).setEnabled(false);
				}

				final ArrayAdapter<String> arrayAdapter =
						new ArrayAdapter<>(Main.this, android.R.layout.simple_spinner_item, waypointFiles);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spWPF.setAdapter(arrayAdapter);
				spWPF.setSelection(p);
				dialog.findViewById(R.id.ButtonImport).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int n = spWPF.getSelectedItemPosition();
						// waypointFilesR is indexed by the same position as waypointFiles, so the
						// spinner position picks the read-only flag of the chosen file.
						if (waypointFilesR[n]) {
							Toast.makeText(getBaseContext(), "Files with geocaches are read only", Toast.LENGTH_SHORT)
								 .show();
						} else {
							dialog.dismiss();

							// Main.waypoints is a shared static list, so the additions are made
							// while holding its lock.
							synchronized (Main.waypoints) {
								for (int i = 0; i < sa.length; i++) {
									final String s = sa[i];
									String line = s;
									// Each line is expected as "latitude, longitude: name", with
									// exactly one space after the comma and after the colon. For
									// example, "48.1, 11.5: Home" gives latitude "48.1", longitude
									// "11.5" and name "Home".
									int o1 = line.indexOf(",");
									int o2 = line.indexOf(":");

									String latid, longit, name;
									try {
										latid = line.substring(0, o1);
										longit = line.substring(o1 + 2, o2);
										name = line.substring(o2 + 2, line.length());
										Waypoint wp = new Waypoint();
										// A line whose numbers do not parse is skipped without
										// adding a waypoint. The remaining lines are still
										// imported.
										try {
											wp.setName(name);
											wp.setLatitude(Double.valueOf(latid));
											wp.setLongitude(Double.valueOf(longit));
											wp.setFile(n);
											waypoints.add(wp);
										} catch (final NumberFormatException e) {
										}
									} catch (final NumberFormatException e) {
									}
								}
							}
							// The cache is rebuilt after the list changes so the new points are
							// drawn. The points are then written only to the file the user chose.
							osmView.rebuildCache();
							osmView.invalidate();

							SaveWaypoints(n);
						}
					}
				});

				dialog.findViewById(R.id.ButtonImportCancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
	};
	final Runnable mLoadingTrack = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Loading track...", Toast.LENGTH_LONG)
				 .show();
		}
	};
	final Runnable mUpdateResultsTrack = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(),
			               "Track loaded (" + (trackIsTrackback ? currentTrackBack.size() : currentTrack
							               .size()) + " points)",
			               Toast.LENGTH_SHORT)
				 .show();
		}
	};
	final Runnable mUpdateResultsTrackZoom = new Runnable() {
		public void run() {
		}
	};
	// Scroll the panels one step (at most 20 px) towards the next page
	final Runnable mScroll = new Runnable() {
		public void run() {
			// The step is capped at the distance left to the next page edge, so the view never
			// overshoots. With width 480, page 0 and scrollX 470, it moves min(20, 10) = 10 and
			// stops exactly at 480.
			scrollView.scrollBy(Math.min(20,
					scrollView.getWidth() * (iScrollPage + 1) - scrollView.getScrollX()), 0);
		}
	};
	// Scroll the panels one step (at most 20 px) towards the previous page
	final Runnable mScrollBack = new Runnable() {
		public void run() {
			// This mirrors mScroll. The step never passes the left edge of page iScrollPage - 1.
			scrollView.scrollBy(-Math.min(20,
					scrollView.getScrollX() - scrollView.getWidth() * (iScrollPage - 1)), 0);
		}
	};
	private boolean QueryGPS;
	private float maxSpeed;
	private boolean trackBackForward;
	private int trackBackNearestInd;
	// Compass
	private int compassOffset;
	private int compassOffsetLand;
	private OpenStreetMapView osmView;
	protected Handler mHandlerPebble = new Handler();
	// Scroll panels
	private AbsoluteLayout scrollView;
	private int iScrollPage;
	private int iLastPage;
	private TripComputerView mTripComp;
	private boolean mReverseLandscape;
	private Vibrator vibrator;
	private int[] topIndicators = new int[2];
	private int[] topIndicatorsNav = new int[2];
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private LocationManager mLocationManager;
	private MyLocationListener locationListener;
	private MyGPSListener gpsListener;
	private MyNetworkLocationListener networkLocationListener;
	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequestLow, mLocationRequestHi;
	private TrackingService mService = null;
	private String sWaypointFiles = "";
	private boolean isTablet10;

    /**
     * Titles of the top menu items
     */
    String mTopMenuTxt[] = new String[]{"Maps", "Overlays", "Waypoints", "Places",
            "Tracks", "Pages", "Tools"

    };
	Integer mTopMenuImg[] = new Integer[]{R.drawable.ic_menu_mapmode, R.drawable.ic_menu_overlay,
			R.drawable.ic_menu_myplaces, R.drawable.ic_menu_home, R.drawable.ic_menu_forward, R.drawable.ic_menu_view,
			R.drawable.ic_menu_preferences

	};
	/**
	 * Switches between the pages
	 */
	ViewAnimator mViewAnimator;

	String MENU[][] = new String[][]{{""}, // Maps
	                                 {""}, // Overlays
	                                 {"Browse", "Collections", "Add manually", "Add by address"}, // Waypoints
	                                 {"Nearby",}, // Places
	                                 {"Browse", "Record", "Trackback", "Share", "Close", "Delete"}, // Tracks
	                                 {"Map", "Timer", "Compass", "Trip Computer", "User Manual", "Rate Maverick",
	                                  "Follow on Google+", "Settings"}, // Pages
	                                 {
	                                         "Maps Downloader", "Share Location", "Google Street View", "List Caches",
	                                         "Settings"}, // Tools
	};
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Main.this.mService = ((TrackingService.LocalBinder) service).getService();
			Main.this.mMessengerService = new Messenger(((TrackingService.LocalBinder) service).getBinder());

			// When the tracking service connects, location updates are switched on if they were
			// off. Then the track recorded so far is copied in.
			if (!QueryGPS) toggleGPS();

			mService.copyTo(currentTrack);

			tvTimer.startTimer();
			btnStartTimer.setText("Stop");
			updateAll();
			updateMainMenu();

			new ConnectService().execute(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Once the service is gone, no more messages can be sent. The track is stopped and the
			// menu and button are reset.
			mMessengerService = null;

			currentTrack.stop();
			updateAll();
			updateMainMenu();
			btnStartTimer.setText("Start");

			mService = null;
		}
	};
	private AnimThread animThread;
	private boolean bLockToBearing = false;
	protected String TargetName;
	private boolean trackIsTrackback;
	private boolean importPoints;
	protected File fExportFile;
	protected float[] accelerometer_values = null;
	protected float[] magnitude_values = null;
	protected boolean sensorReady = false;
	protected long currentTrackFileSize = -1;
	private static SensorManager mSensorManager;
	final Runnable mGoogleEarth = new Runnable() {
		public void run() {
			Tracks.startGoogleEarth(Main.this, fExportFile);
		}
	};
	private static Sensor accSensor;
	private static Sensor magSensor;
	private static Sensor barSensor;
	private static boolean mapMoved = false;
	private static final float[] Rotation = new float[16];
	private static final float[] Inclination = new float[16];
	private static final float[] orientation = new float[3];
	private static int bearing = 0;
	private static float floatBearing = 0;
	private static Animation anim, animOut;
	private float avgDirection = 0f;
	public static int dPitch;

	/**
	 * Here comes barometer
	 */
	public static float barAltitude = -999;
	private final SensorEventListener mListenerBarometer = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float presure = event.values[0];

			// Pressure updates are acted on at most once per second (1e9 ns), however often the
			// sensor fires.
			if (System.nanoTime() - iLastSensorPressure > 1000000000d) {
				barAltitude = Wrapper.SensorManager_getAltitude(presure);

				// On pages other than the map, indicator 2 lives in the trip computer. On the map
				// page it lives in the top indicators.
				if (mViewAnimator.getDisplayedChild() != PAGE_MAP) {
					if (mTripComp != null) mTripComp.updateSensor(2);
				} else {
					updateTopIndicators(2);
				}

				iLastSensorPressure = System.nanoTime();

			}
		}

	};
	protected long iLastSensorPressure;
	/**
	 * Here comes compass
	 */
	private final SensorEventListener mListenerCompass = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The values are cloned because the framework may reuse the event's array for
				// later events.
				accelerometer_values = event.values.clone();
			} else if (event.sensor
					.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magnitude_values = event.values
						.clone();
				// sensorReady is set only by magnetometer events, so the orientation is recomputed
				// once per magnetic reading, and only after both arrays exist.
				sensorReady = true;
			}

			if (magnitude_values == null || accelerometer_values == null
					|| !sensorReady)
				return;

			sensorReady = false;
			SensorManager.getRotationMatrix(Rotation, Inclination,
					accelerometer_values,
					magnitude_values);
			SensorManager.getOrientation(Rotation,
					orientation);

			floatBearing = orientation[0];

			// The azimuth comes in radians within -pi..pi, so bearing starts within -180..180. It
			// can still be negative after the offsets; Utils.normAngle is applied below.
			bearing = (int) Math.toDegrees(floatBearing);

			if (isLandscape()) { // setup correct compass
				bearing += compassOffsetLand;

				if (bearing > 360) bearing -= 360;
				if (mReverseLandscape) {
					// Reverse landscape turns the device by 180 degrees, so the bearing is
					// flipped.
					bearing -= 180;
					if (bearing < 0) bearing += 360;
				}
			} else {
				bearing += compassOffset;

				if (bearing > 360) bearing -= 360;
			}

			// smooth small changes of direction
			float newDirection = (float) bearing;

			float diff = newDirection - avgDirection;
			diff = Utils.normAngle(diff);

			// Changes under 5 degrees move only a quarter of the way, which damps jitter; larger
			// turns are taken at once. With avg 100, a reading of 104 gives 101, while a reading
			// of 120 gives 120.
			if (Math.abs(diff) < 5) {
				newDirection = avgDirection + diff / 4f;
			}

			newDirection = Utils
					.normAngle(newDirection);

			avgDirection = newDirection;

			if (animThread != null)
				animThread.setSetPoint(avgDirection);

			// show pitch
			if (System.nanoTime() - iLastSensorPitch > 100000000d) {
				if (dPitch != (int) Math.toDegrees(orientation[1])) {
					dPitch = (int) Math.toDegrees(orientation[1]);

					if (mViewAnimator.getDisplayedChild() != PAGE_MAP) {
						if (mTripComp != null) {
							mTripComp.updateSensor(9);
						}
					} else {
						updateTopIndicators(9);
					}
				}

				iLastSensorPitch = System.nanoTime();
			}
		}
	};
	protected long iLastSensorPitch;
	protected boolean bWaypointsLoaded = false;

	private class ConnectService extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// wait for the current track to finish loading (up to 60 x 500 ms)
			for (int i = 0; i < 60 && currentTrack.isLoading(); i++) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}
			}

			// copy the points recorded by the service
			for (int i = mService.getMarkedPos(); i < mService.getTrackSize(); i++) {
				TrackPoint trkpt = mService.getTrackItem(i);
				currentTrack.add(trkpt);
			}

			try {
				// Message 0 carries mMessenger as replyTo, so the service can send messages back
				// to IncomingHandler.
				Message msg = Message.obtain(null, 0);
				msg.replyTo = mMessenger;
				mMessengerService.send(msg);
			} catch (RemoteException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			osmView.invalidate();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		scaleUI = metrics.density;
		Main.isTablet = isTabletDevice(metrics);
		isTablet10 = isTabletDevice10(metrics);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mCurrentOrientation = getResources().getConfiguration().orientation;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVer = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		screenH = metrics.heightPixels;
		screenW = metrics.widthPixels;

		root = Utils.getRootFolder();

		// The decimal separator is forced to '.' whatever the locale. df5, df2 and df3 reuse these
		// symbols.
		coordFormat = new DecimalFormat("0.000000");
		DecimalFormatSymbols dfs = coordFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		coordFormat.setDecimalFormatSymbols(dfs);

		// A pattern of "00." pads to two integer digits, so 5.5 formats as "05.50000".
		df5 = new DecimalFormat("00.00000");
		df5.setDecimalFormatSymbols(dfs);

		df2 = new DecimalFormat("00.00");
		df2.setDecimalFormatSymbols(dfs);

		df3 = new DecimalFormat("00.000");
		df3.setDecimalFormatSymbols(dfs);

		mMessenger = new Messenger(new IncomingHandler());

		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

		gestureDetector = new GestureDetector(new SwipeDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		magSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		barSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addApiIfAvailable(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

		// Low power asks for updates every 5 s but accepts them as often as every 1 s. High
		// accuracy asks for 1 s.
		mLocationRequestLow = LocationRequest.create();
		mLocationRequestLow.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		mLocationRequestLow.setInterval(5000);
		mLocationRequestLow.setFastestInterval(1000);
		mLocationRequestHi = LocationRequest.create();
		mLocationRequestHi.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequestHi.setInterval(1000);
		mLocationRequestHi.setFastestInterval(1000);

		locationListener = new MyLocationListener();
		networkLocationListener = new MyNetworkLocationListener();
		gpsListener = new MyGPSListener();

		/**
		 * Get last known location from the GPS or network provider
		 */
		try {
			// Fallback order is GPS, then network, then an empty "Manual" location, so
			// mLastLocation is never null after this block.
			if (mLastLocation == null) mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (mLastLocation == null) mLastLocation = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (mLastLocation == null) mLastLocation = new Location("Manual");
		} catch (SecurityException e) {
			mLastLocation = new Location("Manual");
		} catch (Exception e) {
			e.printStackTrace();
			mLastLocation = new Location("Manual");
		}

		anim = AnimationUtils.loadAnimation(this, R.anim.slide);
		animOut = AnimationUtils.loadAnimation(this, R.anim.slideout);

		try {
			SharedPreferences settings = getSharedPreferences("PrefsFile", 0);

			String mapsrc = settings.getString("MapSource", "Mapnik");
			osmView = new OpenStreetMapView(this, new MapSource(this, mapsrc));
			osmView.setFocusableInTouchMode(true);
			osmView.setZoomLevel(settings.getInt("Zoom", 3));
			osmView.setMapScale(settings.getInt("MapScale", 1));
			// Latitude and longitude are stored as integer millionths of a degree. For example,
			// 48123456 becomes 48.123456.
			osmView.setMapCenter(settings.getInt("Latitude", 0) / 1E6, settings.getInt("Longitude", 0) / 1E6);

			osmView.setMapOverlay(new OverlaySource(this, settings.getString("OverlaySource", "None")));

			// reset my favorite maps
			mapSourcesFavorites.clear();
			overlaySourcesFavorites.clear();
			QueryGPS = settings.getBoolean("QueryGPS", true);
			maxSpeed = settings.getFloat("MaxSpeed", 0);
			currentTrack.init(root, "Maverick/tracks", settings.getString("TrackFilename", null), this);
			currentTrackBack.init(root, "Maverick/tracks", settings.getString("TrackbackFilename", null), this);
			trackBackForward = settings.getBoolean("TrackbackDirection", false);
			mapMoved = settings.getBoolean("MapMoved", false);
			sWaypointFiles = settings.getString("WPFiles", "Waypoints.kml");
			iLastPage = settings.getInt("Page", 1);

			for (int ind = 0; ind < tripIndicators.length; ind++) {
				// By default indicator slot i shows indicator i.
				tripIndicators[ind] = settings.getInt("indicator" + ind, ind);
			}
			tripPanels[0] = settings.getInt("panel0", 0);
			tripPanels[1] = settings.getInt("panel1", 1);

			topIndicators[0] = settings.getInt("topind0", 6);
			topIndicators[1] = settings.getInt("topind1", 2);
			topIndicatorsNav[0] = settings.getInt("topindnav0", 18);
			topIndicatorsNav[1] = settings.getInt("topindnav1", 19);

			TargetName = settings.getString("TargetName", "");
			// An empty stored name means there is no target. targetLocation is created only when a
			// name exists.
			if (TargetName.equals("")) TargetName = null;
			if (TargetName != null) {
				targetLocation = new Location("");
				targetLocation.setLatitude(settings.getFloat("TargetLatitude", 0f));
				targetLocation.setLongitude(settings.getFloat("TargetLongitude", 0f));
			}

			// The trackback target and nearest index are restored only when the flag was saved as
			// true.
			if (settings.getBoolean("TrackbackTarget", false)) {
				trackBackTarget = new TrackPoint();
				trackBackTarget.setLatitude(settings.getFloat("TrackbackTargetLat", 0f));
				trackBackTarget.setLongitude(settings.getFloat("TrackbackTargetLon", 0f));
				trackBackNearestInd = settings.getInt("TrackbackNearest", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The UI is set up before the intent is parsed and before waypoints and tracks are
		// reloaded.
		setupUI();

		// Parse intent
		Intent intent = getIntent();
		if (intent != null) parseIntent(intent);

		// Reload waypoints
		LoadWaypointsFirst();

		// Reload track/trackback
		reloadTrack();
		reloadTrackback();

		if (TargetName != null) {
			showTarget();
		}
	}
}
