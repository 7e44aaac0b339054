/*
 * Draws a square compass dial whose ring, north arrow and N/NE/E… labels rotate by the device
 * orientation, plus an arrowhead for the direction of travel, a blip for the target and an
 * animated radar sweep. Callers supply the state. setTarget stores the destination.
 * onLocationChanged stores the position and, when a target exists, recomputes distance and bearing
 * and picks a distance scale through updateDistance. onSensorChanged or alignToBearing set the
 * orientation, and onDraw only reads these fields; while a sweep runs, each draw requests the next
 * frame until stopSweep, and the blip shows only once both a location and a target are known.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.util.GeoUtils;

/**
 * Point-to-point navigation display: a rotating compass with a radar sweep
 * and a blip for the target.
 */
public class RadarView extends Button {

    private static float KM_PER_METERS = 1/1000f;
    private static float METERS_PER_KM = 1000;

    // for metric
    private static double[] mMetricScaleChoices = {
        25 * KM_PER_METERS, 100 * KM_PER_METERS,
        200 * KM_PER_METERS, 400 * KM_PER_METERS,
        1.0, 2.0, 4.0, 8.0, 20.0, 40.0, 100.0, 200.0, 400.0,
        1000.0, 2000.0, 4000.0, 10000.0, 20000.0, 40000.0, 80000.0};
    /**
     * Indexed in step with mMetricScaleChoices: a choice in km times its entry gives the label's
     * number, so the first six choices (25 m up to 2 km) print in metres and the rest in km.
     */
    private static float[] mMetricDisplayUnitsPerKm = {
        METERS_PER_KM, METERS_PER_KM, METERS_PER_KM, METERS_PER_KM,
        METERS_PER_KM, METERS_PER_KM,
        1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1};
    private static String[] mMetricScaleFormats = {
            "%.0fm", "%.0fm", "%.0fm", "%.0fm",
            "%.0fm", "%.0fm",
            "%.0fkm", "%.0fkm", "%.0fkm", "%.0fkm",
            "%.0fkm", "%.0fkm", "%.0fkm", "%.0fkm",
            "%.0fkm", "%.0fkm", "%.0fkm", "%.0fkm",
            "%.0fkm", "%.0fkm", "%.0fkm"};

    // for imperial
    private static float KM_PER_YARDS = 0.0009144f;
    private static float KM_PER_MILES = 1.609344f;
    private static float YARDS_PER_KM = 1093.6133f;
    private static float MILES_PER_KM = 0.6213712f;

    /**
     * Full-scale radii in km for imperial units, from 25 yd to 80000 mi, each a round yard or mile
     * figure converted with the factors above so the label comes back to that round number.
     */
    private static double[] mEnglishScaleChoices = {
            25 * KM_PER_YARDS, 100 * KM_PER_YARDS,
            200 * KM_PER_YARDS, 400 * KM_PER_YARDS,
            1000 * KM_PER_YARDS, 1 * KM_PER_MILES, 2 * KM_PER_MILES,
            4 * KM_PER_MILES, 8 * KM_PER_MILES, 20 * KM_PER_MILES, 40 * KM_PER_MILES,
            100 * KM_PER_MILES, 200 * KM_PER_MILES, 400 * KM_PER_MILES,
            1000 * KM_PER_MILES, 2000 * KM_PER_MILES, 4000 * KM_PER_MILES,
            10000 * KM_PER_MILES, 20000 * KM_PER_MILES, 40000 * KM_PER_MILES,
            80000 * KM_PER_MILES};
    /**
     * Indices 0 to 4 (up to 1000 yd) display in yards, index 5 onward in miles.
     */
    private static float[] mEnglishDisplayUnitsPerKm = {
            YARDS_PER_KM, YARDS_PER_KM, YARDS_PER_KM, YARDS_PER_KM,
            YARDS_PER_KM, MILES_PER_KM, MILES_PER_KM,
            MILES_PER_KM, MILES_PER_KM, MILES_PER_KM, MILES_PER_KM,
            MILES_PER_KM, MILES_PER_KM, MILES_PER_KM,
            MILES_PER_KM, MILES_PER_KM, MILES_PER_KM,
            MILES_PER_KM, MILES_PER_KM, MILES_PER_KM,
            MILES_PER_KM};
    /**
     * Index 5 (1 mi) keeps two decimals and index 6 (2 mi) one, so their quarter labels keep
     * fractions: 1 mi gives 0.25mi, 0.50mi, 0.75mi, 1.00mi.
     */
    private static String[] mEnglishScaleFormats = {
    "%.0fyd", "%.0fyd", "%.0fyd", "%.0fyd",
    "%.0fyd", "%.2fmi",
    "%.1fmi",
    "%.0fmi", "%.0fmi", "%.0fmi", "%.0fmi",
    "%.0fmi", "%.0fmi", "%.0fmi",
    "%.0fmi", "%.0fmi", "%.0fmi",
    "%.0fmi", "%.0fmi", "%.0fmi",
    "%.0fmi"};


