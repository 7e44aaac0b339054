package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static RelativeLayout LayoutPlace;
    /**
     * Shared with the context menu handlers. Null means no place is selected, and items 10-13 and
     * 55 act on it.
     */
    public static Waypoint selectedLocation;
    public static Track currentTrack = new Track(),
            currentTrackBack = new Track();
    public static ArrayList<String> waypointFiles = new ArrayList<String>();
    public static ArrayList<String> mapSourcesFavorites = new ArrayList<String>();
    public static int unitLoc = 0,
            unitDistance = 0;
    /**
     * trackBackTarget decides whether the trackback menu offers Start or Stop and Reverse.
     */
    public static TrackPoint trackBackNearest = null, trackBackTarget = null;
    public static boolean isTablet = false;
    public static File root;
    public static Location mLastLocation;
    private boolean QueryGPS;
    static final Handler mHandler = new Handler();
    private boolean zoomJump = false; // was zoom changed by pressing >/< buttons
    private ActionBarDrawerToggle mDrawerToggle;
    Button btnMenu;
    private TextView tvTarget;
    private OpenStreetMapView osmView;
    private Button btnZoomIn, btnZoomOut;
    private TripComputerView mTripComp;
    private View viewTrackInfo;
    private Button btnRenderer;
    protected Button btnTrackback;
    protected ImageButton btnUploadTrack;
    ViewAnimator mViewAnimator;
    protected String TargetName;
    private int trackBackNearestInd;
    final Runnable mGoogleEarth;
    protected File fExportFile;
    /**
     * Parallel to waypointFiles. A true entry keeps that file out of the add waypoint submenu.
     */
    private static boolean[] waypointFilesR;
    private DragableSpace mInfoSpace;
    private static boolean mapMoved = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first. An item it handles returns here and is not also
        // treated as a btnMenu click below.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // On phones, choosing any other option turns location drawing back on.
        if (!isTablet)
            osmView.setDrawLocation(true);

        switch (item.getItemId()) {
            case android.R.id.home:
                btnMenu.performClick();
            break;
            case R.id.cmd_mylocation:
                checkGPS();
                // GPS is only toggled when checkGPS leaves QueryGPS false. The view then recenters
                // on the location either way.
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
                // The page commands treat animator child 0 as the map. The menu button is clicked
                // to leave it before the info space snaps to page 0, 1 or 2.
                if (mViewAnimator.getDisplayedChild() == 0)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(0);
            break;
            case R.id.cmd_page_compass:
                if (mViewAnimator.getDisplayedChild() == 0)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(1);
            break;
            case R.id.cmd_page_trip:
                if (mViewAnimator.getDisplayedChild() == 0)
                    btnMenu.performClick();
                mInfoSpace.snapToScreen(2);
            break;
            case R.id.cmd_page_map:
                // Returning to the map clicks the menu button only when another child is showing.
                // A second click would switch away again.
                if (mViewAnimator.getDisplayedChild() != 0)
                    btnMenu.performClick();
            break;
            case R.id.cmd_page_waypoints:
                startActivity(new Intent(this, WaypointFiles.class));
            break;
            case R.id.cmd_share:
                shareLocation();
            break;
        }

        // Super is always called, even for handled items.
        return super.onOptionsItemSelected(item);
    }

    private void shareLocation() {
        // Sharing does nothing until a location is known.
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The ids here match the trackback share ids below minus 10, for example 37 against 47.
        // onContextItemSelected relies on that pairing.
        if (v.equals(btnUploadTrack)) {
            menu.setHeaderTitle(getString(R.string.track));
            menu.add(0, 37, 0, R.string.send_as_file);
            menu.add(0, 39, 0, R.string.openin);
            menu.add(0, 38, 0, R.string.play_in_earth);
            menu.add(0, 36, 0, R.string.upload);
        }

        // A track info view with a trackType other than 0 shows the trackback menu instead of the
        // track menu.
        boolean isTrackBk = false;
        if (v.equals(viewTrackInfo)) {
            if (osmView.trackType == 0) {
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

            // A non-null trackBackTarget means navigation is running, so Stop and Reverse replace
            // Start.
            if (trackBackTarget != null) {
                menu.add(0, 34, 0, "Stop");
                menu.add(0, 31, 0, "Reverse");

                // Nearest point is only offered from the track info view. Case 35 reads the track
                // point index that osmView holds for that view.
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
            // Map center coordinates are kept as integer microdegrees, for example 51500000 / 1E6
            // = 51.5.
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

            // When the current waypoints file is -2, a submenu lists every waypoint file not
            // flagged in waypointFilesR, with id 300 + index. The default branch maps it back
            // through addLocationTo(id - 300), which leaves room for 100 files. waypointFilesR
            // must be at least as long as waypointFiles.
            if (Main.getCurrentWaypointsFile() == -2) {
                SubMenu addMenu = menu.addSubMenu(0, 0, 0,getString(R.string.addwaypoint));
                for (int i = 0; i < waypointFiles.size(); i++)
                    if (!waypointFilesR[i])
                        addMenu.add(0, 300 + i, 0, waypointFiles.get(i));
            } else
                menu.add(0, 21, 0, R.string.addwaypoint);
        }
        if (v.equals(LayoutPlace) && selectedLocation != null) {
            menu.setHeaderTitle(selectedLocation.getName());
            // Zoom in is only offered below level 14. Case 13 never zooms out, only recenters.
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
        // A long press on zoom out jumps straight to level 3, and on zoom in to level 14. zoomJump
        // records that the jump came from these buttons.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids fall into fixed ranges: 10-13 act on the selected place, 20-28 on the map
        // center, 30-35 on trackback navigation, 36-39 share the current track, 46-49 repeat those
        // shares for the trackback track, and 51-59 crop, delete or search. The default branch
        // decodes 200-299, 300-399 and 1000 and up by offset, so new fixed ids must stay out of
        // those ranges.
        switch (item.getItemId()) {
            case 46:
                Tracks.uploadTrack(this, currentTrackBack.getNameExt());
            break;
            case 47:
                Tracks.sendTrack(this, currentTrackBack.getNameExt());
            break;
            case 48:
            case 38: // play in earth
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        String name;
                        // Item 38 exports the current track and 48 the trackback track. Both read
                        // the GPX file root/Maverick/tracks/<name>.gpx and write into
                        // root/Maverick/export/.
                        if (item.getItemId() == 38)
                            name = currentTrack.getName();
                        else
                            name = currentTrackBack.getName();
                        fExportFile = Utils.convertTrack(root + "/Maverick/tracks/" + name + ".gpx", name,
                                1, new File(root + "/Maverick/export/"));
                        // fExportFile is assigned before mGoogleEarth is posted, so the runnable
                        // sees the converted file.
                        mHandler.post(mGoogleEarth);
                    }
                };
                thread.run();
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
                // The nearest point is a new TrackPoint built from the trackback point at the
                // index osmView reports. The index is kept in trackBackNearestInd.
                trackBackNearestInd = osmView.getTrackPointIndex();
                trackBackNearest = new TrackPoint(
                        currentTrackBack.get(trackBackNearestInd));
                osmView.invalidate();
            break;
            case 30: // close
                closeTrackback();
            break;
            // This resource id is matched here before the default branch, so it never reaches the
            // favorite map source lookup for ids of 1000 and up.
            case R.id.cmd_track_new: // close
                clearTrack();
            break;
            case 31: // reverse
                reverseTrackback();
            break;
            case 28: // openin
                // The geo URI repeats the coordinates in q= so the place name can be attached as a
                // label. A failure to start an activity ends in the toast instead of a crash.
                try {
                    if (selectedLocation != null) {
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
                // An existing selection keeps its name and only gets the map center coordinates.
                // "Manual target" is used only when nothing was selected.
                if (selectedLocation == null)
                    selectedLocation = new Waypoint("Manual target");
                selectedLocation
                        .setLatitude(osmView.getMapCenterLatitudeE6() / 1E6);
                selectedLocation
                        .setLongitude(osmView.getMapCenterLongitudeE6() / 1E6);
                GoTo();
            break;
            // Items 23, 58 and 59 are only offered while selectedLocation was non-null. They
            // dereference it without a check.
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
                // Already at 14 or closer, the zoom is kept and only the center moves to the
                // selected place.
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

                // The listener reads the static selectedLocation when Ok is pressed, not when the
                // menu was opened. It deletes whatever is selected at that moment.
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
                // Item 52 deletes from the start of the track and 53 deletes to its end. Timer
                // data is refreshed because the track changed.
                osmView.cropTrack(item.getItemId() == 52);
                updateTimerData();
            break;
            case 51: // delete current track
                deleteLastTrack();

            break;
            default:
                if (item.getItemId() >= 200 && item.getItemId() < 300)
                    mTripComp.setIndicator(item.getItemId() - 200);
                if (item.getItemId() >= 300 && item.getItemId() < 400)
                    addLocationTo(item.getItemId() - 300);
                // Ids of 1000 and up index mapSourcesFavorites by id - 1000. The list must still
                // hold the entry that built the menu.
                if (item.getItemId() >= 1000) {
                    String map = mapSourcesFavorites.get(item.getItemId() - 1000);
                    osmView.setMapSource(new MapSource(this, MapSource
                            .getFolderByName(map)));
                    osmView.invalidate();
                    // The title shows the map name only while no target name occupies it.
                    if (TargetName == null)
                        tvTarget.setText(map);
                }
            break;
        }

        return super.onContextItemSelected(item);
    }

    private void launchStreetView(double lat, double lon) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.streetview:cbll=" +
                        lat+","+lon+"&cbp=1,0,,0,5&mz="+osmView.getZoomLevel()));

        startActivity(intent);
    }

    private void manageMapSources(String type) {

        Intent intent = new Intent();
        intent.setClass(this, MapManager.class);
        intent.putExtra("type", type);
        // Request code 0.
        startActivityForResult(intent, 0);

    }

}
