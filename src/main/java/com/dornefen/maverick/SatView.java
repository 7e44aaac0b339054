/*
 * Draws a square GPS button showing whether GPS is enabled and, when it is, the used/in-view
 * satellite count and up to MAX_BARS signal bars. SetEnabledGPS and SetSatellites store state from
 * the location callbacks and call invalidate. onDraw reads only those fields, so drawing never
 * queries the GPS itself. The pressed look comes from drawableStateChanged redrawing with a darker
 * background.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.AttributeSet;
import android.view.View;

/**
 * GPS button: shows whether GPS is on and a bar per satellite in view (filled when used in the
 * fix). The used/in-view count is also kept in Main.dSat for the trip computer.
 */
public class SatView extends View {
	/**
	 * Only the first 12 satellites keep an SNR and a used flag, while nInView still counts all of
	 * them.
	 */
	private static final int MAX_BARS = 12;
	private boolean bEnabled;
	private int nInView, nUsed;
	private float[] snr = new float[MAX_BARS];
	private boolean[] used = new boolean[MAX_BARS];
	private float scaleUI;
	private Paint mPaintBack, mPaintText, mPaintBar, mPaintBarUsed;
	private RectF rect = new RectF();

	public SatView(Context context) {
		this(context, null);
	}

	public SatView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// density turns dp sizes into pixels, and every size below is multiplied by it.
		scaleUI = getResources().getDisplayMetrics().density;
		setClickable(true);

		mPaintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setTextSize(12 * scaleUI);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBar.setARGB(255, 150, 150, 150);
		mPaintBarUsed = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBarUsed.setARGB(255, 40, 160, 40);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 52 dp square; resolveSize keeps that unless the parent's spec is exact or
		// smaller.
		int size = (int) (52 * scaleUI);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), pad = 2 * scaleUI;

		// The background is grey 200 while pressed and 230 otherwise.
		mPaintBack.setARGB(255, isPressed() ? 200 : 230, isPressed() ? 200 : 230, isPressed() ? 200 : 230);
		rect.set(pad, pad, w - pad, h - pad);
		canvas.drawRoundRect(rect, 6 * scaleUI, 6 * scaleUI, mPaintBack);

		if (bEnabled)
			mPaintText.setARGB(255, 40, 40, 40);
		else
			mPaintText.setARGB(255, 160, 160, 160);
		canvas.drawText(bEnabled ? "GPS" : "GPS off", w / 2, 16 * scaleUI, mPaintText);
		// When GPS is off only the label is drawn, and the count and bars are skipped.
		if (!bEnabled)
			return;

		canvas.drawText(nUsed + "/" + nInView, w / 2, h - 6 * scaleUI, mPaintText);

		// one bar per satellite, its height by signal strength (SNR up to about 50 dB)
		int n = Math.min(nInView, MAX_BARS);
		// Bars fill the band from 20 dp below the top to 20 dp above the bottom, leaving room for
		// the label and the count.
		float top = 20 * scaleUI, bottom = h - 20 * scaleUI;
		float bw = (w - 4 * pad) / MAX_BARS;
		for (int i = 0; i < n; i++) {
			// SNR is clamped to 1..50 and scaled to the band. With density 1 and a 52 px view the
			// band is 12 px, so SNR 25 gives a 6 px bar and SNR 0 still gives a 0.24 px sliver.
			float bh = Math.max(1, Math.min(snr[i], 50f)) / 50f * (bottom - top);
			// Slots start 2*pad in and are bw wide, and each bar is inset 1 px on both sides.
			float x = 2 * pad + i * bw;
			canvas.drawRect(x + 1, bottom - bh, x + bw - 1, bottom, used[i] ? mPaintBarUsed : mPaintBar);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redrawing on a state change lets the background shade follow isPressed.
		invalidate();
	}

	public void SetEnabledGPS(boolean enabled) {
		bEnabled = enabled;
		if (!enabled) {
			// Turning GPS off clears the counts and the shared Main.dSat, so the trip computer
			// sees no satellites.
			nInView = nUsed = 0;
			Main.dSat = 0;
		}
		invalidate();
	}

	public void SetSatellites(GpsStatus status) {
		int inView = 0, inUse = 0;
		if (status != null)
			for (GpsSatellite sat : status.getSatellites()) {
				// Satellites past the twelfth are counted but not stored.
				if (inView < MAX_BARS) {
					snr[inView] = sat.getSnr();
					used[inView] = sat.usedInFix();
				}
				inView++;
				if (sat.usedInFix())
					inUse++;
			}
		nInView = inView;
		nUsed = inUse;
		Main.dSat = inUse;
		invalidate();
	}
}
