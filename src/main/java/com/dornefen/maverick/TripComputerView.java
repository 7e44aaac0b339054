/*
 * Draws two stacked trip-computer panels and handles taps on them. Each panel is either a 2x2 grid
 * of readings or a speedometer, and all readings come from static fields on Main. The indicators
 * array picks the reading for each of eight cells, four per panel, and the panels array picks each
 * panel's mode. Both arrays are Main's own, so changes made here are seen by Main. A tap on a cell
 * stores its index, the context menu lists the readings, and setIndicator writes the chosen one
 * into that stored cell.
 */
package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.dornefen.maverick.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

@SuppressLint("NewApi")
public class TripComputerView extends View {
	/**
	 * Cell-to-reading map: entry i+4*p is the reading number for cell i of panel p. The
	 * constructor swaps this array for Main's.
	 */
	public int[] indicators = new int[8];
	/**
	 * Mode of the top (index 0) and bottom (index 1) panel. The constructor swaps this array for
	 * Main's.
	 */
	public int[] panels = new int[2];
	
	private static final int PAN_2X2 = 0;
	/**
	 * PAN_LAST and PAN_SPEED share the value 1, so the speedometer panel is the one the PAN_LAST
	 * branch of touchEvent handles.
	 */
	private static final int PAN_LAST = 1;
	private static final int PAN_SPEED = 1;
	
	/**
	 * Left x of the speedometer's clip edge, in dp before scaling. onDraw sets it again on every
	 * speedometer draw.
	 */
	private double spd = -130;
	
	
	private Paint mPaint;
	private final String tag = "Maverick";
	private int displayWidth;
	private int displayHeight;
	/**
	 * Screen density, the factor that turns every dp coordinate and text size below into pixels;
	 * at 1.5, the 28dp value text becomes 42px.
	 */
	private float scaleUI;
	private Paint mTextPaint;
	private Paint mTextPaintBig;
	private Paint mTextPaintUp;
	private Paint mTextPaintSmall;
	private Paint mHeaderTextPaint;
	private Bitmap m2x2;
	private Bitmap m1;
	/**
	 * Overlay drawn through the speed-shaped clip on top of the m1 backdrop.
	 */
	private Bitmap mSpeed;
	
	/**
	 * Static, so all instances share it. If loading fails, it keeps whatever an earlier instance
	 * loaded.
	 */
	private static String[] indicatorNames;
	private DateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private Path pathSpeed;
	
	public TripComputerView(Context context) {
		this(context, null);
	}
	
	public TripComputerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TripComputerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Makes the view draw in software, so that clipPath in onDraw is honoured where hardware
		// acceleration would not apply it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
		mPaint = new Paint();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        scaleUI = metrics.density;
        
        mTextPaint = new Paint();
        mTextPaint.setColor(0xFF202020);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(28*scaleUI);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaintBig = new Paint();
        mTextPaintBig.setColor(0xFF505050);
        mTextPaintBig.setAntiAlias(true);
        mTextPaintBig.setTextSize(52*scaleUI);
        mTextPaintBig.setTextAlign(Paint.Align.RIGHT);
        mTextPaintUp = new Paint();
        mTextPaintUp.setColor(0xFF202020);
        mTextPaintUp.setAntiAlias(true);
        mTextPaintUp.setTextSize(16*scaleUI);
        mTextPaintUp.setTextAlign(Paint.Align.LEFT);
        mTextPaintSmall = new Paint();
        mTextPaintSmall.setColor(0xFF202020);
        mTextPaintSmall.setAntiAlias(true);
        mTextPaintSmall.setTextSize(18*scaleUI);
        mTextPaintSmall.setTextAlign(Paint.Align.CENTER);
        mHeaderTextPaint = new Paint();
        mHeaderTextPaint.setColor(0xFFEEEEEE);
        mHeaderTextPaint.setAntiAlias(true);
        mHeaderTextPaint.setTextSize(15*scaleUI);
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
        
		m2x2 = ((BitmapDrawable)getResources().getDrawable(R.drawable.tripcomp)).getBitmap();
		m1 = ((BitmapDrawable)getResources().getDrawable(R.drawable.tripcomp4)).getBitmap();
		mSpeed = ((BitmapDrawable)getResources().getDrawable(R.drawable.speed)).getBitmap();
		
