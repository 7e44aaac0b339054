package com.dornefen.maverick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.GeoPoint;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener   {
    public static ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    public static Location mLastLocation;
    public static Track currentTrack = new Track();
    public static Track currentTrackBack = new Track();
    public static Waypoint selectedLocation;
    private static boolean mapMoved = false;
    public static ArrayList<String> waypointFiles = new ArrayList<String>();
    public static Location targetLocation = null;
    public static TrackPoint trackBackNearest = null;
    public static TrackPoint trackBackTarget = null;
    public static File root;
    public static boolean isTablet;
    /**
     * true marks a waypoint file that is not editable.
     */
    private static boolean[] waypointFilesR;
    private static Animation anim;
    private static Button btnMark;
    public static RelativeLayout LayoutPlace;
    public static float iLastCompass;
    private boolean bUseNetwork;
    private boolean QueryGPS;
    private Vibrator vibrator;
    private LocationManager mLocationManager;
    private MyLocationListener locationListener;
    private MyNetworkLocationListener networkLocationListener;
    private OpenStreetMapView osmView;
    private RecTrackView recView;
    private TripComputerView mTripComp;
    ViewAnimator mViewAnimator;
    private TextView tvPlace;
    private TextView tvPlaceDesc;
    private TextView tvTarget;
    private int iSens = 1;
    private boolean bCompassCone;
    private RadarView mRadar = null;
    private TextView tvTargetInfo1 = null;
    private TextView tvTargetInfo2 = null;
    /**
     * Two slots each. topIndicators is used when no target is set, and topIndicatorsNav while
     * navigating.
     */
    private int[] topIndicators = new int[2];
    private int[] topIndicatorsNav = new int[2];
    private AnimThread animThread;
    private TrackingService mService = null;
    private ServiceConnection mServiceConnection;
    private boolean bLockToBearing;

    public static boolean DeleteWaypointEx(Waypoint wp) {
        int file = wp.getFile();
        // Waypoints from this file are never removed: the list is left unchanged and false is
        // returned.
        if (waypointFiles.get(file).equals("Database.footprints"))
            return false;

        // The list is updated first so that the save below writes the file without this waypoint.
        waypoints.remove(wp);
        HidePlacePanel();
        SaveWaypoints(file);

        return true;
    }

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
     * Refreshes a top indicator only if it shows this id. The navigation set is used while a
     * target or back-track target exists, and the plain set otherwise.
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

    private void startCompassAnim() {
        // Only one animation thread runs at a time. Starting it blocks the calling thread for
        // about half a second after a garbage-collection request.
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

    protected void newCompassBearing(int bearing) {
        // A repeated bearing is ignored, so nothing redraws.
        if (iLastCompass == bearing)
            return;
        iLastCompass = bearing;

        // indicator/sensor id 8 is the compass heading
        if (mRadar != null && mViewAnimator.getDisplayedChild() != 0 && !bLockToBearing) {
            mRadar.onSensorChanged(iLastCompass);
            switch (iSens) {
                case 1:
                case 5:
                    mTripComp.updateSensor(8);
                    break;
            }
        } else {
            // On the map page the heading goes to the compass cone, if enabled, and to any top
            // indicator showing id 8.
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

    private void stopCompassAnim() {
        if (animThread != null) {
            animThread.setRunning(false);
            try {
                // Waits at most 200 ms. The reference is cleared even if the thread is still
                // running.
                animThread.join(200);
            } catch (InterruptedException ex) {
            }
            animThread = null;
        }
    }

    /**
     * Decides whether the compass needs a redraw. After arrival, only a direction change of more
     * than 2.5 degrees from the set point counts. Otherwise the redraw is skipped only when the
     * change is under 0.7 and the speed is under 0.5. For example, a change of 1.0 at speed 0.2
     * still repaints.
     */
    private static boolean calcNeedPainting(boolean pArrived, float pSpeed,
                                            float pLastDirection, float pCurSetPoint) {
        boolean needsCompassPainting = true;
        if (pArrived) {
            float delta = Math.abs(pLastDirection - pCurSetPoint);
            needsCompassPainting = delta > 2.5f;
        } else {
            float delta = Math.abs(pLastDirection - pCurSetPoint);
            if (delta < 0.7f && Math.abs(pSpeed) < 0.5f)
                needsCompassPainting = false;
        }
        return needsCompassPainting;
    }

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

    public void FindPanel() {
        if (mLastLocation != null) {
            Find(mLastLocation.getLatitude(), mLastLocation.getLongitude(), "");
        } else {
            // With no fix yet, the search starts at the map centre, converted from microdegrees.
            Find(osmView.getMapCenterLatitudeE6() / 1E6, osmView.getMapCenterLongitudeE6() / 1E6, "");
        }
    }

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

    public void AddOrEdit() {
        if (selectedLocation == null)
            addLocation();
        else
            EditPlace(false);
    }

    public String newWaypointName() {
        // The number comes from the list size, not from existing names. With 3 waypoints this
        // gives "Waypoint 4".
        int i = 1 + waypoints.size();
        String s = "Waypoint " + i;
        return s;
    }

    // Returns the only editable waypoint file, -1 if there is none, -2 if there are several
    public static int getCurrentWaypointsFile() {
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

    public void addLocation() {
        // At 10 waypoints or more, no waypoint is added and the lite-version notice appears
        // instead.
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
        // The map centre is used only after the user has moved the map and the map page is
        // showing. In every other case the last fix is used, and with no fix nothing is added.
        if (Main.mapMoved && mViewAnimator.getDisplayedChild() == 0) {
            GeoPoint p = osmView.getMapCenter();
            Location loc = new Location("MapCenter");
            // Map coordinates are in microdegrees, so 48123456 becomes 48.123456.
            loc.setLatitude(p.getLatitudeE6() / 1000000.0);
            loc.setLongitude(p.getLongitudeE6() / 1000000.0);
            alc = loc;
        } else {
            if (mLastLocation == null)
                return;
            alc = mLastLocation;
        }

        Waypoint wp = new Waypoint(newWaypointName());
        wp.setLatitude(alc.getLatitude());
        wp.setLongitude(alc.getLongitude());
        wp.setAltitude(alc.getAltitude());
        wp.setFile(selFile);
        selectedLocation = wp;
        // The waypoint must be in the list before SaveWaypoints, otherwise the saved file would
        // not contain it.
        Main.waypoints.add(wp);

        osmView.rebuildCache();
        osmView.invalidate();

        SaveWaypoints(selFile);

        tvPlace.setText(wp.getName());
        tvPlaceDesc.setText("Tap pen icon to edit waypoint");
        btnMark.setBackgroundResource(R.drawable.pencil48);

        LayoutPlace.setVisibility(View.VISIBLE);
        LayoutPlace.startAnimation(anim);

        if (mViewAnimator.getDisplayedChild() != 0) {
            mViewAnimator.setDisplayedChild(0);
        }
    }

    public static void trackBallEvent(MotionEvent event) {
        // Marks the map as moved, so new waypoints use the map centre instead of the fix.
        Main.mapMoved = true;
        if (Main.selectedLocation != null) {
            Main.HidePlacePanel();
        }
    }

    private void startTracking() {
        SharedPreferences settings = getSharedPreferences("PrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("TrackFilename", currentTrack.getNameExt());
        // commit() writes synchronously, so the file name is stored before the service is started.
        editor.commit();
        Intent i = new Intent(this, TrackingService.class);
        startService(i);
        // Flag 0 does not create the service; the startService call above must come first, or the
        // bind does nothing.
        bindService(new Intent(this, TrackingService.class), mServiceConnection, 0);
    }

    private void stopTracking() {
        stopService(new Intent(this, TrackingService.class));
    }

    private void startStopTimer() {
        if (!currentTrack.isRecording()) {
            // For an old track, Ok continues recording into it, and New track clears it first.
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

    private void clearTrack() {
        currentTrack.clear();
        currentTrack.clearTimer();
        updateAll();
    }

    private void deleteLastTrack() {
        final String trackFilename = currentTrack.getNameExt();
        // An empty track is cleared without asking.
        if (!currentTrack.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Delete track")
                    .setMessage("Delete track " + trackFilename + "?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A recording track is first dumped through the service, if it is
                            // bound, and only then deleted.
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
                            // The service is renamed only when the local rename succeeded.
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

            // Posted so focus and the soft keyboard are requested after the dialog has been shown.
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

    public static int phoneTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? android.R.style.Theme_Holo_Light_NoActionBar
                : android.R.style.Theme_Light_NoTitleBar;
    }

    public static int theme() {
        // Tablets always get Holo Light. Phones get a theme chosen by SDK level.
        return isTablet
                ? android.R.style.Theme_Holo_Light
                : phoneTheme();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("maverick", "connected to " + connectionHint);
        // Once the fused client is connected, fused updates take over. The older LocationManager
        // listeners are removed after the fused request, so updates never stop in between.
        if (PermissionsGranted()) {
            requestFusedLocation(QueryGPS);
            if (bUseNetwork)
                mLocationManager.removeUpdates(networkLocationListener);
            if (QueryGPS)
                mLocationManager.removeUpdates(locationListener);
        }
    }

    private boolean PermissionsGranted() {
        // Before Marshmallow, permissions are granted at install time, so this is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean PermissionsGrantedStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // While the fused client is suspended, the LocationManager listeners are registered again
        // for each source that is enabled.
        if (PermissionsGranted()) {
            if (bUseNetwork)
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        networkLocationListener);
            if (QueryGPS)
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes accurate to 50 m or better are relabelled as GPS, whatever provider produced them.
        // A 30 m fix becomes "gps", while an 80 m fix keeps its provider.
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

    protected void findTracks() {
        Intent intent = new Intent();
        // Requires a last fix; mLastLocation is read without a null check.
        intent.putExtra("Lat", mLastLocation.getLatitude());
        intent.putExtra("Lon", mLastLocation.getLongitude());
        intent.setClass(this, Tracks.class);
        startActivityForResult(intent, 0);
    }

    protected void FindCaches() {
        // Requires a last fix, like findTracks.
        startActivity(new Intent("android.intent.action.VIEW", Uri
                .parse("http://www.geocaching.com/seek/nearest.aspx?lat="
                        + mLastLocation.getLatitude() + "&lng=" + mLastLocation.getLongitude() + "&f=1")));
    }

    void openSettings() {
        startActivity(new Intent(this, PreferencesFromXml.class));
    }


    private class LoadTrackBack extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return currentTrackBack.loadTrack(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            super.onPostExecute(loaded);
            osmView.rebuildCache();
            osmView.invalidate();
        }
    }


    private class LoadTrack extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = currentTrack.loadTrack(params[0]);
            if (currentTrack.isStartup()) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            super.onPostExecute(loaded);
            osmView.rebuildCache();
            osmView.invalidate();
            if (loaded) {
                osmView.showTrack(currentTrack);
                updateAll();
                Toast.makeText(getBaseContext(),
                        "Track loaded (" + (trackIsTrackback ? currentTrackBack.size() : currentTrack.size()) + " points)",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();

        // Every result that carries an "id" int uses it as an index into waypoints, matching the
        // index sent by EditPlace.
        switch (requestCode) {
            case 0: {

                switch (resultCode) {

                    case 2: // Show waypoint on map
                        if (extras != null) {
                            Waypoint wp = waypoints.get(extras.getInt("id"));
                            // The zoom is raised to 14 only when it is lower; a closer zoom is
                            // kept.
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
                            // The chosen waypoint replaces the last fix as the current location.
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
                            // Recording is stopped before the current track is cleared and
                            // replaced by the loaded one.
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
                            // The old back-track target and nearest point are dropped before the
                            // new back-track loads, so navigation never points into the track that
                            // was cleared.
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
                        // No break here on purpose: case 8 then centres and zooms the map on the
                        // new mark.
                        Main.SaveWaypoints(iFile);
                        // falls through: also center the map on the new mark
                    }

                    case 8: /*FindPlaces*/
                        osmView.showCross();

                        if (!osmView
                                .setZoomFromBounds(extras.getString("bbox")))

                            if (osmView.getZoomLevel() < 14) {
                                osmView.setZoomLevel(14);
                                showZoomLevel();
                            }
                        osmView.setMapCenter(extras.getDouble("Lat"), extras
                                .getDouble("Lon"));

                        break;
                }
            }
            break;
        }
    }

}
