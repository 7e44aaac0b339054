/*
 * Runs the main map screen: a ViewAnimator holds the OpenStreetMapView map and a set of info pages
 * (timer, radar, trip computer). Those views are fed by GPS and network fixes from LocationManager
 * and by fused fixes through GoogleApiClient. Every fix path ends in newLocation, which advances
 * trackback following, moves the radar and map marker and refreshes the indicators through
 * updateDataViews. Recording runs in TrackingService, which this activity binds in onResume,
 * copies points from and hears through a Messenger. Waypoints from several KML, GPX or database
 * files share one static list tagged by file index. Settings are saved in onPause and restored in
 * onCreate.
 */
package com.dornefen.maverick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.dornefen.maverick.DragableSpace.IOnPageChangedListener;
import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.GeoPoint;
import com.dornefen.maverick.util.ImageListView;
import com.dornefen.maverick.util.SunCalculator;
import com.dornefen.maverick.util.Utils;
import com.dornefen.maverick.util.Wrapper;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * Main activity. It shows the map, track recording and trackback, and takes locations from the GPS
 * and network providers and from the fused client. Track, target and unit state are static, so
 * they outlive activity recreation.
 *
 * Turns off lint's API-level check for every member of this class, so calls above the minimum SDK
 * are not flagged here.
 */
