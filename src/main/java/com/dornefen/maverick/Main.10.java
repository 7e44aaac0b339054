package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static Track currentTrack = new Track();
    public static Track currentTrackBack = new Track();
    public static Location mLastLocation = null;

    private static boolean mapMoved = false;
    private  Messenger mMessenger;
    protected Messenger mMessengerService;
    private boolean trackIsTrackback;
    private LocationManager mLocationManager;
    private GpsStatus myGPSstatus=null;
    private SatView satView;
    private OpenStreetMapView osmView;
    private Vibrator vibrator;
    private TripComputerView mTripComp;
    public static float dSpeed = 0;

    private TrackingService mService = null;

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

            // The cache is rebuilt and redrawn even when loading fails, so the map never keeps
            // drawing what it showed before the load.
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
        }
    }

    private class MyGPSListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Passing the previous GpsStatus lets the manager refill that object rather
                    // than return a new one.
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
                    // The toast shows only when the first fix took over 3 s, so a quick fix gives
                    // just the vibration.
                    if (myGPSstatus.getTimeToFirstFix() > 3000)
                        Toast.makeText(
                                getBaseContext(),
                                "Location found",
                                Toast.LENGTH_LONG).show();

                    break;
            }
        }

    }

    private class ConnectService extends AsyncTask <Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            int i = 0;
            // Wait up to 30 seconds for the track to finish loading
            while ((i++<60) && currentTrack.isLoading()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}
            }
            // Copy the points the service holds from its marked position onward, so currentTrack
            // also has points recorded while the activity was not connected.
            for (i = mService.getMarkedPos(); i < mService.getTrackSize(); i++) {
                TrackPoint trkpt = mService.getTrackItem(i);
                currentTrack.add(trkpt);
            }

            try {
                // Message 0 carries our Messenger as replyTo so the service can reply. Replies
                // with what 2 are handled by IncomingHandler.
                Message msg = Message.obtain(null, 0);
                msg.replyTo = mMessenger;
                mMessengerService.send(msg);
            } catch (RemoteException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            osmView.invalidate();
            super.onPostExecute(result);
        }
    }

    private class  MyLocationListener implements android.location.LocationListener
    {
        @Override
        public void onLocationChanged(Location loc)
        {
            if(loc != null)
            {
                newLocation(loc);
                // The map follows the location only while the user has not moved it.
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
                        // Speed is zeroed while GPS is temporarily unavailable so the data views
                        // do not keep showing the last speed.
                        dSpeed = 0;
                        updateDataViews();
                        break;
                }
            }
        }
    }

    class AnimThread extends Thread {
        private boolean running = true;
        private boolean finished = false;
        private float setPoint = 0;
        private final static int STD_SPAN_MILLIS=20;
        private final static int LONG_SPAN_MILLIS=100;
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
            // Damped step toward the target: a new diff of 40 from rest gives a speed of 1, and
            // 75% of the previous speed carries over, so motion eases in and out instead of
            // jumping.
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
                // Read the target once so that the check, the diff and the step in this pass all
                // use the same value even if setSetPoint runs on another thread meanwhile.
                float curSetPoint = setPoint;
                needPainting = (calcNeedPainting(arrived, speed, currentPoint, curSetPoint) || needPainting);

                if (needPainting) {
                    arrived = false;
                    diff = Utils.calcNormDiff(currentPoint, curSetPoint);
                    speed = calcSpeed(diff, speed);
                    currentPoint = currentPoint + speed;
                    // Final copy for the UI runnable. The int cast drops the fraction, so 12.9
                    // becomes bearing 12.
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
                    // Poll every 20 ms while turning, and only every 100 ms once the target is
                    // reached.
                    if (arrived)
                        sleep(LONG_SPAN_MILLIS);
                    else
                        sleep(STD_SPAN_MILLIS);
                } catch (InterruptedException ie) {
                }

            }

            // Set only after the loop exits, so a caller that has cleared running can poll
            // isFinished to know the thread has stopped.
            finished = true;
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    osmView.addTrackPoint();
                    updateTimerData();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
