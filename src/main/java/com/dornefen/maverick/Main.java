package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns off lint's API-level check for every member of this class, so calls above the minimum SDK
 * are not flagged here.
 */
@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // Listener for the platform location provider
    private class MyLocationListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // A null fix is dropped, so neither the stored position nor the map is touched.
            if (loc != null) {
                // Runs before the map update, so the activity's state already holds this fix when
                // the map redraws.
                Main.this.newLocation(loc);
                // Passes !mapMoved, so the map recenters on the fix only while the user has not
                // panned away; the marker still moves either way.
                Main.this.osmView.setCurrentLocation(loc, !Main.mapMoved);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals("gps")) {}
        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only the gps provider's status can reset the speed readout; other providers' status
            // changes are ignored here.
            if (provider.equals("gps")) {
                switch (status) {
                    // Status 1 is LocationProvider.TEMPORARILY_UNAVAILABLE, which reports a lost
                    // fix rather than a disabled provider.
                    case 1: // provider temporarily unavailable
                        // Speed is zeroed and the views refreshed, so the last speed is not left
                        // on screen while no fixes arrive.
                        Main.dSpeed = 0.0F;
                        Main.this.updateDataViews();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    static final String appName = "Maverick";
    static String appVer;
    public static DecimalFormat coordFormat;
    public static DecimalFormat df2;
    public static DecimalFormat df3;
    public static DecimalFormat df5;
    static int pitchOffset = 0;
    public static int mCurrentOrientation;
    public static int screenW;
    public static int screenH;
    public static float scaleUI;
    public static boolean isLandscape;
    public static Waypoint selectedLocation;
    public static final String tag = "maverick";
    public static File root;
    public static Location mLastLocation;
    public static float iLastCompass;
    public static String currentAtlas = "";
    public static float dSpeed = 0.0F;
    public static RelativeLayout LayoutPlace;

    // tracks
    public static final int TRACK = 0;
    /**
     * Use these constants when telling the recorded track apart from the track-back track.
     */
    public static final int TRACKBACK = 1;
    // MENU ITEMS TAGS
    final static int MENU_TOP_MAPS = 0;
    final static int MENU_TOP_OVERLAYS = 1;
    final static int MENU_TOP_WAYPOINTS = 2;
    final static int MENU_TOP_PLACES = 3;
    final static int MENU_TOP_TRACKS = 4;
    final static int MENU_TOP_PAGES = 5;
    final static int MENU_TOP_TOOLS = 6;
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
    private final static int MENU_PAGE_MAP = 0;
    private final static int MENU_PAGE_HELP = 4;
    private final static int MENU_PAGE_MARKET = 5;
    private final static int MENU_PAGE_GOOGLE = 6;
    private final static int MENU_PAGE_SETTINGS = 7;
    // Track
    private final static int MENU_TRACK_BROWSE = 0;
    private final static int MENU_TRACK_RECORD = 1;
    private final static int MENU_TRACK_BACK = 2;
    private final static int MENU_TRACK_SHARE = 3;
    private final static int MENU_TRACK_CLOSE = 4;
    private final static int MENU_TRACK_DELETE = 5;
    public static boolean bLoadingTrack;
    public static Bitmap screenshot;
    public static ArrayList<HashMap<String, Location>> waypointsCollections;
    static boolean bUseBarometer;
    /**
     * new Handler() binds to the Looper of the thread that first initialises this class, and
     * runnables posted through it run on that thread.
     */
    static final Handler mHandler = new Handler();
    public static int dSat;
    public static int dPitch;
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    public static Track currentTrack = new Track();
    public static Track currentTrackBack = new Track();
    public static int trackPointIndLeft;
    public static int trackPointIndRight;
    public static ArrayList<MapSource> mapSources = new ArrayList<MapSource>();
    public static ArrayList<String> mapSourcesFavorites = new ArrayList<String>();
    public static ArrayList<String> overlaySourcesFavorites = new ArrayList<String>();
    public static boolean isTablet;
    public static String sSunset = "";
    public static String sSunrise = "";
    public static String trackBackFilename;
    public static double avgSpeed;
    public static double dDistance;
    // -------------------------------------------------PUBLIC STATIC VARS-----------------------------------------------
    public static int iMinTimeBetweenPts;
    public static int iMinDistBetweenPts;
    public static int iTrackBufferSize;
    public static ArrayList<String> waypointFiles = new ArrayList<String>();
    public static String sDefWaypointsFile = "";
    public static Location targetLocation = null;
    /**
     * Eight indicator slots, so valid indexes are 0 to 7; tripPanels allows only 0 and 1.
     */
    public static int[] tripIndicators = new int[8];
    public static int[] tripPanels = new int[2];
    public static int unitLoc = 0;
    public static int unitDistance = 0;
    public static int unitSpeed = 0;
    public static int speedometerMax = 120;
    public static String mapLanguage = "en";
    public static TrackPoint trackBackNearest = null;
    public static TrackPoint trackBackTarget = null;
    public static TrackPoint trackBackPartnerLoc = null;
    public static int trackBackPartnerInd = 0;
    protected static final int PORTRAIT_MODE = 0;
    protected static final int LANDSCAPE_MODE = 1;
    protected static final int PAGE_TIMER = 0;
    protected static final int PAGE_COMPASS = 1;
    protected static final int PAGE_COMP = 2;
    // sensor buffers for orientation calculation
    private static final float[] grav = new float[3];
    private static final float[] mag = new float[3];
    /**
     * Sized 16 so SensorManager.getRotationMatrix fills the 4x4 form; it accepts only 9 or 16
     * elements.
     */
    private static final float[] Rotation = new float[16];
    private static final float[] Inclination = new float[16];
    /**
     * Receives SensorManager.getOrientation output: azimuth, pitch and roll in radians.
     */
    private static final float[] orientation = new float[3];
    private static int bearingIdx = 0;
    /**
     * Holds three bearing samples, so bearingIdx must stay within 0..2 whenever it indexes this
     * array.
     */
    private static final float[] bearingArray = new float[3];
    private static int bearing = 0;
    private static float floatBearing = 0.0F;
    private static float floatSmoothedBearing = 0.0F;
    public static float barAltitude = -999.0F;

    // -------------------------------------------------------------------

    private RelativeLayout layoutOverlay;
    private boolean isTablet10;
    public boolean bDownloaderMode;
    private ArrayList<String> mMenuListArray;
    private DragableSpace mInfoSpace;
    private RelativeLayout layoutTop;
    // DISPLAY CONTROLS
    private boolean isFullscreen;
    private boolean bLockToBearing;
    // <-------------------------------------------------------------------------->
    // COMPASS
    // <-------------------------------------------------------------------------->
    protected float[] accelerometer_values;
    protected float[] magnitude_values;
    protected boolean sensorReady;
    protected long iLastSensorPitch;
    protected long iLastSensorPressure;
    protected long currentTrackFileSize;
    protected View timerView;
    protected View compView;
    private View radarView = null;
    /**
     * Blank final: every constructor must assign it exactly once, or the class does not compile.
     */
    final Runnable mGoogleEarth;
    protected Messenger mMessengerService;
    private Messenger mMessenger;
    private ServiceConnection mServiceConnection;
    private TrackingService mService = null;
    protected long lastTimeBackKey = 0L;
    protected String TargetName;
    protected double dTrackbackDistance;
    private int iLastPage;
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
    protected int mTopMenu;
    ViewAnimator mViewAnimator;
    protected int iSumCompass;
    private DrawerLayout mDrawerLayout;
    protected boolean mDrawerOpen;
    private ActionBarDrawerToggle mDrawerToggle;
    protected File fExportFile;
    protected boolean bSmoothCompass = false;
    String[][] MENU;
    Integer[] mTopMenuImg;
    String[] mTopMenuTxt;
    protected boolean bWaypointsLoaded;
    /**
     * These Runnables are blank finals too and have to be set in each constructor.
     */
    final Runnable mHandlerWaypointsLoaded;
    final Runnable mLoadingTrack;
    final Runnable mUpdateResultsTrack;
    final Runnable mUpdateResultsTrackZoom;
    protected Handler mHandlerPebble;
    private RadarView mRadar = null;
    private int[] topIndicators = new int[2];
    private int[] topIndicatorsNav = new int[2];
    /**
     * 24-hour clock with seconds, for example 14:05:09. SimpleDateFormat keeps internal state, so
     * one instance must not be shared across threads.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Month and day without padding, then hour and minute, for example 3/7 @ 9:05; uses the
     * default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d @ H:mm");
    private Vibrator vibrator;
    private MyGPSListener gpsListener;
    private SatView satView;
    private float maxSpeed;
    private SQLiteDatabase database;
    private View viewTrackInfo;
    private GpsStatus myGPSstatus;
    private boolean trackIsTrackback;
    private int iSens = 1;
    private boolean importPoints;
    private LocationRequest mLocationRequestHi;
    private LocationRequest mLocationRequestLow;
    private LinearLayout mDrawerPanel;
    private ListView mMenuList;
    private ArrayAdapter<String> mMenuListAdapter;
    private boolean bUseNetwork;
    private boolean bFusedProvider;
    private boolean bZoomButtons;
    private Button btnRenderer;
    private boolean mReverseLandscape;
    private boolean trackBackForward;
    private ImageView imgScale;
    private ImageView imgPage;
    private AbsoluteLayout scrollView;
    private AnimThread animThread;
    private int trackBackNearestInd;
    private boolean bWakeLock;
    /**
     * Kept apart for portrait and landscape, since each screen orientation gets its own compass
     * correction.
     */
    private int compassOffset, compassOffsetLand;
    private int mTouchDownX, mTouchDownY;
    private long iLastTapTime;
    private ListView mMenuTop;
    private View mActionView;
    private boolean mapScaleMode;
    protected Button btnVisibleWPS;
    private Button btnFind;
    protected Button btnStartTimer;
    protected Button btnNewTrack;
    private TextView tvPlace;
    private TextView tvPlaceDesc;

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
    private OpenStreetMapView osmView;

    private boolean zoomJump = false;

    protected TextView tvTimerDistance;
    protected TextView tvTimerAvgSpeed;
    protected TrackTimerView tvTimer;
    final Runnable mScrollBack;
    private TripComputerView mTripComp;
    private float avgDirection;
    /**
     * Static, so the flag is shared by every instance and read by the inner listener as
     * Main.mapMoved.
     */
    private static boolean mapMoved = false;
    final Runnable mScroll;
    private TextView tvTrackName;
    static private SensorManager mSensorManager;
    static private Sensor accSensor;
    static private Sensor magSensor;
    static private Sensor barSensor;
    static private Animation anim;
    static private Animation animOut;
    static private Button btnMark;

    private static boolean[] waypointFilesR;
    /**
     * Both sensor listeners are blank finals assigned once per instance, so the same object can be
     * registered and later unregistered.
     */
    private final SensorEventListener mListenerBarometer;
    private final SensorEventListener mListenerCompass;

    /**
     * Page indexes are blank finals and must be assigned in every constructor before use.
     */
    final int PAGE_MAP;
    final int PAGE_INFO;
}