@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    static final String appName = "Maverick";
	/**
	 * Version name read from the package manager in onCreate; stays null if the lookup fails, and
	 * is shown in the action bar title while the drawer is open.
	 */
	static String appVer = null;
    /**
     * Six-decimal format whose decimal separator onCreate forces to '.', so coordinates written to
     * GPX and KML read back with Double.valueOf under any locale.
     */
    public static DecimalFormat coordFormat;
    /**
     * df2, df3 and df5 reuse coordFormat's symbols, so they also print a '.' separator; df2
     * formats the UTM and OS grid eastings and northings in setIndicator.
     */
    public static DecimalFormat df2;
    public static DecimalFormat df3;
    public static DecimalFormat df5;
    /**
     * Degrees added to the sensor pitch before indicator 9 shows it; parsed from the pitch_offset
     * preference in onResume, and left unchanged if that string does not parse.
     */
    static int pitchOffset = 0;
    public static int mCurrentOrientation;
    /**
     * Pixel size from the DisplayMetrics read in onCreate; getDefaultOrientation compares the two,
     * so 800 by 480 gives LANDSCAPE_MODE.
     */
    public static int screenW;
    public static int screenH;
    /**
     * Display density used to turn dp values into pixels, as in the 4 * scaleUI zoom label padding
     * or the track label hit box in the map touch listener.
     */
    public static float scaleUI;
    /**
     * Cached by each isLandscape() call; isTwoPanes reads this cached value, so it reflects the
     * orientation at the last call rather than asking the display again.
     */
    public static boolean isLandscape;
    /**
     * Waypoint shown in the place panel; HidePlacePanel sets it back to null, so a non-null value
     * means the panel is open for that waypoint.
     */
    public static Waypoint selectedLocation;
    public static final String tag = "maverick";
	
	/**
	 * Storage root from Utils.getRootFolder; every Maverick folder and file path is built under
	 * it, and onResume stops early when it cannot be written.
	 */
	public static File root=null;
    /**
     * Latest fix from any provider. onCreate leaves it non-null, falling back to a Location named
     * Manual at 0,0, which back2loc treats as no fix.
     */
    public static Location mLastLocation = null;
    /**
     * Heading in whole degrees last delivered by AnimThread to newCompassBearing; shown by
     * indicator 8.
     */
    public static float iLastCompass;
    public static String currentAtlas = "";
    /**
     * Speed of the latest fix in metres per second, as Location.getSpeed reports it; a distance in
     * metres divided by it gives the ETT seconds, so 3000 m at 2 m/s is 1500 s. Kept when a fix
     * has no speed.
     */
    public static float dSpeed = 0.0F;
    /**
     * Place panel; static so that the static HidePlacePanel can hide it. Replaced on every setupUI
     * run.
     */
    public static RelativeLayout LayoutPlace;

    // tracks
    public static final int TRACK = 0;
    /**
     * TRACK and TRACKBACK are compared with osmView.trackType and passed to getTrackDistance to
     * choose currentTrack or currentTrackBack.
     */
    public static final int TRACKBACK = 1;
    // MENU ITEMS TAGS
    final static int MENU_TOP_MAPS = 0;
    /**
     * Each MENU_TOP_ value is a row index into MENU, mTopMenuTxt and mTopMenuImg and a position in
     * the top drawer list, so the three arrays must keep this order.
     */
    final static int MENU_TOP_OVERLAYS = 1;
    final static int MENU_TOP_WAYPOINTS = 2;
    final static int MENU_TOP_PLACES = 3;
    final static int MENU_TOP_TRACKS = 4;
    final static int MENU_TOP_PAGES = 5;
    final static int MENU_TOP_TOOLS = 6;
    /**
     * Positions within the Waypoints row of MENU, matched against the clicked sub menu position.
     */
    private final static int MENU_WAYPOINTS_BROWSE = 0;
    private final static int MENU_WAYPOINTS_FILES = 1;
    private final static int MENU_WAYPOINTS_ADD = 2;
    private final static int MENU_WAYPOINTS_ADD_BY_SEARCH = 3;
    private final static int MENU_WAYPOINTS_SEARCH = 4;
    private final static int MENU_TOOLS_DOWNLOADER = 0;
    private final static int MENU_TOOLS_SHARE = 1;
    private final static int MENU_TOOLS_STREET_VIEW = 2;
    private final static int MENU_TOOLS_CACHES = 3;
    private final static int MENU_TOOLS_SETTINGS = 4;
    /**
     * Positions within the Pages row of MENU. Positions 1 to 3 (Timer, Compass, Trip Computer)
     * have no constant; the sub menu's default branch turns them into info page indices by
     * subtracting one.
     */
    private final static int MENU_PAGE_MAP = 0;
    private final static int MENU_PAGE_HELP = 4;
    private final static int MENU_PAGE_MARKET = 5;
    private final static int MENU_PAGE_GOOGLE = 6;
    private final static int MENU_PAGE_SETTINGS = 7;
    // Track
    private final static int MENU_TRACK_BROWSE = 0;
    /**
     * Positions within the Tracks row of MENU; updateMainMenu rewrites the text at
     * MENU_TRACK_RECORD to Start or Stop.
     */
    private final static int MENU_TRACK_RECORD = 1;
    private final static int MENU_TRACK_BACK = 2;
    private final static int MENU_TRACK_SHARE = 3;
    private final static int MENU_TRACK_CLOSE = 4;
    private final static int MENU_TRACK_DELETE = 5;
    public static boolean bLoadingTrack;
    public static Bitmap screenshot;
    public static ArrayList<HashMap<String, Location>> waypointsCollections;
    /**
     * Read in onResume; when set, the pressure listener is registered, and once a reading exists
     * indicator 2 shows barometric altitude instead of the fix altitude.
     */
    static boolean bUseBarometer;
    /**
     * Created when the class initialises and bound to that thread's looper; the waypoint loader
     * and track export threads post their finishing Runnables through it.
     */
    static final Handler mHandler = new Handler();
    public static int dSat;
    /**
     * Pitch in whole degrees from the orientation vector, refreshed at most every 100 ms by the
     * compass listener and shown, plus pitchOffset, by indicator 9.
     */
    public static int dPitch;
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Waypoints of all files in one list; each waypoint's file index (setFile) says which file
     * SaveWaypoints writes it to. LoadWaypoints clears and refills it from a background thread.
     */
    public static ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    /**
     * The recording track; loaded by LoadTrack, extended by ConnectService and by service
     * messages, and drawn by osmView.
     */
    public static Track currentTrack = new Track();
    /**
     * The track being followed back; loaded by LoadTrackBack and searched by followTrackback and
     * updateTimerData.
     */
    public static Track currentTrackBack = new Track();
    /**
     * Parsed from the track_point_1 and track_point_2 preferences in onResume.
     */
    public static int trackPointIndLeft;
    public static int trackPointIndRight;
    public static ArrayList<MapSource> mapSources = new ArrayList<MapSource>();
    /**
     * Favourite map names in drawer order. The maps list puts Download Maps... at position 0, so
     * list position n picks favourite n - 1, and More maps... sits at favourites size + 1.
     */
    public static ArrayList<String> mapSourcesFavorites = new ArrayList<String>();
    public static ArrayList<String> overlaySourcesFavorites = new ArrayList<String>();
    public static boolean isTablet = false;
    public static String sSunset = "";
    public static String sSunrise = "";
    public static String trackBackFilename;
    /**
     * Average speed of currentTrack, refreshed by updateTimerData and shown by indicator 21 and
     * the timer page.
     */
    public static double avgSpeed;
    /**
     * Distance to the current target in metres, recomputed by updateDataViews and read by
     * indicators 18 and 19.
     */
    public static double dDistance;
    // -------------------------------------------------PUBLIC STATIC VARS-----------------------------------------------
    public static int iMinTimeBetweenPts;
    /**
     * iMinTimeBetweenPts, iMinDistBetweenPts and iTrackBufferSize come from preference strings in
     * onResume, with defaults 1, 5 and 50.
     */
    public static int iMinDistBetweenPts;
    public static int iTrackBufferSize;
    /**
     * Waypoint file names; a file's position here is its index in each Waypoint, in waypointFilesR
     * and in the 300 + i menu ids. saveSettings stores them joined with '/'.
     */
    public static ArrayList<String> waypointFiles = new ArrayList<String>();
    public static String sDefWaypointsFile = "";
    /**
     * Waypoint navigation target. GoTo clears the trackback targets and startNavTrackback clears
     * this, so those two paths leave only one kind of navigation active.
     */
    public static Location targetLocation = null;
    /**
     * Trip computer indicator ids, restored from indicator0 to indicator7 with each slot
     * defaulting to its own index.
     */
    public static int[] tripIndicators = new int[8];
    public static int[] tripPanels = new int[2];
    /**
     * Unit codes parsed from preference strings; unitDistance 0 is the value startSweep treats as
     * metric.
     */
    public static int unitLoc = 0;
    public static int unitDistance = 0;
    public static int unitSpeed = 0;
    /**
     * Upper value for the speedometer; a zero preference falls back to 120, and an unparsable one
     * keeps the previous value.
     */
    public static int speedometerMax = 120;
    public static String mapLanguage = "en";
    /**
     * Copy of the trackback point currently steered to; followTrackback moves it along the track
     * and updateDataViews measures from it.
     */
    public static TrackPoint trackBackNearest = null;
    /**
     * Far end of the trackback while trackback navigation runs; null means no trackback
     * navigation. saveSettings stores whether it is set, and onCreate rebuilds it from the stored
     * coordinates.
     */
    public static TrackPoint trackBackTarget = null;
    /**
     * Trackback point reached after the same elapsed time as the current recording;
     * updateTimerData moves it.
     */
    public static TrackPoint trackBackPartnerLoc = null;
    /**
     * Index where updateTimerData resumes its search for the partner point, so each call scans on
     * from the last match instead of from the start.
     */
    public static int trackBackPartnerInd = 0;
    /**
     * Returned by getDefaultOrientation.
     */
    protected static final int PORTRAIT_MODE = 0;
    protected static final int LANDSCAPE_MODE = 1;
    /**
     * Screen indices of the info pages in mInfoSpace, used with snapToScreen and in the
     * page-changed listener.
     */
    protected static final int PAGE_TIMER = 0;
    protected static final int PAGE_COMPASS = 1;
    protected static final int PAGE_COMP = 2;
    // sensor buffers for orientation calculation
    private static final float[] grav = new float[3];
    private static final float[] mag = new float[3];
    /**
     * Rotation and Inclination are 16-element matrices filled by SensorManager.getRotationMatrix;
     * orientation receives azimuth, pitch and roll in radians from getOrientation.
     */
    private static final float[] Rotation = new float[16];
    private static final float[] Inclination = new float[16];
    private static final float[] orientation = new float[3];
    private static int bearingIdx = 0;
    private static final float[] bearingArray = new float[3];
    /**
     * Heading in whole degrees after the portrait or landscape offset, before smoothing.
     */
    private static int bearing = 0;
    /**
     * Raw azimuth in radians from orientation[0].
     */
    private static float floatBearing = 0.0F;
    private static float floatSmoothedBearing = 0.0F;
    /**
     * Barometric altitude; -999 means no reading yet, in which case indicator 2 uses the fix
     * altitude.
     */
    public static float barAltitude = -999.0F;

    // -------------------------------------------------------------------

    private RelativeLayout layoutOverlay;
    /**
     * True only for extra-large screen layouts.
     */
    private boolean isTablet10;
    /**
     * While true, the back key hides the place panel and leaves this mode instead of going back.
     */
    public boolean bDownloaderMode;
    private ArrayList<String> mMenuListArray;
    /**
     * Horizontally paged info panel holding the timer, compass and trip computer pages.
     */
    private DragableSpace mInfoSpace;
    private RelativeLayout layoutTop;
    // DISPLAY CONTROLS
    private boolean isFullscreen;
	/**
	 * Set by the compass toggle. While true the radar aligns to the travel bearing, and
	 * newCompassBearing sends headings to the map path instead of the radar.
	 */
	private boolean bLockToBearing = false;
    // <-------------------------------------------------------------------------->
    // COMPASS
    // <-------------------------------------------------------------------------->
    protected float[] accelerometer_values = null;
	/**
	 * magnitude_values and accelerometer_values hold clones of the last samples; sensorReady is
	 * set only by a magnetic sample, so the orientation is computed once per magnetic reading
	 * after both kinds have arrived.
	 */
	protected float[] magnitude_values = null;
	protected boolean sensorReady = false;
    /**
     * System.nanoTime stamps of the last pitch and pressure updates, used to throttle the two
     * listeners.
     */
    protected long iLastSensorPitch;
    protected long iLastSensorPressure;
	protected long currentTrackFileSize = -1;
    protected View timerView;
    protected View compView;
    private View radarView = null;
    /**
     * Posted through mHandler by the export thread in onContextItemSelected once fExportFile is
     * set, and hands that file to Tracks on the UI thread.
     */
    final Runnable mGoogleEarth = new Runnable() {
		public void run() {
			Tracks.startGoogleEarth(Main.this, fExportFile);
		}
	};
    /**
     * Messenger to the bound TrackingService; null while no service is connected.
     */
    protected Messenger mMessengerService;
    /**
     * Wraps an IncomingHandler; sent as replyTo when registering, so MSG_LOCATION messages from
     * the service reach this activity.
     */
    private Messenger mMessenger;
	/**
	 * onResume and startTracking bind with flags 0, so this connection only forms while
	 * TrackingService has been started and is running.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in this process, so its LocalBinder gives direct access to it as
			// well as a binder for messages.
			Main.this.mService = ((TrackingService.LocalBinder) service).getService();
			Main.this.mMessengerService = new Messenger(((TrackingService.LocalBinder) service).getBinder());

			// toggleGPS flips the flag, so it is called only when GPS querying is off, turning it
			// on for the recording.
			if (!QueryGPS) toggleGPS();

			// Takes the service's track state into currentTrack before the timer and menu show it
			// as recording.
			mService.copyTo(currentTrack);

			tvTimer.startTimer();
			btnStartTimer.setText("Stop");
			updateAll();
			updateMainMenu();

			// The remaining point copy and the client registration run in ConnectService off the
			// UI thread, as it may wait up to 30 seconds for the track to load.
			new ConnectService().execute(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Runs when the connection to a running service is lost; the track is marked stopped
			// and the UI switched back to Start.
			mMessengerService = null;

			currentTrack.stop();
			updateAll();
			updateMainMenu();
			btnStartTimer.setText("Start");

			mService = null;
		}
	};
    private TrackingService mService = null;
    protected long lastTimeBackKey = 0L;
    /**
     * Name of the waypoint target; null when there is none. Saved as an empty string and turned
     * back into null by onCreate.
     */
    protected String TargetName;
    protected double dTrackbackDistance;
    /**
     * Last info page shown; btnMenu returns to it and saveSettings stores it as Page.
     */
    private int iLastPage;
    /**
     * Page index that mScroll and mScrollBack scroll scrollView towards.
     */
    private int iScrollPage;
    protected TextView tvTrackbackName;
    protected Button btnTrackback;
    ImageButton btnBack2Loc;
    private ImageButton btnGo;
    // GPS QUERY
    private boolean QueryGPS;
    protected ImageButton btnUploadTrack;
    protected ImageButton btnDelLastTrack;
    protected ToggleButton tbCompass;
    protected TextView tvTargetName;
    protected TextView tvTargetDistance;
    protected TextView tvTargetSpeed;
    protected TextView tvTargetETT;
    private TextView tvTarget;
    private TextView tvTargetInfo1 = null;
    private TextView tvTargetInfo2 = null;
    Button btnMenu;
    /**
     * Position of the selected top drawer entry; picks the MENU row shown in the sub list and the
     * branch taken by its click handler.
     */
    protected int mTopMenu;
    /**
     * Child 0 (PAGE_MAP) is osmView and child 1 (PAGE_INFO) the inflated info pages; both are
     * added by setupUI.
     */
    ViewAnimator mViewAnimator;
    protected int iSumCompass;
    private DrawerLayout mDrawerLayout;
    /**
     * Becomes true once the drawer slides past 0.1 of its width, which also swaps the action bar
     * title.
     */
    protected boolean mDrawerOpen;
    private ActionBarDrawerToggle mDrawerToggle;
    protected File fExportFile;
    protected boolean bSmoothCompass = false;

	/**
	 * Rows are indexed by MENU_TOP_. The Maps and Overlays rows are empty placeholders because
	 * their lists are built by updateMenuListMaps and updateMenuListOverlays; the Record entry
	 * text is rewritten by updateMainMenu.
	 */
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
	/**
	 * Icons for the top drawer entries, parallel to mTopMenuTxt.
	 */
	Integer mTopMenuImg[] = new Integer[]{R.drawable.ic_menu_mapmode, R.drawable.ic_menu_overlay,
			R.drawable.ic_menu_myplaces, R.drawable.ic_menu_home, R.drawable.ic_menu_forward, R.drawable.ic_menu_view,
			R.drawable.ic_menu_preferences

	};

    /**
     * Titles of the top menu items
     */
    String mTopMenuTxt[] = new String[]{"Maps", "Overlays", "Waypoints", "Places",
            "Tracks", "Pages", "Tools"

    };
	/**
	 * Set once the first waypoint load has finished; onResume then posts mHandlerWaypointsLoaded
	 * again, so an import requested by a later intent shows its dialog.
	 */
	protected boolean bWaypointsLoaded = false;
    /**
     * Runs on the UI thread after waypoints load or on resume: redraws the map and, if an import
     * was requested, shows a dialog to pick the target file.
     */
    final Runnable mHandlerWaypointsLoaded = new Runnable() {
		public void run() {
			osmView.invalidate();
			bWaypointsLoaded = true;

			if (importPoints) {
				// Cleared before the dialog is built, so another post of this Runnable from
				// onResume does not show it again.
				importPoints = false;
				// Each line of the loaded text is one point in the form lat, lon: name. For 51.5,
				// -0.12: Home the comma is at 4 and the colon at 11, giving latitude 51.5,
				// longitude -0.12 (from 6 to 11) and name Home (from 13).
				String importText = ImportGeoPoint.loadFile();
				final String[] sa = importText.split("\n");
				final Dialog dialog = new Dialog(Main.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.import_points);
				final TextView tvImpTxt = (TextView) dialog.findViewById(R.id.TextViewImportText);
				final Spinner spWPF = (Spinner) dialog.findViewById(R.id.SpinnerWPF);

				tvImpTxt.setText("Import " + sa.length + " items to");

				// A result of -1 means no writable file, so the import button is disabled.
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
						// The spinner's adapter is over waypointFiles, so its position is the file
						// index stored in each new waypoint and checked in waypointFilesR.
						int n = spWPF.getSelectedItemPosition();
						if (waypointFilesR[n]) {
							Toast.makeText(getBaseContext(), "Files with geocaches are read only", Toast.LENGTH_SHORT)
								 .show();
						} else {
							dialog.dismiss();

							// The points are added while holding the list's monitor.
							synchronized (Main.waypoints) {
								for (int i = 0; i < sa.length; i++) {
									String line = sa[i];
									int o1 = line.indexOf(",");
									int o2 = line.indexOf(":");

									String latid, longit, name;
									try {
										latid = line.substring(0, o1);
										longit = line.substring(o1 + 2, o2);
										name = line.substring(o2 + 2, line.length());
										Waypoint wp = new Waypoint();
										// A line whose numbers do not parse, or that lacks the
										// comma or the colon, is skipped without adding a
										// waypoint. The remaining lines are still imported.
										try {
											wp.setName(name);
											wp.setLatitude(Double.valueOf(latid));
											wp.setLongitude(Double.valueOf(longit));
											wp.setFile(n);
											waypoints.add(wp);
										} catch (final NumberFormatException e) {
										}
									} catch (final IndexOutOfBoundsException e) {
									}
								}
							}
							// The map cache is rebuilt before redrawing so the new points appear,
							// and only file n is rewritten.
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
	/**
	 * Shows the point count of the trackback or the track, whichever trackIsTrackback selects.
	 */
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
	protected Handler mHandlerPebble = new Handler();
    private RadarView mRadar = null;
    /**
     * Indicator ids (the cases of setIndicator) for the two top bar fields without navigation,
     * defaulting to 6 (speed) and 2 (altitude); topIndicatorsNav serves during navigation,
     * defaulting to 18 (distance) and 19 (ETT).
     */
    private int[] topIndicators = new int[2];
    private int[] topIndicatorsNav = new int[2];
    /**
     * timeFormat is used for fixes less than a second old, dateFormat for older ones.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d @ H:mm");
    private Vibrator vibrator;
    private MyGPSListener gpsListener;
    private SatView satView;
    private float maxSpeed;
    private SQLiteDatabase database;
    /**
     * Target of the track context menu; the map touch listener opens it when a tap lands on the
     * track label above the map centre.
     */
    private View viewTrackInfo;
    /**
     * Passed back into getGpsStatus so the same object is refilled on each satellite update.
     */
    private GpsStatus myGPSstatus=null;
    /**
     * Chooses which track's size the load toasts report.
     */
    private boolean trackIsTrackback;
    /**
     * newCompassBearing forwards the heading to the trip computer only when this is 1 or 5.
     */
    private int iSens = 1;
    /**
     * From the ImportPoints intent extra; mHandlerWaypointsLoaded shows the import dialog when it
     * is set.
     */
    private boolean importPoints;
    /**
     * mLocationRequestHi and mLocationRequestLow are chosen by requestFusedLocation according to
     * QueryGPS.
     */
    private LocationRequest mLocationRequestHi;
    private LocationRequest mLocationRequestLow;
    private LinearLayout mDrawerPanel;
    private ListView mMenuList;
    private ArrayAdapter<String> mMenuListAdapter;
    private boolean bUseNetwork;
    private boolean bFusedProvider;
    private boolean bZoomButtons;
    private Button btnRenderer;
    /**
     * In reverse landscape the heading is turned by 180 degrees.
     */
    private boolean mReverseLandscape;
    /**
     * True when the trackback is followed from its first point to its last; startNavTrackback
     * makes the end nearer the user the start.
     */
    private boolean trackBackForward;
    private ImageView imgScale;
    private ImageView imgPage;
    private AbsoluteLayout scrollView;
    private AnimThread animThread;
    /**
     * Index in currentTrackBack of the point navigation steers to; stored as TrackbackNearest and
     * clamped before use, since the track may be shorter after reloading.
     */
    private int trackBackNearestInd;
    private boolean bWakeLock;
    /**
     * Degrees added to the sensor heading in portrait and landscape, from preferences with
     * defaults 0 and 90.
     */
    private int compassOffset, compassOffsetLand;
    private int mTouchDownX, mTouchDownY;
    /**
     * Time of the last touch-down on the map; a new down within 250 ms of it counts as a double
     * tap.
     */
    private long iLastTapTime;
    private ListView mMenuTop;
    private View mActionView;
    /**
     * When true the zoom buttons step the map scale instead of the zoom level.
     */
    private boolean mapScaleMode;
    protected Button btnVisibleWPS;
    private Button btnFind;
    protected Button btnStartTimer;
    protected Button btnNewTrack;
    private TextView tvPlace;
    private TextView tvPlaceDesc;

    /**
     * Waypoint file names joined with '/', as stored under WPFiles.
     */
    private String sWaypointFiles = "";
    private boolean bCompassCone;
    private Button btnMenuCtx;
    private Button btnZoomIn, btnZoomOut;
    private TextView tvZoom;
    private MyNetworkLocationListener networkLocationListener;
    private MyLocationListener locationListener;
    private LocationManager mLocationManager;
    private View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector;
    private GoogleApiClient mLocationClient;
    private RecTrackView recView;
    /**
     * Created once in onCreate and added again to the new ViewAnimator each time setupUI runs.
     */
    private OpenStreetMapView osmView;

    /**
     * Set when a long press on a zoom button jumps straight to level 3 or 14; the next click on
     * either zoom button only clears it instead of zooming.
     */
    private boolean zoomJump = false;

    protected TextView tvTimerDistance;
    protected TextView tvTimerAvgSpeed;
    protected TrackTimerView tvTimer;
	// Scroll the panels one step (at most 20 px) towards the previous page
	final Runnable mScrollBack = new Runnable() {
		public void run() {
			// The step shrinks to the gap when that is under 20 px: width 480, iScrollPage 2 and
			// scroll 490 give a gap of 10 and a step of -10, landing on 480.
			scrollView.scrollBy(-Math.min(20,
					scrollView.getScrollX() - scrollView.getWidth() * (iScrollPage - 1)), 0);
		}
	};
    private TripComputerView mTripComp;
	/**
	 * Smoothed heading in degrees, fed to AnimThread as its set point.
	 */
	private float avgDirection = 0f;
    /**
     * True once the user has panned or zoomed the map; while true, fixes move the location marker
     * but do not recentre the map. Stored as MapMoved.
     */
    private static boolean mapMoved = false;
	// Scroll the panels one step (at most 20 px) towards the next page
	final Runnable mScroll = new Runnable() {
		public void run() {
			// Width 480, iScrollPage 0 and scroll 470 give a gap of 10, so the last step is 10 px
			// and ends at 480.
			scrollView.scrollBy(Math.min(20,
					scrollView.getWidth() * (iScrollPage + 1) - scrollView.getScrollX()), 0);
		}
	};
    private TextView tvTrackName;
    /**
     * Sensors and animations are static, as is btnMark, so that the static HidePlacePanel can use
     * animOut and btnMark.
     */
    static private SensorManager mSensorManager;
    static private Sensor accSensor;
    static private Sensor magSensor;
    static private Sensor barSensor;
    static private Animation anim;
    static private Animation animOut;
    static private Button btnMark;

    /**
     * Parallel to waypointFiles: true marks a read-only file (a footprints database, or a GPX with
     * geocache entries). Rebuilt by LoadWaypoints.
     */
    private static boolean[] waypointFilesR;
    /**
     * Both sensor listeners are assigned once per instance, so the same object can be
     * registered and later unregistered.
     */
    private final SensorEventListener mListenerBarometer = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Only the first value, the pressure, is used.
			float presure = event.values[0];

			// Readings are used at most once per second (1e9 ns).
			if (System.nanoTime() - iLastSensorPressure > 1000000000d) {
				// Converted to altitude through Wrapper; the new value goes to the trip computer
				// on the info page, or to any top field showing id 2 on the map page.
				barAltitude = Wrapper.SensorManager_getAltitude(presure);

				if (mViewAnimator.getDisplayedChild() != PAGE_MAP) {
					if (mTripComp != null) mTripComp.updateSensor(2);
				} else {
					updateTopIndicators(2);
				}

				iLastSensorPressure = System.nanoTime();

			}
		}

	};
	/**
	 * Here comes compass
	 */
	private final SensorEventListener mListenerCompass = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Values are cloned because the system can reuse the event's array for later
				// events.
				accelerometer_values = event.values.clone();
			} else if (event.sensor
					.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magnitude_values = event.values
						.clone();
				// Only a magnetic sample arms the computation.
				sensorReady = true;
			}

			// Nothing is computed until both sensors have delivered at least once.
			if (magnitude_values == null || accelerometer_values == null
					|| !sensorReady)
				return;

			// Cleared so the next computation waits for the next magnetic sample.
			sensorReady = false;
			// The 16-element matrix is filled from gravity and field, and getOrientation turns it
			// into azimuth, pitch and roll in radians.
			SensorManager.getRotationMatrix(Rotation, Inclination,
					accelerometer_values,
					magnitude_values);
			SensorManager.getOrientation(Rotation,
					orientation);

			floatBearing = orientation[0];

			// The azimuth lies between -180 and 180 degrees here.
			bearing = (int) Math.toDegrees(floatBearing);

			// With the default landscape offset of 90, a raw -30 becomes 60, and in reverse
			// landscape 60 - 180 + 360 = 240.
			if (isLandscape()) { // setup correct compass
				bearing += compassOffsetLand;

				if (bearing > 360) bearing -= 360;
				if (mReverseLandscape) {
					bearing -= 180;
					if (bearing < 0) bearing += 360;
				}
			} else {
				bearing += compassOffset;

				if (bearing > 360) bearing -= 360;
			}

			// smooth small changes of direction
			float newDirection = bearing;

			// diff is normalised by Utils.normAngle before comparing.
			float diff = newDirection - avgDirection;
			diff = Utils.normAngle(diff);

			// Changes under 5 degrees move only a quarter of the way, so average 100 and reading
			// 104 give 101; larger changes are taken at once, so a 30 degree turn shows straight
			// away.
			if (Math.abs(diff) < 5) {
				newDirection = avgDirection + diff / 4f;
			}

			newDirection = Utils
					.normAngle(newDirection);

			avgDirection = newDirection;

			// AnimThread then eases the displayed heading towards this set point.
			if (animThread != null)
				animThread.setSetPoint(avgDirection);

			// show pitch
			if (System.nanoTime() - iLastSensorPitch > 100000000d) {
				// Views are refreshed only when the whole-degree pitch changes.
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

    /**
     * Child indices of mViewAnimator: PAGE_MAP is the map, PAGE_INFO the info pages.
     */
    final int PAGE_MAP = 0, PAGE_INFO = 1;

	/**
	 * Runs after the service connects: waits for currentTrack's own load, appends the service's
	 * points and registers mMessenger with the service, then redraws the map on the UI thread.
	 */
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
				// Points from the service's marked position to its end are appended one by one,
				// after the wait above, so they follow the points the load brought in.
				TrackPoint trkpt = mService.getTrackItem(i);
				currentTrack.add(trkpt);
			}

			// Registration makes the service send MSG_LOCATION to IncomingHandler; a failed send
			// is ignored, and the activity then gets no point messages.
			try {
				Message msg = Message.obtain(null, TrackingService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mMessengerService.send(msg);
			} catch (RemoteException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the redraw happens there.
			osmView.invalidate();
			super.onPostExecute(result);
		}
	}

	/**
	 * Order matters: display metrics and formats come first, then sensors and location sources,
	 * then osmView from saved settings, and only then setupUI, which adds osmView to the layout.
	 * The intent, waypoints and tracks come last since they use osmView and the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// isTablet is static and feeds theme() and setupActionBar.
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

		// All later paths, including the track folders passed to Track.init, hang off this root.
		root = Utils.getRootFolder();

		coordFormat = new DecimalFormat("0.000000");
		DecimalFormatSymbols dfs = coordFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		coordFormat.setDecimalFormatSymbols(dfs);

		df5 = new DecimalFormat("00.00000");
		df5.setDecimalFormatSymbols(dfs);

		df2 = new DecimalFormat("00.00");
		df2.setDecimalFormatSymbols(dfs);

		df3 = new DecimalFormat("00.000");
		df3.setDecimalFormatSymbols(dfs);

		// IncomingHandler is created here on the UI thread, so service messages are handled on it.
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

		// The Wearable API is added only if available; the client is connected in onResume when
		// the fused provider is enabled, and onConnected then switches location to it.
		mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addApiIfAvailable(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

		// Low power asks for a fix every 5 s and accepts one at most every 1 s; high accuracy asks
		// every 1 s. requestFusedLocation picks one by QueryGPS.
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
			// A missing permission or any other failure leaves a Location named Manual at 0,0, so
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
			SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);

			// Map source by folder name, with Mapnik as the default.
			String mapsrc = settings.getString("MapSource", "Mapnik");
			osmView = new OpenStreetMapView(this, new MapSource(this, mapsrc));
			osmView.setFocusableInTouchMode(true);
			// Zoom defaults to 3 and scale to 1.
			osmView.setZoomLevel(settings.getInt("Zoom", 3));
			osmView.setMapScale(settings.getInt("MapScale", 1));
			// The centre is stored as integer microdegrees, so 51500000 becomes 51.5.
			osmView.setMapCenter(settings.getInt("Latitude", 0) / 1E6, settings.getInt("Longitude", 0) / 1E6);

			osmView.setMapOverlay(new OverlaySource(this, settings.getString("OverlaySource", "None")));

			// reset my favorite maps
			mapSourcesFavorites.clear();
			// Favourites are cleared so that loadFavoriteMaps, reached from setupUI, reads them
			// again from their list files.
			overlaySourcesFavorites.clear();
			// QueryGPS says whether GPS updates are requested; saveSettings stores it.
			QueryGPS = settings.getBoolean("QueryGPS", true);
			maxSpeed = settings.getFloat("MaxSpeed", 0);
			// Both tracks are bound to the tracks folder and to the file names saved last time,
			// which may be null.
			currentTrack.init(root, "Maverick/tracks", settings.getString("TrackFilename", null), this);
			currentTrackBack.init(root, "Maverick/tracks", settings.getString("TrackbackFilename", null), this);
			trackBackForward = settings.getBoolean("TrackbackDirection", false);
			mapMoved = settings.getBoolean("MapMoved", false);
			sWaypointFiles = settings.getString("WPFiles", "Waypoints.kml");
			iLastPage = settings.getInt("Page", 1);

			// Each trip computer slot defaults to the indicator with its own index.
			for (int ind = 0; ind < tripIndicators.length; ind++) {
				tripIndicators[ind] = settings.getInt("indicator" + ind, ind);
			}
			tripPanels[0] = settings.getInt("panel0", 0);
			tripPanels[1] = settings.getInt("panel1", 1);

			// Defaults are speed (6) and altitude (2) without navigation, distance (18) and ETT
			// (19) with it.
			topIndicators[0] = settings.getInt("topind0", 6);
			topIndicators[1] = settings.getInt("topind1", 2);
			topIndicatorsNav[0] = settings.getInt("topindnav0", 18);
			topIndicatorsNav[1] = settings.getInt("topindnav1", 19);

			TargetName = settings.getString("TargetName", "");
			// Empty means no target; the stored coordinates are then ignored.
			if (TargetName.equals("")) TargetName = null;
			if (TargetName != null) {
				targetLocation = new Location("");
				targetLocation.setLatitude(settings.getFloat("TargetLatitude", 0f));
				targetLocation.setLongitude(settings.getFloat("TargetLongitude", 0f));
			}

			// A saved trackback navigation is rebuilt from its target coordinates and nearest
			// index; trackBackNearest itself is set again by the next followTrackback.
			if (settings.getBoolean("TrackbackTarget", false)) {
				trackBackTarget = new TrackPoint();
				trackBackTarget.setLatitude(settings.getFloat("TrackbackTargetLat", 0f));
				trackBackTarget.setLongitude(settings.getFloat("TrackbackTargetLon", 0f));
				trackBackNearestInd = settings.getInt("TrackbackNearest", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs osmView from above; setupUI adds it to the layout.
		setupUI();

		// Parse intent
		Intent intent = getIntent();
		// An import request only sets importPoints here; the dialog appears when the waypoint
		// loader finishes.
		if (intent != null) parseIntent(intent);

		// Reload waypoints
		LoadWaypointsFirst();

		// Reload track/trackback
		reloadTrack();
		// Waypoints, track and trackback all load in the background; showTarget below updates the
		// header before they finish.
		reloadTrackback();

		if (TargetName != null) {
			showTarget();
		}
	}
	
	/**
	 * Builds the SDK for the given language; on success the instance is kept in Globals.w3wSDK, on
	 * failure a short toast is shown and the stack trace printed.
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
		// The layout is rebuilt for the new orientation. removeAllViews detaches the reused
		// osmView, which could not be added to the new ViewAnimator while it still had a parent,
		// and the displayed page is restored afterwards.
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
	/**
	 * Both reloads run as AsyncTasks using the file name with extension stored in each Track.
	 */
	protected void reloadTrack() {
		new LoadTrack().execute(currentTrack.getNameExt());
	}
	protected void reloadTrackback() {
		new LoadTrackBack().execute(currentTrackBack.getNameExt());
	}
	/**
	 * Re-reads preferences on every resume so changes made in the settings screen apply, then
	 * registers the sensors, location sources and service binding that onPause releases.
	 */
	protected void onResume() {
		super.onResume();
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Preferences hold numbers as strings; if one fails to parse, the outer catch skips
			// all remaining reads in this block.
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
			// setFlags with the keep-screen-on mask sets or clears just that flag.
			getWindow().setFlags(bWakeLock ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mapLanguage = sp.getString("map_language", "en");
			try {
				speedometerMax = Integer.parseInt(sp.getString("max_speedometer", "120"));
			} catch (Exception e) {}
			if (speedometerMax == 0) speedometerMax = 120;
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
			// setPath returns true when the atlas changes, and the tile cache is then emptied.
			if (osmView.atlas.setPath(currentAtlas))
				osmView.clearTilesCache();
			} catch (Exception e) {}
		// Without a writable root: request permissions if storage access is missing, otherwise
		// finish. The early return skips all sensor and location registration.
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
		// Flags 0 bind only if the service is already running, that is while recording.
		bindService(new Intent(this, TrackingService.class), mServiceConnection,
				0);
		// One listener serves both sensors.
		mSensorManager.registerListener(mListenerCompass, magSensor,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(mListenerCompass, accSensor,
				SensorManager.SENSOR_DELAY_UI);
		// barometer sampled once per second (period in microseconds)
		if (bUseBarometer && barSensor != null)
			mSensorManager.registerListener(mListenerBarometer, barSensor,
					1000000);
		// Starts AnimThread, which eases the displayed compass towards the smoothed heading.
		startCompassAnim();
		try {
			// Network fixes are requested with no minimum interval or distance;
			// MyNetworkLocationListener decides whether to use each one.
			if (bUseNetwork)
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						networkLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the GPS provider is disabled, QueryGPS is turned off instead of lighting the
		// satellite view.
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
		// Connecting leads to onConnected, which moves location to the fused provider and drops
		// the LocationManager listeners.
		if (bFusedProvider)
			mLocationClient.connect();

		// Sunrise and sunset for today at the last location, computed by SunCalculator in the
		// current time zone and kept as text for indicators 10 and 11.
		if (mLastLocation != null) {
			 String timeZoneId = Time.getCurrentTimezone();
			 SunCalculator sunCalc = new SunCalculator(mLastLocation, timeZoneId);
			 Calendar cal = Calendar.getInstance();
	         double sunriseCalc = sunCalc.computeSunriseTime(90.8333, cal);
	         double sunsetCalc = sunCalc.computeSunsetTime(90.8333, cal);
	         sSunrise = SunCalculator.timeToString(sunriseCalc, getApplicationContext());
	         sSunset = SunCalculator.timeToString(sunsetCalc, getApplicationContext());
		}
		// Recentres only if the user has not moved the map.
		osmView.setCurrentLocation(mLastLocation, !mapMoved);
		osmView.rebuildCache();
		mapScaleMode = false;
		tvZoom.setBackgroundResource(R.drawable.zoombg);
		// Each resume starts with the place panel hidden and no selection.
		HidePlacePanel();
		// Posts the loaded-waypoints Runnable again so an import requested while the activity was
		// away can show its dialog.
		if (bWaypointsLoaded)
			mHandler.post(mHandlerWaypointsLoaded);
	}
	/**
	 * Compares the pixel sizes stored in onCreate.
	 */
	private int getDefaultOrientation()
	{
		return screenW > screenH ? LANDSCAPE_MODE : PORTRAIT_MODE;
	}
	/**
	 * Large or extra-large screen layouts count as tablets; before Honeycomb this returns false.
	 */
	@SuppressLint("NewApi")
	private boolean isTabletDevice(DisplayMetrics metrics) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
            	(size == Configuration.SCREENLAYOUT_SIZE_LARGE))
            	return true;
        }
        return false;
    }
	/**
	 * Only extra-large screen layouts count here.
	 */
	@SuppressLint("NewApi")
	private boolean isTabletDevice10(DisplayMetrics metrics) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return (size == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        }
        return false;
    } 
	/**
	 * Centres on the location, adds a waypoint there and opens its editor asking for a photo. The
	 * editor opens only if a waypoint is selected afterwards.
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
	/**
	 * Marks the map as moved by the user, so fixes stop recentring it until back2loc.
	 */
	protected void mapMoved()
	{
		mapMoved = true;
	}
	/**
	 * Shows the track name with a pencil icon, lowered 2 px, or a prompt when no track has a name,
	 * and the trackback name below it.
	 */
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
	/**
	 * Camera adds a waypoint. Back first leaves downloader mode, then returns from the info pages
	 * to the map; only on the map page does it fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_CAMERA:
			cameraButtonPressed();
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (bDownloaderMode) {
				LayoutPlace.setVisibility(View.GONE);
				bDownloaderMode = false;
				return true;
			}
			if (mViewAnimator.getDisplayedChild() != PAGE_MAP) {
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
	/**
	 * Search opens the find panel. Menu opens the drawer and then falls through to the default
	 * handling too.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			FindPanel();
			return true;
		case KeyEvent.KEYCODE_MENU:
			openDrawer(null);
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
	/**
	 * Static so waypoint deletion and track-ball events can call it; it also clears
	 * selectedLocation and restores the mark button icon.
	 */
	static void HidePlacePanel() {
		LayoutPlace.startAnimation(animOut);
		LayoutPlace.setVisibility(View.GONE);
		selectedLocation = null;
		btnMark.setBackgroundResource(R.drawable.center_menu);
	}
	/**
	 * An intent delivered to the running activity is parsed the same way as the starting one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		parseIntent(intent);
		super.onNewIntent(intent);
	}
	/**
	 * importPoints is overwritten each time, so an intent without the extra cancels a pending
	 * import. A TargetName extra sets a waypoint target from float coordinates and centres the map
	 * on it.
	 */
	void parseIntent(Intent intent) {
		importPoints = intent.getBooleanExtra("ImportPoints", false);
		if (intent.hasExtra("TargetName")) {
			TargetName = intent.getStringExtra("TargetName");
			osmView.setMapCenter(intent.getFloatExtra("TargetLatitude", 0), intent.getFloatExtra("TargetLongitude", 0));
			targetLocation = new Location("");
			targetLocation.setLatitude(intent.getFloatExtra("TargetLatitude", 0));
			targetLocation.setLongitude(intent.getFloatExtra("TargetLongitude", 0));
			showTarget();
		}
		// The query arrives already decoded (ImportGeoPoint decodes the link's name) and is
		// searched around the last location, which onCreate has set by now. A link without a name
		// brings a null query and no search.
		if (intent.getStringExtra("SearchQuery") != null)
			Find(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
					intent.getStringExtra("SearchQuery"));
	}
	/**
	 * Sets or clears the full-screen window flag without touching the others.
	 */
	private void setScreenMode(boolean fullscreen) {
		WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
		if (fullscreen)
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		this.getWindow().setAttributes(attrs);
	}
	/**
	 * Releases what onResume acquired: sensors, AnimThread, LocationManager listeners, the fused
	 * client and the service binding, unregistering from the service before unbinding. Settings
	 * are saved last if the root is writable.
	 */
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
		try 
		{
			if (mService != null) {
			}
			if (mMessengerService != null)
			{
				Message msg = Message.obtain(null, TrackingService.MSG_UNREGISTER_CLIENT);
				mMessengerService.send(msg);
			}
			// unbindService throws when nothing is bound; the catch absorbs that case.
			unbindService(mServiceConnection);
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
		if (root.canWrite())
			saveSettings();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the database only if one is open.
		if (database != null && database.isOpen())
			database.close();
	}
	void getTimerData() {
		if (mService != null) {
		}
	}
	
	/**
	 * Refreshes track labels, timer, indicators and button states; the trackback button is enabled
	 * when either track has points, delete when the track has a name, and share when it has
	 * points.
	 */
	protected void updateAll() {
		showTrackName();
		updateTimerData();
		updateDataViews();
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
	/**
	 * With no trackback loaded, Utils.liteVersion is called; otherwise btnTrackback's context menu
	 * opens through a long click. Settings are then saved and the map redrawn.
	 */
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
	 * Acts only when the current track is empty: follows a loaded trackback, or asks the user to
	 * record or load one.
	 */
	private void startTrackback() {
		if (currentTrack.size() == 0) {
			if (currentTrackBack.size() > 0)
				startNavTrackback();
			else
				Toast.makeText(this, "Please record or load a track first.", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Starts at whichever end of the trackback is nearer: with the first point 200 m away and the
	 * last 1500 m, trackBackForward is true, the nearest point is the first and the target the
	 * last, both indices starting at 0. Any waypoint target is cleared first.
	 */
	private void startNavTrackback() {
		if (mLastLocation != null && currentTrackBack.size() != 0) {
			TargetName = null;
			targetLocation = null;
			trackBackForward = false;
			TrackPoint p0 = currentTrackBack.get(0);
			TrackPoint p1 = currentTrackBack.get(currentTrackBack.size() - 1);
			trackBackForward = p0.distanceTo(mLastLocation) <= p1
					.distanceTo(mLastLocation);
			trackBackNearest = new TrackPoint(trackBackForward ? p0 : p1);
			trackBackTarget = new TrackPoint(trackBackForward ? p1 : p0);
			trackBackPartnerInd = trackBackForward ? 0 : currentTrackBack.size() - 1;
			trackBackNearestInd = trackBackForward ? 0 : currentTrackBack.size() - 1;
			showTarget();
			osmView.invalidate();
			try {
				// Runs the follow step at once so the nearest point matches the current position.
				followTrackback(mLastLocation);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			updateDataViews();
			if (btnTrackback != null) {
				// The trackback button shows the ok icon while navigating; cancelNavigation puts
				// the left arrow back.
				Drawable dr = getResources().getDrawable(R.drawable.ok);
				dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
				btnTrackback.setCompoundDrawables(dr, null, null, null);
			}
		}
	}
	/**
	 * Refreshes the recording views, then places trackBackPartnerLoc on the trackback at the same
	 * elapsed time as the current recording; osmView is redrawn when that point moves.
	 */
	protected void updateTimerData() {
		recView.newTrackPoint();
		tvTimer.update();
		tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
		avgSpeed = currentTrack.getAvgSpeed();
		tvTimerAvgSpeed.setText(Utils.speedToStr(avgSpeed, unitSpeed));
		// find the trackback point reached after the same elapsed time as the current track
		if (currentTrackBack.size() != 0) {
			// Times are in seconds: tmTrack is the recording's duration, tmTrackBack the span
			// between the trackback's first and last points.
			long curStartTime;
			long tmTrack = currentTrack.getDuration() / 1000;
			long tmTrackBack = (currentTrackBack.get(currentTrackBack
					.size() - 1).getTime() - currentTrackBack.get(0).getTime()) / 1000;
			// Once the recording lasts as long as the trackback, the partner is a copy of the far
			// end of the trackback, so later set() calls on the partner leave the track alone.
			if (tmTrack >= tmTrackBack)
				trackBackPartnerLoc = new TrackPoint(currentTrackBack
						.get(!trackBackForward ? 0 : currentTrackBack.size() - 1));
			else {
				// Time of the end where following starts: the first point going forward, the last
				// going backward.
				curStartTime = currentTrackBack.get(trackBackForward ? 0 : currentTrackBack.size() - 1).getTime();
				// Resumes from the last partner index. Going forward, tmGone is a point's time
				// minus the start; going backward it is negated, so it counts seconds back from
				// the last point. With tmTrack 600, the first point whose tmGone reaches 600
				// becomes the partner.
				int i = trackBackPartnerInd;
				// A fresh object each call, because when no partner exists yet this object itself
				// becomes trackBackPartnerLoc.
				TrackPoint l = new TrackPoint();
				try {
					while (true) {
						l.set(currentTrackBack.get(i));
						long tmGone = trackBackForward ? (l.getTime() - curStartTime) / 1000
								: -(l.getTime() - curStartTime) / 1000;
						if (tmGone >= tmTrack) {
							// The map is redrawn only when the partner index actually moves.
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
						// Reaching either end without a match leaves the partner where it was.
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
     * Without navigation the dialog edits the two general top indicators; with a target it shows
     * the target name and edits the two navigation indicators. OK stores whichever pair was shown,
     * Show centres the map on the target at zoom 14 or closer, and Cancel ends navigation.
     */
    void showTargetDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.target);
        TextView tvT = (TextView) dialog.findViewById(R.id.TextViewTarget);
        final Spinner spInd1 = (Spinner) dialog.findViewById(R.id.SpinnerInd1);
        final Spinner spInd2 = (Spinner) dialog.findViewById(R.id.SpinnerInd2);
        final Spinner spIndNav1 = (Spinner) dialog.findViewById(R.id.SpinnerIndNav1);
        final Spinner spIndNav2 = (Spinner) dialog.findViewById(R.id.SpinnerIndNav2);
        if (targetLocation == null && trackBackTarget == null)
        {
            // no navigation: show the general indicator choices
            dialog.findViewById(R.id.LinearLayoutNav).setVisibility(View.GONE);
            tvT.setVisibility(View.GONE);
            spInd1.setVisibility(View.VISIBLE);
            spInd2.setVisibility(View.VISIBLE);
            spInd1.setSelection(topIndicators[0]);
            spInd2.setSelection(topIndicators[1]);
            spIndNav1.setVisibility(View.GONE);
            spIndNav2.setVisibility(View.GONE);
        }
        else
        {
            tvT.setText(TargetName);
            spIndNav1.setVisibility(View.VISIBLE);
            spIndNav2.setVisibility(View.VISIBLE);
            spIndNav1.setSelection(topIndicatorsNav[0]);
            spIndNav2.setSelection(topIndicatorsNav[1]);
            spInd1.setVisibility(View.GONE);
            spInd2.setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.ButtonCancelNav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelNavigation();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ButtonNavShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (osmView.getZoomLevel() < 14) {
                    osmView.setZoomLevel(14);
                    showZoomLevel();
                }
                if (targetLocation != null)
                    osmView.setMapCenter(targetLocation);
                else if (trackBackTarget != null)
                    osmView.setMapCenter(trackBackTarget);
                mapMoved();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ButtonTargetOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetLocation == null && trackBackTarget == null) {
                    topIndicators[0] = spInd1.getSelectedItemPosition();
                    topIndicators[1] = spInd2.getSelectedItemPosition();
                }
                else {
                    topIndicatorsNav[0] = spIndNav1.getSelectedItemPosition();
                    topIndicatorsNav[1] = spIndNav2.getSelectedItemPosition();
                }
                updateDataViews();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Updates distance, ETT and the top indicators; on the info page it also redraws the trip
     * computer and shows speed. For a waypoint target the distance is a straight line, and the
     * watch receives it too.
     */
    private void updateDataViews(){
        if (mLastLocation == null) return;
        if (mViewAnimator.getDisplayedChild()!=PAGE_MAP)
        {
            mTripComp.invalidate();
            tvTargetSpeed.setText(Utils.speedToStr(dSpeed, unitSpeed));
        }
        if (targetLocation!=null){
            dDistance = mLastLocation.distanceTo(targetLocation);
            tvTargetDistance.setText(Utils.metersToString(dDistance, unitDistance));
            // ETT in seconds is metres divided by metres per second, so 3000 m at 2 m/s gives 1500
            // s; zero speed shows the placeholder text.
            if (dSpeed!=0)
                tvTargetETT.setText(Utils.secondsToString((long)(dDistance / dSpeed)));
            else
                tvTargetETT.setText("ETT");

            setIndicator(tvTargetInfo1, topIndicatorsNav[0]);
            setIndicator(tvTargetInfo2, topIndicatorsNav[1]);
            updateWatch(Utils.metersToString(dDistance, unitDistance));
        }
        else if (trackBackTarget!=null && trackBackNearest!=null)
        {
            // Trackback distance is the straight line to the nearest point plus what is left along
            // the track. A point's getDistance() is subtracted from the track total, so it serves
            // as its distance from the first point: forward with total 5000 m, the point at 1200 m
            // and 80 m away gives 80 + 3800 = 3880; backward, 80 + 1200 = 1280.
            dDistance = trackBackNearest.distanceTo(mLastLocation);
            try {
                double tbd = currentTrackBack.get(trackBackNearestInd).getDistance();
                dDistance+= trackBackForward ? (currentTrackBack.getDistance() - tbd) : tbd;
            } catch(Exception e) { e.printStackTrace();}

            if (mViewAnimator.getDisplayedChild()!=PAGE_MAP) {
                tvTargetDistance.setText(Utils.metersToString(dDistance, unitDistance));
                if (dSpeed != 0)
                    tvTargetETT.setText(Utils.secondsToString((long) (dDistance / dSpeed)));
                else
                    tvTargetETT.setText("ETT");
            }
            else
            {
                setIndicator(tvTargetInfo1, topIndicatorsNav[0]);
                setIndicator(tvTargetInfo2, topIndicatorsNav[1]);
            }
        }
        else {
            setIndicator(tvTargetInfo1, topIndicators[0]);
            setIndicator(tvTargetInfo2, topIndicators[1]);
        }
    }

    /**
     * Starts a new thread per call that finds the connected wearable nodes and sends the text to
     * each under the path /data, blocking on each result; the result is only logged.
     */
    private void updateWatch(final String s){
        // Without a connected client await() never returns, and a thread would pile up per fix.
        if (!mLocationClient.isConnected()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mLocationClient).await();
                for (Node node : nodes.getNodes())
                {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mLocationClient, node.getId(), "/data", s.getBytes()).await();
                    Log.i("maverick", result.toString());
                }
                Main.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            }
        }).start();
    }

    /**
     * Fills tv with indicator i: 0-1 coordinates, 2 altitude, 3 time, 4 satellites, 5 accuracy, 6
     * speed, 7 travel bearing, 8 compass, 9 pitch, 10-11 sunrise and sunset, 12-14 UTM, 15-17 OS
     * grid, 18-19 target distance and ETT, 20-21 track distance and average speed. Any other id
     * writes an empty string.
     */
    private void setIndicator(TextView tv, int i){
        if (mLastLocation == null || tv == null) return;
        String text="";
        switch (i) {
            case 0:
                text = Utils.getNiceLatitude(mLastLocation.getLatitude(), unitLoc);
                break;
            case 1:
                text = Utils.getNiceLongtitude(mLastLocation.getLongitude(), unitLoc);
                break;
            case 2:
                // Barometric altitude is used only when enabled and a reading exists, not the -999
                // marker.
                double a = bUseBarometer && barAltitude!=-999 ? barAltitude : mLastLocation.getAltitude();
                text = "\u2191 " + Utils.metersAltToString(a, unitDistance); break; //ALT
            case 3:
                // A fix younger than one second shows just the time, an older one the date and
                // time.
                if (System.currentTimeMillis() - mLastLocation.getTime() < 1000){
                    text = timeFormat.format(mLastLocation.getTime());
                }
                else
                    text = dateFormat.format(mLastLocation.getTime());
                break; //TIME
            case 4:
                text = "" + dSat; break; //SAT
            case 5:
                text = "~ " + Utils.metersToString(mLastLocation.getAccuracy(), unitDistance); break; //ACCURACY
            case 6:
                text = Utils.speedToStr(dSpeed, unitSpeed); break; //SPEED
            case 7:
                // Without a bearing in the fix a dash is shown.
                if (mLastLocation.hasBearing())
                    text = "\u25B2 " + (int)mLastLocation.getBearing() + "\u00B0";
                else
                    text = "-";
                break; //BEARING
            case 8:
                text = "\u25CA " + (int)iLastCompass + "\u00B0";
                break; //COMPASS
            case 9:
                text = "\u2195 " + (dPitch+pitchOffset) + "\u00B0";
                break; //PITCH
            case 10: text = sSunrise; break;
            case 11: text = sSunset; break;
            // UTM values come from jcoord's WGS84 LatLng; easting and northing use df2's two
            // decimals, and the zone is the longitude zone number followed by the latitude letter.
            case 12: case 13: case 14: {  // UTM
                LatLng latlng = new LatLng( mLastLocation.getLatitude(), mLastLocation.getLongitude() );
                UTMRef utm = latlng.toUTMRef();
                switch(i){
                    case 12: text = df2.format(utm.getEasting()); break; //UTM E
                    case 13: text = df2.format(utm.getNorthing()); break; //UTM N
                    case 14: text = utm.getLngZone() + " " + utm.getLatZone(); break; //UTM Letter
                }
                break;
            }
            case 15: case 16: case 17: {  //OSGB36
                    LatLng latlng = new LatLng( mLastLocation.getLatitude(), mLastLocation.getLongitude() );
                    // The datum is converted to OSGB36 before taking the OS grid reference, which
                    // is defined on that datum.
                    latlng.toOSGB36();
                    OSRef os = latlng.toOSRef();
                    switch(i){
                        case 15: text = os.toSixFigureString(); break;
                        case 16: text = df2.format(os.getEasting()); break; //OS E
                        case 17: text = df2.format(os.getNorthing()); break; //OS N
                    }
                    break;
                }
            case 18: text = Utils.metersToString(dDistance, unitDistance); break;
            case 19:
                text = (dSpeed!=0) ? Utils.secondsToString((long)(dDistance/dSpeed)):"ETT";
                break;
            case 20: text = Main.currentTrack.getDistance(unitDistance); break;
            case 21: text = Utils.speedToStr(avgSpeed, unitSpeed); break;
        }
        tv.setText(text);
    }

    /**
     * 0,0 is where the Manual fallback location sits, so the map is recentred only away from it;
     * either way the search cross is hidden.
     */
    protected void back2loc(){
        osmView.hideCross();
        if (mLastLocation.getLatitude()!=0 || mLastLocation.getLongitude()!=0)
        {
            osmView.setMapCenter(mLastLocation);
            Main.mapMoved=false;
        }
    }

	/**
	 * Gives the zoom label 4 dp of padding on every side.
	 */
	protected void showZoomLevel(){
        int padding = (int)(4 * scaleUI);
		tvZoom.setText(osmView.getZoomLevelText());
        tvZoom.setPadding(padding,padding,padding,padding);
	}

	/**
	 * Flips QueryGPS and follows it. Without location permission it requests it and switches back
	 * off. If the device has a GPS provider, LocationManager updates are added only while the
	 * fused client is disconnected, the status listener follows the flag, and the fused request
	 * switches between high accuracy and low power.
	 */
	protected void toggleGPS(){
		QueryGPS = !QueryGPS;
        satView.SetEnabledGPS(QueryGPS);
        if (!PermissionsGranted())
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            QueryGPS=false;
            satView.SetEnabledGPS(QueryGPS);
            return;
        }
		if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER)!=null){
            if (QueryGPS) {
                if (!mLocationClient.isConnected()) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
            	mLocationManager.addGpsStatusListener(gpsListener);
            }
            else {
                mLocationManager.removeUpdates(locationListener);
            	mLocationManager.removeGpsStatusListener(gpsListener);
            }
            requestFusedLocation(QueryGPS);
		}
	}

    /**
     * Registers this activity as the fused listener; a new request for the same listener replaces
     * the earlier one, so toggling only changes the priority. Nothing happens while disconnected.
     */
    private void requestFusedLocation(boolean precise)
    {
        if (mLocationClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient,
                    precise ? mLocationRequestHi : mLocationRequestLow, this);
    }

    /**
     * When GPS is off in the system settings, offers to open them; Skip turns GPS querying off if
     * it was on.
     */
    private void checkGPS(){
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
        	new AlertDialog.Builder(this).setTitle("GPS disabled").setMessage("Please enable it in the settings.")
            .setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (QueryGPS) toggleGPS();
                    }
            })
            .setNeutralButton("Settings", new DialogInterface.OnClickListener() {  
            	public void onClick(DialogInterface dialog, int whichButton) { 
            		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); 
            	} 
            }) .show();
        }
	}

    /**
     * Clears both kinds of target and resets the header to the map source name, the radar page
     * labels (present only when tvTargetName was found) and the trackback button icon.
     */
    private void cancelNavigation(){
        TargetName = null;
        targetLocation = null;
        trackBackTarget = null;
        trackBackNearest = null;
        tvTarget.setText(osmView.getMapSource().name);
        tvTarget.setCompoundDrawables(null, null, null, null);
        if (tvTargetName!=null){
            tvTargetName.setText("Waypoint");
            tvTargetDistance.setText("Distance");
            tvTargetETT.setText("ETA");
            mRadar.stopNav();
            }
        if (btnTrackback!=null){
            Drawable dr = getResources().getDrawable(R.drawable.left);
            dr.setBounds(0,0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            btnTrackback.setCompoundDrawables(dr, null, null, null);
        }
        osmView.invalidate();
        updateDataViews();
        Toast.makeText(getBaseContext(), "Navigation cancelled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Pushes the current target to the radar and the header. The header prefers a named waypoint
     * target, then the trackback, and otherwise shows the map source name.
     */
    void showTarget(){
        if(mRadar!=null){
            if (targetLocation != null){
                mRadar.setTarget(targetLocation);
                mRadar.onLocationChanged(mLastLocation, bLockToBearing);
                tvTargetName.setText(TargetName);
            }
            if (trackBackTarget != null){
                tvTargetName.setText(getString(R.string.trackback));
            }
            // A target set while the info pages show starts the sweep, as the page switch does.
            startSweep();
        }
        if (tvTarget!=null){
            if (targetLocation != null && TargetName!= null){
                tvTarget.setText("To: " + TargetName);
            }
            else if (trackBackTarget != null){
                tvTarget.setText(getString(R.string.trackback));
            }
            else {
                tvTarget.setText(osmView.getMapSource().name);
            }
        }
    }
    /** The radar sweeps while the info pages show and there is a target or a trackback point. */
    private void startSweep(){
        // Metric when unitDistance is 0.
        if (mViewAnimator.getDisplayedChild() == PAGE_INFO && (targetLocation != null || trackBackNearest != null)) {
            mRadar.setUseMetric(unitDistance == 0);
            mRadar.startSweep();
        }
    }
    /**
     * Turns the selected waypoint into the navigation target, clearing any trackback navigation,
     * then refreshes radar, header and indicators and hides the place panel.
     */
    protected void GoTo(){
    	if (selectedLocation != null)
    	{
            trackBackTarget=null;
            trackBackNearest=null;
            TargetName = selectedLocation.getName();

            targetLocation = selectedLocation.getLocation();
            osmView.invalidate();

            showTarget();

            updateDataViews();
            Main.HidePlacePanel();
    	}
    }

    /**
     * Moves trackBackNearest along the trackback for location loc. From the stored nearest index
     * it either walks past the points within 100 m of loc, or, if the start point is farther,
     * searches ahead for a closer point under 500 m. Only a found point replaces trackBackNearest
     * and the radar target.
     */
    void followTrackback(Location loc) throws IndexOutOfBoundsException {
        if (currentTrackBack.size() == 0 || trackBackTarget == null || loc == null) return;
        // Clamps the stored index, since the track may now be shorter than it.
        trackBackNearestInd = Math.min(trackBackNearestInd, currentTrackBack.size() - 1);
        // last stays the starting point for the whole search; its distance to loc is the bar later
        // points must beat.
        int i = trackBackNearestInd;
        TrackPoint last = currentTrackBack.get(i);
        TrackPoint l = new TrackPoint();
        boolean found = false;
        // 0: start, 1: following points close to the track, 2/3: searching for a closer point, 4: stop
        int mode = 0;
        // Mode 0 picks the branch, mode 1 walks nearby points, modes 2 and 3 search for a closer
        // point, and mode 4 stops.
        while (true) {
            l.set(currentTrackBack.get(i));
            double dist = l.distanceTo(loc);
            // total is the along-track distance from the start point in the direction of travel.
            double total = currentTrackBack.get(i).getDistance()
                    - currentTrackBack.get(trackBackNearestInd).getDistance();
            if (!trackBackForward)
                total = -total;
            switch (mode) {
                case 0:
                    // A start point 100 m or more away switches to search mode.
                    if (dist >= 100.0) {
                        mode = 2;
                        break;
                    }
                    mode = 1;
                    // fall through
                case 1:
                    // Each point within 100 m sets the index one step beyond it. Forward from
                    // index 5 with points 5 to 7 within 100 m and point 8 at 120 m, the loop stops
                    // at 8 with the index already 8.
                    if (dist < 100.0) {
                        trackBackNearestInd = trackBackForward ? i + 1 : i - 1;
                        found = true;
                    }
                    else
                        mode = 4;
                    break;
                case 2:
                case 3:
                    // A point closer than the start and under 500 m becomes the new nearest. The
                    // search ends once the along-track distance exceeds the start's distance to
                    // loc: with the start 400 m away, points more than 400 m further on are not
                    // examined.
                    if (dist < last.distanceTo(loc) && dist < 500.0) {
                        trackBackNearestInd = i;
                        found = true;
                        mode = 3;
                    }
                    else if (total > last.distanceTo(loc))
                        mode = 4;
                    break;
            }
            if (mode == 4) break;
            // Steps in the direction of travel and stops at either end.
            if (trackBackForward) {
                if (++i > currentTrackBack.size() - 1) break;
            }
            else if (--i < 0) break;
        }
        if (found) {
            // Clamped because i + 1 or i - 1 can step past the end of the track.
            trackBackNearestInd = Math.max(trackBackNearestInd, 0);
            trackBackNearestInd = Math.min(trackBackNearestInd, currentTrackBack.size() - 1);
            l.set(currentTrackBack.get(trackBackNearestInd));
            // l is new in each call, so it can become trackBackNearest itself when none exists
            // yet.
            if (trackBackNearest == null)
                trackBackNearest = l;
            else
                trackBackNearest.set(l);
            if (mRadar != null)
                mRadar.setTarget(l);
        }
    }

    /**
     * Common path for each accepted fix: follows the trackback first, then stores the fix, updates
     * radar and marker without recentring, and refreshes indicators. The previous speed is kept if
     * the fix has none.
     */
    private void newLocation(Location loc){
        if (loc==null) return;
        try {
            followTrackback(loc);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
		mLastLocation = loc;
        mRadar.onLocationChanged(loc, bLockToBearing);
    	osmView.setCurrentLocation(loc, false);
        if (loc.hasSpeed()) dSpeed = loc.getSpeed();
        updateDataViews();
    }

    /**
     * Reads a whole file into memory and decodes it as UTF-8; any failure is rethrown with a
     * message.
     */
    private static String getFileString(File file) throws Exception {
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1)
                os.write(buffer, 0, bytesRead);
            os.flush();
            return os.toString("UTF-8");
        } catch (Exception e) {
            throw new Exception("Problem while trying to read file", e);
        } finally {
            try {
                os.close();
                is.close();
            } catch (Exception e) { }
        }
    }

	/**
	 * Creates the waypoints folder on first run and moves an older Waypoints.kml from the Maverick
	 * folder into it, telling the user. Loading then runs on a thread, which posts
	 * mHandlerWaypointsLoaded to the UI thread when done.
	 */
	private void LoadWaypointsFirst() {

		File folder = new File( root + "/Maverick/waypoints" );
		if (!folder.exists())
		{
			folder.mkdirs();
			
			File fs = new File( root + "/Maverick/Waypoints.kml" );
			if (fs.exists())
			{
				File toFile = new File(folder, "Waypoints.kml");
				if (fs.renameTo(toFile))
				{
					new AlertDialog.Builder(this)
					.setTitle("Note")
					.setMessage("File Waypoints.kml was moved to the sdcard/Maverick/waypoints. Please move it back to sdcard/Maverick folder manually if you revert to a previous version.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}}).show(); 
				}
			}
		}
		
		Thread t = new Thread() {
            public void run() {
        		try {
					// Short pause before loading.
					sleep(50);
				} catch (InterruptedException e) {e.printStackTrace();}

            	// The saved '/'-joined list replaces waypointFiles; an empty string keeps the
            	// current list.
            	if (!sWaypointFiles.equals(""))
        			waypointFiles = new ArrayList<String>(Arrays.asList(sWaypointFiles.split("/")));
            	
        		LoadWaypoints();
            	
            	osmView.rebuildCache();

                mHandler.post(mHandlerWaypointsLoaded);
            }
        };
        t.start();
	}
	
	/**
	 * Reloads every file in waypointFiles, choosing the parser by extension; the loop index
	 * becomes each waypoint's file id. Footprints files are marked read-only, GPX files set their
	 * own flag, and other files stay writable.
	 */
	public static void LoadWaypoints() {
		waypoints.clear();
		waypointFilesR = new boolean[waypointFiles.size()];
		
		for (int i=0; i<waypointFiles.size(); i++)
		{
			waypointFilesR[i] = false;
			if (waypointFiles.get(i).endsWith(".gpx"))
			{
				LoadWaypointsGPX(waypointFiles.get(i), i);
			}
			if (waypointFiles.get(i).endsWith(".kml"))
			{
				LoadWaypointsKML(waypointFiles.get(i), i);
			}
			if (waypointFiles.get(i).endsWith(".footprints"))
			{
				LoadWaypointsFootprints(waypointFiles.get(i), i);
				waypointFilesR[i] = true;
			}
		}
	}

	/**
	 * Reads a footprints SQLite database read-only. The older location under .footprints is used
	 * when present, otherwise the one under .data/footprints, which stores photo names relative to
	 * a thumbnails folder instead of full paths. Coordinates are integer microdegrees.
	 */
	private static void LoadWaypointsFootprints(String fileName, int iFile) {
		try {
			File path = new File(root + "/.footprints/footprints.db");
			Boolean newVersion = !path.exists();
			if (newVersion)
				path = new File(root + "/.data/footprints/footprints.db");

			SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.query("footprint", null, null, null, "", null, null, null);
			if (c != null )
			{
			    while (c.moveToNext()) {
			    	Waypoint wp = new Waypoint();
			    	wp.setName(c.getString(c.getColumnIndex("name")));
			    	wp.setLatitude(c.getInt(c.getColumnIndex("latitude"))/1E6);
			    	wp.setLongitude(c.getInt(c.getColumnIndex("longitude"))/1E6);
			    	wp.setAddress(c.getString(c.getColumnIndex("addr")));
			    	if (newVersion)
			    	{
			    		wp.setPhotoPath(root + "/.data/footprints/thumbnails/" + c.getString(c.getColumnIndex("pic_name")));
			    	}
			    	else
			    		wp.setPhotoPath(c.getString(c.getColumnIndex("pic_path")));
			    	wp.setDescription(c.getString(c.getColumnIndex("comment")));
					wp.setFile(iFile);
			    	waypoints.add(wp);
			    }
				c.close();
			}
			db.close();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Line-based GPX reader: each <wpt line starts a waypoint, tags on that and following lines
	 * fill it, and </wpt> adds it. Each tag must sit with its closing tag on one line, except
	 * desc, which may span lines. position counts characters plus two per line and is kept as the
	 * waypoint's offset in the file.
	 */
	private static void LoadWaypointsGPX(String fileName, int iFile) {
		Boolean process=false;
		Boolean ro = false;
		try {
			File gpxFile = new File(root  + "/Maverick/waypoints", fileName);
			FileInputStream inFile = new FileInputStream(gpxFile);
			InputStreamReader isr = new InputStreamReader(inFile);
			BufferedReader in = new BufferedReader(isr);
			String line;
			long position=0;
	        Waypoint wp=null;

			while ((line = in.readLine()) != null) {
				if (line.contains("<wpt"))
				{
					// For <wpt lat="51.5" the value starts 5 past lat=, after the quote, and ends
					// at the next quote, searched from one past the opening quote, giving 51.5.
					int offset=line.indexOf("lat=", 0); //parse coords
					int offset2=line.indexOf('"', offset+"lat=\"".length()+1);
					String latid=line.substring(offset+5, offset2);
					offset=line.indexOf("lon=", 0);
					offset2=line.indexOf('"', offset+"lon=\"".length()+1);
					String longit=line.substring(offset+5, offset2);
					process=true;

					wp = new Waypoint();
					wp.setLatitude(Double.valueOf(latid));
					wp.setLongitude(Double.valueOf(longit));
					wp.setPosition(position);
					wp.setFile(iFile);
				}
				if (process)
				{
					if (line.contains("<name>"))
					{
						int offset=line.indexOf("<name>", 0);
						String name = line.substring(offset+"<name>".length(), line.indexOf("</name>", offset+"<name>".length()));
						wp.setName(name);
					}
					if (line.contains("<ele>"))
					{
						int offset=line.indexOf("<ele>", 0);
						String s = line.substring(offset+"<ele>".length(), line.indexOf("</ele>", offset+"<ele>".length()));
						// An unparsable elevation is stored as 0.
						try {						
							wp.setAltitude(Double.parseDouble(s));
						} catch (Exception e) {wp.setAltitude(0);}
					}
					if (line.contains("<cmt>"))
					{
						int offset=line.indexOf("<cmt>", 0);
						wp.setCmt(line.substring(offset+"<cmt>".length(), line.indexOf("</cmt>", offset+"<cmt>".length())));
					}
					if (line.contains("<sym>"))
					{
						int offset=line.indexOf("<sym>", 0);
						wp.setSym(line.substring(offset+"<sym>".length(), line.indexOf("</sym>", offset+"<sym>".length())));
					}
					if (line.contains("<type>"))
					{
						int offset=line.indexOf("<type>", 0);
						wp.setType(line.substring(offset+"<type>".length(), line.indexOf("</type>", offset+"<type>".length())));
					}
					if (line.contains("<time>"))
					{
						int offset=line.indexOf("<time>", 0);
						wp.setTime(line.substring(offset+"<time>".length(), line.indexOf("</time>", offset+"<time>".length())));
					}
					if (line.contains("<desc>")) {
						int offset = line.indexOf("<desc>", 0);
						int offset2 = line.indexOf("</desc>", offset+"<desc>".length());
						if (offset2==-1)
						{
							// description spans several lines
							String desc = line.substring(offset + "<desc>".length());
							// Following lines are joined with a newline; the closing line
							// contributes only the text before </desc>. The opening line and the
							// lines between are counted into position here, the closing line
							// below, as every other line is.
							position += line.length()+2;
							while ((line = in.readLine()) != null) {
								int offset21=line.indexOf("</desc>");
								if (offset21!=-1)
								{
									desc += "\n" + line.substring(0, offset21);
									wp.setDescription(desc);
									break;
								}
								desc += "\n" + line;
								position += line.length()+2;
							}
						}
						else
						{
							wp.setDescription(line.substring(offset + "<desc>".length(), offset2));
						}
					}
					// A geocache entry puts its cache name into the description and marks the
					// whole file read-only.
					if (line.contains("<groundspeak:name>"))
					{
						wp.setCache(true);
						ro = true;
						wp.setDescription(line.substring(line.indexOf("<groundspeak:name>", 0)+"<groundspeak:name>".length(), line.indexOf("</groundspeak:name>")));
					}
				}
				
				// The waypoint is added only at its closing tag.
				if (line.contains("</wpt>"))
				{
					waypoints.add(wp);
				}
				
				// Two characters per line are added for the line ending.
				position += line.length()+2;
			}
			inFile.close();
			in.close();
			isr.close();
		} catch (IOException e) {	
		} catch (Exception e) {e.printStackTrace();}
		// Set even when reading failed, which leaves the file writable unless a geocache was seen.
		waypointFilesR[iFile] = ro;
	}

	/**
	 * KML reader. When the default Waypoints.kml does not exist and nothing is loaded yet, three
	 * sample waypoints are added in memory. Otherwise the whole file is scanned placemark by
	 * placemark; tags are looked up from the placemark start, and description and address count
	 * only if they begin before its closing tag.
	 */
	private static void LoadWaypointsKML(String fileName, int iFile) {
		try {
			File kmlFile = new File(root + "/Maverick/waypoints", fileName);
			if (!kmlFile.exists() && fileName.equals("Waypoints.kml") && waypoints.size()== 0) {
				// default sample waypoints
				Waypoint wp = new Waypoint("Opera House");
				wp.setDescription("Sydney, Australia");
				wp.setFile(iFile);
				wp.setCache(false);
				wp.setLatLon(-33.85687, 151.215);
				waypoints.add(wp);
				
				Waypoint wp1 = new Waypoint("Egyptian Pyramids");
				wp1.setDescription("Switch map to satellite view");
				wp1.setFile(iFile);
				wp1.setCache(false);
				wp1.setLatLon(29.975885, 31.131166);
				waypoints.add(wp1);

				Waypoint wp2 = new Waypoint("Eiffel Tower");
				wp2.setDescription("Paris, France");
				wp2.setFile(iFile);
				wp2.setCache(false);
				wp2.setLatLon(48.858398, 2.29462);
				waypoints.add(wp2);
			} else {
				String content = getFileString(kmlFile);
				int nPlacemark = 0;

				while (true) {
					nPlacemark = content.indexOf("<Placemark", nPlacemark);
					if (nPlacemark == -1)
						break;
					// Moves past the tag just found so the next search finds the following
					// placemark.
					nPlacemark += 3;
					int ePlacemark = content.indexOf("</Placemark>",
							nPlacemark);

					int offset = content.indexOf("<name>", nPlacemark);
					String sName = content.substring(offset
							+ "<name>".length(), content.indexOf("</name>",
							offset + "<name>".length()));
					sName = stripTags(sName);

					String sDesc = "";
					String sWeb = null;
					String sPhone = null;
					offset = content.indexOf("<description>", nPlacemark);
					if (offset != -1 && offset < ePlacemark) {
						sDesc = content.substring(offset
								+ "<description>".length(), content.indexOf(
								"</description>",
								offset + "<name>".length()));
						sDesc = stripTags(sDesc);
						if (sDesc.startsWith("http://")) {
							sDesc = sDesc.substring("http://".length());
							int p = sDesc.indexOf('\r');
							if (p==-1)
								p = sDesc.indexOf(' ');
							sWeb = sDesc.substring(0, p>-1 ? p : sDesc.length());
							if (p>-1)
								sDesc = sDesc.substring(p+1);
						}
						
						if (sDesc.startsWith("+")) {
							int p = sDesc.indexOf('\r');
							sPhone = sDesc.substring(0, p>-1 ? p : sDesc.length());
							if (p>-1)
								sDesc = sDesc.substring(p+1);

						}

					}
	
					String sAddr = "";
					offset = content.indexOf("<address>", nPlacemark);
					if (offset != -1 && offset < ePlacemark) {
						sAddr = stripTags(content.substring(offset
								+ "<address>".length(), content.indexOf(
								"</address>",
								offset + "<address>".length())));
					}

					offset = content.indexOf("<coordinates>", nPlacemark);
					String sLoc = content
							.substring(offset + "<coordinates>".length(),
									content.indexOf("</coordinates>", offset
											+ "<coordinates>".length()));
					// KML orders coordinates longitude, latitude, altitude: 151.215,-33.85687,0
					// gives latitude -33.85687, longitude 151.215, altitude 0.
					String[] aLoc = TextUtils.split(sLoc, ",");

					Waypoint wp = new Waypoint(sName);
					wp.setDescription(sDesc);
					wp.setFile(iFile);
					wp.setCache(false);
					wp.setPhone(sPhone);
					wp.setWeb(sWeb);
					wp.setAddress(sAddr);
					if (aLoc.length >= 2) {
						wp.setLatLon(Double.valueOf(aLoc[1]),
								Double.valueOf(aLoc[0]));
						if (aLoc.length == 3)
							wp.setAltitude(Double.valueOf(aLoc[2]));
					}
					waypoints.add(wp);
				}
			}
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Escapes &, double and single quotes for XML output; & is replaced first so the new entities
	 * are not escaped again.
	 */
	protected static String escapeTags(String v)
	{
		return v.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&#039;");
	}
	
	/**
	 * Decodes the basic entities, then, only for CDATA text, turns <br/> into newlines, drops the
	 * CDATA markers and a few entities and removes everything between < and >, so
	 * <![CDATA[<b>Hi</b> there]]> becomes Hi there. Other text is returned decoded but otherwise
	 * unchanged; on an exception the input is returned as given.
	 */
	protected static String stripTags(String s) {
	    StringBuilder res=new StringBuilder();
	    String v = s;
	    v = v.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
	    		.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&#039;", "'");

	    try {
	    
	    int n=0;
	    String CR = "<br/>";
	    String nbspEntity = "&#160;";
	    String spaceEntity = "&#32;";
	    
	    if (v.startsWith("<![CDATA[")) {
	    	v = v.replace(CR, "\n").replace("<![CDATA[", "").replace("]]>", "").replace(nbspEntity, " ").replace(spaceEntity, " ").replace("&raquo;", "").replace("&euro;", "\u20ac");
	    	
			for(int i=0; i<v.length(); i++){
		        if (v.charAt(i) == '<')  n++;
		        else if (v.charAt(i) == '>')  n--;
		            else if (n==0) res.append(v.charAt(i));
		    }
	    }else
	    {
			res.append(v);
	    }
	    s = res.toString();
	    } catch (Exception e) {}
		return s;
	}

	/**
	 * Chooses the writer by extension, ignoring case; other files, such as footprints, are left
	 * alone and report true.
	 */
	public static boolean SaveWaypoints(int iFile) {
		boolean result = true;
		String sF=waypointFiles.get(iFile);
		if (sF.toLowerCase().endsWith(".kml"))
			result = SaveWaypointsKML(iFile);
		if (sF.toLowerCase().endsWith(".gpx"))
			result = SaveWaypointsGPX(iFile);
		return result;
	}
	
	/**
	 * Rewrites the whole GPX file from memory with only the waypoints whose file index is iFile; a
	 * read-only file or an unwritable root returns false.
	 */
	private static boolean SaveWaypointsGPX(int iFile) {
		boolean result = false;

		if (waypointFilesR[iFile]) //file is read-only
			return false;
		
		try {
			if (root.canWrite()) {
				File gpxFile = new File(root + "/Maverick/waypoints", waypointFiles.get(iFile));
				BufferedWriter out = new BufferedWriter(new FileWriter(gpxFile));
				String Tab = "\t";
				
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r");
				out.write("<gpx version=\"1.0\" creator=\"Maverick - http://www.mapvendor.example\" "+
						"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
				out.write("<name>"+waypointFiles.get(iFile).replace(".gpx", "")+"</name>\n");

				if (waypoints.size()>0)
					for (Waypoint wp: waypoints) {
						if (wp.getFile()==iFile)
						{
							out.write("<wpt lat=\"" + coordFormat.format(wp.getLatitude()) + "\" lon=\"" + coordFormat.format(wp.getLongitude()) + "\">\n");
							// Zero altitude is left out.
							if (wp.getAltitude()!=0)
									out.write(Tab+"<ele>"+ wp.getAltitude() +"</ele>\n");
							if (wp.getTime() != null)
								out.write(Tab+"<time>"+ wp.getTime() +"</time>\n");
							out.write(Tab+"<name>"+ wp.getName() +"</name>\n");
							if (wp.getCmt()!=null)
								out.write(Tab+"<cmt>"+ wp.getCmt() +"</cmt>\n");
							// Web and phone prefixes are written ahead of the description text.
							if (!wp.getDescription().equals(""))
								out.write(Tab+"<desc>"+ wp.getWebKML() + wp.getPhoneKML() +  wp.getDescription()+"</desc>\n");
							if (wp.getSym()!=null)
								out.write(Tab+"<sym>"+ wp.getSym()+"</sym>\n");
							if (wp.getType()!=null)
								out.write(Tab+"<type>"+ wp.getType()+"</type>\n");
							out.write("</wpt>\n");
						}
					}

				out.write("</gpx>\n");
				out.close();
				result = true;
			}
		}catch (IOException e) {}
		return result;
	}

	/**
	 * Rewrites the KML file with a fixed header and each waypoint of this file in its own writeKML
	 * form; returns false if the root is not writable or writing fails.
	 */
	public static boolean SaveWaypointsKML(int iFile) {
		boolean result=false;
		try {
			if (root.canWrite()) {

				// Write waypoints
				File kmlFile = new File(root + "/Maverick/waypoints", waypointFiles.get(iFile));
				FileWriter kmlWriter = new FileWriter(kmlFile);
				BufferedWriter out = new BufferedWriter(kmlWriter);

				String CR = "\r";
				String Tab = "\t";

				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r");
				out.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">\r");
				out.write("<Document>" + CR);
				out.write(Tab + "<name>Waypoints.kml</name>" + CR);
				out.write(Tab + "<Folder>" + CR);
				out.write(Tab + Tab + "<name>Maverick</name>" + CR);
				out.write(Tab + Tab + "<open>1</open>" + CR);

				for (Waypoint wp : waypoints) {
					if (wp.getFile()==iFile)
						out.write(wp.writeKML(coordFormat));
				}

				out.write(Tab + "</Folder>" + CR);
				out.write("</Document>" + CR);
				out.write("</kml>" + CR);
				out.close();
				
				result = true;
			}
		} catch (IOException e) {}
		return result;
	}
	
	protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	/**
	 * Writes the state that onCreate reads back, under the same keys. Target coordinates are
	 * stored as floats, and as -1 when absent.
	 */
	private void saveSettings()
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Zoom", osmView.getZoomLevel());
		editor.putInt("MapScale", osmView.getMapScale());
		GeoPoint p = osmView.getMapCenter();
		editor.putInt("Latitude",  p.getLatitudeE6());
		editor.putInt("Longitude", p.getLongitudeE6());
		editor.putString("MapSource", osmView.getMapSource().folder);
		editor.putString("OverlaySource", osmView.getOverlaySource().folder);
		
		editor.putBoolean("QueryGPS", QueryGPS);
		editor.putBoolean("MapMoved", mapMoved);
		editor.putBoolean("ImportPoints", importPoints);

		editor.putString("TrackFilename", currentTrack.getNameExt());
		editor.putString("TrackbackFilename", currentTrackBack.getNameExt());

		editor.putBoolean("TrackbackTarget", trackBackTarget != null);
		editor.putBoolean("TrackbackDirection", trackBackForward);
		editor.putInt("TrackbackNearest", trackBackNearestInd);
		editor.putFloat("TrackbackTargetLat", (float) (trackBackTarget != null ? trackBackTarget.getLatitude() : -1d));
		editor.putFloat("TrackbackTargetLon", (float) (trackBackTarget != null ? trackBackTarget.getLongitude() : -1d));

		if (mTripComp != null) {
			for (int ind=0; ind<8; ind++)
				editor.putInt("indicator"+ind, mTripComp.indicators[ind]);
			editor.putInt("panel0", mTripComp.panels[0]);
			editor.putInt("panel1", mTripComp.panels[1]);
		}

		editor.putInt("topind0", topIndicators[0]);
		editor.putInt("topind1", topIndicators[1]);
		editor.putInt("topindnav0", topIndicatorsNav[0]);
		editor.putInt("topindnav1", topIndicatorsNav[1]);

		editor.putInt("Page", iLastPage);
		editor.putString("TargetName", TargetName != null ? TargetName : "");
		editor.putFloat("TargetLatitude", (float) (targetLocation != null ? targetLocation.getLatitude() : -1d));
		editor.putFloat("TargetLongitude", (float) (targetLocation != null ? targetLocation.getLongitude() : -1d));

		// Joins file names with '/': Waypoints.kml and trip.gpx become Waypoints.kml/trip.gpx.
		sWaypointFiles="";
		for (int i=0; i<waypointFiles.size(); i++)
			sWaypointFiles = (i>0 ? sWaypointFiles+"/" : "")+waypointFiles.get(i);
		editor.putString("WPFiles", sWaypointFiles);

		// Commit the edits!
		editor.commit();
		
	}
	
	/**
	 * Shows the place panel as the downloader prompt; the back key leaves this mode.
	 */
	private void startDownloader()
	{
		bDownloaderMode = true;
		Main.LayoutPlace.setVisibility(View.VISIBLE);
		tvPlace.setText("Map Downloader");
		tvPlaceDesc.setText("Drag finger to select area");
	}

	/**
	 * Full screen is dropped while the menu shows and restored in onOptionsMenuClosed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// disable fullscreen
		if (isFullscreen) {
			setScreenMode(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * If setupUI found no header views, they are taken from the target action view on first
	 * creation, filled, and made to open the target dialog on click.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);

		if (tvTarget == null) {
			mActionView = MenuItemCompat.getActionView(menu.findItem(R.id.cmd_target));
			tvTarget = (TextView) mActionView.findViewById(R.id.tvTargetMain);
			tvTargetInfo1 = (TextView) mActionView.findViewById(R.id.tvTargetInfo2);
			tvTargetInfo2 = (TextView) mActionView.findViewById(R.id.tvTargetInfo1);
			showTarget();
			setIndicator(tvTargetInfo1, topIndicators[0]);
			setIndicator(tvTargetInfo2, topIndicators[1]);
			mActionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTargetDialog();
				}
			});
		}
		return true;
	}
	
	public void onOptionsMenuClosed(Menu menu)
	{
		// enable fullscreen
		if (isFullscreen) {
			setScreenMode(true);
		}
		if (!isTablet)
			osmView.setDrawLocation(true);
		super.onOptionsMenuClosed(menu);
	}

    /**
     * The drawer toggle handles the home button first; the rest map menu ids to actions. Page
     * items first open the info pages from the map, then snap to the page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (!isTablet)
            osmView.setDrawLocation(true);

        switch (item.getItemId()) {
            case android.R.id.home:
                btnMenu.performClick();
            break;
            // Offers the system settings if GPS is off, turns GPS querying on and recentres.
            case R.id.cmd_mylocation:
                checkGPS();
                if (!QueryGPS)
                    toggleGPS();
                back2loc();
            break;
            case R.id.cmd_settings:
                openSettings();
            break;
            case R.id.cmd_help:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help.example/docs")));
            break;
            case R.id.cmd_maps:
                btnRenderer.performLongClick();
            break;
            case R.id.cmd_rate_maverick:
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.dornefen.maverick.lite")));
            break;
            case R.id.cmd_google_plus:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://plus.google.com/100000000000000000000")));

            break;
            case R.id.cmd_tool_downloader:
                startDownloader();
            break;
            case R.id.cmd_track_start:
                startStopTimer();
            break;
            case R.id.cmd_track_upload:
                Tracks.uploadTrack(this, currentTrack.getNameExt());
            break;
            case R.id.cmd_track_delete:
                deleteLastTrack();
            break;
            case R.id.cmd_track_new:
                clearTrack();
            break;
            case R.id.cmd_page_timer:
                if (mViewAnimator.getDisplayedChild() == PAGE_MAP)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(PAGE_TIMER);
            break;
            case R.id.cmd_page_compass:
                if (mViewAnimator.getDisplayedChild() == PAGE_MAP)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(PAGE_COMPASS);
            break;
            case R.id.cmd_page_trip:
                if (mViewAnimator.getDisplayedChild() == PAGE_MAP)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(PAGE_COMP);
            break;
            case R.id.cmd_page_map:
                if (mViewAnimator.getDisplayedChild() != PAGE_MAP)
                    btnMenu.performClick();
            break;
            case R.id.cmd_page_waypoints:
                startActivity(new Intent(this, WaypointFiles.class));
            break;
            case R.id.cmd_share:
                shareLocation();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes position, zoom and map folder to SharePlace; does nothing without a location.
     */
    private void shareLocation() {
        if (mLastLocation != null) {
            Intent i = new Intent(this, SharePlace.class);
            i.putExtra("Lat", mLastLocation.getLatitude());
            i.putExtra("Lon", mLastLocation.getLongitude());
            i.putExtra("Zoom", osmView.getZoomLevel());
            i.putExtra("MapType",
                    osmView.getMapSource().folder);
            i.putExtra("Map", true);
            startActivity(i);
        }
    }

    /**
     * Builds the context menu for whichever view was long-pressed. Ids 36 to 39 share the track,
     * 46 to 49 the trackback, 300 + i adds to waypoint file i, and 1000 + i selects favourite map
     * i. A long press on a zoom button adds no items and jumps the zoom instead.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.equals(btnUploadTrack)) {
            menu.setHeaderTitle(getString(R.string.track));
            menu.add(0, 37, 0, R.string.send_as_file);
            menu.add(0, 39, 0, R.string.openin);
            menu.add(0, 38, 0, R.string.play_in_earth);
            menu.add(0, 36, 0, R.string.upload);
        }

        // The track info view shows the track menu when the map's track is the recording,
        // otherwise the trackback menu.
        boolean isTrackBk = false;
        if (v.equals(viewTrackInfo)) {
            if (osmView.trackType == TRACK) {
                menu.setHeaderTitle(getString(R.string.track) + "\n"
                        + currentTrack.getName());
                menu.add(
                        0,
                        32,
                        0,
                        R.string.trackback);
                SubMenu sub = menu.addSubMenu(0, 0, 0, getString(R.string.share));
                sub.add(0, 37, 0, R.string.send_as_file);
                sub.add(0, 39, 0, R.string.openin);
                sub.add(0, 38, 0, R.string.play_in_earth);
                sub.add(0, 36, 0, R.string.upload);

                sub = menu.addSubMenu(0, 0, 0, getString(R.string.crop));
                sub.add(0, 52, 0, R.string.delete_from_start);
                sub.add(0, 53, 0, R.string.delete_to_end);
                menu.add(0, R.id.cmd_track_new, 0, R.string.close);
                menu.add(0, 51, 0, R.string.delete);
            } else
                isTrackBk = true;
        }

        if (v.equals(btnTrackback) || isTrackBk) {
            menu.setHeaderTitle(getString(R.string.trackback) + "\n"
                    + currentTrackBack.getName());

            if (trackBackTarget != null) {
                menu.add(0, 34, 0, "Stop");
                menu.add(0, 31, 0, "Reverse");

                // Nearest point needs a point picked on the map, so it is offered only from the
                // track info view.
                if (!v.equals(btnTrackback))
                    menu.add(0, 35, 0, "Nearest point");
            } else
                menu.add(0, 33, 0, "Start");

            SubMenu sub = menu.addSubMenu(0, 0, 0, getString(R.string.share));
            sub.add(0, 47, 0, R.string.send_as_file);
            sub.add(0, 49, 0, R.string.openin);
            sub.add(0, 48, 0, R.string.play_in_earth);
            sub.add(0, 46, 0, R.string.upload);

            menu.add(0, 30, 0, R.string.close);

        }

        if (v.equals(osmView)) {
            String s = Utils.getNiceLocation(
                    osmView.getMapCenterLatitudeE6() / 1E6,
                    osmView.getMapCenterLongitudeE6() / 1E6, ",", unitLoc);
            if (mLastLocation != null) {
                Location loc = new Location("Target");
                loc.setLatitude(osmView.getMapCenterLatitudeE6() / 1E6);
                loc.setLongitude(osmView.getMapCenterLongitudeE6() / 1E6);
                s = Utils.metersToString(loc.distanceTo(mLastLocation),
                        unitDistance) + " away \n" + s;

            }
            menu.setHeaderTitle(s);

            SubMenu sub = menu.addSubMenu(0, 0, 0, getString(R.string.findnearest));
            sub.add(0, 22, 0, "Address");
            sub.add(0, 57, 0, "Places");
            sub.add(0, 56, 0, "Waypoints");
            menu.add(0, 20, 0, R.string.share_location);
            menu.add(0, 24, 0, R.string.goto2);
            menu.add(0, 27, 0, R.string.openin);
            menu.add(0, 25, 0,R.string.imhere);

            menu.add(0, 54, 0, R.string.street_view);

            // With several writable files a submenu lists only those.
            if (Main.getCurrentWaypointsFile() == -2) {
                SubMenu addMenu = menu.addSubMenu(0, 0, 0,getString(R.string.addwaypoint));
                for (int i = 0; i < waypointFiles.size(); i++)
                    if (!waypointFilesR[i])
                        addMenu.add(0, 300 + i, 0, waypointFiles.get(i));
            } else
                menu.add(0, 21, 0, R.string.addwaypoint);
        }
        // Only while fewer than 10 waypoints exist, the same limit addLocation applies.
        if (v.equals(btnMark) && Main.getCurrentWaypointsFile() == -2 && Main.waypoints.size() < 10) { // addLocation with several writable files
            menu.setHeaderTitle(R.string.addwaypoint);
            for (int i = 0; i < waypointFiles.size(); i++)
                if (!waypointFilesR[i])
                    menu.add(0, 300 + i, 0, waypointFiles.get(i));
        }
        // The favourite maps; the default branch of onContextItemSelected picks id - 1000.
        if (v.equals(btnRenderer)) {
            menu.setHeaderTitle(R.string.maps);
            for (int i = 0; i < mapSourcesFavorites.size(); i++)
                menu.add(0, 1000 + i, 0, mapSourcesFavorites.get(i));
        }
        if (v.equals(LayoutPlace) && selectedLocation != null) {
            menu.setHeaderTitle(selectedLocation.getName());
            if (osmView.getZoomLevel() < 14)
                menu.add(0, 13, 0, R.string.zoomin);
            menu.add(0, 12, 0,R.string.edit);
            menu.add(0, 10, 0, R.string.share_location);

            SubMenu sub = menu.addSubMenu(0, 0, 0, getString(R.string.findnearest));
            sub.add(0, 23, 0, "Address");
            sub.add(0, 59, 0, "Places");
            sub.add(0, 58, 0, "Waypoints");


            menu.add(0, 28, 0, R.string.openin);
            menu.add(0, 55, 0, R.string.street_view);

            menu.add(0, 11, 0, R.string.delete);
        }
        // A long press on zoom out jumps to level 3 and on zoom in to 14; zoomJump then makes the
        // following click do nothing.
        if (v.equals(btnZoomOut) && osmView.getZoomLevel() > 3) {
            vibrateTouch();
            osmView.setZoomLevel(3);
            showZoomLevel();
            zoomJump = true;
        }
        if (v.equals(btnZoomIn) && osmView.getZoomLevel() < 14) {
            vibrateTouch();
            osmView.setZoomLevel(14);
            showZoomLevel();
            zoomJump = true;
        }
    }

    /**
     * Dispatches the context item ids built in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 46:
                Tracks.uploadTrack(this, currentTrackBack.getNameExt());
            break;
            case 47:
                Tracks.sendTrack(this, currentTrackBack.getNameExt());
            break;
            case 48:
            case 38: // play in earth
                // The track is converted off the UI thread; id 38 picks the track and 48 the
                // trackback, and mGoogleEarth is posted once fExportFile is ready.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        String name;
                        if (item.getItemId() == 38)
                            name = currentTrack.getName();
                        else
                            name = currentTrackBack.getName();
                        fExportFile = Utils.convertTrack(root + "/Maverick/tracks/" + name + ".gpx", name,
                                1, new File(root + "/Maverick/export/"));
                        mHandler.post(mGoogleEarth);
                    }
                };
                thread.start();
            break;
            case 39:
            case 49:
                Tracks.openIn(this,
                        item.getItemId() == 39 ? currentTrack.getNameExt()
                                : currentTrackBack.getNameExt());
            break;
            case 36:
                Tracks.uploadTrack(this, currentTrack.getNameExt());
            break;
            case 37:
                Tracks.sendTrack(this, currentTrack.getNameExt());
            break;
            case 32: // trackback
                Utils.liteVersion(this);
            break;
            case 33: // start navigation
                startNavTrackback();
            break;
            case 34: // stop navigation
                cancelNavigation();

            break;
            case 35: // nearest point
                // Steers to the track point the map has picked.
                trackBackNearestInd = osmView.getTrackPointIndex();
                trackBackNearest = new TrackPoint(
                        currentTrackBack.get(trackBackNearestInd));
                osmView.invalidate();
            break;
            case 30: // close
                closeTrackback();
            break;
            case R.id.cmd_track_new: // close
                clearTrack();
            break;
            case 31: // reverse
                reverseTrackback();
            break;
            case 28: // openin
                try {
                    if (selectedLocation != null) {
                        // The geo URI repeats the coordinates in q with the name in brackets, so
                        // the receiving app can label the point.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:"
                                        + selectedLocation.getLatitude()
                                        + ","
                                        + selectedLocation.getLongitude()
                                        + "?q="
                                        + selectedLocation.getLatitude()
                                        + ","
                                        + selectedLocation.getLongitude()
                                        + "("
                                        + selectedLocation.getName()
                                        + ")"));
                        startActivity(myIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this,
                            "No handler for <geo> intent (Google Maps, etc)",
                            Toast.LENGTH_LONG).show();
                }
            break;
            case 27: // openin
                try {
                    // The map centre is opened one zoom level higher.
                    Intent myIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:"
                                    + osmView.getMapCenterLatitudeE6() / 1E6
                                    + ","
                                    + osmView.getMapCenterLongitudeE6() / 1E6
                                    + "?z="
                                    + (osmView.getZoomLevel() + 1)));

                    startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this,
                            "No handler for <geo> intent (Google Maps, etc)",
                            Toast.LENGTH_LONG).show();
                }
            break;
            case 26:
            break;
            case 25:
                // Sets the last location by hand to the map centre, with altitude and speed
                // zeroed.
                if (mLastLocation == null)
                    mLastLocation = new Location("Manual");
                mLastLocation
                        .setLatitude(osmView.getMapCenterLatitudeE6() / 1E6);
                mLastLocation
                        .setLongitude(osmView.getMapCenterLongitudeE6() / 1E6);
                mLastLocation.setAltitude(0);
                mLastLocation.setSpeed(0);
                updateDataViews();

                osmView.setCurrentLocation(osmView.getMapCenterLatitudeE6() / 1E6,
                        osmView.getMapCenterLongitudeE6() / 1E6, false);
            break;
            case 24: // Goto
                // A manual target at the map centre; an existing selection is reused and moved.
                if (selectedLocation == null)
                    selectedLocation = new Waypoint("Manual target");
                selectedLocation
                        .setLatitude(osmView.getMapCenterLatitudeE6() / 1E6);
                selectedLocation
                        .setLongitude(osmView.getMapCenterLongitudeE6() / 1E6);
                GoTo();
            break;
            case 23: // find near selected place
                Find(selectedLocation.getLatitude(),
                        selectedLocation.getLongitude(), "");
            break;
            case 22: // find near map center
                Find(osmView.getMapCenterLatitudeE6() / 1E6,
                        osmView.getMapCenterLongitudeE6() / 1E6, "");
            break;
            case 21: // add waypoint
                addLocation();
            break;

            case 20: // share location center
                Intent i = new Intent(this, SharePlace.class);
                i.putExtra("Lat",
                        osmView.getMapCenterLatitudeE6() / 1E6);
                i.putExtra("Lon",
                        osmView.getMapCenterLongitudeE6() / 1E6);
                i.putExtra("Zoom",
                        osmView.getZoomLevel());
                i.putExtra("MapType",
                        osmView.getMapSource().folder);
                i.putExtra("Map", true);
                startActivity(i);
            break;
            case 13: // selected wp zoom in
                if (osmView.getZoomLevel() < 14) {
                    osmView.setZoomLevel(14);
                    showZoomLevel();
                }
                osmView.setMapCenter(selectedLocation);
                mapMoved();
            break;
            case 10: // share selected location
                Intent ii = new Intent(this, SharePlace.class);
                ii.putExtra("Lat", selectedLocation.getLatitude());
                ii.putExtra("Lon", selectedLocation.getLongitude());
                ii.putExtra("Alt", selectedLocation.getAltitude());
                ii.putExtra("Name", selectedLocation.getName());
                ii.putExtra("Zoom",
                        osmView.getZoomLevel());
                ii.putExtra("MapType",
                        osmView.getMapSource().folder);
                startActivity(ii);

            break;
            case 11: // delete selected waypoint

                if (selectedLocation != null)
                    new AlertDialog.Builder(this)
                            .setTitle("Delete waypoint?")
                            .setMessage("Delete " + selectedLocation.getName() + "?")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            DeleteWaypoint(selectedLocation);

                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    }).show();
            break;
            case 12: // edit selected place
                EditPlace(false);
            break;
            case 59: // search places near selected place
                findOnlinePlaces(selectedLocation.getLatitude(),
                        selectedLocation.getLongitude());
            break;
            case 57: // search places near map center
                findOnlinePlaces(osmView.getMapCenterLat(), osmView.getMapCenterLon());
            break;
            case 58: // search waypoints for selected place
                FindWaypoints(selectedLocation.getLatitude(),
                        selectedLocation.getLongitude());
            break;
            case 56: // search waypoints for map center place
                FindWaypoints(osmView.getMapCenterLat(),osmView.getMapCenterLon());
            break;
            case 55: // streetview for selected place
                if (selectedLocation != null)
                    launchStreetView(selectedLocation.getLatitude(), selectedLocation.getLongitude());
            break;
            case 54: // streetview for map center
                launchStreetView(osmView.getMapCenterLat(), osmView.getMapCenterLon());
            break;
            case 53:
            case 52:
                osmView.cropTrack(item.getItemId() == 52);
                updateTimerData();
            break;
            case 51: // delete current track
                deleteLastTrack();

            break;
            default:
                // Ranges: 200 to 299 pick a trip computer indicator, 300 to 399 add a waypoint to
                // that file, and 1000 and up select a favourite map, whose name also becomes the
                // header when there is no target.
                if (item.getItemId() >= 200 && item.getItemId() < 300)
                    mTripComp.setIndicator(item.getItemId() - 200);
                if (item.getItemId() >= 300 && item.getItemId() < 400)
                    addLocationTo(item.getItemId() - 300);
                if (item.getItemId() >= 1000) {
                    String map = mapSourcesFavorites.get(item.getItemId() - 1000);
                    osmView.setMapSource(new MapSource(this, MapSource
                            .getFolderByName(map)));
                    osmView.invalidate();
                    if (TargetName == null)
                        tvTarget.setText(map);
                }
            break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Opens a street view URI for the point at the current zoom.
     */
    private void launchStreetView(double lat, double lon) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.streetview:cbll=" +
                        lat+","+lon+"&cbp=1,0,,0,5&mz="+osmView.getZoomLevel()));

        startActivity(intent);
    }

    /**
     * MapManager returns the chosen map through onActivityResult with result code 9.
     */
    private void manageMapSources(String type) {

        Intent intent = new Intent();
        intent.setClass(this, MapManager.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 0);

    }

    /**
     * Refuses the database file by name; otherwise removes the waypoint, hides the panel and
     * rewrites its file. Returns whether it deleted.
     */
    public static boolean DeleteWaypointEx(Waypoint wp) {
        int file = wp.getFile();
        if (waypointFiles.get(file).equals("Database.footprints"))
            return false;

        waypoints.remove(wp);
        HidePlacePanel();
        SaveWaypoints(file);

        return true;
    }

    /**
     * Needs a writable root; rebuilds the map cache after deleting.
     */
    private void DeleteWaypoint(Waypoint wp) {
        if (!root.canWrite()) {
            Toast.makeText(getBaseContext(), "Can not access SD card!", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (DeleteWaypointEx(wp)) {
            osmView.rebuildCache();
            osmView.invalidate();
            Toast.makeText(getBaseContext(), "Waypoint deleted", Toast.LENGTH_SHORT)
                    .show();
        } else
            Toast.makeText(getBaseContext(), "Unable to delete waypoint", Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Refreshes only the top fields that currently show this indicator id, using the navigation
     * pair while a target exists; a pressure reading, for one, passes 2.
     */
    private void updateTopIndicators(int indicator) {
        if (targetLocation == null && (trackBackTarget == null)) {
            if (topIndicators[0] == indicator)
                setIndicator(tvTargetInfo1, topIndicators[0]);
            if (topIndicators[1] == indicator)
                setIndicator(tvTargetInfo2, topIndicators[1]);
        } else {
            if (topIndicatorsNav[0] == indicator)
                setIndicator(tvTargetInfo1, topIndicatorsNav[0]);
            if (topIndicatorsNav[1] == indicator)
                setIndicator(tvTargetInfo2, topIndicatorsNav[1]);
        }
    }

    /**
     * Only one AnimThread runs; a garbage collection and a 500 ms pause on the calling thread
     * precede its start.
     */
    private void startCompassAnim() {
        if (animThread == null) {
            Runtime.getRuntime().gc();

            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }

            animThread = new AnimThread();
            animThread.start();
        }
    }

    /**
     * Runs on the UI thread from AnimThread. On the info page, unless locked to bearing, the radar
     * and (for iSens 1 or 5) the trip computer get the heading; otherwise the map compass cone and
     * any top field showing id 8 do.
     */
    protected void newCompassBearing(int bearing) {
        if (iLastCompass == bearing)
            return;
        iLastCompass = bearing;

        // indicator/sensor id 8 is the compass heading
        if (mRadar != null && mViewAnimator.getDisplayedChild() != PAGE_MAP && !bLockToBearing) {
            mRadar.onSensorChanged(iLastCompass);
            switch (iSens) {
                case 1:
                case 5:
                    mTripComp.updateSensor(8);
                    break;
            }
        } else {
            if (bCompassCone)
                osmView.updateCompass(iLastCompass);
            if (targetLocation == null && (trackBackTarget == null)) {
                if (topIndicators[0] == 8)
                    setIndicator(tvTargetInfo1, topIndicators[0]);
                if (topIndicators[1] == 8)
                    setIndicator(tvTargetInfo2, topIndicators[1]);
            } else {
                if (topIndicatorsNav[0] == 8)
                    setIndicator(tvTargetInfo1, topIndicatorsNav[0]);
                if (topIndicatorsNav[1] == 8)
                    setIndicator(tvTargetInfo2, topIndicatorsNav[1]);
            }
        }
    }

    /**
     * Asks the thread to stop and waits at most 200 ms; its loop sleeps at most 100 ms between
     * checks of the flag.
     */
    private void stopCompassAnim() {
        if (animThread != null) {
            animThread.setRunning(false);
            try {
                animThread.join(200);
            } catch (InterruptedException ex) {
            }
            animThread = null;
        }
    }

    /**
     * Hysteresis for the compass animation: once arrived it repaints only when the set point is
     * more than 2.5 away; while moving it stops when within 0.7 and the speed is under 0.5.
     */
    private static boolean calcNeedPainting(boolean pArrived, float pSpeed,
                                            float pLastDirection, float pCurSetPoint) {
        boolean needsCompassPainting = true;
        if (pArrived) {
            float delta = Math.abs(pLastDirection - pCurSetPoint);
            needsCompassPainting = delta > AnimThread.LEAVED_EPS;
        } else {
            float delta = Math.abs(pLastDirection - pCurSetPoint);
            if (delta < AnimThread.ARRIVED_EPS && Math.abs(pSpeed) < AnimThread.SPEED_EPS)
                needsCompassPainting = false;
        }
        return needsCompassPainting;
    }

    /**
     * Opens FindPanel at the given point with the current zoom; its results come back through
     * onActivityResult with request code 0.
     */
    public void Find(double rLat, double rLon, String where) {
        Intent intent = new Intent();

        intent.putExtra("Pro", false);
        intent.putExtra("Lat", rLat);
        intent.putExtra("Lon", rLon);
        intent.putExtra("Query", where);
        intent.putExtra("Zoom", osmView.getZoomLevel());

        intent.setClass(this, FindPanel.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Searches around the last location, or around the map centre when there is none.
     */
    public void FindPanel() {
        if (mLastLocation != null) {
            Find(mLastLocation.getLatitude(), mLastLocation.getLongitude(), "");
        } else {
            Find(osmView.getMapCenterLatitudeE6() / 1E6, osmView.getMapCenterLongitudeE6() / 1E6, "");
        }
    }

    /**
     * Opens the cache or waypoint editor for the selection, passing its index in waypoints.
     */
    public void EditPlace(boolean takePhoto) {
        if (selectedLocation != null) {
            Intent intent = new Intent();
            intent.setClass(this, selectedLocation.isCache() ? Cache.class : FragmentWaypoints.class);
            intent.putExtra("Lat", selectedLocation.getLatitude());
            intent.putExtra("Lon", selectedLocation.getLongitude());
            intent.putExtra("Waypoint", waypoints.indexOf(selectedLocation));
            intent.putExtra("takePhoto", takePhoto);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Adds a waypoint when nothing is selected, else edits the selection.
     */
    public void AddOrEdit() {
        if (selectedLocation == null)
            addLocation();
        else
            EditPlace(false);
    }

    /**
     * Numbered from the list size, so with 4 waypoints the new one is Waypoint 5.
     */
    public String newWaypointName() {
        int i = 1 + waypoints.size();
        return "Waypoint " + i;
    }

    // Returns the only editable waypoint file, -1 if there is none, -2 if there are several
    public static int getCurrentWaypointsFile() {
        // Flags [true, false] give 1, [true, false, false] give -2, and all read-only gives -1; a
        // null array before the first load also gives -1.
        int n = 0;
        int f = -1;
        try {
            for (int i = 0; i < waypointFilesR.length; i++) {
                if (waypointFilesR[i]) continue;
                n++;
                f = i;
            }

            switch (n) {
                case 0:
                    f = -1;
                    break;
                case 1:
                    break;
                default:
                    f = -2;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            f = -1;
        }

        return f;
    }

    /**
     * At 10 waypoints Utils.liteVersion is called instead. With no writable file the user is sent
     * to the file list; with several, the mark button's menu lets them choose.
     */
    public void addLocation() {
        if (Main.waypoints.size() >= 10) {
            Utils.liteVersion(this);
        } else {
            int selFile = getCurrentWaypointsFile();
            if (selFile == -1) {
                new AlertDialog.Builder(this)
                        .setTitle("Unable to add waypoint")
                        .setMessage("Please select at least one editable file.")
                        .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(Main.this, WaypointFiles.class));
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else if (selFile == -2) {
                // several editable files: let the mark button's long click handle it
                btnMark.performLongClick();
            } else {
                addLocationTo(selFile);
            }
        }
    }

    void addLocationTo(int selFile) {
        if (!Main.root.canWrite()) {
            Toast.makeText(getBaseContext(), "Cannot access SD card!", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Use user adjusted current position or gps position?
        Location alc;
        // Uses the map centre when the user moved the map on the map page, else the last fix;
        // without a fix nothing is added.
        if (Main.mapMoved && mViewAnimator.getDisplayedChild() == PAGE_MAP) {
            GeoPoint p = osmView.getMapCenter();
            Location loc = new Location("MapCenter");
            loc.setLatitude(p.getLatitudeE6() / 1000000.0);
            loc.setLongitude(p.getLongitudeE6() / 1000000.0);
            alc = loc;
        } else {
            if (mLastLocation == null)
                return;
            alc = mLastLocation;
        }

        // The new waypoint is selected, saved at once, shown in the place panel, and the map page
        // is brought forward.
        Waypoint wp = new Waypoint(newWaypointName());
        wp.setLatitude(alc.getLatitude());
        wp.setLongitude(alc.getLongitude());
        wp.setAltitude(alc.getAltitude());
        wp.setFile(selFile);
        selectedLocation = wp;
        Main.waypoints.add(wp);

        osmView.rebuildCache();
        osmView.invalidate();

        SaveWaypoints(selFile);

        tvPlace.setText(wp.getName());
        tvPlaceDesc.setText("Tap pen icon to edit waypoint");
        btnMark.setBackgroundResource(R.drawable.pencil48);

        LayoutPlace.setVisibility(View.VISIBLE);
        LayoutPlace.startAnimation(anim);

        if (mViewAnimator.getDisplayedChild() != PAGE_MAP) {
            mViewAnimator.setDisplayedChild(PAGE_MAP);
        }
    }

    /**
     * Track-ball movement counts as moving the map and closes the place panel.
     */
    public static void trackBallEvent(MotionEvent event) {
        Main.mapMoved = true;
        if (Main.selectedLocation != null) {
            Main.HidePlacePanel();
        }
    }

    /**
     * Saves the track file name to PrefsFile before starting the service, then binds so the
     * activity connects to it.
     */
    private void startTracking() {
        SharedPreferences settings = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("TrackFilename", currentTrack.getNameExt());
        editor.commit();
        Intent i = new Intent(this, TrackingService.class);
        startService(i);
        bindService(new Intent(this, TrackingService.class), mServiceConnection, 0);
    }

    private void stopTracking() {
        stopService(new Intent(this, TrackingService.class));
    }

    /**
     * Starts recording, asking first whether to continue an old track or begin a new one, or stops
     * a running recording.
     */
    private void startStopTimer() {
        if (!currentTrack.isRecording()) {
            if (currentTrack.isOld()) {
                new AlertDialog.Builder(this)
                        .setTitle("Old track")
                        .setMessage("Continue this track?")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startTracking();
                            }
                        })

                        .setNeutralButton("New track", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearTrack();
                                startTracking();
                            }
                        }).show();
            } else {
                startTracking();
            }
        } else
            stopTracking();

        recView.invalidate();
    }

    private void vibrateTouch() {
        vibrator.vibrate(15);
    }

    /**
     * Empties the recording and its timer and refreshes everything.
     */
    private void clearTrack() {
        currentTrack.clear();
        currentTrack.clearTimer();
        updateAll();
    }

    /**
     * Asks before deleting a non-empty track; a running recording is dumped from the service
     * before the file is deleted. An empty track is just cleared.
     */
    private void deleteLastTrack() {
        final String trackFilename = currentTrack.getNameExt();
        if (!currentTrack.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Delete track")
                    .setMessage("Delete track " + trackFilename + "?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mService != null && currentTrack.isRecording())
                                mService.dumpTrack();
                            currentTrack.delete();
                            updateAll();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();

        } else
            clearTrack();
    }

    /**
     * Asks before deleting a non-empty trackback; an empty one is just cleared.
     */
    private void deleteTrackBack() {
        final String trackFilename = currentTrackBack.getNameExt();
        if (!currentTrackBack.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Delete track")
                    .setMessage("Delete track " + trackFilename + "?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            currentTrackBack.delete();
                            updateAll();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();

        } else
            currentTrackBack.clear();
    }

    /**
     * Renames the track file and, if the service is bound, tells it. The keyboard is requested in
     * a posted Runnable so it runs after the dialog is shown.
     */
    private void editTrackName() {
        if (currentTrack.hasName()) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.dialog_text_entry, null);
            final EditText eT = (EditText) textEntryView.findViewById(R.id.track_edit);
            String trackFilename = currentTrack.getName();
            eT.setText(trackFilename);
            eT.selectAll();

            new AlertDialog.Builder(this)
                    .setTitle("Rename track")
                    .setView(textEntryView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentTrack.renameTo(eT.getText().toString())) {
                                showTrackName();
                                if (mService != null)
                                    mService.renameTrack(eT.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

            Handler delayedRun = new Handler();
            delayedRun.post(new Runnable() {
                public void run() {
                    eT.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(eT, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    public void updateUi() {

    }

    /**
     * Holo light without action bar from Ice Cream Sandwich on, the older light theme before.
     */
    public static int phoneTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? android.R.style.Theme_Holo_Light_NoActionBar
                : android.R.style.Theme_Light_NoTitleBar;
    }

    /**
     * Tablets get the Holo light theme with action bar.
     */
    public static int theme() {
        return isTablet
                ? android.R.style.Theme_Holo_Light
                : phoneTheme();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Once connected and permitted, fused updates start and the LocationManager listeners are
     * removed, so fixes come from one source.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("maverick", "connected to " + connectionHint);
        if (PermissionsGranted()) {
            requestFusedLocation(QueryGPS);
            if (bUseNetwork)
                mLocationManager.removeUpdates(networkLocationListener);
            if (QueryGPS)
                mLocationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Before Android M permissions are granted at install, so this is true there; from M on, both
     * location permissions must be granted.
     */
    private boolean PermissionsGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean PermissionsGrantedStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * While the fused client is suspended, LocationManager updates resume.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (PermissionsGranted()) {
            if (bUseNetwork)
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        networkLocationListener);
            if (QueryGPS)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * Fused fixes accurate to 50 m or better are relabelled as GPS, which decides how
     * MyNetworkLocationListener treats later network fixes: accuracy 30 becomes gps, 80 keeps its
     * provider.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.hasAccuracy() && location.getAccuracy() <= 50f)
            location.setProvider(LocationManager.GPS_PROVIDER);
        newLocation(location);
        osmView.setCurrentLocation(location, !mapMoved);
    }

    protected void findOnlinePlaces(double lat, double lon) {
        Utils.liteVersion(this);
    }

    private void FindWaypoints(double lat, double lon) {
        Intent intent = new Intent();
        intent.putExtra("Lat", lat);
        intent.putExtra("Lon", lon);
        intent.setClass(this, FragmentWaypoints.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Track browser at the last location; a picked track returns as result 6.
     */
    protected void findTracks() {
        Intent intent = new Intent();
        intent.putExtra("Lat", mLastLocation.getLatitude());
        intent.putExtra("Lon", mLastLocation.getLongitude());
        intent.setClass(this, Tracks.class);
        startActivityForResult(intent, 0);
    }

    protected void FindCaches() {
        startActivity(new Intent("android.intent.action.VIEW", Uri
                .parse("http://www.geocaching.com/seek/nearest.aspx?lat="
                        + mLastLocation.getLatitude() + "&lng=" + mLastLocation.getLongitude() + "&f=1")));
    }

    void openSettings() {
        startActivity(new Intent(this, PreferencesFromXml.class));
    }

    /**
     * Results from the activities started with request code 0. Result codes: 2 show a waypoint, 3
     * delete it, 4 set the location to it, 5 navigate to it; 6 load a track; 7 navigate to a named
     * point; 8 centre on a found place; 9 change map or overlay; 11 load a trackback; 12 add a
     * marked point and then centre on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();

        switch (requestCode) {
            case 0: {

                switch (resultCode) {

                    case 2: // Show waypoint on map
                        if (extras != null) {
                            Waypoint wp = waypoints.get(extras.getInt("id"));
                            if (osmView.getZoomLevel() < 14) {
                                osmView.setZoomLevel(14);
                                showZoomLevel();
                            }
                            osmView.setMapCenter(wp);
                            HidePlacePanel();
                            mapMoved();
                        }
                        break;

                    case 3: { // Delete waypoint
                        if (extras != null) {
                            Waypoint wp = waypoints.get(extras.getInt("id"));
                            DeleteWaypoint(wp);
                        }
                        break;
                    }
                    case 4:
                        // Location clicked
                        if (extras != null) {
                            Waypoint wp = waypoints.get(extras.getInt("id"));
                            mLastLocation = wp.getLocation();
                            osmView.setCurrentLocation(mLastLocation, true);
                        }
                        break;
                    case 5: { // Goto
                        if (extras != null) {
                            Waypoint wp = waypoints.get(extras.getInt("id"));
                            selectedLocation = wp;
                            osmView.setMapCenter(wp);
                            GoTo();
                        }
                        break;
                    }

                    case 6:
                        if (extras != null) {
                            // A running recording is stopped before another track is loaded into
                            // currentTrack.
                            if (currentTrack.isRecording()) {
                                stopTracking();
                                Toast.makeText(this, "Track recording stoppped", Toast.LENGTH_SHORT).show();
                            }
                            currentTrack.clear();
                            new LoadTrack().execute(extras.getString("id"));
                        }
                        break;

                    case 7:
                        selectedLocation = new Waypoint(extras.getString("Name"));
                        selectedLocation.setLatitude(extras.getDouble("Lat"));
                        selectedLocation.setLongitude(extras.getDouble("Lon"));
                        GoTo();
                        osmView.setMapCenter(targetLocation);
                        osmView.setZoomLevel(16);
                        showZoomLevel();

                        break;

                    case 9: {
                        String m = extras.getString("map");
                        if (extras.getBoolean("isMap"))
                            osmView.setMapSource(new MapSource(this, m));
                        else
                            osmView.setMapOverlay(new OverlaySource(this, m));
                    }
                    break;

                    case 11: // load trackback
                        if (extras != null) {
                            // Trackback navigation is reset before a new trackback loads.
                            trackBackTarget = null;
                            trackBackNearest = null;
                            if (tvTarget != null)
                                tvTarget.setCompoundDrawables(null, null, null, null);
                            osmView.rebuildCache();
                            osmView.invalidate();
                            currentTrackBack.clear();
                            new LoadTrackBack().execute(extras.getString("id"));
                        }
                        break;

                    case 12: {
                        int iFile = extras.getInt("File");
                        Waypoint wp = new Waypoint("Mark " + waypoints.size());
                        wp.setLatitude(extras.getDouble("Lat"));
                        wp.setLongitude(extras.getDouble("Lon"));
                        wp.setAltitude(0);
                        wp.setFile(iFile);
                        wp.setDescription("Manual location");
                        Main.waypoints.add(wp);
                        Main.SaveWaypoints(iFile);
                        // falls through: also center the map on the new mark
                    }

                    case 8: /*FindPlaces*/
                        osmView.showCross();

                        // Uses the found bounding box for the zoom if it can; otherwise zooms to
                        // at least 14.
                        if (!osmView
                                .setZoomFromBounds(extras.getString("bbox")))

                            if (osmView.getZoomLevel() < 14) {
                                osmView.setZoomLevel(14);
                                showZoomLevel();
                            }
                        osmView.setMapCenter(extras.getDouble("Lat"), extras
                                .getDouble("Lon"));
                        mapMoved(); // else onResume, which follows, recentres on the location

                        break;
                }
            }
            break;
        }
    }

    /**
     * Rebuilds the sub list for text rows only; Maps and Overlays keep their own lists. The Record
     * entry reads Stop while recording.
     */
    void updateMainMenu() {
        switch (mTopMenu) {
            case MENU_TOP_MAPS:
            case MENU_TOP_OVERLAYS:
                return;
        }
        MENU[MENU_TOP_TRACKS][MENU_TRACK_RECORD] = currentTrack.isRecording() ? "Stop" : "Start";
        mMenuListAdapter.clear();
        for (String s : MENU[mTopMenu])
            mMenuListAdapter.add(s);
        mMenuListAdapter.notifyDataSetChanged();
    }

    /**
     * Position 0 is the downloader, then the favourites with a tick on the current map, then More
     * maps..., matching the click handler's arithmetic.
     */
    private void updateMenuListMaps() {
        mMenuListAdapter.add("Download Maps...");
        for (String s : mapSourcesFavorites)
            mMenuListAdapter.add(s + (s.equals(osmView.getMapSource().name) ? " \u2713" : ""));
        mMenuListAdapter.add("More maps...");
    }

    private void updateMenuListOverlays() {
        for (String s : overlaySourcesFavorites)
            mMenuListAdapter.add(s + (s.equals(osmView.getOverlaySource().name) ? " \u2713" : ""));
        mMenuListAdapter.add("More overlays...");
    }

    private void setupMainMenu() {
        /** Main menu top */
        mMenuTop = (ListView) findViewById(R.id.drawer_menu);
        // Clicking a top entry fills the sub list from its MENU row or, for Maps and Overlays,
        // from the favourites.
        mMenuTop.setAdapter(new ImageListView(this, mTopMenuTxt, mTopMenuImg));
        mMenuTop.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMenuTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                if (view != null)
                    view.setSelected(true);
                mTopMenu = position;
                mMenuListAdapter.clear();
                switch (mTopMenu) {
                    case MENU_TOP_MAPS:
                        updateMenuListMaps();
                        break;
                    case MENU_TOP_OVERLAYS:
                        updateMenuListOverlays();
                        break;
                    default:
                        for (String s : MENU[mTopMenu])
                            mMenuListAdapter.add(s);
                        break;
                }
                mMenuListAdapter.notifyDataSetChanged();
            }
        });
        loadFavoriteMaps();
        /** Sub menu */
        mMenuList = (ListView) findViewById(R.id.drawer_list);
        // The sub list starts out showing the maps list.
        mMenuListArray = new ArrayList<String>();
        mMenuListAdapter = new ArrayAdapter<String>(this, R.layout.one_line_menu, R.id.txt, mMenuListArray);
        mMenuList.setAdapter(mMenuListAdapter);
        updateMenuListMaps();
        mMenuListAdapter.notifyDataSetChanged();
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                switch (mTopMenu) {
                    // Maps
                    case MENU_TOP_MAPS: {
                        // Position favourites size + 1 is More maps..., 0 the downloader, and
                        // anything between a favourite.
                        if (position == mapSourcesFavorites.size() + 1)
                            manageMapSources(MapSource.TYPE);
                        else if (position == 0)
                            mapsDownloader();
                        else {
                            osmView.setMapSource(new MapSource(Main.this, MapSource.getFolderByName(mapSourcesFavorites.get(position - 1))));
                            Main.this.showTarget();
                            // Clicking the top entry again rebuilds the list so the tick moves to
                            // the new map.
                            mMenuTop.performItemClick(mMenuTop.getChildAt(mTopMenu), mTopMenu, 0);
                        }
                        break;
                    }
                    // Overlays
                    case MENU_TOP_OVERLAYS: {
                        // Overlays have no leading entry, so positions map straight onto the
                        // favourites.
                        if (position < overlaySourcesFavorites.size()) {
                            osmView.setMapOverlay(new OverlaySource(Main.this, OverlaySource.getFolderByName(overlaySourcesFavorites.get(position))));
                            Main.this.showTarget();
                            mMenuTop.performItemClick(mMenuTop.getChildAt(mTopMenu), mTopMenu, 0);
                        } else
                            manageMapSources(OverlaySource.TYPE);
                        break;
                    }
                    // Places
                    case MENU_TOP_PLACES:
                        switch (position) {
                            case 0:
                                if (mLastLocation != null)
                                    findOnlinePlaces(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            default:
                                break;
                        }
                        break;
                    // Waypoints
                    case MENU_TOP_WAYPOINTS:
                        switch (position) {
                            case MENU_WAYPOINTS_BROWSE:
                                if (mLastLocation != null)
                                    FindWaypoints(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            case MENU_WAYPOINTS_FILES:
                                startActivity(new Intent(Main.this, WaypointFiles.class));
                                break;
                            case MENU_WAYPOINTS_ADD:
                                addWaypointByCoordinates();
                                break;
                            case MENU_WAYPOINTS_ADD_BY_SEARCH: {
                                FindPanel();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Tracks
                    case MENU_TOP_TRACKS:
                        switch (position) {
                            case MENU_TRACK_BROWSE:
                                findTracks();
                                break;
                            case MENU_TRACK_RECORD:
                                startStopTimer();
                                break;
                            case MENU_TRACK_BACK:
                                btnTrackback.performClick();
                                break;
                            case MENU_TRACK_SHARE:
                                btnUploadTrack.performLongClick();
                                break;
                            case MENU_TRACK_CLOSE:
                                clearTrack();
                                break;
                            case MENU_TRACK_DELETE:
                                deleteLastTrack();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Options
                    case MENU_TOP_TOOLS:
                        switch (position) {
                            case MENU_TOOLS_DOWNLOADER:
                                mapsDownloader();
                                break;
                            case MENU_TOOLS_SHARE:
                                shareLocation();
                                break;
                            case MENU_TOOLS_STREET_VIEW:
                                if (mLastLocation != null)
                                    launchStreetView(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            case MENU_TOOLS_CACHES:
                                FindCaches();
                                break;
                            case MENU_TOOLS_SETTINGS:
                                openSettings();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Info
                    case MENU_TOP_PAGES:
                        switch (position) {
                            case MENU_PAGE_MAP:
                                if (mViewAnimator.getDisplayedChild() != PAGE_MAP)
                                    btnMenu.performClick();
                                break;
                            case MENU_PAGE_HELP:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/maverick-help")));
                                break;
                            case MENU_PAGE_MARKET:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornefen.maverick.lite")));
                                break;
                            case MENU_PAGE_GOOGLE:
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://plus.google.com/100000000000000000000")));
                                break;
                            case MENU_PAGE_SETTINGS:
                                openSettings();
                                break;
                            case R.id.cmd_rate_maverick:
                                break;
                            default:
                                // Other entries show the matching screen of the info panel
                                if (mViewAnimator.getDisplayedChild() == PAGE_MAP)
                                    btnMenu.performClick();
                                mInfoSpace.snapToScreen(position - 1);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The drawer closes 300 ms after any sub menu click.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawer(mDrawerPanel);
                    }
                }, 300);
            }
        });
    }

    protected void mapsDownloader() {
        Utils.liteVersion(this);
    }

    protected void addWaypointByCoordinates() {
        Intent intent = new Intent();
        // 777 marks the coordinates as undefined
        intent.putExtra("Lat", 777.0);
        intent.putExtra("Lon", 777.0);
        intent.setClass(Main.this, Coordinates.class);
        Main.this.startActivityForResult(intent, 0);
    }

    /**
     * Ends trackback navigation if running and empties the trackback.
     */
    protected void closeTrackback() {
        if (trackBackTarget != null)
            cancelNavigation();
        trackBackFilename = "";
        currentTrackBack.clear();
        trackBackPartnerLoc = null;
        updateAll();
    }

    /**
     * Reverses direction and restarts from the new start end: with 100 points, switching to
     * backward sets both indices to 99.
     */
    protected void reverseTrackback() {
        trackBackForward = !trackBackForward;
        trackBackPartnerInd = !trackBackForward ? currentTrackBack.size() - 1 : 0;
        trackBackNearestInd = trackBackPartnerInd;
        trackBackNearest = new TrackPoint(currentTrackBack.get(trackBackNearestInd));
        updateTimerData();
        showTarget();
        osmView.invalidate();
    }

    /**
     * Fills the favourites from their list files, or from built-in defaults when no file exists;
     * lists already filled are kept.
     */
    private void loadFavoriteMaps() {
        if (mapSourcesFavorites.isEmpty()) {
            File f = new File(Main.root + "/Maverick/tiles/favorites.lst");
            if (f.exists())
                mapSourcesFavorites = Utils.getFileContentsAsList(f);
            else {
                mapSourcesFavorites.add("OSM Mapnik");
                mapSourcesFavorites.add("OSM Public Transport");
                mapSourcesFavorites.add("OSM Cycle Map");
                mapSourcesFavorites.add("Hike and Bike");
                mapSourcesFavorites.add("National Geographic");
            }
        }
        if (overlaySourcesFavorites.isEmpty()) {
            File f = new File(Main.root + "/Maverick/overlays/favorites.lst");
            if (f.exists())
                overlaySourcesFavorites = Utils.getFileContentsAsList(f);
            else {
                overlaySourcesFavorites.add("None");
                overlaySourcesFavorites.add("Lonvia Hiking");
                overlaySourcesFavorites.add("Lonvia Cycling");
                overlaySourcesFavorites.add("Lonvia MTB");
                overlaySourcesFavorites.add("OSM Labels");
            }
        }
    }

    /**
     * The drawer counts as open once slid past 0.1; the bar then shows the app version, the target
     * view is hidden, and the current top entry is clicked to refresh the sub list.
     */
    void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View view) {
                mDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                ActionBar bar = getSupportActionBar();
                if (slideOffset >= 0.1 && !mDrawerOpen) {
                    mDrawerOpen = true;
                    if (bar != null)
                        bar.setTitle("Maverick v" + appVer);
                    if (mActionView != null)
                        mActionView.setVisibility(View.INVISIBLE);
                    mMenuTop.performItemClick(mMenuTop.getChildAt(mTopMenu), mTopMenu, 0);
                }
                if (slideOffset < 0.1 && mDrawerOpen) {
                    mDrawerOpen = false;
                    if (bar != null)
                        bar.setTitle(R.string.app_name);
                    if (mActionView != null)
                        mActionView.setVisibility(View.VISIBLE);
                }
            }
        };
        mDrawerToggle.syncState();
        mDrawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Tablets in landscape get Map and Info tabs that toggle pages through btnMenu; phones show
     * the bar only in portrait.
     */
    void setupActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        if (isTablet) {
            bar.removeAllTabs();
            if (isTablet && isLandscape()) {
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        switch (tab.getPosition()) {
                            case 0:
                                if (mViewAnimator.getDisplayedChild() != PAGE_MAP)
                                    btnMenu.performClick();
                                break;
                            case 1:
                                if (mViewAnimator.getDisplayedChild() == PAGE_MAP)
                                    btnMenu.performClick();
                                break;
                        }
                    }
                };
                bar.addTab(bar.newTab().setText("Map").setTabListener(tabListener));
                bar.addTab(bar.newTab().setText("Info").setTabListener(tabListener));
            } else
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        } else
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                bar.show();
            else
                bar.hide();
    }

    /**
     * Also updates the static isLandscape field read by isTwoPanes.
     */
    public boolean isLandscape() {
        Display display = getWindowManager().getDefaultDisplay();
        return isLandscape = (display.getWidth() > display.getHeight());
    }

    public static boolean isTwoPanes() {
        return (isTablet && isLandscape);
    }


	/**
	 * Binds all views after setContentView and runs again on every orientation change. osmView
	 * becomes child 0 and the inflated info pages child 1 of the ViewAnimator.
	 */
	private void setupUI() {
		mViewAnimator = (ViewAnimator)findViewById(R.id.ViewAnimator);
		mViewAnimator.addView(osmView);
		mViewAnimator.setDisplayedChild(PAGE_MAP);
		mViewAnimator.addView(View.inflate(this, R.layout.info_spaces, null));
		setupDrawer();
		setupMainMenu();
		setupActionBar();

		mInfoSpace = (DragableSpace) findViewById(R.id.dragableSpace);
		mInfoSpace.setOnPageChangedListener(new IOnPageChangedListener()
		{

			@Override
			public void OnPageChanged(int page)
			{
				switch (page)
				{
				case PAGE_TIMER:
					imgPage.setImageResource(R.drawable.page1);

					break;
				case PAGE_COMPASS:
					imgPage.setImageResource(R.drawable.page2);

					break;
				case PAGE_COMP:
					imgPage.setImageResource(R.drawable.page3);

					break;
				}
				// Remembered so btnMenu reopens the same page.
				iLastPage = page;
			}
		});

		viewTrackInfo = findViewById(R.id.trackInfo);
		registerForContextMenu(viewTrackInfo);
		btnRenderer = (Button)findViewById(R.id.ButtonRenderer);
		registerForContextMenu(btnRenderer);
		layoutTop = (RelativeLayout)findViewById(R.id.LayoutTop);
		if (layoutTop != null)
		{
			layoutTop.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showTargetDialog();
				}
			});
		}
		imgPage = (ImageView)findViewById(R.id.page_indicator);
		imgScale = (ImageView)findViewById(R.id.ImageViewMapScale);
		Configuration config = getResources().getConfiguration();
		mCurrentOrientation = config.orientation;
		adjustScaleBar();

		layoutOverlay = (RelativeLayout)findViewById(R.id.LayoutOverlay);
		tvPlace = (TextView)findViewById(R.id.tvPlace);
		tvPlaceDesc = (TextView)findViewById(R.id.tvDesc);

		LayoutPlace = (RelativeLayout)findViewById(R.id.LayoutPlace);

		LayoutPlace.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Touches within 48 raw pixels of the right edge do not open the menu. Returning
				// false leaves the event to other handlers.
				if (event.getX() < (LayoutPlace.getWidth() - 48))
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
						LayoutPlace.showContextMenu();
				}
				return false;
			}
		});

		registerForContextMenu(LayoutPlace);

		btnBack2Loc = (ImageButton)findViewById(R.id.ButtonBack2Loc);

		btnBack2Loc.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				Main.this.back2loc();

			}
		});

		tvTarget = (TextView)findViewById(R.id.tvTargetMain);
		tvTargetInfo1 = (TextView)findViewById(R.id.tvTargetInfo2);
		tvTargetInfo2 = (TextView)findViewById(R.id.tvTargetInfo1);

		tvZoom = (TextView)findViewById(R.id.TextViewZoom);
		showZoomLevel();
		tvZoom.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Toggles scale mode; the zoom label background shows which mode is on.
				mapScaleMode = !mapScaleMode;
				tvZoom.setBackgroundResource(mapScaleMode ? R.drawable.zoombg_scale : R.drawable.zoombg);
				vibrateTouch();
			}
		});

		btnFind = (Button)findViewById(R.id.ButtonFind);
		btnFind.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				FindPanel();
			}
		});
		btnGo = (ImageButton)findViewById(R.id.ImageButtonGo);
		btnGo.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					// Without a target the selected place becomes one; tapping go on the current
					// target's place cancels navigation instead.
					if (targetLocation == null)
					{
						GoTo();
					}
					else
					{
						if (selectedLocation.getName().equals(TargetName))
						{
							cancelNavigation();
							HidePlacePanel();
						}
						else
						{
							GoTo();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
		btnMark = (Button)findViewById(R.id.ButtonMark);
		btnMark.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				// With nothing selected the mark button opens the map's context menu; otherwise it
				// edits the selection.
				if (selectedLocation == null)
					osmView.showContextMenu();
				else
					EditPlace(false);

			}
		});
		registerForContextMenu(btnMark);
		btnZoomIn = (Button)findViewById(R.id.ButtonZoomIn);
		btnZoomIn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// In scale mode the map scale changes; after a zoom jump the click is swallowed
				// once.
				if (mapScaleMode)
				{
					osmView.setMapScale(osmView.getMapScale() + 1);
				}
				else if (zoomJump)
				{
					zoomJump = false;
				}
				else
				{
					osmView.zoomIn();
				}
				showZoomLevel();
			}
		});
		btnZoomOut = (Button)findViewById(R.id.ButtonZoomOut);
		btnZoomOut.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mapScaleMode)
				{
					osmView.setMapScale(osmView.getMapScale() - 1);
				}
				else if (zoomJump)
				{
					zoomJump = false;
				}
				else
				{
					osmView.zoomOut();
				}
				showZoomLevel();
			}
		});
		registerForContextMenu(btnZoomIn);
		registerForContextMenu(btnZoomOut);
		satView = (SatView)findViewById(R.id.gpsButton);
		satView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				// The settings prompt is offered only when turning GPS on.
				if (!QueryGPS)
					checkGPS();
				toggleGPS();
			}
		});
		satView.SetEnabledGPS(QueryGPS);
		recView = (RecTrackView)findViewById(R.id.record);
		recView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				startStopTimer();
			}
		});

		mTripComp = (TripComputerView)findViewById(R.id.tripcomp);

		mTripComp.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Taps not consumed as gestures go to the trip computer
				if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
				{
					mTripComp.touchEvent(event);
				}
				return true;
			}
		});

		tvTimer = (TrackTimerView)findViewById(R.id.TrTimerView);
		tvTrackName = (TextView)findViewById(R.id.TextViewTrackName);
		tvTrackName.setText(currentTrack.getName());
		tvTrackbackName = (TextView)findViewById(R.id.TextViewTrackback);
		tvTrackbackName.setText(currentTrackBack.getName());
		tvTrackName.setFocusable(true);
		tvTrackName.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				editTrackName();
			}
		});
		btnStartTimer = (Button)findViewById(R.id.ButtonTimerStart);
		btnStartTimer.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				startStopTimer();
			}
		});
		btnTrackback = (Button)findViewById(R.id.ButtonTrackBack);
		registerForContextMenu(btnTrackback);
		// The icon shows whether trackback navigation is running.
		Drawable dr = getResources().getDrawable((trackBackTarget == null) ? R.drawable.left : R.drawable.ok);
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		btnTrackback.setCompoundDrawables(dr, null, null, null);

		btnDelLastTrack = (ImageButton)findViewById(R.id.ImageButtonDelLastTrack);
		btnDelLastTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				deleteLastTrack();
			}
		});

		btnUploadTrack = (ImageButton)findViewById(R.id.ButtonUpload);
		btnUploadTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A click opens the same share menu as a long press.
				v.performLongClick();

			}
		});
		registerForContextMenu(btnUploadTrack);

		tvTimerDistance = (TextView)findViewById(R.id.TextViewDistanceTimer);
		tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
		tvTimerAvgSpeed = (TextView)findViewById(R.id.TextViewAvgSpeed);
		tvTimerAvgSpeed.setText(Utils.speedToStr(avgSpeed, unitSpeed));

		btnNewTrack = (Button)findViewById(R.id.ButtonResetTimer);
		btnNewTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				clearTrack();
			}
		});

		mRadar = (RadarView)findViewById(R.id.radar);
		mRadar.setUseMetric(true);
		tbCompass = (ToggleButton)findViewById(R.id.ToggleButtonCompass);
		// The compass lock toggle starts disabled.
		tbCompass.setChecked(bLockToBearing);
		tbCompass.setEnabled(false);
		tbCompass.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				bLockToBearing = isChecked;
				if (isChecked)
				{
					mRadar.alignToBearing();
				}
			}
		});
		tvTargetName = (TextView)findViewById(R.id.TextViewTargetName);
		tvTargetDistance = (TextView)findViewById(R.id.TextViewDistance);
		tvTargetSpeed = (TextView)findViewById(R.id.TextViewRadarSpeed);
		tvTargetETT = (TextView)findViewById(R.id.TextViewRadarETA);

		registerForContextMenu(osmView);

		osmView.setOnKeyListener(new OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bResult = false;
				// D-pad centre opens the map's context menu; the arrows pan the map by 5 and mark
				// it as moved.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (event.getKeyCode())
					{
					case KeyEvent.KEYCODE_DPAD_CENTER:
						osmView.hideCross();
						osmView.showContextMenu();
						bResult = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						osmView.scrollMap(5, 0);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						osmView.scrollMap(-5, 0);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						osmView.scrollMap(0, -5);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						osmView.scrollMap(0, 5);
						mapMoved();
						break;
					}
				}
				return bResult;
			}
		});

		// Classifies touches on the map without consuming them (it returns false), so osmView
		// still pans and zooms. A release within 10 px of the touch-down is a tap.
		osmView.setOnTouchListener(new OnTouchListener()
		{
			private boolean bDoubleTap;
			private boolean bMovedTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					mTouchDownX = (int)event.getX();
					mTouchDownY = (int)event.getY();
					// Two downs within 250 ms count as a double tap, which zooms in on release.
					bDoubleTap = (System.currentTimeMillis() - iLastTapTime < 250);
					iLastTapTime = System.currentTimeMillis();
					bMovedTouch = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!bDoubleTap && (System.currentTimeMillis() - iLastTapTime > 1000))
					{
						if (Math.abs((int)(event.getX() - mTouchDownX)) > 10 || Math.abs((int)(event.getY() - mTouchDownY)) > 10)
						{
							bMovedTouch = true;
						}
						if (!bMovedTouch)
						{
							iLastTapTime = System.currentTimeMillis();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// After a multi-touch gesture the zoom label is refreshed.
					if (osmView.bMultiTouch)
					{
						showZoomLevel();
					}
					if (Math.abs((int)(event.getX() - mTouchDownX)) <= 10 && Math.abs((int)(event.getY() - mTouchDownY)) <= 10)
					{
						if (bDoubleTap)
						{
							osmView.zoomIn();
							showZoomLevel();
							mapMoved();
						}
						else
						{
							if (osmView.trackPointLoc != null)
							{
								int cx = osmView.getWidth() / 2;
								int cy = osmView.getHeight() / 2;
								RectF r = new RectF();
								// The hit box spans 120 by 60 dp just above the map centre: with
								// scaleUI 2 and a 720 by 1000 view it runs from 240 to 480 across
								// and 340 to 460 down.
								r.set(cx - 60 * scaleUI, cy - 80 * scaleUI, cx + 60 * scaleUI, cy - 20 * scaleUI);
								if (r.contains(event.getX(), event.getY()))
								{
									vibrateTouch();
									viewTrackInfo.showContextMenu();
									break;
								}
							}
							// Tapping a waypoint selects it and slides the panel in only if
							// nothing was selected before; tapping empty map closes the panel.
							Waypoint wp = osmView.findWaypoint(event.getX(), event.getY());
							if (wp != null)
							{
								if (!wp.equals(selectedLocation))
								{
									boolean bShowAnim = (selectedLocation == null);
									selectedLocation = wp;
									showSelectedLocation();
									if (bShowAnim)
									{
										LayoutPlace.startAnimation(anim);
									}
								}
							}
							else if (selectedLocation != null)
							{
								HidePlacePanel();
							}
							// The tap is also used to pick track edges.
							osmView.findTrackEdges(event.getX(), event.getY());
						}
					}
					else
					{
						// A drag counts as moving the map and closes the panel.
						Main.this.mapMoved();
						if (selectedLocation != null)
							HidePlacePanel();
					}
					break;
				}
				return false;
			}
		});

		btnMenu = (Button)findViewById(R.id.ButtonWPLMenu);
		btnMenu.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();

				// From the map: hide the overlay, restore the last page, update radar and
				// distance, then start the sweep. Back to the map: fade the overlay in and stop
				// the sweep.
				if(mViewAnimator.getDisplayedChild() == PAGE_MAP)
				{
					layoutOverlay.clearAnimation();
					layoutOverlay.setVisibility(View.GONE);
					mInfoSpace.setCurrentScreen(iLastPage);
					btnMenu.setBackgroundResource(R.drawable.globe);
					mRadar.onLocationChanged(mLastLocation, bLockToBearing);
					tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
					mViewAnimator.setDisplayedChild(PAGE_INFO);
					startSweep();
				}
				else
				{
					Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
					animFadeIn.setDuration(500);
					layoutOverlay.startAnimation(animFadeIn);
					layoutOverlay.setVisibility(View.VISIBLE);
					imgScale.setVisibility(View.VISIBLE);
					btnMenu.setBackgroundResource(R.drawable.compass);
					mRadar.stopSweep();
					mViewAnimator.setDisplayedChild(PAGE_MAP);
				}

			}
		});
	}

	/**
	 * In landscape the scale bar gets a 12 dp bottom margin.
	 */
	private void adjustScaleBar() {
		if(isLandscape())
		{
			MarginLayoutParams lp = (MarginLayoutParams)imgScale.getLayoutParams();
			lp.bottomMargin = (int)(12*Main.scaleUI);
			imgScale.setLayoutParams(lp);
		}

	}

	/**
	 * Fills the place panel with name, distance from the last fix and description, and sets the go
	 * button to cancel when this place is the current target.
	 */
	protected void showSelectedLocation() {
		String desc = selectedLocation.getDescription();
		tvPlace.setText(mLastLocation!=null?selectedLocation.getName()+" ("+Utils.metersToString(mLastLocation.distanceTo(selectedLocation.getLocation()), unitDistance)+")":selectedLocation.getName());
		tvPlaceDesc.setText((desc.equals("")) ? "No description" : desc);
        LayoutPlace.setVisibility(View.VISIBLE);
        btnMark.setBackgroundResource(R.drawable.pencil48);
        btnGo.setImageResource(((TargetName != null) && (TargetName.equals(selectedLocation.getName())) ? R.drawable.cancel : R.drawable.right));
	}

	public static double getTrackDistance(int trackType)
	{
		return ((trackType == TRACK) ? currentTrack.getDistance() : currentTrackBack.getDistance());
	}

	/**
	 * Fling thresholds are in pixels and pixels per second; a fling either way is recognised but
	 * triggers nothing, and flings and downs are reported as handled.
	 */
	class SwipeDetector extends SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
			}
			catch (Exception e)
			{
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
	}

	/**
	 * With GPS querying off, a network fix replaces a GPS-labelled last location only if it lies
	 * farther away than its own accuracy, and replaces a network one unconditionally: with
	 * accuracy 500 m, a fix 300 m away is ignored and one 800 m away accepted. With GPS on, it is
	 * used only while no GPS fix is known.
	 */
	private class MyNetworkLocationListener implements android.location.LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			if (loc == null)
				return;
			if (!QueryGPS)
			{
				if (mLastLocation != null)
				{
					if (mLastLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
					{
						if (mLastLocation.distanceTo(loc) > loc.getAccuracy())
						{
							newLocation(loc);
							osmView.setCurrentLocation(loc, !mapMoved);
						}
					}
				}
				if (mLastLocation != null)
				{
					if (mLastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
					{
						newLocation(loc);
						osmView.setCurrentLocation(loc, !mapMoved);
					}
				}
			}
			else if (mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
			{
				newLocation(loc);
				osmView.setCurrentLocation(loc, !mapMoved);
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}

    /**
     * Loads the track named by params[0] off the UI thread, then redraws, shows it and reports the
     * point count.
     */
    private class LoadTrack extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = currentTrack.loadTrack(params[0]);
            if (currentTrack.isStartup()){
            }
            return (success);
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
                        "Track loaded ("+
                                (trackIsTrackback ?
                                        currentTrackBack.size() :
                                        currentTrack.size())+" points)",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the trackback the same way; onPostExecute redraws and refreshes all views.
     */
    private class LoadTrackBack extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return (currentTrackBack.loadTrack(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            osmView.rebuildCache();
            osmView.invalidate();
            updateAll();
        }
    }

    /**
     * Each satellite update refreshes the satellite view; if the last fix is over 3 s old it also
     * updates the timer and reruns the trackback follow with that fix.
     */
    private class MyGPSListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    myGPSstatus = mLocationManager.getGpsStatus(myGPSstatus);
                    satView.SetSatellites(myGPSstatus);

                    if (mTripComp != null)
                        mTripComp.invalidate();

                    // Check GPS last get fix time
                    if (mLastLocation != null &&
                            System.currentTimeMillis() - mLastLocation.getTime() > 3000) {
                        updateTimerData();
                        // Missing fix follow trackback
                        try {
                            followTrackback(mLastLocation);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    vibrator.vibrate(30);
                    myGPSstatus = mLocationManager.getGpsStatus(myGPSstatus);
                    // The found toast appears only if the first fix took over 3 s.
                    if (myGPSstatus.getTimeToFirstFix() > 3000)
                        Toast.makeText(
                                getBaseContext(),
                                "Location found",
                                Toast.LENGTH_LONG).show();

                    break;
            }
        }

    }

    /**
     * GPS fixes are used as they come; a temporarily unavailable GPS provider zeroes the speed so
     * ETT shows its placeholder.
     */
    private class  MyLocationListener implements android.location.LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {
            if(loc != null)
            {
                newLocation(loc);
                osmView.setCurrentLocation(loc, !mapMoved);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER))
            {
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER))
            {
                switch (status) {
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        dSpeed = 0;
                        updateDataViews();
                        break;
                }
            }
        }
    }

    /**
     * Eases the displayed compass heading towards setPoint, which the compass listener updates.
     * Each frame adds speed, with speed = diff / 40 + 0.75 * speed using Utils.calcNormDiff's
     * difference: from 0 towards 40 the first steps are 1 then 1.725. Frames come every 20 ms
     * while moving and 100 ms once arrived.
     */
    class AnimThread extends Thread {
        private boolean running = true;
        private boolean finished = false;
        private float setPoint = 0;
        private final static int STD_SPAN_MILLIS=20;
        private final static int LONG_SPAN_MILLIS=100;
        /**
         * ARRIVED_EPS and SPEED_EPS stop the motion, and LEAVED_EPS restarts it; see
         * calcNeedPainting.
         */
        private final static float ARRIVED_EPS = 0.7f;
        private final static float LEAVED_EPS = 2.5f;
        private final static float SPEED_EPS = 0.5f;

        public AnimThread() {
        }

        @SuppressWarnings("unused")
        public float getSetPoint() {
            return setPoint;
        }

        public void setSetPoint(float setPoint) {
            this.setPoint = setPoint;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setRunning(boolean b) {
            running = b;
        }

        public boolean isRunning() {
            return running;
        }

        private float calcSpeed(float diff, float speed) {
            return (diff / 40f) + speed * 0.75f;
        }

        @Override
        public void run() {
            finished = false;
            float speed = 0;
            float currentPoint = 0;
            float diff;
            boolean needPainting = true;
            boolean arrived = false; // true if current setpoint has been reached

            while (running) {
                float curSetPoint = setPoint;
                needPainting = (calcNeedPainting(arrived, speed, currentPoint, curSetPoint) || needPainting);

                if (needPainting) {
                    arrived = false;
                    diff = Utils.calcNormDiff(currentPoint, curSetPoint);
                    speed = calcSpeed(diff, speed);
                    currentPoint = currentPoint + speed;
                    // The heading is truncated to whole degrees and delivered on the UI thread.
                    final int animBearing = (int) currentPoint;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newCompassBearing(animBearing);
                        }
                    });
                } else {
                    arrived = true;
                }

                try {
                    if (arrived)
                        sleep(LONG_SPAN_MILLIS);
                    else
                        sleep(STD_SPAN_MILLIS);
                } catch (InterruptedException ie) {
                }

            }

            finished = true;
        }
    }

    /**
     * Handles messages from TrackingService on the UI thread: each MSG_LOCATION adds the new point
     * to the map and refreshes the timer views.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TrackingService.MSG_LOCATION:
                    osmView.addTrackPoint();
                    updateTimerData();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