    // Labels for compass
    private static String[] mSides  = { "N", "E", "S", "W"};
    /**
     * Intercardinal labels, drawn at 45, 135, 225 and 315 degrees in this order.
     */
    private static String[] mSides2 = {"NE", "SE", "SW", "NW"};

    // Used for size scaling
    private float scaleUI;

    // Distance display
    private double mDistance;
    /**
     * Target distance as a fraction of the current full scale; onDraw multiplies it by radius-14
     * to place the blip.
     */
    private float mDistanceRatio;
    /**
     * -1 means no labels are formatted yet, which forces updateDistance to format them on its next
     * call.
     */
    private int mLastScale = -1;
    /**
     * Labels for 1/4, 1/2, 3/4 and all of the current scale; onDraw shows only the last one.
     */
    private String[] mDistanceScale = { "", "", "", "" };

    // Your location
    private boolean mHaveLocation = false;
    private double mMyLocationLat, mMyLocationLon;

    // Bounds of measured text
    private Rect mTextBounds = new Rect();

    // Destination
    private boolean mHaveTarget;
    private double mTargetLat, mTargetLon;
    /**
     * Bearing to the target in degrees from GeoUtils.bearing, drawn relative to mOrientation.
     */
    private double mBearing;

    // Compass orientation & movement
    private float mOrientation;
    /**
     * True while the latest fix carried a bearing; mLocationBearing keeps the last such bearing in
     * degrees.
     */
    private boolean mHasBearing;
    private float mLocationBearing;

    // Target blip image
    private Bitmap mBlip;
    private boolean mUseMetric;

    // Radar sweep stuff
    private boolean mSweepBefore;
    /**
     * mSweepTime is the uptime in ms at which the current sweep starts, possibly in the future
     * during the pause between sweeps, and 0 means no sweep; mBlipTime is when a sweep last
     * crossed the blip, and mSweepBefore is true until that crossing happens in the current sweep.
     */
    private long mSweepTime, mBlipTime;

    // Drawing variables
    private Paint mWhitePaint;
    private Paint mTextPaint;
    private Paint mBigPaint;
    private Paint mBigPaint2;
    private Paint mBlackPaint;
    private Paint mGridPaint;
    private Paint mErasePaint;
    private Paint mSweepPaint1;
    private Paint mSweepPaint2;
    private Paint mSweepPaint0;
    private Path radarPath;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        // screen density used to scale sizes
        scaleUI = displaymetrics.density;

        radarPath = new Path();

        mWhitePaint = new Paint();
        mWhitePaint.setColor(0xffffffff);
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setStrokeWidth(1);
        mWhitePaint.setTextSize(14);
        mWhitePaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint = new Paint();
        // Used both for the distance label and to fill the travel arrowhead in onDraw.
        mTextPaint.setColor(0xa0202020);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(12*scaleUI);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        mBigPaint = new Paint();
        mBigPaint.setColor(0x40202020);
        mBigPaint.setAntiAlias(true);
        mBigPaint.setTextSize(32*scaleUI);
        mBigPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mBigPaint.setTextAlign(Paint.Align.CENTER);

