/*
 * Draws a map: tiles from the base source and an optional overlay, with tracks, waypoints,
 * navigation rings and the current position on top. It also handles panning, pinch zoom and
 * dragging out an area for bulk tile download. The centre is kept as a world fraction (mCx, mCy)
 * in the current source's projection. project and unproject convert between fractions and lat/lon,
 * and screenX/screenY turn fractions into pixels through worldPx of the current zoom and scale.
 * Each Layer's tile loader reports back on the main thread, which triggers redraws or downloads.
 * Waypoint and track geometry is projected once by rebuildCache and must be rebuilt whenever the
 * projection or the data change.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dornefen.maverick.model.Atlas;
import com.dornefen.maverick.model.DataSource;
import com.dornefen.maverick.model.MapSource;
import com.dornefen.maverick.model.MarkedBlock;
import com.dornefen.maverick.model.OverlaySource;
import com.dornefen.maverick.model.Track;
import com.dornefen.maverick.model.TrackPoint;
import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.BoundingBoxE6;
import com.dornefen.maverick.util.GeoPoint;
import com.dornefen.maverick.util.MapUtil;
import com.dornefen.maverick.util.MyMath;
import com.dornefen.maverick.util.OSGB36;
import com.dornefen.maverick.util.OpenStreetMapTileCache;
import com.dornefen.maverick.util.OpenStreetMapTileDownloader;
import com.dornefen.maverick.util.OpenStreetMapTileFilesystemProvider;
import com.dornefen.maverick.util.Utils;
import com.dornefen.maverick.util.constants.GeoConstants;
import com.dornefen.maverick.util.constants.OpenStreetMapViewConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/** The map: tiles of the map source and overlay, tracks, waypoints and the current location. */
public class OpenStreetMapView extends View implements OpenStreetMapViewConstants, GeoConstants {

	/** Levels below the current zoom that the area downloader fetches too. */
	private static final int DOWNLOAD_DEPTH = 3;
	/**
	 * Upper bound for setMapScale; the scale multiplies the tile size in worldPx, so at 4 each
	 * tile is drawn four times as wide.
	 */
	private static final int MAX_SCALE = 4;
	/** MapUtil tile numbers at this zoom serve as world positions (fractions of 2^30). */
	private static final int WORLD_ZOOM = 30;
	private static final double WORLD = 1 << WORLD_ZOOM;

	public final Atlas atlas = new Atlas();
	public TrackPoint trackPointLoc;
	public int trackType;
	public boolean bMultiTouch;

	private MapSource mMapSource;
	private OverlaySource mOverlay = new OverlaySource();
	/**
	 * Volatile because rebuildCache, which projects through it, may run on another thread.
	 */
	private volatile int mProjection = 1;
	private int mZoom = 3;
	private int mScale = 1;
	// The centre, exactly as set, and as a world fraction (0..1) in the map's projection
	private double mLat, mLon, mCx = 0.5, mCy = 0.5;

	// Each layer has its own memory cache, so that one screenful of each fits
	private final Layer mBase, mTop;
	private OpenStreetMapTileDownloader mAreaDownloader;
	private final HashSet<String> mMissing = new HashSet<String>();

	private Location mLocation;
	private boolean mDrawLocation = true, mShowCompass, mShowCross;
	private float mCompass;
	private int mTrackPointIndex = -1;

	// Geometry cached by rebuildCache(), in world fractions
	private volatile Waypoint[] mWaypoints = new Waypoint[0];
	private volatile double[] mWaypointXY = new double[0];
	private volatile Line mTrack = new Line(), mTrackBack = new Line();

	// Area downloader
	private final ArrayList<MarkedBlock> mMarked = new ArrayList<MarkedBlock>();
	/**
	 * mDlTotal counts the requests downloadArea sends; mAreaHandler raises mDlDone or mDlFailed
	 * for each reply, and their sum over mDlTotal is the progress drawn in downloader mode.
	 */
	private int mDlTotal, mDlDone, mDlFailed;
	/**
	 * The screen rectangle being dragged out in downloader mode; it is non-null only from the
	 * first drag move until ACTION_UP.
	 */
	private RectF mSelect;

	// Touch
	private final float mDensity;
	private final int mTouchSlop;
	/**
	 * mLastX/mLastY hold the last panned position; mPinchStart is the finger spacing at the second
	 * touch, and mPinchScale is the current spacing divided by it.
	 */
	private float mDownX, mDownY, mLastX, mLastY, mPinchStart, mPinchScale = 1;
	private boolean mDragging, mPinch, mPinchDone;

	private final Paint mTilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch buffer for project; because it is reused, its contents are valid only until the next
	 * projection through it.
	 */
	private final double[] mXY = new double[2];
	private final RectF mRect = new RectF();

	/** Memory cache, disk loader and downloader of one tile layer; handles the loader's messages. */
	private class Layer extends Handler {
		final OpenStreetMapTileFilesystemProvider fs = new OpenStreetMapTileFilesystemProvider(new OpenStreetMapTileCache());
		final OpenStreetMapTileDownloader dl = new OpenStreetMapTileDownloader(getContext(), fs);

		Layer() {
			// Bound to the main looper, so the loader's messages are handled on the UI thread
			// whichever thread sends them, and invalidate and mMissing can be used there.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Each message carries a string array: s[0] is the tile URL used as the cache key,
			// s[1] is the tile's file path, and s[2] is passed on as the downloader's last
			// argument.
			final String[] s = (String[]) msg.obj;
			switch (msg.what) {
			case TILE_FOUND:
				invalidate();
				break;
			case TILE_DOWNLOAD:
				// A download started for an earlier draw may have finished meanwhile
				if (fs.getMapTile(s[0], null) == null && !new File(s[1]).exists())
					dl.requestMapTileAsync(s[0], mDownloadHandler, s[1], s[2]);
				break;
			case TILE_BLANK:
				// drawTiles skips a URL recorded here until the source changes or the cache is
				// cleared.
				mMissing.add(s[0]);
				break;
			}
		}
	}

