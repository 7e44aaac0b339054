package com.dornefen.maverick;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;
import com.dornefen.maverick.DragableSpace.IOnPageChangedListener;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

@SuppressLint("NewApi")
public class Main extends AppCompatActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	public static RelativeLayout LayoutPlace;
	public static float scaleUI;
	public static boolean isLandscape;
	public static int mCurrentOrientation;
	public static Location targetLocation = null;
	public static int unitDistance = 0;
	public static int unitSpeed = 0;
	public static Location mLastLocation;
	private static Button btnMark;
	private static boolean mapMoved = false;
	public static Waypoint selectedLocation;
	public static Track currentTrack = new Track();
	public static Track currentTrackBack = new Track();
	public static TrackPoint trackBackNearest = null;
	public static TrackPoint trackBackTarget = null;
	public static double avgSpeed;

	private int iLastPage;
	private int mTouchDownX, mTouchDownY;

	ImageButton btnBack2Loc;
	protected ImageButton btnDelLastTrack;
	private Button btnFind;
	private ImageButton btnGo;

	private boolean zoomJump = false;
	private long iLastTapTime;

	private RelativeLayout layoutTop;
	private RelativeLayout layoutOverlay;
	private ImageView imgScale;
	private TextView tvTrackName;
	private View viewTrackInfo;
	private TextView tvPlace;
	private TextView tvPlaceDesc;
	private DragableSpace mInfoSpace;
	private OpenStreetMapView osmView;
	private TextView tvTarget;
	private TextView tvZoom;
	private Button btnZoomIn;
	private Button btnZoomOut;
	private boolean bLockToBearing;
	private GestureDetector gestureDetector;
	private TripComputerView mTripComp;
	private RecTrackView recView;
	private ImageView imgPage;
	private SatView satView;
	private boolean mapScaleMode;
	private LocationManager mLocationManager;
	private boolean QueryGPS;
	protected String TargetName;

	protected TextView tvTimerDistance;
	protected TextView tvTimerAvgSpeed;
	protected TrackTimerView tvTimer;
	protected Button btnStartTimer;
	protected Button btnNewTrack;
	protected Button btnTrackback;
	protected ImageButton btnUploadTrack;

	private RadarView mRadar = null;
	private TextView tvTargetInfo1 = null;
	private TextView tvTargetInfo2 = null;
	protected ToggleButton tbCompass;
	protected TextView tvTargetName;
	protected TextView tvTargetDistance;
	protected TextView tvTargetSpeed;
	protected TextView tvTargetETT;
	protected TextView tvTrackbackName;
	private static final float[] orientation = new float[3];
	private static Animation anim;
	ViewAnimator mViewAnimator;
	Button btnMenu;


	private void setupUI() {
		mViewAnimator = (ViewAnimator)findViewById(R.id.ViewAnimator);
		// osmView must be child 0 and the info spaces child 1; the menu button switches views by
		// these indices.
		mViewAnimator.addView(osmView);
		mViewAnimator.setDisplayedChild(0);
		mViewAnimator.addView(View.inflate(this, R.layout.info_spaces, null));
		setupDrawer();
		setupMainMenu();
		setupActionBar();

		mInfoSpace = (DragableSpace) findViewById(R.id.dragableSpace);
		mInfoSpace.setOnPageChangedListener(new IOnPageChangedListener()
		{

			@Override
			public void OnPageChanged(int page)
			{
				switch (page)
				{
				case 0:
					imgPage.setImageResource(R.drawable.page1);

					break;
				case 1:
					imgPage.setImageResource(R.drawable.page2);

					break;
				case 2:
					imgPage.setImageResource(R.drawable.page3);

					break;
				}
				// Remembered so the same page is restored when the info spaces are shown again.
				iLastPage = page;
			}
		});

		viewTrackInfo = (Button)findViewById(R.id.trackInfo);
		registerForContextMenu(viewTrackInfo);
		layoutTop = (RelativeLayout)findViewById(R.id.LayoutTop);
		if (layoutTop != null)
		{
			layoutTop.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showTargetDialog();
				}
			});
		}
		imgPage = (ImageView)findViewById(R.id.page_indicator);
		imgScale = (ImageView)findViewById(R.id.ImageViewMapScale);
		Configuration config = getResources().getConfiguration();
		mCurrentOrientation = config.orientation;
		adjustScaleBar();

		layoutOverlay = (RelativeLayout)findViewById(R.id.LayoutOverlay);
		tvPlace = (TextView)findViewById(R.id.tvPlace);
		tvPlaceDesc = (TextView)findViewById(R.id.tvDesc);

		LayoutPlace = (RelativeLayout)findViewById(R.id.LayoutPlace);

		LayoutPlace.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Touches within 48 raw pixels of the right edge do not open the menu. Action 1 is
				// ACTION_UP. Returning false leaves the event to other handlers.
				if (event.getX() < (LayoutPlace.getWidth() - 48))
				{
					if (event.getAction() == 1)
						LayoutPlace.showContextMenu();
				}
				return false;
			}
		});

		registerForContextMenu(LayoutPlace);

		btnBack2Loc = (ImageButton)findViewById(R.id.ButtonBack2Loc);

		btnBack2Loc.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				Main.this.back2loc();

			}
		});

		tvTarget = (TextView)findViewById(R.id.tvTargetMain);
		tvTargetInfo1 = (TextView)findViewById(R.id.tvTargetInfo2);
		tvTargetInfo2 = (TextView)findViewById(R.id.tvTargetInfo1);

		tvZoom = (TextView)findViewById(R.id.TextViewZoom);
		showZoomLevel();
		tvZoom.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mapScaleMode = !mapScaleMode;
				tvZoom.setBackgroundResource(mapScaleMode ? R.drawable.zoombg_scale : R.drawable.zoombg);
				vibrateTouch();
			}
		});

		btnFind = (Button)findViewById(R.id.ButtonFind);
		btnFind.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				FindPanel();
			}
		});
		btnGo = (ImageButton)findViewById(R.id.ImageButtonGo);
		btnGo.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					if (targetLocation == null)
					{
						GoTo();
					}
					else
					{
						// If the selected waypoint is already the target, the button cancels
						// navigation; otherwise it retargets. Any exception here is printed and
						// the click is dropped.
						if (selectedLocation.getName().equals(TargetName))
						{
							cancelNavigation();
							HidePlacePanel();
						}
						else
						{
							GoTo();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
		btnMark = (Button)findViewById(R.id.ButtonMark);
		btnMark.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				if (selectedLocation == null)
					osmView.showContextMenu();
				else
					EditPlace(false);

			}
		});
		registerForContextMenu(btnMark);
		btnZoomIn = (Button)findViewById(R.id.ButtonZoomIn);
		btnZoomIn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// In scale mode the buttons change the map scale instead of the zoom. When
				// zoomJump is set, one click only clears it and leaves the zoom unchanged.
				if (mapScaleMode)
				{
					osmView.setMapScale(osmView.getMapScale() + 1);
				}
				else if (zoomJump)
				{
					zoomJump = false;
				}
				else
				{
					osmView.zoomIn();
				}
				showZoomLevel();
			}
		});
		btnZoomOut = (Button)findViewById(R.id.ButtonZoomOut);
		btnZoomOut.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mapScaleMode)
				{
					osmView.setMapScale(osmView.getMapScale() - 1);
				}
				else if (zoomJump)
				{
					zoomJump = false;
				}
				else
				{
					osmView.zoomOut();
				}
				showZoomLevel();
			}
		});
		registerForContextMenu(btnZoomIn);
		registerForContextMenu(btnZoomOut);
		satView = (SatView)findViewById(R.id.gpsButton);
		satView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				// checkGPS runs only while QueryGPS is still off, i.e. before toggleGPS switches
				// it.
				if (!QueryGPS)
					checkGPS();
				toggleGPS();
			}
		});
		satView.SetEnabledGPS(QueryGPS);
		recView = (RecTrackView)findViewById(R.id.record);
		recView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();
				startStopTimer();
			}
		});

		mTripComp = (TripComputerView)findViewById(R.id.tripcomp);

		mTripComp.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Taps not consumed as gestures go to the trip computer
				if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
				{
					mTripComp.touchEvent(event);
				}
				// Always consuming the touch keeps it from reaching views behind the trip
				// computer.
				return true;
			}
		});

		tvTimer = (TrackTimerView)findViewById(R.id.TrTimerView);
		tvTrackName = (TextView)findViewById(R.id.TextViewTrackName);
		tvTrackName.setText(currentTrack.getName());
		tvTrackbackName = (TextView)findViewById(R.id.TextViewTrackback);
		tvTrackbackName.setText(currentTrackBack.getName());
		tvTrackName.setFocusable(true);
		tvTrackName.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				editTrackName();
			}
		});
		btnStartTimer = (Button)findViewById(R.id.ButtonTimerStart);
		btnStartTimer.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				startStopTimer();
			}
		});
		btnTrackback = (Button)findViewById(R.id.ButtonTrackBack);
		registerForContextMenu(btnTrackback);
		// The icon shows whether a trackback target is already set.
		Drawable dr = getResources().getDrawable((trackBackTarget == null) ? R.drawable.left : R.drawable.ok);
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		btnTrackback.setCompoundDrawables(dr, null, null, null);

		btnDelLastTrack = (ImageButton)findViewById(R.id.ImageButtonDelLastTrack);
		btnDelLastTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				deleteLastTrack();
			}
		});

		btnUploadTrack = (ImageButton)findViewById(R.id.ButtonUpload);
		btnUploadTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A plain click is forwarded as a long click, which opens the context menu
				// registered below.
				v.performLongClick();

			}
		});
		registerForContextMenu(btnUploadTrack);

		tvTimerDistance = (TextView)findViewById(R.id.TextViewDistanceTimer);
		tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
		tvTimerAvgSpeed = (TextView)findViewById(R.id.TextViewAvgSpeed);
		tvTimerAvgSpeed.setText(Utils.speedToStr(avgSpeed, unitSpeed));

		btnNewTrack = (Button)findViewById(R.id.ButtonResetTimer);
		btnNewTrack.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				clearTrack();
			}
		});

		mRadar = (RadarView)findViewById(R.id.radar);
		mRadar.setUseMetric(true);
		tbCompass = (ToggleButton)findViewById(R.id.ToggleButtonCompass);
		tbCompass.setChecked(bLockToBearing);
		tbCompass.setEnabled(false);
		tbCompass.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				bLockToBearing = isChecked;
				if (isChecked)
				{
					mRadar.alignToBearing();
				}
			}
		});
		tvTargetName = (TextView)findViewById(R.id.TextViewTargetName);
		tvTargetDistance = (TextView)findViewById(R.id.TextViewDistance);
		tvTargetSpeed = (TextView)findViewById(R.id.TextViewRadarSpeed);
		tvTargetETT = (TextView)findViewById(R.id.TextViewRadarETA);

		registerForContextMenu(osmView);

		osmView.setOnKeyListener(new OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bResult = false;
				// Only key-down is handled. D-pad directions scroll by 5 but return false, so
				// default handling still runs; only the centre key is consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (event.getKeyCode())
					{
					case KeyEvent.KEYCODE_DPAD_CENTER:
						osmView.hideCross();
						osmView.showContextMenu();
						bResult = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						osmView.scrollMap(5, 0);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						osmView.scrollMap(-5, 0);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						osmView.scrollMap(0, -5);
						mapMoved();
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						osmView.scrollMap(0, 5);
						mapMoved();
						break;
					}
				}
				return bResult;
			}
		});

		osmView.setOnTouchListener(new OnTouchListener()
		{
			private boolean bDoubleTap;
			private boolean bMovedTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					mTouchDownX = (int)event.getX();
					mTouchDownY = (int)event.getY();
					// A press counts as the second half of a double tap when it lands within 250
					// ms of the previous tap time, e.g. a down at t=1200 after one at t=1000.
					bDoubleTap = (System.currentTimeMillis() - iLastTapTime < 250);
					iLastTapTime = System.currentTimeMillis();
					bMovedTouch = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// A press held still for more than a second keeps pushing iLastTapTime
					// forward, so that time tracks the latest still moment rather than the
					// original down. Once the finger drifts beyond 10 px, bMovedTouch stays set
					// until the next down and the refresh stops.
					if (!bDoubleTap && (System.currentTimeMillis() - iLastTapTime > 1000))
					{
						if (Math.abs((int)(event.getX() - mTouchDownX)) > 10 || Math.abs((int)(event.getY() - mTouchDownY)) > 10)
						{
							bMovedTouch = true;
						}
						if (!bMovedTouch)
						{
							iLastTapTime = System.currentTimeMillis();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// A pinch may have changed the zoom, so the label is refreshed before the tap
					// test.
					if (osmView.bMultiTouch)
					{
						showZoomLevel();
					}
					// Anything within 10 px of the down point on both axes is a tap; anything
					// larger is treated as a pan of the map.
					if (Math.abs((int)(event.getX() - mTouchDownX)) <= 10 && Math.abs((int)(event.getY() - mTouchDownY)) <= 10)
					{
						if (bDoubleTap)
						{
							osmView.zoomIn();
							showZoomLevel();
							mapMoved();
						}
						else
						{
							if (osmView.trackPointLoc != null)
							{
								int cx = osmView.getWidth() / 2;
								int cy = osmView.getHeight() / 2;
								RectF r = new RectF();
								// Hit box for the track-point bubble just above the map centre.
								// With a 720x1000 view and scaleUI 2 it spans x 240..480 and y
								// 340..460. A hit here skips the waypoint lookup and
								// findTrackEdges.
								r.set(cx - 60 * scaleUI, cy - 80 * scaleUI, cx + 60 * scaleUI, cy - 20 * scaleUI);
								if (r.contains(event.getX(), event.getY()))
								{
									vibrateTouch();
									viewTrackInfo.showContextMenu();
									break;
								}
							}
							Waypoint wp = osmView.findWaypoint(event.getX(), event.getY());
							if (wp != null)
							{
								if (!wp.equals(selectedLocation))
								{
									// The slide-in animation plays only when the place panel
									// appears from nothing, not when switching between waypoints.
									boolean bShowAnim = (selectedLocation == null);
									selectedLocation = wp;
									showSelectedLocation();
									if (bShowAnim)
									{
										LayoutPlace.startAnimation(anim);
									}
								}
							}
							else if (selectedLocation != null)
							{
								HidePlacePanel();
							}
							osmView.findTrackEdges(event.getX(), event.getY());
						}
					}
					else
					{
						// A drag detaches the map from the current position and closes any open
						// place panel.
						Main.this.mapMoved();
						if (selectedLocation != null)
							HidePlacePanel();
					}
					break;
				}
				// Returning false lets osmView still handle the event itself for panning and
				// pinching.
				return false;
			}
		});

		btnMenu = (Button)findViewById(R.id.ButtonWPLMenu);
		btnMenu.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				vibrateTouch();

				// Shows the info spaces when the map is on screen, otherwise goes back to the map.
				// The radar sweeps only while there is a target or a trackback point, and its
				// sweep is stopped when the map returns.
				if(mViewAnimator.getDisplayedChild() == 0)
				{
					layoutOverlay.clearAnimation();
					layoutOverlay.setVisibility(View.GONE);
					mInfoSpace.setCurrentScreen(iLastPage);
					btnMenu.setBackgroundResource(R.drawable.globe);
					mRadar.onLocationChanged(mLastLocation, bLockToBearing);
					tvTimerDistance.setText(currentTrack.getDistance(unitDistance));
					if (targetLocation != null || trackBackNearest != null)
					{
						mRadar.setUseMetric(unitDistance == 0);
						mRadar.startSweep();
					}
					mViewAnimator.setDisplayedChild(1);
				}
				else
				{
					Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
					animFadeIn.setDuration(500);
					layoutOverlay.startAnimation(animFadeIn);
					layoutOverlay.setVisibility(View.VISIBLE);
					imgScale.setVisibility(View.VISIBLE);
					btnMenu.setBackgroundResource(R.drawable.compass);
					mRadar.stopSweep();
					mViewAnimator.setDisplayedChild(0);
				}
				mViewAnimator.getDisplayedChild();

			}
		});
	}

	private void adjustScaleBar() {
		if(isLandscape())
		{
			MarginLayoutParams lp = (MarginLayoutParams)imgScale.getLayoutParams();
			// In landscape the scale bar is lifted by 12 dp-like units, e.g. scaleUI 1.5 gives an
			// 18 px margin.
			lp.bottomMargin = (int)((float)12*Main.scaleUI);
			imgScale.setLayoutParams(lp);
		}

	}

	protected void showSelectedLocation() {
		String desc = selectedLocation.getDescription();
		// The distance is appended only once a fix is known.
		tvPlace.setText(mLastLocation!=null?selectedLocation.getName()+" ("+Utils.metersToString(mLastLocation.distanceTo(selectedLocation.getLocation()), unitDistance)+")":selectedLocation.getName());
		// An empty description shows a placeholder; getDescription is expected to be non-null
		// here.
		tvPlaceDesc.setText((desc.equals("")) ? "No description" : desc);
        LayoutPlace.setVisibility(View.VISIBLE);
        btnMark.setBackgroundResource(R.drawable.pencil48);
        // Keep in step with the Go handler: the cancel icon shows exactly when a click would
        // cancel navigation.
        btnGo.setImageResource(((TargetName != null) && (TargetName.equals(selectedLocation.getName())) ? R.drawable.cancel : R.drawable.right));
	}

	public static double getTrackDistance(int trackType)
	{
		// Type 0 selects the recorded track; any other value selects the trackback track.
		return ((trackType == 0) ? currentTrack.getDistance() : currentTrackBack.getDistance());
	}

	class SwipeDetector extends SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Flings drifting more than 250 px vertically are not horizontal swipes.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
				}
			}
			catch (Exception e)
			{
			}
			// Every other fling is reported as handled, whichever direction it went.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true from onDown is needed for GestureDetector to go on and report flings.
			return true;
		}
	}

	private class MyNetworkLocationListener implements android.location.LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			if (loc == null)
				return;
			// With GPS querying off, a network fix replaces a GPS fix only when it lies farther
			// away than its own accuracy radius. It always replaces an earlier network fix.
			// Nothing is accepted before a first location exists.
			if (!QueryGPS)
			{
				if (mLastLocation != null)
				{
					if (mLastLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
					{
						if (mLastLocation.distanceTo(loc) > loc.getAccuracy())
						{
							newLocation(loc);
							osmView.setCurrentLocation(loc, !mapMoved);
						}
					}
				}
				if (mLastLocation != null)
				{
					if (mLastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
					{
						newLocation(loc);
						osmView.setCurrentLocation(loc, !mapMoved);
					}
				}
			}
			else if (mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
			{
				newLocation(loc);
				osmView.setCurrentLocation(loc, !mapMoved);
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}



}
