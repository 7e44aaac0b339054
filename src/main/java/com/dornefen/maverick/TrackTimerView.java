/*
 * Draws the duration of Main.currentTrack as large centered text and keeps redrawing every 50 ms
 * while that track is recording. The public start, stop and update methods only request a redraw.
 * The text size and position scale with screen density.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dornefen.maverick.util.Utils;

import java.util.Date;

public class TrackTimerView extends View {
	private Paint mTextPaint;
	private Date startTime;
	private long elapsedTime = 0L;
	private long nextUpdate = 0l;
	private boolean timerRunning;
	private int displayWidth;
	private float scaleUI;
	private String lastText;

	public TrackTimerView(Context context) {
		this(context, null);
	}

	public TrackTimerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TrackTimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		scaleUI = metrics.density;

		mTextPaint = new Paint();
		mTextPaint.setColor(0xff202020);
		mTextPaint.setAntiAlias(true);
		// 56 dp converted to pixels with the display density.
		mTextPaint.setTextSize(56 * scaleUI);
		mTextPaint.setTypeface(Typeface.SERIF);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		int w = getWidth();

		try {
			// The baseline sits 50 dp from the top, horizontally centered. Any exception from the
			// track or the formatting shows a zero time instead.
			c.drawText(Utils.millisecondsToString(Main.currentTrack.getDuration()), w / 2, 50 * scaleUI, mTextPaint);
		} catch (Exception e) {
			c.drawText("0:00:0.0", w / 2, 50*scaleUI, mTextPaint);
		}
		
		// Keep redrawing while a track is being recorded
		if (Main.currentTrack.isRecording()) postInvalidateDelayed(50);
	}
	
	public void startTimer() {
		invalidate();
	}
	
	public void stopTimer(long et) {
		postInvalidate();
	}
	
	public void update() {
		postInvalidate();
	}

}