	private final Handler mDownloadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A tile that has been saved is loaded from disk by the next draw, which this redraw
			// triggers.
			if (msg.what == OpenStreetMapTileDownloader.MAPTILEDOWNLOADER_SUCCESS_ID) invalidate();
		}
	};

	private final Handler mAreaHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any reply other than success counts as a failure.
			if (msg.what == OpenStreetMapTileDownloader.MAPTILEDOWNLOADER_SUCCESS_ID) mDlDone++;
			else mDlFailed++;
			invalidate();
		}
	};

	/** A polyline in world fractions; brk marks the first point of a segment. */
	private static class Line {
		/**
		 * xy stores x,y pairs, so it is always twice as long as brk; n is the number of points.
		 */
		double[] xy = new double[64];
		boolean[] brk = new boolean[32];
		int n;

		void add(double x, double y, boolean b) {
			// Both arrays double together when full: the 33rd point grows brk to 64 entries and xy
			// to 128.
			if (n == brk.length) {
				double[] nxy = new double[xy.length * 2];
				boolean[] nbrk = new boolean[brk.length * 2];
				System.arraycopy(xy, 0, nxy, 0, xy.length);
				System.arraycopy(brk, 0, nbrk, 0, brk.length);
				xy = nxy;
				brk = nbrk;
			}
			xy[2 * n] = x;
			xy[2 * n + 1] = y;
			brk[n++] = b;
		}
	}

	public OpenStreetMapView(Context ctx, MapSource aMapSource) {
		super(ctx);
		mDensity = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		// The layers are created only after super(ctx), because Layer's field initializers call
		// getContext().
		mBase = new Layer();
		mTop = new Layer();
		mText.setTextSize(12 * mDensity);
		mHalo.setTextSize(12 * mDensity);
		mHalo.setStyle(Paint.Style.STROKE);
		mHalo.setStrokeWidth(3 * mDensity);
		mHalo.setColor(Color.WHITE);
		mLine.setStyle(Paint.Style.STROKE);
		mLine.setStrokeCap(Paint.Cap.ROUND);
		mLine.setStrokeJoin(Paint.Join.ROUND);
		atlas.setPath(Main.currentAtlas);
		// setMapSource must come after the atlas path is set, and its zoom clamp reads mMapSource.
		// It rebuilds geometry only when the projection differs from the initial 1, so
		// rebuildCache is called here in any case.
		setMapSource(aMapSource);
		rebuildCache();
	}

	// ===========================================================
	// Projection
	// ===========================================================

	/** lat/lon to a world fraction in the map's projection. */
	private void project(double lat, double lon, double[] out) {
		// Projection 3 uses the OSGB36 grid. The second grid value divided by 1E6 becomes x, and
		// the first, divided by 1E6 and subtracted from 1, becomes y, so larger first values
		// appear higher on screen.
		if (mProjection == 3) {
			final double[] os = OSGB36.LatLon2OSGB(lat, lon);
			out[0] = os[1] / 1E6;
			out[1] = 1 - os[0] / 1E6;
		} else {
			// Other projections take the tile number at zoom 30 and divide it by 2^30; for
			// example, tile x 536870912 (2^29) gives 0.5.
			final int[] t = MapUtil.getMapTileFromCoordinates(lat, lon, WORLD_ZOOM, null, mProjection);
			out[0] = t[MAPTILE_LON] / WORLD;
			out[1] = t[MAPTILE_LAT] / WORLD;
		}
	}

	/** A world fraction back to {lat, lon}. */
	private double[] unproject(double x, double y) {
		// The OSGB36 case undoes project's scaling and flip before converting back. The others
		// return the north-west corner of the zoom-30 tile that holds the point, so the result can
		// differ from the input by up to one such tile.
		if (mProjection == 3) return OSGB36.OSGB2LatLon((1 - y) * 1E6, x * 1E6);
		final BoundingBoxE6 b = MapUtil.getBoundingBoxFromMapTile(
				new int[] { (int) Math.floor(y * WORLD), (int) Math.floor(x * WORLD) }, WORLD_ZOOM, mProjection);
		return new double[] { b.getLatNorthE6() / 1E6, b.getLonWestE6() / 1E6 };
	}

	private int tilesAt(int zoom) {
		// For projection 3 the source supplies the tile count for each zoom; otherwise there are
		// 2^zoom tiles per side.
		return (mProjection == 3) ? mMapSource.getTileUpperBoundOS(zoom) : 1 << zoom;
	}

	/** The world's width in screen pixels at a zoom. */
	private double worldPx(int zoom) {
		// For example, 2^10 tiles of 256 px at scale 2 make a world 524288 px wide.
		return (double) tilesAt(zoom) * mMapSource.getTileSize(zoom) * mScale;
	}

	private float screenX(double x) {
		// A fraction equal to mCx lands at the view centre; with worldPx 1,000,000, a point 0.0001
		// east of it lands 100 px to the right.
		return (float) (getWidth() / 2 + (x - mCx) * worldPx(mZoom));
	}

	private float screenY(double y) {
		return (float) (getHeight() / 2 + (y - mCy) * worldPx(mZoom));
	}

	private int minZoom() {
		// For projection 3 the range is narrowed to the zooms DataSource describes: from
		// OpenSpaceMinZoom up through one zoom for each entry of OpenSpaceUpperBoundArray.
		return (mProjection == 3) ? Math.max(DataSource.OpenSpaceMinZoom, mMapSource.getMinZoom()) : mMapSource.getMinZoom();
	}

	private int maxZoom() {
		return (mProjection == 3) ? Math.min(DataSource.OpenSpaceMinZoom + DataSource.OpenSpaceUpperBoundArray.length - 1,
				mMapSource.ZOOM_MAXLEVEL) : mMapSource.ZOOM_MAXLEVEL;
	}

	// ===========================================================
	// Sources and tiles
	// ===========================================================

	public void setMapSource(MapSource aMapSource) {
		// mProjection is updated before setMapCenter, so the stored lat/lon are projected again
		// into the new source's world, and setZoomLevel clamps the zoom again to the new range.
		final int old = mProjection;
		mMapSource = aMapSource;
		mProjection = aMapSource.PROJECTION;
		// Blank tiles recorded for the old source do not apply to the new one.
		mMissing.clear();
		setMapCenter(mLat, mLon);
		setZoomLevel(mZoom);
		// Cached geometry is stored in world fractions of the old projection, so it is rebuilt
		// only when the projection changed.
		if (old != mProjection) rebuildCache();
	}

	public MapSource getMapSource() {
		return mMapSource;
	}

	public void setMapOverlay(OverlaySource aOverlay) {
		mOverlay = aOverlay;
		invalidate();
	}

	public OverlaySource getOverlaySource() {
		return mOverlay;
	}

	private boolean hasOverlay() {
		// An overlay is drawn only when it is set, its folder is not "None" and it shares the
		// map's projection.
		return mOverlay != null && !"None".equals(mOverlay.folder) && mOverlay.PROJECTION == mProjection;
	}

	public void clearTilesCache() {
		mBase.fs.clearCache();
		mTop.fs.clearCache();
		mMissing.clear();
		invalidate();
	}

	private void drawTiles(Canvas c, DataSource src, Layer layer) {
		final int z = mZoom;
		// A source outside its zoom range draws nothing, which leaves the background showing.
		if (z > src.ZOOM_MAXLEVEL || z < src.getMinZoom()) return;
		final int n = tilesAt(z);
		final double ts = src.getTileSize(z) * mScale;
		// left and top are the pixel offsets of the view's corner within the world. For example, 2
		// tiles of 256 px, mCx 0.5 and a view 480 px wide give left = 512 * 0.5 - 240 = 16, so
		// columns 0 and floor(496 / 256) = 1 are visible.
		final double left = mCx * n * ts - getWidth() / 2, top = mCy * n * ts - getHeight() / 2;
		final int x0 = (int) Math.floor(left / ts), x1 = (int) Math.floor((left + getWidth()) / ts);
		// Rows are clamped to the world, while columns may run past it and are handled below.
		final int y0 = Math.max(0, (int) Math.floor(top / ts)), y1 = Math.min(n - 1, (int) Math.floor((top + getHeight()) / ts));
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// Projection 3 does not wrap, so columns outside the world are skipped; other
				// projections wrap them with MyMath.mod, which repeats the world sideways.
				if (mProjection == 3 && (x < 0 || x >= n)) continue;
				final int[] tile = { y, MyMath.mod(x, n) };
				final String url = src.getTileURLString(tile, z);
				final Bitmap bmp = layer.fs.getMapTile(url, tile);
				if (bmp != null) {
					mRect.set((float) (x * ts - left), (float) (y * ts - top), (float) ((x + 1) * ts - left), (float) ((y + 1) * ts - top));
					c.drawBitmap(bmp, null, mRect, mTilePaint);
				} else if (!mMissing.contains(url) && (layer == mBase && atlas.isActive() || !url.startsWith("~~~blank~~~"))) {
					layer.fs.loadMapTileToMemCacheAsync(url, src.getTileFileString(tile, z, src.type),
							(layer == mBase) ? atlas : null, tile, z, src.getAuthString(), layer);
				}
			}
		}
	}

	// ===========================================================
	// Zoom, scale and centre
	// ===========================================================

	public void setZoomLevel(int zoom) {
		// Because the zoom is clamped to the source's range, zoomIn and zoomOut can detect the
		// limit by comparing the zoom before and after.
		mZoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
		invalidate();
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public String getZoomLevelText() {
		// For example, zoom 12 at scale 2 reads "12 x2".
		return (mScale > 1) ? mZoom + " x" + mScale : String.valueOf(mZoom);
	}

	public boolean zoomIn() {
		final int z = mZoom;
		setZoomLevel(z + 1);
		return mZoom != z;
	}

	public boolean zoomOut() {
		final int z = mZoom;
		setZoomLevel(z - 1);
		return mZoom != z;
	}

	public void setMapScale(int scale) {
		mScale = Math.max(1, Math.min(MAX_SCALE, scale));
		invalidate();
	}

	public int getMapScale() {
		return mScale;
	}

	/** Fits the zoom to "south,west,north,east"; false for null or bad text. */
	public boolean setZoomFromBounds(String bbox) {
		if (bbox == null) return false;
		try {
			final String[] s = bbox.split(",");
			// Any count other than four parts, or a part that parseDouble rejects, leaves the zoom
			// unchanged.
			if (s.length != 4) return false;
			return fitZoom(Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim()),
					Double.parseDouble(s[2].trim()), Double.parseDouble(s[3].trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean fitZoom(double south, double west, double north, double east) {
		// Adding all four values lets a single check catch a NaN in any of them.
		if (south > north || Double.isNaN(south + west + north + east)) return false;
		final double[] a = new double[2], b = new double[2];
		project(south, west, a);
		project(north, east, b);
		// Before the first layout the view has no size, so the screen's size is used instead.
		final int w = (getWidth() > 0) ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		final int h = (getHeight() > 0) ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// Searches down from the deepest zoom for the first one at which the box fits both
		// dimensions. For example, a box 0.01 wide with 256 px tiles is 655 px at zoom 8, too wide
		// for 480 px, and 327 px at zoom 7, which fits. The search stops at minZoom even if the
		// box is still too big.
		int z = maxZoom();
		while (z > minZoom() && (Math.abs(b[0] - a[0]) * worldPx(z) > w || Math.abs(b[1] - a[1]) * worldPx(z) > h))
			z--;
		setZoomLevel(z);
		return true;
	}

	public void setMapCenter(double lat, double lon) {
		// The exact lat/lon are kept so that the getters and later source changes do not inherit
		// rounding from unproject.
		mLat = lat;
		mLon = lon;
		project(lat, lon, mXY);
		mCx = mXY[0];
		mCy = mXY[1];
		invalidate();
	}

	public void setMapCenter(Location loc) {
		setMapCenter(loc.getLatitude(), loc.getLongitude());
	}

	public void setMapCenter(TrackPoint pt) {
		setMapCenter(pt.getLatitude(), pt.getLongitude());
	}

	public void setMapCenter(Waypoint wp) {
		setMapCenter(wp.getLatitude(), wp.getLongitude());
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(getMapCenterLatitudeE6(), getMapCenterLongitudeE6());
	}

	public int getMapCenterLatitudeE6() {
		// The cast truncates toward zero rather than rounding.
		return (int) (mLat * 1E6);
	}

	public int getMapCenterLongitudeE6() {
		return (int) (mLon * 1E6);
	}

	public double getMapCenterLat() {
		return mLat;
	}

	public double getMapCenterLon() {
		return mLon;
	}

	/** Pans by pixels. */
	public void scrollMap(int dx, int dy) {
		final double world = worldPx(mZoom);
		// Pixels become fractions by dividing by the world width: with worldPx 1024, panning 512
		// px from mCx 0.75 gives 1.25, which the wrap below turns into 0.25.
		mCx += dx / world;
		mCy += dy / world;
		if (mProjection == 3) {
			// Projection 3 is clamped instead of wrapped, matching drawTiles, which does not
			// repeat it.
			mCx = Math.max(0, Math.min(1, mCx));
		} else {
			mCx -= Math.floor(mCx);
		}
		mCy = Math.max(0, Math.min(1, mCy));
		// lat/lon are recomputed from the new centre so they follow the pan.
		final double[] ll = unproject(mCx, mCy);
		mLat = ll[0];
		mLon = ll[1];
		invalidate();
	}

	/** Tells Main the user moved the map, so it stops following the location. */
	private void moved() {
		if (getContext() instanceof Main) ((Main) getContext()).mapMoved();
	}

	private boolean downloaderMode() {
		return getContext() instanceof Main && ((Main) getContext()).bDownloaderMode;
	}

	// ===========================================================
	// Location, compass, cross
	// ===========================================================

	public void setCurrentLocation(Location loc, boolean center) {
		if (loc == null) return;
		// The copy keeps later changes the caller makes to its Location from moving the drawn
		// position.
		mLocation = new Location(loc);
		if (center) setMapCenter(loc);
		invalidate();
	}

	public void setCurrentLocation(double lat, double lon, boolean center) {
		final Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		setCurrentLocation(loc, center);
	}

	public void setDrawLocation(boolean draw) {
		mDrawLocation = draw;
		invalidate();
	}

	public void setShowCompass(boolean show) {
		mShowCompass = show;
		invalidate();
	}

	public void updateCompass(float deg) {
		mCompass = deg;
		if (mShowCompass) invalidate();
	}

	public void showCross() {
		mShowCross = true;
		invalidate();
	}

	public void hideCross() {
		mShowCross = false;
		invalidate();
	}

	// ===========================================================
	// Waypoints and tracks
	// ===========================================================

	/** Recomputes waypoint and track geometry; safe off the UI thread. */
	public void rebuildCache() {
		final double[] p = new double[2];
		try {
			// A snapshot array lets drawing run without touching Main.waypoints; a runtime failure
			// while projecting leaves the previous waypoints in place.
			final Waypoint[] wps = Main.waypoints.toArray(new Waypoint[0]);
			final double[] xy = new double[wps.length * 2];
			for (int i = 0; i < wps.length; i++) {
				project(wps[i].getLatitude(), wps[i].getLongitude(), p);
				xy[2 * i] = p[0];
				xy[2 * i + 1] = p[1];
			}
			// mWaypoints and mWaypointXY are written one after the other, not together.
			mWaypoints = wps;
			mWaypointXY = xy;
		} catch (RuntimeException e) {
		}
		mTrack = buildLine(Main.currentTrack);
		mTrackBack = buildLine(Main.currentTrackBack);
		postInvalidate();
	}

	private Line buildLine(Track t) {
		final Line l = new Line();
		final double[] p = new double[2];
		// If a runtime failure happens part way through, the line keeps the points projected so
		// far.
		try {
			for (int i = 0; i < t.size(); i++) {
				final TrackPoint pt = t.get(i);
				project(pt.getLatitude(), pt.getLongitude(), p);
				l.add(p[0], p[1], pt.isNewSegment());
			}
		} catch (RuntimeException e) {
		}
		return l;
	}

	/** Appends the recording's last point to the drawn track. */
	public void addTrackPoint() {
		final TrackPoint pt = Main.currentTrack.getLastPoint();
		if (pt == null) return;
		final double[] p = new double[2];
		project(pt.getLatitude(), pt.getLongitude(), p);
		final Line l = mTrack;
		// The point is appended only when it differs from the last one drawn, so repeated calls
		// for the same fix add no duplicate.
		if (l.n == 0 || l.xy[2 * l.n - 2] != p[0] || l.xy[2 * l.n - 1] != p[1]) l.add(p[0], p[1], pt.isNewSegment());
		invalidate();
	}

	/** Centres the track and fits the zoom to it. */
	public void showTrack(Track t) {
		final double[] b = t.getBounds();
		// Bounds are read as {south, north, west, east}, as the calls below use them; an empty
		// track or inverted latitudes leave the view as it is.
		if (t.isEmpty() || b[0] > b[1]) return;
		setMapCenter((b[0] + b[1]) / 2, (b[2] + b[3]) / 2);
		fitZoom(b[0], b[2], b[1], b[3]);
	}

	public Waypoint findWaypoint(float x, float y) {
		Waypoint res = null;
		// Uses the screen points that drawWaypoints stored on the last draw, so off-screen
		// waypoints with a null point cannot be hit. The hit radius is 20 dp, and at equal
		// distance the later waypoint wins.
		double best = 20 * mDensity;
		for (Waypoint wp : mWaypoints) {
			final Point p = wp.getPoint();
			if (p == null) continue;
			final double d = Math.hypot(p.x - x, p.y - y);
			if (d <= best) {
				best = d;
				res = wp;
			}
		}
		return res;
	}

	/** Hit-tests the track and trackback edges; a hit selects the nearer point and centres on it. */
	public void findTrackEdges(float x, float y) {
		trackPointLoc = null;
		mTrackPointIndex = -1;
		// The hit radius is 16 dp. A later candidate at equal distance replaces the earlier one,
		// so the trackback, scanned second, wins ties with the track.
		double best = 16 * mDensity;
		final double[] p = new double[2];
		for (int type = 0; type < 2; type++) {
			final Track t = (type == 0) ? Main.currentTrack : Main.currentTrackBack;
			float px = 0, py = 0;
			try {
				for (int i = 0; i < t.size(); i++) {
					final TrackPoint pt = t.get(i);
					project(pt.getLatitude(), pt.getLongitude(), p);
					final float sx = screenX(p[0]), sy = screenY(p[1]);
					double d = Math.hypot(sx - x, sy - y);
					int ind = i;
					// Within a segment, the distance is measured to the edge from the previous
					// point. u is the clamped position of the touch's projection along that edge,
					// and the nearer end is chosen: u = 0.3 selects point i - 1 and u = 0.7
					// selects point i. An edge of zero length uses u = 0.
					if (i > 0 && !pt.isNewSegment()) {
						final double dx = sx - px, dy = sy - py, len = dx * dx + dy * dy;
						final double u = (len == 0) ? 0 : Math.max(0, Math.min(1, ((x - px) * dx + (y - py) * dy) / len));
						d = Math.hypot(px + u * dx - x, py + u * dy - y);
						ind = (u < 0.5) ? i - 1 : i;
					}
					if (d <= best) {
						best = d;
						trackType = type;
						mTrackPointIndex = ind;
					}
					px = sx;
					py = sy;
				}
			} catch (RuntimeException e) {
			}
		}
		// A hit centres the map on the chosen point and reports a user move through moved().
		if (mTrackPointIndex >= 0) {
			trackPointLoc = ((trackType == Main.TRACK) ? Main.currentTrack : Main.currentTrackBack).get(mTrackPointIndex);
			setMapCenter(trackPointLoc);
			moved();
		}
		invalidate();
	}

	public int getTrackPointIndex() {
		return mTrackPointIndex;
	}

	public void cropTrack(boolean fromStart) {
		// Needs a point chosen by findTrackEdges; afterwards the selection is cleared because the
		// indices shift after cropping.
		if (mTrackPointIndex < 0) return;
		Main.currentTrack.crop(fromStart, mTrackPointIndex);
		trackPointLoc = null;
		mTrackPointIndex = -1;
		rebuildCache();
	}

	/** Bubble field (preferences track_point_1/2): 0 none, 1 distance, 2 time, 3 speed, 4 altitude. */
	private String trackPointField(int ind) {
		// Only called from drawBubble while trackPointLoc is set.
		final TrackPoint p = trackPointLoc;
		switch (ind) {
		case 1:
			return Utils.metersToString(p.getDistance(), Main.unitDistance);
		case 2:
			return ((trackType == Main.TRACK) ? Main.currentTrack : Main.currentTrackBack).getRelativeTime(p);
		case 3:
			return Utils.speedToStr(p.getSpeed(), Main.unitSpeed);
		case 4:
			return Utils.metersAltToString(p.getAltitude(), Main.unitDistance);
		default:
			return "";
		}
	}

	// ===========================================================
	// Area downloader
	// ===========================================================

	/** Marks the tiles under the dragged box, at this zoom and DOWNLOAD_DEPTH deeper, and fetches those not on disk. */
	private void downloadArea(RectF r) {
		final double world = worldPx(mZoom);
		// The box corners are turned into world fractions relative to the centre and then into
		// lat/lon. min/max give north-west and south-east corners for a box dragged in any
		// direction.
		final double[] nw = unproject(mCx + (Math.min(r.left, r.right) - getWidth() / 2) / world, mCy + (Math.min(r.top, r.bottom) - getHeight() / 2) / world);
		final double[] se = unproject(mCx + (Math.max(r.left, r.right) - getWidth() / 2) / world, mCy + (Math.max(r.top, r.bottom) - getHeight() / 2) / world);
		mMarked.clear();
		// Each deeper zoom covers the same area with twice as many tiles per side, so a 2 x 2
		// block at this zoom becomes about 4 x 4, 8 x 8 and 16 x 16 below it.
		for (int z = mZoom; z <= Math.min(mZoom + DOWNLOAD_DEPTH, maxZoom()); z++) {
			final int[] a = MapUtil.getMapTileFromCoordinates(nw[0], nw[1], z, null, mProjection);
			final int[] b = MapUtil.getMapTileFromCoordinates(se[0], se[1], z, null, mProjection);
			// Tile indices are clamped to the world, so a box that runs past the edge requests
			// nothing outside it.
			for (int y = Math.max(0, a[MAPTILE_LAT]); y <= Math.min(tilesAt(z) - 1, b[MAPTILE_LAT]); y++)
				for (int x = Math.max(0, a[MAPTILE_LON]); x <= Math.min(tilesAt(z) - 1, b[MAPTILE_LON]); x++)
					mMarked.add(new MarkedBlock(x, y, z));
		}
		// The area downloader gets its own provider, created on first use and then kept.
		if (mAreaDownloader == null)
			mAreaDownloader = new OpenStreetMapTileDownloader(getContext(), new OpenStreetMapTileFilesystemProvider(null));
		mDlTotal = mDlDone = mDlFailed = 0;
		// Both the base source and, when it is shown, the overlay are fetched for every marked
		// block.
		for (DataSource src : new DataSource[] { mMapSource, hasOverlay() ? mOverlay : null }) {
			if (src == null) continue;
			for (MarkedBlock m : mMarked) {
				if (m.z > src.ZOOM_MAXLEVEL) continue;
				final int[] tile = { m.y, m.x };
				final String url = src.getTileURLString(tile, m.z);
				final String file = src.getTileFileString(tile, m.z, src.type);
				// URLs beginning with "~" and tiles already on disk are not requested and are left
				// out of mDlTotal.
				if (url.startsWith("~") || new File(file).exists()) continue;
				mDlTotal++;
				mAreaDownloader.requestMapTileAsync(url, mAreaHandler, file, src.getAuthString());
			}
		}
	}

	// ===========================================================
	// Touch
	// ===========================================================

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// super.onTouchEvent still runs the view's own long-press handling; the cancelLongPress
		// calls below stop it once a drag or pinch begins.
		super.onTouchEvent(e);
		final float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			// Every gesture starts clean; bMultiTouch stays true after a pinch that changed the
			// zoom, until the next touch.
			mDragging = mPinch = mPinchDone = bMultiTouch = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch, except in downloader mode, where drags draw a
			// selection instead.
			if (e.getPointerCount() == 2 && !downloaderMode()) {
				mPinch = true;
				mPinchStart = spacing(e);
				mPinchScale = 1;
				cancelLongPress();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPinch) {
				// mPinchScale only previews the zoom: onDraw scales the canvas by it around the
				// centre until the pinch ends.
				if (e.getPointerCount() >= 2 && mPinchStart > 0) mPinchScale = spacing(e) / mPinchStart;
			} else if (!mPinchDone) {
				// After a pinch, the remaining finger neither pans nor selects until the next
				// ACTION_DOWN, because mPinchDone is reset only there.
				if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					mDragging = true;
					cancelLongPress();
					// In downloader mode the first drag move anchors a selection at the touch-down
					// point; otherwise the drag pans the map and dismisses the track point bubble.
					if (downloaderMode())
						mSelect = new RectF(mDownX, mDownY, x, y);
					else
						trackPointLoc = null;
				}
				if (mDragging) {
					if (mSelect != null) {
						mSelect.right = x;
						mSelect.bottom = y;
					} else {
						// Deltas are truncated to whole pixels, and mLastX moves only by the
						// amount applied, so fractions carry over: moving from 100 to 97.6 pans 2
						// px and leaves mLastX at 98.
						final int dx = (int) (mLastX - x), dy = (int) (mLastY - y);
						scrollMap(dx, dy);
						moved();
						mLastX -= dx;
						mLastY -= dy;
					}
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mPinch) {
				// The pinch ratio becomes whole zoom steps by rounding its base-2 logarithm: 2.6
				// gives +1, 0.6 gives -1, and 1.3 rounds to 0, so the zoom stays.
				final int dz = (int) Math.round(Math.log(mPinchScale) / Math.log(2));
				mPinch = false;
				mPinchDone = true;
				mPinchScale = 1;
				if (dz != 0) {
					setZoomLevel(mZoom + dz);
					bMultiTouch = true;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// The selection is acted on when the last finger lifts, and dropped either way.
			if (mSelect != null && downloaderMode()) downloadArea(mSelect);
			mSelect = null;
			invalidate();
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		if (getContext() instanceof Main) Main.trackBallEvent(e);
		// Each trackball unit pans the map by 32 dp.
		scrollMap((int) (e.getX() * 32 * mDensity), (int) (e.getY() * 32 * mDensity));
		return true;
	}

	// ===========================================================
	// Drawing
	// ===========================================================

	@Override
	protected void onDraw(Canvas c) {
		final int w = getWidth(), h = getHeight();
		final float d = mDensity;
		c.drawColor(Color.rgb(232, 232, 224));
		c.save();
		// The pinch preview scale covers only the map layers; everything drawn after restore keeps
		// its normal size.
		if (mPinch) c.scale(mPinchScale, mPinchScale, w / 2, h / 2);

		drawTiles(c, mMapSource, mBase);
		if (hasOverlay()) drawTiles(c, mOverlay, mTop);

		drawLine(c, mTrackBack, Color.argb(200, 32, 96, 255));
		drawLine(c, mTrack, Color.argb(200, 224, 16, 16));

		// Leaving downloader mode discards the marked blocks and hides the progress.
		if (downloaderMode()) {
			drawMarked(c);
		} else if (!mMarked.isEmpty()) {
			mMarked.clear();
			mDlTotal = 0;
		}

		drawWaypoints(c);

		// Navigation: trackback target, nearest point and partner, then the target
		if (Main.trackBackTarget != null) drawRing(c, Main.trackBackTarget.getLatitude(), Main.trackBackTarget.getLongitude(), Color.rgb(32, 96, 255), 9 * d);
		if (Main.trackBackNearest != null) drawRing(c, Main.trackBackNearest.getLatitude(), Main.trackBackNearest.getLongitude(), Color.rgb(0, 160, 220), 6 * d);
		if (Main.trackBackPartnerLoc != null) drawRing(c, Main.trackBackPartnerLoc.getLatitude(), Main.trackBackPartnerLoc.getLongitude(), Color.rgb(0, 170, 0), 5 * d);
		final Location target = Main.targetLocation;
		if (target != null) {
			final float[] s = drawRing(c, target.getLatitude(), target.getLongitude(), Color.RED, 10 * d);
			// The cross lines use the red stroke that drawRing left in mPaint.
			c.drawLine(s[0] - 14 * d, s[1], s[0] + 14 * d, s[1], mPaint);
			c.drawLine(s[0], s[1] - 14 * d, s[0], s[1] + 14 * d, mPaint);
		}
		// The dashed guide runs to the target when one is set, and otherwise to the nearest
		// trackback point.
		final TrackPoint goal = (target != null) ? null : Main.trackBackNearest;
		if (mLocation != null && (target != null || goal != null)) {
			final float[] a = toScreen(mLocation.getLatitude(), mLocation.getLongitude());
			final float[] b = (target != null) ? toScreen(target.getLatitude(), target.getLongitude())
					: toScreen(goal.getLatitude(), goal.getLongitude());
			mLine.setColor(Color.argb(160, 255, 0, 0));
			mLine.setStrokeWidth(2 * d);
			mLine.setPathEffect(new DashPathEffect(new float[] { 8 * d, 6 * d }, 0));
			c.drawLine(a[0], a[1], b[0], b[1], mLine);
			mLine.setPathEffect(null);
		}

		if (mDrawLocation && mLocation != null) drawLocation(c);

		if (trackPointLoc != null) drawRing(c, trackPointLoc.getLatitude(), trackPointLoc.getLongitude(), Color.BLACK, 7 * d);
		c.restore();

		if (trackPointLoc != null) drawBubble(c, w / 2, h / 2);

		if (mSelect != null) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(60, 255, 140, 0));
			c.drawRect(Math.min(mSelect.left, mSelect.right), Math.min(mSelect.top, mSelect.bottom),
					Math.max(mSelect.left, mSelect.right), Math.max(mSelect.top, mSelect.bottom), mPaint);
		}

		if (mShowCross) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * d);
			mPaint.setColor(Color.BLACK);
			c.drawLine(w / 2 - 16 * d, h / 2, w / 2 + 16 * d, h / 2, mPaint);
			c.drawLine(w / 2, h / 2 - 16 * d, w / 2, h / 2 + 16 * d, mPaint);
		}

		if (downloaderMode() && mDlTotal > 0) {
			final String s = "Tiles " + (mDlDone + mDlFailed) + "/" + mDlTotal + ((mDlFailed > 0) ? " (" + mDlFailed + " failed)" : "");
			mText.setColor(Color.BLACK);
			c.drawText(s, 8 * d, h - 8 * d, mHalo);
			c.drawText(s, 8 * d, h - 8 * d, mText);
		}
	}

	private float[] toScreen(double lat, double lon) {
		project(lat, lon, mXY);
		return new float[] { screenX(mXY[0]), screenY(mXY[1]) };
	}

	/** Draws a ring (mPaint is left stroking in that colour); returns its screen position. */
	private float[] drawRing(Canvas c, double lat, double lon, int color, float r) {
		final float[] s = toScreen(lat, lon);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * mDensity);
		mPaint.setColor(color);
		c.drawCircle(s[0], s[1], r, mPaint);
		return s;
	}

	private void drawLine(Canvas c, Line l, int color) {
		if (l.n == 0) return;
		final Path path = new Path();
		for (int i = 0; i < l.n; i++) {
			final float x = screenX(l.xy[2 * i]), y = screenY(l.xy[2 * i + 1]);
			// The first point, and each point flagged as a segment start, begins a new subpath, so
			// the gaps between segments stay undrawn.
			if (i == 0 || l.brk[i]) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		mLine.setColor(color);
		mLine.setStrokeWidth(4 * mDensity);
		c.drawPath(path, mLine);
	}

	private void drawWaypoints(Canvas c) {
		final Waypoint[] wps = mWaypoints;
		final double[] xy = mWaypointXY;
		final float d = mDensity, r = 6 * d;
		final int m = (int) (40 * d);
		// The second bound guards against a waypoint array and a coordinate array of different
		// lengths, read between rebuildCache's two writes.
		for (int i = 0; i < wps.length && 2 * i + 1 < xy.length; i++) {
			final Waypoint wp = wps[i];
			final int x = (int) screenX(xy[2 * i]), y = (int) screenY(xy[2 * i + 1]);
			// Waypoints more than 40 dp outside the view get a null point, which makes
			// findWaypoint ignore them.
			if (x < -m || y < -m || x > getWidth() + m || y > getHeight() + m) {
				wp.setPoint(null);
				continue;
			}
			wp.setPoint(new Point(x, y));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(wp.isCache() ? Color.rgb(0, 150, 60) : Color.rgb(255, 120, 0));
			if (wp.isCache()) c.drawRect(x - r, y - r, x + r, y + r, mPaint);
			else c.drawCircle(x, y, r, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * d);
			mPaint.setColor(Color.WHITE);
			if (wp.isCache()) c.drawRect(x - r, y - r, x + r, y + r, mPaint);
			else c.drawCircle(x, y, r, mPaint);
			if (wp == Main.selectedLocation) {
				mPaint.setColor(Color.rgb(255, 200, 0));
				mPaint.setStrokeWidth(3 * d);
				c.drawCircle(x, y, r + 5 * d, mPaint);
			}
			// Labels are drawn twice, first with the white stroked halo and then filled, so they
			// stay readable on any tile.
			final String name = (wp.getName() == null) ? "" : wp.getNameShort();
			mText.setColor(Color.BLACK);
			c.drawText(name, x + r + 3 * d, y + 4 * d, mHalo);
			c.drawText(name, x + r + 3 * d, y + 4 * d, mText);
		}
	}

	private void drawLocation(Canvas c) {
		final float d = mDensity;
		final float[] s = toScreen(mLocation.getLatitude(), mLocation.getLongitude());
		if (mLocation.hasAccuracy()) {
			// metres per pixel at this latitude
			final double mpp = (mProjection == 3) ? 1E6 / worldPx(mZoom)
					: 2 * Math.PI * RADIUS_EARTH_METERS * Math.cos(Math.toRadians(mLocation.getLatitude())) / worldPx(mZoom);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(40, 32, 96, 255));
			c.drawCircle(s[0], s[1], (float) (mLocation.getAccuracy() / mpp), mPaint);
		}
		if (mShowCompass) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(80, 32, 96, 255));
			final float r = 60 * d;
			mRect.set(s[0] - r, s[1] - r, s[0] + r, s[1] + r);
			// Android arcs start at 3 o'clock, so subtracting 90 puts heading 0 at the top; the
			// wedge spans 25 degrees on either side of the heading.
			c.drawArc(mRect, mCompass - 90 - 25, 50, true, mPaint);
		}
		// An arrow along the GPS bearing while moving, else a dot
		final Path p = new Path();
		// Without a bearing, or at zero speed, a circle is drawn, which the rotation below leaves
		// unchanged.
		if (mLocation.hasBearing() && mLocation.getSpeed() > 0) {
			p.moveTo(0, -14 * d);
			p.lineTo(8 * d, 8 * d);
			p.lineTo(0, 3 * d);
			p.lineTo(-8 * d, 8 * d);
			p.close();
		} else {
			p.addCircle(0, 0, 7 * d, Path.Direction.CW);
		}
		c.save();
		c.translate(s[0], s[1]);
		c.rotate(mLocation.getBearing());
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(32, 96, 255));
		c.drawPath(p, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * d);
		mPaint.setColor(Color.WHITE);
		c.drawPath(p, mPaint);
		c.restore();
	}

	/** The track point bubble just above the centre: Main hit-tests cx-60..cx+60, cy-80..cy-20 dp. */
	private void drawBubble(Canvas c, int cx, int cy) {
		final float d = mDensity;
		// Main's hit test relies on these bounds, so the two must change together.
		mRect.set(cx - 60 * d, cy - 80 * d, cx + 60 * d, cy - 20 * d);
		final Path p = new Path();
		p.addRoundRect(mRect, 6 * d, 6 * d, Path.Direction.CW);
		p.moveTo(cx - 8 * d, cy - 21 * d);
		p.lineTo(cx, cy - 10 * d);
		p.lineTo(cx + 8 * d, cy - 21 * d);
		p.close();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(230, 255, 255, 255));
		c.drawPath(p, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(d);
		mPaint.setColor(Color.DKGRAY);
		c.drawRoundRect(mRect, 6 * d, 6 * d, mPaint);
		c.drawLine(cx, cy - 74 * d, cx, cy - 46 * d, mPaint);
		mText.setColor(Color.BLACK);
		// Alignment is reset to LEFT at the end because the waypoint labels and the progress text
		// share mText.
		mText.setTextAlign(Paint.Align.CENTER);
		c.drawText(trackPointField(Main.trackPointIndLeft), cx - 30 * d, cy - 56 * d, mText);
		c.drawText(trackPointField(Main.trackPointIndRight), cx + 30 * d, cy - 56 * d, mText);
		mText.setColor(Color.GRAY);
		c.drawText((trackType == Main.TRACK) ? "Track \u25B8" : "Trackback \u25B8", cx, cy - 30 * d, mText);
		mText.setTextAlign(Paint.Align.LEFT);
	}

	private void drawMarked(Canvas c) {
		mPaint.setStrokeWidth(mDensity);
		for (MarkedBlock m : mMarked) {
			// Only blocks of the current zoom are outlined; dividing tile numbers by the tile
			// count gives their corners as world fractions.
			if (m.z != mZoom) continue;
			final double n = tilesAt(m.z);
			final float l = screenX(m.x / n), t = screenY(m.y / n), r = screenX((m.x + 1) / n), b = screenY((m.y + 1) / n);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(50, 255, 140, 0));
			c.drawRect(l, t, r, b, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.argb(160, 255, 140, 0));
			c.drawRect(l, t, r, b, mPaint);
		}
	}
}
