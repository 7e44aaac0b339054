package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.util.ImageListView;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    static final Handler mHandler = new Handler();
    static String appVer;
    public static File root;
    public static Location mLastLocation;
    public static Track currentTrack = new Track(), currentTrackBack = new Track();
    public static String trackBackFilename;
    public static ArrayList<String> mapSourcesFavorites = new ArrayList<String>(), overlaySourcesFavorites = new ArrayList<String>();
    public static TrackPoint trackBackNearest = null, trackBackTarget = null, trackBackPartnerLoc = null;
    public static int trackBackPartnerInd = 0;
    public static boolean isTablet, isLandscape;

    protected int mTopMenu;
    protected boolean mDrawerOpen;
    String[] mTopMenuTxt;
    Integer[] mTopMenuImg;
    private OpenStreetMapView osmView;
    Button btnMenu;
    private ListView mMenuTop, mMenuList;
    private ArrayList<String> mMenuListArray;
    private ArrayAdapter<String> mMenuListAdapter;
    private LinearLayout mDrawerPanel;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mActionView;
    private DragableSpace mInfoSpace;

    ViewAnimator mViewAnimator;
    private static final float[] orientation = new float[3];
    protected ImageButton btnUploadTrack;
    protected Button btnTrackback;

    private int trackBackNearestInd;
    private boolean trackBackForward;
    String[][] MENU;

    void updateMainMenu() {
        // Maps and overlays build their lists from the favorites, not from MENU, so they are left
        // as they are.
        switch (mTopMenu) {
            case 0:
            case 1:
                return;
        }
        // Entry 1 of the Tracks menu is relabeled to match the recording state before the list is
        // rebuilt.
        MENU[4][1] = currentTrack.isRecording() ? "Stop" : "Start";
        mMenuListAdapter.clear();
        for (String s : MENU[mTopMenu])
            mMenuListAdapter.add(s);
        mMenuListAdapter.notifyDataSetChanged();
    }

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
        mMenuTop.setAdapter(new ImageListView(this, mTopMenuTxt, mTopMenuImg));
        mMenuTop.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMenuTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // getChildAt returns null when the row is not on screen, and the programmatic
                // re-clicks can pass that null here.
                if (view != null)
                    view.setSelected(true);
                mTopMenu = position;
                mMenuListAdapter.clear();
                switch (mTopMenu) {
                    case 0:
                        updateMenuListMaps();
                        break;
                    case 1:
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
        // Favorites must be loaded before updateMenuListMaps fills the first sub-list below.
        loadFavoriteMaps();
        /** Sub menu */
        mMenuList = (ListView) findViewById(R.id.drawer_list);
        mMenuListArray = new ArrayList<String>();
        mMenuListAdapter = new ArrayAdapter<String>(this, R.layout.one_line_menu, R.id.txt, mMenuListArray);
        mMenuList.setAdapter(mMenuListAdapter);
        updateMenuListMaps();
        mMenuListAdapter.notifyDataSetChanged();
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                switch (mTopMenu) {
                    // Maps
                    case 0: {
                        // The maps list starts with "Download Maps..." at position 0, so favorites
                        // sit at 1 to size and "More maps..." comes right after them. With 5
                        // favorites, positions 1 to 5 pick a map and 6 opens the source manager.
                        if (position == mapSourcesFavorites.size() + 1)
                            manageMapSources(MapSource.TYPE);
                        else if (position == 0)
                            mapsDownloader();
                        else {
                            // Shift by one to skip the leading "Download Maps..." entry, so
                            // position 1 picks favorite 0.
                            osmView.setMapSource(new MapSource(Main.this, MapSource.getFolderByName(mapSourcesFavorites.get(position - 1))));
                            Main.this.showTarget();
                            // Re-clicking the current top entry rebuilds the sub-list, which moves
                            // the check mark to the source just chosen.
                            mMenuTop.performItemClick(mMenuTop.getChildAt(mTopMenu), mTopMenu, 0);
                        }
                        break;
                    }
                    // Overlays
                    case 1: {
                        // The overlays list has no leading entry, so positions below the favorites
                        // count pick an overlay and the one after them is "More overlays...".
                        if (position < overlaySourcesFavorites.size()) {
                            osmView.setMapOverlay(new OverlaySource(Main.this, OverlaySource.getFolderByName(overlaySourcesFavorites.get(position))));
                            Main.this.showTarget();
                            mMenuTop.performItemClick(mMenuTop.getChildAt(mTopMenu), mTopMenu, 0);
                        } else
                            manageMapSources(OverlaySource.TYPE);
                        break;
                    }
                    // Places
                    case 3:
                        switch (position) {
                            case 0:
                                // Without a location fix the entry does nothing.
                                if (mLastLocation != null)
                                    findOnlinePlaces(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            default:
                                break;
                        }
                        break;
                    // Waypoints
                    case 2:
                        switch (position) {
                            case 0:
                                if (mLastLocation != null)
                                    FindWaypoints(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            case 1:
                                startActivity(new Intent(Main.this, WaypointFiles.class));
                                break;
                            case 2:
                                addWaypointByCoordinates();
                                break;
                            case 3: {
                                FindPanel();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Tracks
                    case 4:
                        switch (position) {
                            case 0:
                                findTracks();
                                break;
                            case 1:
                                startStopTimer();
                                break;
                            case 2:
                                btnTrackback.performClick();
                                break;
                            case 3:
                                btnUploadTrack.performLongClick();
                                break;
                            case 4:
                                clearTrack();
                                break;
                            case 5:
                                deleteLastTrack();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Options
                    case 6:
                        switch (position) {
                            case 0:
                                mapsDownloader();
                                break;
                            case 1:
                                shareLocation();
                                break;
                            case 2:
                                if (mLastLocation != null)
                                    launchStreetView(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                break;
                            case 3:
                                FindCaches();
                                break;
                            case 4:
                                openSettings();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Info
                    case 5:
                        switch (position) {
                            case 0:
                                // Displayed child 0 is the map; btnMenu toggles between map and
                                // info, so it is clicked only when the other view is showing.
                                if (mViewAnimator.getDisplayedChild() != 0)
                                    btnMenu.performClick();
                                break;
                            case 4:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/maverick-help")));
                                break;
                            case 5:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornefen.maverick.lite")));
                                break;
                            case 6:
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://plus.google.com/100000000000000000000")));
                                break;
                            case 7:
                                openSettings();
                                break;
                            case R.id.cmd_rate_maverick:
                                break;
                            default:
                                // Other entries show the matching screen of the info panel
                                if (mViewAnimator.getDisplayedChild() == 0)
                                    btnMenu.performClick();
                                // Info entries map to info panel screens one lower, so position 1
                                // snaps to screen 0.
                                mInfoSpace.snapToScreen(position - 1);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Every sub-menu click closes the drawer after 300 ms, including entries that do
                // nothing.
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

    protected void closeTrackback() {
        // Navigation is cancelled only while a trackback target is set.
        if (trackBackTarget != null)
            cancelNavigation();
        trackBackFilename = "";
        currentTrackBack.clear();
        trackBackPartnerLoc = null;
        updateAll();
    }

    /**
     * Needs currentTrackBack to hold at least one point, since both the partner and nearest
     * indices are set from its ends. Going backward starts at the last point, so a 120-point track
     * starts at index 119; going forward starts at 0.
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
     * Each list is filled only while empty, so favorites already held in the static lists survive
     * activity recreation. A favorites.lst file replaces the list; without it a fixed default set
     * is used.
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
                // "None" comes first, so with the default set position 0 of the overlays menu
                // selects it.
                overlaySourcesFavorites.add("None");
                overlaySourcesFavorites.add("Lonvia Hiking");
                overlaySourcesFavorites.add("Lonvia Cycling");
                overlaySourcesFavorites.add("Lonvia MTB");
                overlaySourcesFavorites.add("OSM Labels");
            }
        }
    }

    void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View view) {
                // The flag is also reset here so a drawer closed without sliding below 0.1 opens
                // cleanly next time.
                mDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                ActionBar bar = getSupportActionBar();
                // The 0.1 threshold together with mDrawerOpen makes each block run once per
                // crossing, not on every slide event. Opening also re-clicks the top entry so the
                // sub-list is rebuilt, for example the Start/Stop label.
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
        // Syncs the drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();
        mDrawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    void setupActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        // Existing tabs are removed first so repeated calls do not add duplicate Map and Info
        // tabs.
        if (isTablet) {
            bar.removeAllTabs();
            // isLandscape() also refreshes the static isLandscape field that isTwoPanes reads.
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
                        // Tab 0 shows the map and tab 1 the info view, using the same btnMenu
                        // toggle as the menu.
                        switch (tab.getPosition()) {
                            case 0:
                                if (mViewAnimator.getDisplayedChild() != 0)
                                    btnMenu.performClick();
                                break;
                            case 1:
                                if (mViewAnimator.getDisplayedChild() == 0)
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

    public boolean isLandscape() {
        Display display = getWindowManager().getDefaultDisplay();
        // Stores the result in the static field as a side effect; a square display counts as not
        // landscape.
        return isLandscape = (display.getWidth() > display.getHeight());
    }

    /**
     * Uses the landscape value cached by the last isLandscape() call, not the current display.
     */
    public static boolean isTwoPanes() {
        return (isTablet && isLandscape);
    }

}
