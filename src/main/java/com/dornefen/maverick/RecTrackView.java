/*
 * Draws a record button: a bitmap chosen by whether the shared Main.currentTrack is recording, the
 * elapsed time near the top and the track distance below it. The constructor sizes the view to the
 * recordoff bitmap. onDraw reads Main.currentTrack and Main.unitDistance directly on every draw,
 * while the time text changes only when newTrackPoint reformats it from the track's duration and
 * schedules a redraw.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

public class RecTrackView extends Button {
    private Bitmap bmpBack;
    private Bitmap bmpOff;
    private int displayWidth;
    private float scaleUI;
    /**
     * Shown until the first newTrackPoint call.
     */
    private String text = "0:00";

    private Paint mPaint;
    private Paint mPaintText;
    private Paint mPaintTextGr;

    public RecTrackView(Context context) {
        this(context, null);
    }

    public RecTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        displayWidth = displaymetrics.widthPixels;

        // screen density used to scale sizes
        scaleUI = displaymetrics.density;

        mPaint = new Paint();
        mPaint.setARGB(255, 50, 50, 50);

        mPaintText = new Paint();
        mPaintText.setARGB(255, 60, 60, 60);
        mPaintText.setTextSize(12 * scaleUI);
        mPaintText.setAntiAlias(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);

        mPaintTextGr = new Paint();
        mPaintTextGr.setARGB(255, 120, 120, 120);
        mPaintTextGr.setTextSize(12 * scaleUI);
        mPaintTextGr.setAntiAlias(true);
        mPaintTextGr.setTextAlign(Paint.Align.CENTER);

        bmpBack = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.record)).getBitmap();
        bmpOff = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.recordoff)).getBitmap();

        this.setHeight(bmpOff.getHeight());
        this.setWidth(bmpOff.getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a current track only the time text is drawn, with no bitmap or distance.
        if (Main.currentTrack != null) {
            final Bitmap bitmap = Main.currentTrack.isRecording() ? bmpBack : bmpOff;
            canvas.drawBitmap(bitmap, 0, 0, mPaint);

            // Both texts are centred at x = 26 dp, the distance at 48 dp and the time at 16 dp
            // from the top.
            canvas.drawText(Main.currentTrack.getDistance(Main.unitDistance), 26 * scaleUI, 48 * scaleUI, mPaintText);
        }
        canvas.drawText(text, 26 * scaleUI, 16 * scaleUI, mPaintText);
    }

    /**
     * Main.currentTrack must be set. The text is
     * hours:minutes with hours wrapping at 24; 3725 s gives "1:02".
     */
    public void newTrackPoint() {
        // Dividing by 1000 gives whole seconds, treating the duration as milliseconds.
        final long dur = Main.currentTrack.getDuration() / 1000;
        final int min = (int) ((dur / 60) % 60);
        final int h = (int) ((dur / 3600) % 24);
        // Minutes below 10 get a leading zero; hours are not padded.
        text = new StringBuilder().append(h).append(":").append(min < 10 ? "0" : "").append(min).toString();
        this.postInvalidate();
    }
}
