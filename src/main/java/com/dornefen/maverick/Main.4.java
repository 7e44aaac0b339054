package com.dornefen.maverick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements

        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    // A request to connect to Location Services
    private LocationRequest mLocationRequestHi, mLocationRequestLow;
	private LocationManager mLocationManager;
    private MyLocationListener locationListener;
    private GoogleApiClient mLocationClient;


    protected String TargetName;
    public static Waypoint selectedLocation;
    public static Location mLastLocation;
    public static double dDistance;
    public static float dSpeed = 0.0F;
    public static int unitLoc = 0;
    public static int unitDistance = 0;
    public static int unitSpeed = 0;

    public static double avgSpeed;
    static boolean bUseBarometer;
    public static int dPitch;
    public static DecimalFormat df2;
    public static float iLastCompass;
    public static float scaleUI;
    public static Track currentTrack = new Track();
    public static Track currentTrackBack = new Track();
    public static String sSunset = "";
    public static String sSunrise = "";
    private static boolean mapMoved = false;
    public static Location targetLocation = null;
    static int pitchOffset = 0;
    public static TrackPoint trackBackNearest = null;
    public static TrackPoint trackBackTarget = null;
    public static float barAltitude = -999.0F;


    protected TextView tvTargetName;
    protected TextView tvTargetDistance;
    protected TextView tvTargetETT;

	private OpenStreetMapView osmView;
    private RadarView mRadar = null;
    private TextView tvZoom;
    private TextView tvTarget;

    private SatView satView;

    ViewAnimator mViewAnimator;

    protected TextView tvTargetSpeed;

    private TripComputerView mTripComp;

    private TextView tvTargetInfo1 = null, tvTargetInfo2 = null;
    protected Button btnTrackback;
    private int[] topIndicators = new int[2],topIndicatorsNav = new int[2];  //0-lat,1-lon,2-alt,3-time,4-sat,5-accuracy

    private boolean trackBackForward;
    private int trackBackNearestInd;
    private boolean bLockToBearing;

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d @ H:mm");

    private MyGPSListener gpsListener;

    static public int dSat;

    private boolean QueryGPS;


    /**
     * Shows the nav spinner pair only while a waypoint or trackback is active. OK saves to
     * whichever pair was shown, because it repeats the same check.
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
                // Raises the zoom to at least 14 before centering on the target.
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
     * Refreshes distance, ETT and the two top indicators, and does nothing before the first fix.
     * The trip computer and speed are redrawn only when the animator shows a child other than 0.
     */
    private void updateDataViews(){
        if (mLastLocation == null) return;
        if (mViewAnimator.getDisplayedChild()!=0)
        {
            mTripComp.invalidate();
            tvTargetSpeed.setText(Utils.speedToStr(dSpeed, unitSpeed));
        }
        if (targetLocation!=null){
            dDistance = mLastLocation.distanceTo(targetLocation);
            tvTargetDistance.setText(Utils.metersToString(dDistance, unitDistance));
            // ETT is meters divided by meters per second, e.g. 1500 m at 5 m/s gives 300 s. Zero
            // speed shows the placeholder instead of dividing by zero.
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
            // Trackback distance is the gap to the nearest point plus the along-track remainder.
            // Going forward that is the track length minus the point's cumulative distance; going
            // back it is the cumulative distance itself. For example, a 2000 m track, a point at
            // 800 m and a 50 m gap give 1250 forward and 850 back.
            dDistance = trackBackNearest.distanceTo(mLastLocation);
            // An index error is only logged, which leaves just the distance to the nearest point.
            try {
                double tbd = currentTrackBack.get(trackBackNearestInd).getDistance();
                dDistance+= trackBackForward ? (currentTrackBack.getDistance() - tbd) : tbd;
            } catch(Exception e) { e.printStackTrace();}

            if (mViewAnimator.getDisplayedChild()!=0) {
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
     * Sends the string to every connected wearable node under the path "/data". The await() calls
     * block, so this runs on a new thread rather than the UI thread.
     */
    private void updateWatch(final String s){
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
     * i is a spinner position from 0 to 21; any other value sets empty text.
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
                // -999 marks that no barometer reading exists yet, so GPS altitude is used until
                // one arrives.
                double a = bUseBarometer && barAltitude!=-999 ? barAltitude : mLastLocation.getAltitude();
                text = "\u2191 " + Utils.metersAltToString(a, unitDistance); break; //ALT
            case 3:
                // A fix under one second old shows only the clock time; older ones add month and
                // day.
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
                    // Converts the datum to OSGB36 before taking the OS grid reference.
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
                // Same ETT rule as in updateDataViews: zero speed shows the placeholder.
                text = (dSpeed!=0) ? Utils.secondsToString((long)(dDistance/dSpeed)):"ETT";
                break;
            case 20: text = Main.currentTrack.getDistance(unitDistance); break;
            case 21: text = Utils.speedToStr(avgSpeed, unitSpeed); break;
        }
        tv.setText(text);
    }

    protected void back2loc(){
        osmView.hideCross();
        // A location at exactly 0,0 is treated as no fix, so the map stays put. mLastLocation must
        // be non-null here.
        if (mLastLocation.getLatitude()!=0 || mLastLocation.getLongitude()!=0)
        {
            osmView.setMapCenter(mLastLocation);
            Main.mapMoved=false;
        }
    }

	protected void showZoomLevel(){
        // Padding scales with scaleUI, e.g. 4 at scale 2 gives 8 px.
        int padding = (int)(4 * scaleUI);
		tvZoom.setText(osmView.getZoomLevelText());
        tvZoom.setPadding(padding,padding,padding,padding);
	}

	/**
	 * Flips QueryGPS. Without location permission it requests it and sets the flag back to off, so
	 * the user must toggle again after granting.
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
                // Raw GPS updates are used only while the fused client is disconnected. The status
                // listener is added either way.
                if (!mLocationClient.isConnected()) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
            	mLocationManager.addGpsStatusListener(gpsListener);
            }
            else {
                mLocationManager.removeUpdates(locationListener);
            	mLocationManager.removeGpsStatusListener(gpsListener);
            }
            // Turning off does not stop fused updates; it switches to the low request.
            requestFusedLocation(QueryGPS);
		}
	}

    private void requestFusedLocation(boolean precise)
    {
        // Does nothing until the client is connected.
        if (mLocationClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient,
                    precise ? mLocationRequestHi : mLocationRequestLow, this);
    }

    private void checkGPS(){
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
        	new AlertDialog.Builder(this).setTitle("GPS disabled").setMessage("Please enable it in the settings.")
            .setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Skip turns tracking off if it was on.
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
     * Clears the waypoint and trackback targets together. The target panel views may be null, so
     * each group is guarded.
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
        }
        if (tvTarget!=null){
            if (targetLocation != null && TargetName!= null){
                tvTarget.setText("To: " + TargetName);
                Drawable dr = getResources().getDrawable(R.drawable.wp);
            }
            else if (trackBackTarget != null){
                tvTarget.setText(getString(R.string.trackback));
                Drawable dr = getResources().getDrawable(trackBackForward ? R.drawable.trackback_end : R.drawable.trackback_start);
            }
            else {
                tvTarget.setText(osmView.getMapSource().name);
            }
        }
    }
    protected void GoTo(){
    	if (selectedLocation != null)
    	{
            // A waypoint target replaces any trackback. Both cannot be active, because
            // updateDataViews checks the waypoint first.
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
     * Moves trackBackNearestInd along currentTrackBack, starting from its last value and stepping
     * in the direction set by trackBackForward. It then points trackBackNearest and the radar at
     * the chosen point. It returns unchanged if the track is empty, no trackback is active or loc
     * is null.
     */
    void followTrackback(Location loc) throws IndexOutOfBoundsException {
        if (currentTrackBack.size() == 0 || trackBackTarget == null || loc == null) return;
        // Clamps the start index, since the track may now be shorter than the stored index.
        int i = Math.min(trackBackNearestInd, currentTrackBack.size() - 1);
        TrackPoint last = currentTrackBack.get(i);
        TrackPoint l = new TrackPoint();
        boolean found = false;
        // 0: start, 1: following points close to the track, 2/3: searching for a closer point, 4: stop
        int mode = 0;
        // Each pass moves i one step in the travel direction. The loop ends at either end of the
        // track or once mode reaches 4.
        while (true) {
            l.set(currentTrackBack.get(i));
            double dist = l.distanceTo(loc);
            // total is the along-track distance from the point at trackBackNearestInd to point i,
            // made positive in the travel direction. For example, cumulative distances of 300 and
            // 450 give 150 going forward and -150 going back.
            double total = currentTrackBack.get(i).getDistance()
                    - currentTrackBack.get(trackBackNearestInd).getDistance();
            if (!trackBackForward)
                total = -total;
            switch (mode) {
                case 0:
                    // Starting 100 m or more from the track skips the near-track walk and searches
                    // for a closer point instead.
                    if (dist >= 100.0) {
                        mode = 2;
                        break;
                    }
                    mode = 1;
                    // fall through
                case 1:
                    if (dist < 100.0) {
                        // While points stay within 100 m, the target is the point one step past i,
                        // so it keeps ahead of the user.
                        trackBackNearestInd = trackBackForward ? i + 1 : i - 1;
                        found = true;
                    }
                    else
                        mode = 4;
                    break;
                case 2:
                case 3:
                    // When searching, a point is chosen only if it is closer than the start point
                    // and under 500 m away. The search stops once the along-track distance walked
                    // exceeds the distance to the start point.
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
            if (trackBackForward) {
                if (++i > currentTrackBack.size() - 1) break;
            }
            else if (--i < 0) break;
        }
        if (found) {
            // Case 1 can set the index one step past either end, so it is clamped before use.
            trackBackNearestInd = Math.max(trackBackNearestInd, 0);
            trackBackNearestInd = Math.min(trackBackNearestInd, currentTrackBack.size() - 1);
            l.set(currentTrackBack.get(trackBackNearestInd));
            // On the first match l itself becomes trackBackNearest; after that its values are
            // copied into the existing object.
            if (trackBackNearest == null)
                trackBackNearest = l;
            else
                trackBackNearest.set(l);
            if (mRadar != null)
                mRadar.setTarget(l);
        }
    }

    private void newLocation(Location loc){
        if (loc==null) return;
        try {
            // The trackback step runs before updateDataViews, so the distance uses the new nearest
            // point.
            followTrackback(loc);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
		mLastLocation = loc;
        mRadar.onLocationChanged(loc, bLockToBearing);
    	osmView.setCurrentLocation(loc, false);
        // A fix without speed keeps the previous dSpeed.
        if (loc.hasSpeed()) dSpeed = loc.getSpeed();
        updateDataViews();
    }

    /**
     * Reads the whole file into memory as UTF-8. Any read failure is rethrown wrapped with its
     * cause, and errors while closing are ignored.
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

}