        mBigPaint2 = new Paint();
        mBigPaint2.setColor(0x40202020);
        mBigPaint2.setAntiAlias(true);
        mBigPaint2.setTextSize(20*scaleUI);
        mBigPaint2.setTypeface(Typeface.DEFAULT_BOLD);
        mBigPaint2.setTextAlign(Paint.Align.CENTER);

        mBlackPaint = new Paint();
        mBlackPaint.setColor(0xff000000);
        mBlackPaint.setAntiAlias(true);
        mBlackPaint.setStyle(Paint.Style.STROKE);
        mBlackPaint.setStrokeWidth(18*scaleUI);
        mBlackPaint.setTextSize(10*scaleUI);
        mBlackPaint.setTextAlign(Paint.Align.CENTER);

        // Also serves as the paint for the blip bitmap in onDraw, which changes its alpha and then
        // restores it.
        mGridPaint = new Paint();
        mGridPaint.setColor(0xffe0e0e0);
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(1);
        mGridPaint.setTextSize(10);
        mGridPaint.setTextAlign(Paint.Align.CENTER);

        mErasePaint = new Paint();
        mErasePaint.setColor(0xff191919);
        mErasePaint.setStyle(Paint.Style.FILL);

        mSweepPaint0 = new Paint();
        mSweepPaint0.setColor(0x10333333);
        mSweepPaint0.setAntiAlias(true);
        mSweepPaint0.setStyle(Paint.Style.STROKE);
        mSweepPaint0.setStrokeWidth(7*scaleUI);

        // The cast fails with ClassCastException if the dot resource is not a BitmapDrawable.
        mBlip = ((BitmapDrawable) getResources().getDrawable(R.drawable.dot))
                .getBitmap();