        try {
	        indicatorNames = getResources().getStringArray(R.array.trip_compnav);
        } catch(Exception e) {}
        // Skipped in the layout editor preview. timeFormat follows the user's 12/24-hour setting.
        if(!isInEditMode()) {
	        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
	        dateFormat = new SimpleDateFormat("M/d @ H:mm");
        }
        pathSpeed = new Path();
        // Assigns array references, not copies, so nextPanel and setIndicator change
        // Main.tripPanels and Main.tripIndicators directly.
        panels = Main.tripPanels;
        indicators = Main.tripIndicators;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		String sn;
		float x=0, y=0;
		try {
		// Any exception thrown while drawing ends the whole pass silently, and the remaining cells
		// and panels stay blank.
		for(int p=0; p<2; p++) {
		    	// Panel p is drawn 192dp lower per index; its bitmap sits 12dp below that offset.
		    	int offs = (int)(p*192*scaleUI);
		    	if(panels[p] == PAN_2X2) {
		    	    c.drawBitmap(m2x2, 0, offs+12*scaleUI, mPaint);
					
					String sb = "", sbSmall = "";
					for(int i=0; i<4; i++) {
						int indicator = i+p*4;
						sbSmall = "";
						Boolean small = false;
						// Cells sit in columns at 83dp and 237dp and rows at 31dp and 127dp. The
						// header is drawn at this y, and the value goes 42–45dp lower.
						switch(i) {
						case 0: x = 83*scaleUI; y = 31*scaleUI+offs; break;
						case 1: x = 237*scaleUI; y = 31*scaleUI+offs; break;
						case 2: x = 83*scaleUI; y = 127*scaleUI+offs; break;
						case 3: x = 237*scaleUI; y = 127*scaleUI+offs; break;
						}
						c.drawText(indicatorNames[indicators[indicator]], x, y, mHeaderTextPaint);
						switch(indicators[indicator]) {
						case 0: //Latitude
							sb = Utils.getNiceLatitude(Main.mLastLocation.getLatitude(), Main.unitLoc); small = true; break;
						case 1: //Longitude
							sb = Utils.getNiceLongtitude(Main.mLastLocation.getLongitude(), Main.unitLoc); small = true; break;
						case 2: //Altitude
							if(Main.bUseBarometer && Main.barAltitude != -999.0f)
								sb = Utils.metersAltToString(Main.barAltitude, Main.unitDistance);
							else sb = Utils.metersAltToString(Main.mLastLocation.getAltitude(), Main.unitDistance);
							// The number and the unit are split at the last space. Most cases
							// below put the unit, with its leading space, in sbSmall. For example,
							// "12.5 km" becomes "12.5" and " km".
							sb = sb.substring(0, sb.lastIndexOf(" "));
							if(Main.unitDistance == 0) sbSmall = "m"; else sbSmall = "ft";
							break;
						case 3: //Time of last fix
							Date now = new Date();
							// A fix younger than 30 seconds shows only its time, which is set
							// small only in 12-hour mode because of the AM/PM suffix. Older fixes
							// show month/day and time, always small.
							if(now.getTime()-Main.mLastLocation.getTime() < 30000) { //show only time
								sb = timeFormat.format(Main.mLastLocation.getTime());
								small = (!android.text.format.DateFormat.is24HourFormat(getContext()));
							} else { //longer than 30 secs: show date
								sb = dateFormat.format(Main.mLastLocation.getTime());
								small = true;
							}
							break;
						case 4: //Satellite count
							sb = ""+Main.dSat; break;
						case 5: //Accuracy
							sb = Utils.metersToString(Main.mLastLocation.getAccuracy(), Main.unitDistance); 
							sbSmall = sb.substring(sb.lastIndexOf(" "));
							sb = sb.substring(0, sb.lastIndexOf(" "));
							break;
						case 6: //Speed
							if(Main.mLastLocation.hasSpeed()) {
								sb = Utils.speedToStr(Main.dSpeed, Main.unitSpeed);
								sbSmall = sb.substring(sb.lastIndexOf(" "));
								sb = sb.substring(0, sb.lastIndexOf(" "));
							} else sb = "-";
							break;
						case 7: //GPS bearing
							if(Main.mLastLocation.hasBearing()) sb = (int)Main.mLastLocation.getBearing()+"°"; 
								else sb = "-";
							break;
						case 8: //Compass
							sb = (int)Main.iLastCompass+"°"; break;
						case 9: //Pitch
							sb = (Main.dPitch+Main.pitchOffset)+"°"; break;
						case 10: //Sunrise
							sb = Main.sSunrise; small = (!android.text.format.DateFormat.is24HourFormat(getContext())); break;
						case 11: //Sunset
							sb = Main.sSunset; small = (!android.text.format.DateFormat.is24HourFormat(getContext())); break;
						case 12: //UTM easting
						case 13: //UTM northing
						case 14: //UTM zone
							LatLng ll = new LatLng(Main.mLastLocation.getLatitude(), Main.mLastLocation.getLongitude());
							UTMRef utm = ll.toUTMRef();
							switch(indicators[indicator]) {
							case 12: sb = Main.df2.format(utm.getEasting()); break;
							case 13: sb = Main.df2.format(utm.getNorthing()); break;
							case 14: sb = utm.getLngZone()+" "+utm.getLatZone(); break;
							}
							small = true;
							break;
						case 15: //OS grid reference
						case 16: //OS easting
						case 17: //OS northing
							LatLng llongs = new LatLng(Main.mLastLocation.getLatitude(), Main.mLastLocation.getLongitude());
							// toOSGB36 converts this LatLng to the OSGB36 datum in place, which
							// toOSRef needs before it can give the grid reference.
							llongs.toOSGB36();
							OSRef os = llongs.toOSRef();
							switch(indicators[indicator]) {
								case 15: sb = os.toSixFigureString(); break;
								case 16: sb = Main.df2.format(os.getEasting()); break;
								case 17: sb = Main.df2.format(os.getNorthing()); break;
							}
							small = true;
							break;	
						case 18: //Distance to target
							sb = Utils.metersToString(Main.dDistance, Main.unitDistance);
							sbSmall = sb.substring(sb.lastIndexOf(" "));
							sb = sb.substring(0, sb.lastIndexOf(" "));
							break;
						case 19: //Estimated time to target
							// Distance divided by speed, cut to whole seconds: 1000 over 5 gives
							// 200. Zero speed shows "ETT" instead.
							if(Main.dSpeed != 0) sb = Utils.secondsToString((long)(Main.dDistance/Main.dSpeed));
							else sb = "ETT";
							break;
						case 20: //Distance traveled
							sb = Utils.metersToString(Main.getTrackDistance(0), Main.unitDistance);
							sbSmall = sb.substring(sb.lastIndexOf(" "));
							sb = sb.substring(0, sb.lastIndexOf(" "));
							break;
						case 21: //Avg. Speed
							sb = Utils.speedToStr(Main.avgSpeed, Main.unitSpeed);
							sbSmall = sb.substring(sb.lastIndexOf(" "));
							sb = sb.substring(0, sb.lastIndexOf(" "));
							break;
						default: sb = ""; break;
						}
						if(!small) {
							c.drawText(sb, x, y+45*scaleUI, mTextPaint);
						} else {
							c.drawText(sb, x, y+42*scaleUI, mTextPaintSmall);
						}
						// Width is measured with the large paint even for small text. Because
						// values are centred, x+w/2 marks their right edge, and the unit is drawn
						// 3px past it and 11dp higher.
						float w = mTextPaint.measureText(sb);
						if(!sbSmall.equals("")) c.drawText(sbSmall, x+w/2+3, y+34*scaleUI, mTextPaintUp);
					}
		    	}
		    	if(panels[p] == PAN_SPEED) { //Speedometer
		    	    c.drawBitmap(m1, 0, offs+12*scaleUI, mPaint);
		    	    // Centred at 160dp, the middle of the 320dp-wide panel.
		    	    c.drawText("Speedometer", 320*scaleUI/2, offs+31*scaleUI, mHeaderTextPaint);
		    	    
		    	    String sbSmall;
		    	    sn = Utils.speedToStr(Main.dSpeed, Main.unitSpeed);
		    	    sbSmall = sn.substring(sn.lastIndexOf(" "));
					sn = sn.substring(0, sn.lastIndexOf(" "));
					// Right-aligned so the number ends at 250dp, with the unit just to its right
					// and 30dp higher.
					c.drawText(sn, 250*scaleUI, offs+170*scaleUI, mTextPaintBig);
					c.drawText(sbSmall, 253*scaleUI, offs+140*scaleUI, mTextPaintUp);
					c.drawText("⇡ "+Utils.speedToStr(Main.currentTrack.getMaxSpeed(), Main.unitSpeed), 
							29*scaleUI, offs+66*scaleUI, mTextPaintUp);
		    	    
					double s = Utils.getNiceSpeed(Main.dSpeed, Main.unitSpeed);
					// Maps speed onto the clip edge: 0 gives -125, speedometerMax gives 230, and
					// half of it gives 52.5.
					spd = -125 + (355 * (s/Main.speedometerMax));
					
					// save/restore confines the clip to this overlay. Without them, the other
					// panel would also be clipped.
					c.save();
					
					// The path is reused, so it is reset before building this frame's shape. It is
					// a quadrilateral with its left side at x=0 and a right edge slanting down
					// from spd to spd+200, so a higher speed reveals more of mSpeed.
					pathSpeed.reset();
	    			pathSpeed.setLastPoint(0, offs+200*scaleUI);
	    			pathSpeed.lineTo(0, offs+30*scaleUI);
	    			pathSpeed.lineTo((int)(spd)*scaleUI, offs);
	    			pathSpeed.lineTo((int)((spd+200)*scaleUI), offs+230*scaleUI);
	    			pathSpeed.lineTo(0, offs+200*scaleUI);
	    			
	    			c.clipPath(pathSpeed);
	    			c.drawBitmap(mSpeed, 0, offs+12*scaleUI, mPaint);
			    	
			    	c.restore();
		    	}
		}
		} catch(Exception e) {}
	}
	/**
	 * Redraws only when the given reading is assigned to one of the eight cells, including cells
	 * of a panel in speedometer mode.
	 */
	public void updateSensor(int indicator) {
		for(int i=0; i<8; i++)
			if(indicators[i] == indicator) { invalidate(); break; }
	}

	/**
	 * Index (0–7) of the cell last tapped, which the menu check mark and setIndicator both use.
	 */
	private int iTouchMenu;
    @Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		menu.setHeaderTitle("Select indicator");
		// Lists all 22 readings. Item id minus 200 is the reading number, and the touched cell's
		// current reading is checked. The exclusive checkable group makes the items act as radio
		// choices.
		for(int i=0; i<=21; i++) {
			menu.add(0, 200+i, Menu.CATEGORY_ALTERNATIVE, indicatorNames[i]).setChecked((i==indicators[iTouchMenu]));
		}
		menu.setGroupCheckable(0, true, true);
	}
	
    /**
     * Toggles panel p between 0 and 1 and redraws.
     */
    private void nextPanel(int p) {
    	panels[p]++;
    	if (panels[p] > 1) panels[p] = 0;
    	invalidate();
    }

	public void touchEvent(MotionEvent e) {
		float X = e.getX(); 
		// Touches right of 320dp are shifted left by 640dp. The panel is chosen by whether y
		// passes 200dp.
		if(X > 320*scaleUI) X = X - 640*scaleUI;
		int p = (e.getY() > 200*scaleUI) ? 1 : 0;
    	switch(panels[p]) {
    	case PAN_2X2: {
    		// Touches within 40dp of the horizontal centre and of y=100dp or y=300dp are the panel
    		// buttons, which change the top or bottom panel.
    		if(abs(X-getWidth()/2) < 40*scaleUI) {
    			if(abs(e.getY()-100*scaleUI) < 40*scaleUI) { //middle button
    				nextPanel(0);
    				invalidate();
    				break;
    			}
    			if(abs(e.getY() - 300*scaleUI) < 40*scaleUI) { //last button
    				nextPanel(1);
    				break;
    			}
    		}
    		// otherwise pick the indicator cell that was touched
    		iTouchMenu = (int)(e.getY() / (100*scaleUI))*2;
    		if(X > getWidth()/2) iTouchMenu++;
    		if(iTouchMenu > 7) { iTouchMenu = 0; break; }
    		showContextMenu();
    		break;
    	} case PAN_LAST: { //last panel
    		// A tap in the top-left 60×70dp corner of this panel only redraws. Any other tap
    		// switches the panel back to the grid.
    		if((X < 60*scaleUI) && ((e.getY()-p*200*scaleUI) < (70*scaleUI))) {
    	    	invalidate();
    		} else {
    			nextPanel(p);
    		}
    		break;
    	}
    	} //switch
	} //touch event
	
	private float abs(float f) { return Math.abs(f); }

	public void setIndicator(int i) {
		// Writes into Main's shared array at the cell stored by the last grid tap.
		indicators[iTouchMenu] = i;
		invalidate();
	}
	
}