        // Makes the view square at the smaller screen side less 60 dp; onDraw takes both centre
        // coordinates from the width and relies on this.
        int w = (int) (Math.min(displaymetrics.heightPixels,
                displaymetrics.widthPixels) - (8 + 52) * scaleUI);
        this.setWidth(w);
        this.setHeight(w);
    }

    /**
     * Only stores the destination; distance, bearing and scale are recomputed on the next
     * onLocationChanged, so until then the blip uses the previous mDistanceRatio and mBearing.
     */
    public void setTarget(Location loc) {
        mTargetLat = loc.getLatitude();
        mTargetLon = loc.getLongitude();
        mHaveTarget = true;
    }

    /**
     * Same as the Location overload, taking the coordinates from a track point.
     */
    public void setTarget(TrackPoint loc) {
        mTargetLat = loc.getLatitude();
        mTargetLon = loc.getLongitude();
        mHaveTarget = true;
    }

    public void setDistanceView(TextView textView) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x; // x,y: center of the compass
        float y; // x,y: center of the compass
        int radius; // radius of the compass

        // Integer division of the width; radius leaves 14 dp inside the edge, room for half the 18
        // dp ring stroke and the arrow tip 7 px beyond the ring.
        x = getWidth() / 2;
        y = x;
        radius = (int) (x - 14 * scaleUI);

        final Paint gridPaint = mGridPaint;
        // Range rings near one and two thirds of the radius, a cross and a centre dot; unlike the
        // rest of the dial these do not rotate.
        canvas.drawCircle(x, y, radius * 2 / 3 - 2, gridPaint);
        canvas.drawCircle(x, y, radius * 1 / 3 - 1, gridPaint);
        canvas.drawLine(x, y - radius, x, y + radius, gridPaint);
        canvas.drawLine(x - radius, y, x + radius, y, gridPaint);
        canvas.drawCircle(x, y, 2, gridPaint);

        // Draw compass ring
        final Paint compassPaint = mBlackPaint;
        canvas.drawCircle(x, y, radius, compassPaint);

        // Draw dots and north arrow
        float dx, dy, dx1, dy1;
        final Paint dotPaint = mWhitePaint;

        // Angles are degrees clockwise from north: subtracting π/2 puts angle 0 at the top, and
        // because screen y grows downward the cos/sin pair turns clockwise, while -mOrientation
        // turns the dial so the heading stays on top. With mOrientation 90, N (i = 0) lands at -π,
        // the left edge.
        for (int i = 0; i < 360; i += 30) {
            double angle = Math.toRadians(-mOrientation + i)
                    - Math.PI / 2;
            dx = (float) Math.cos(angle);
            dy = (float) Math.sin(angle);
            dx1 = x + radius * dx;
            dy1 = y + radius * dy;
            switch (i) {
            case 0: // Draw arrow 
                radarPath.reset();            	
                // North arrow: a triangle with its tip 7 px outside the ring and its base corners
                // 5 degrees either side, 6 px inside it.
                radarPath.moveTo(x + (radius+7) * dx, y + (radius+7) * dy);
                angle = Math.toRadians(-mOrientation - 5) - Math.PI
                        / 2;
                dx = (float) Math.cos(angle);
                dy = (float) Math.sin(angle);
                radarPath.lineTo(x + (radius - 6) * dx, y + (radius - 6) * dy);
                angle = Math.toRadians(-mOrientation + 5) - Math.PI
                / 2;
                dx = (float) Math.cos(angle);
                dy = (float) Math.sin(angle);
                radarPath.lineTo(x + (radius - 6) * dx, y + (radius - 6) * dy);
                canvas.drawPath(radarPath, dotPaint);
                break;

            case 90:
            case 180:
            case 270:
                // E, S and W get larger dots than the 30-degree marks in between.
                canvas.drawCircle(dx1, dy1, 5 * scaleUI, dotPaint);
                break;

            default:
                canvas.drawCircle(dx1, dy1, 3 * scaleUI, dotPaint);
                break;
            }

        }

        // Labels sit on the two-thirds ring; the canvas is rotated about each label's anchor by
        // its dial angle so the letter tops face away from the centre, and save/restore undoes the
        // rotation before the next label.
        for (int i = 0; i < 360; i += 45) {
            final double angle = Math.toRadians(-mOrientation + i)
                    - Math.PI / 2;
            dx = (float) Math.cos(angle);
            dy = (float) Math.sin(angle);
            dx1 = x + radius * 2 / 3 * dx;
            dy1 = y + radius * 2 / 3 * dy;
            canvas.save();
            canvas.rotate(-mOrientation + i, dx1, dy1);
            switch (i) {
            case 0:
                // Cardinal letters are shifted 14 px along the rotated vertical, while
                // intercardinals sit on the anchor itself.
                canvas.drawText(mSides[0], dx1, dy1 + 14, mBigPaint);
                break;

            case 45:
                canvas.drawText(mSides2[0], dx1, dy1, mBigPaint2);
                break;

            case 90:
                canvas.drawText(mSides[1], dx1, dy1 + 14, mBigPaint);
                break;

            case 135:
                canvas.drawText(mSides2[1], dx1, dy1, mBigPaint2);
                break;

            case 180:
                canvas.drawText(mSides[2], dx1, dy1 + 14, mBigPaint);
                break;

            case 225:
                canvas.drawText(mSides2[2], dx1, dy1, mBigPaint2);
                break;

            case 270:
                canvas.drawText(mSides[3], dx1, dy1 + 14, mBigPaint);
                break;

            case 315:
                canvas.drawText(mSides2[3], dx1, dy1, mBigPaint2);
                break;
            }
            canvas.restore();
        }

        final Paint paint = mTextPaint;

        // movement bearing
        if (mHasBearing) {
            // Arrowhead for travel: its tip lies on the one-third ring at mLocationBearing
            // relative to the dial, with back corners at ±150 degrees on the same ring, so the
            // point shows the heading.
            final double angle = Math.toRadians(-mOrientation
                    + mLocationBearing)
                    - Math.PI / 2;
            final float dx0 = (float) Math.cos(angle);
            final float dy0 = (float) Math.sin(angle);
            // radarPath is shared with the north arrow, so it must be reset before reuse.
            radarPath.reset();
            radarPath.moveTo(x + radius / 3 * dx0, y + radius / 3 * dy0);
            double angleLeft = Math.toRadians(-mOrientation + mLocationBearing - 150) - Math.PI/2;
            dx = (float) Math.cos(angleLeft);
            dy = (float) Math.sin(angleLeft);
            radarPath.lineTo(x + radius / 3 * dx, y + radius / 3 * dy);
            double angleRight = Math.toRadians(-mOrientation + mLocationBearing + 150f) - Math.PI / 2;
            dx = (float) Math.cos(angleRight);
            dy = (float) Math.sin(angleRight);
            radarPath.lineTo(x + radius / 3 * dx, y + radius / 3 * dy);
            canvas.drawPath(radarPath, paint);
        }

        // Blip distance from the centre in px: a ratio of 0.75 with radius 200 gives 0.75*186 =
        // 139; the ratio passes 1 only on the largest scale, putting the blip beyond radius-14.
        int distance_radius = (int) (mDistanceRatio * (radius - 14));
                
        // Radar sweep
        long time = SystemClock.uptimeMillis();

        // Each sweep lasts 512 ms, then mSweepTime is moved 1000 ms ahead; during that wait dt is
        // negative, so this branch sees a negative sweep radius until dt passes 0 and the next
        // sweep begins.
        if (mSweepTime > 0 && mHaveLocation) {
          long dt = time - mSweepTime;
            if (dt < 512) {
              // The shift by 9 divides by 512, so the ring grows from 0 to radius+6 px over 512
              // ms; with radius 200 and dt 256 it is 206*256/512 = 103.
              int sweep_radius = (int) ((radius + 6) * dt >> 9);
              canvas.drawCircle(x, y, sweep_radius, mSweepPaint0);
              
              // Stays true while the ring is still inside the blip's distance, so the crossing is
              // caught once per sweep through mSweepBefore.
              boolean visible = (sweep_radius < distance_radius);  
              
                if (!visible && mSweepBefore) {
                    // The sweep reached the blip: restart its fade-out.
                    mSweepBefore = false;
                    mBlipTime = time;
                 }
                         
            } else {
                // Wait 1000 msecs before the next sweep.
                mSweepTime = time + 1000;
                mSweepBefore = true;
            }
            // Requesting another frame from inside onDraw keeps the animation running; the loop
            // ends when stopSweep zeroes mSweepTime.
            postInvalidate();
        }
          
        // blip 
        if (mHaveLocation && mHaveTarget) {
            // The blip uses the target bearing relative to the dial, like the labels.
            final double angle = Math.toRadians(mBearing - mOrientation)
                - Math.PI / 2;
            final float dx0 = (float) Math.cos(angle);
            final float dy0 = (float) Math.sin(angle);

            // The full-scale label is right-aligned just inside the ring on the east side of the
            // horizontal line.
            String distanceString = mDistanceScale[3];
            addText(canvas, distanceString, (int) (x + radius - 24* scaleUI), (int)y);

            // mBlipTime starts at 0, so until a sweep first crosses the blip dt is the whole
            // uptime and the blip is drawn fully transparent.
            long dt = time - mBlipTime;
            // Fades the blip by 128 alpha per 1024 ms since the sweep last passed it: 255 at dt 0,
            // 127 at dt 1024, 0 from dt 2040 on.
            gridPaint.setAlpha(Math.max(0, 255 - (int) (128 * dt >> 10)));
            canvas.drawBitmap(mBlip, x + distance_radius * dx0 - 8, y
                    + distance_radius * dy0 - 8, gridPaint);
            // gridPaint is mGridPaint, which draws the grid on the next frame, so its alpha must
            // go back to 255.
            gridPaint.setAlpha(255);
        }
    }

    /**
     * Places t to the left of x by its width as measured with mTextPaint, 4 px above y.
     */
    private void addText(Canvas canvas, String t, int x, int y) {
        mTextPaint.getTextBounds(t, 0, t.length(), mTextBounds);
        canvas.drawText(t, x - mTextBounds.width(), y - 4, mTextPaint);
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    public void onSensorChanged(float ori) {
        // Orientation in degrees; postInvalidate can be called from any thread, unlike invalidate.
        mOrientation = ori;
        postInvalidate();
    }

    /**
     * Turns the dial so the last travel bearing is on top, or north-up when the latest fix had no
     * bearing.
     */
    public void alignToBearing() {
        if (mHasBearing) {
            mOrientation = mLocationBearing;
        } else {
            mOrientation = 0;
        }
        postInvalidate();
    }

    public void onLocationChanged(Location location, boolean align) {
        // A null fix is ignored and leaves all state as it was.
        if (location != null) {
            // Set on the first non-null fix and never cleared in this class.
            if (!mHaveLocation) {
                mHaveLocation = true;
            }
            mMyLocationLat = location.getLatitude();
            mMyLocationLon = location.getLongitude();
            if (location.hasBearing()) {
                mHasBearing = true;
                mLocationBearing = location.getBearing();
                if (align) {
                    mOrientation = mLocationBearing;
                    postInvalidate();
                }
            } else {
                mHasBearing = false;
            }
            // Without a target, mDistance and mBearing keep their earlier values; this method only
            // calls postInvalidate when aligning, so a new distance appears at the next redraw.
            if (mHaveTarget) {
                mDistance = GeoUtils.distanceKm(mMyLocationLat,
                        mMyLocationLon, mTargetLat, mTargetLon);
                mBearing = GeoUtils.bearing(mMyLocationLat,
                        mMyLocationLon, mTargetLat, mTargetLon);
                updateDistance(mDistance);
            }

        }
    }

    public void setUseMetric(boolean metric) {
        this.mUseMetric = metric;
        // Resetting mLastScale forces the labels to be reformatted in the new units even when the
        // scale index stays the same.
        mLastScale = -1;
        // Without a location mDistance has never been computed, so the labels wait for the first
        // onLocationChanged with a target.
        if (mHaveLocation) {
            updateDistance(mDistance);
        }
        invalidate();
    }

    private void updateDistance(double distance) {

        double[] scaleChoices = mUseMetric ?
                mMetricScaleChoices : mEnglishScaleChoices;
        float[] displayUnitsPerKm = mUseMetric ?
                mMetricDisplayUnitsPerKm : mEnglishDisplayUnitsPerKm;
        String[] scaleFormats = mUseMetric ?
                mMetricScaleFormats : mEnglishScaleFormats;

        // Picks the first scale strictly larger than the distance, or the last when the distance
        // exceeds all of them; metric 0.15 km skips 0.025 and 0.1 and stops at 0.2, index 2.
        int resultScaleIndex = -1;
        for (int i = 0, len = scaleChoices.length; i < len; ++i) {
            if ((distance < scaleChoices[i]) || (i == (len-1))) {
                resultScaleIndex = i;
                break;
            }
        }

        // Labels are reformatted only when the index changes; metric index 2 gives distScale
        // 0.2*1000 = 200 and labels 50m, 100m, 150m, 200m.
        if (mLastScale != resultScaleIndex) {
            mLastScale = resultScaleIndex;
            String formatStr = scaleFormats[resultScaleIndex];
            float distScale = (float)(scaleChoices[resultScaleIndex]*displayUnitsPerKm[resultScaleIndex]);

            mDistanceScale[0] = String.format(formatStr, distScale/4f);
            mDistanceScale[1] = String.format(formatStr, distScale/2f);
            mDistanceScale[2] = String.format(formatStr, distScale*3f/4f);
            mDistanceScale[3] = String.format(formatStr, distScale);
        }
        // Uses the field mDistance, which both callers pass as distance: 0.15/0.2 = 0.75.
        mDistanceRatio = (float)(mDistance/scaleChoices[mLastScale]);
    }

    public void startSweep() {
        // Starts the sweep immediately without invalidating, so the animation begins at the next
        // draw.
        mSweepTime = SystemClock.uptimeMillis();
        mSweepBefore = true;
    }

    public void stopSweep() {
        // Zero disables the sweep branch in onDraw and so ends its redraw loop.
        mSweepTime = 0;
    }

    public void stopNav() {
        // Hides the blip and distance label while keeping the coordinates; only a new setTarget
        // shows them again.
        mHaveTarget = false;
    }
}
