/*
 * Lays its children out as full-width pages in a row and scrolls between them.
 * onInterceptTouchEvent takes horizontal drags away from the children, and onTouchEvent moves the
 * scroll position with the finger. On release it picks a page from the fling speed or from the
 * nearest page. snapToScreen starts a Scroller animation that computeScroll advances frame by
 * frame, while setCurrentScreen jumps straight to a page; both record mCurrentScreen and tell the
 * listener.
 */
package com.dornefen.maverick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Holds its child screens side by side, each as wide as the view. A horizontal swipe moves to
 * the next or previous screen; the listener hears the screen that ends up shown.
 */
public class DragableSpace extends ViewGroup {
	public interface IOnPageChangedListener {
		void OnPageChanged(int page);
	}

	/**
	 * Fling speed in pixels per second, compared with the tracker's velocity; above it, a release
	 * moves one page whatever the scroll position.
	 */
	private static final int SNAP_VELOCITY = 500;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurrentScreen = 0;
	private float mLastMotionX;
	private boolean mDragging;
	private int mTouchSlop;
	private IOnPageChangedListener mListener;

	public DragableSpace(Context context) {
		this(context, null);
	}

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPageChangedListener(IOnPageChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		// Every child gets exactly the view's width and measured height, so each page fills the
		// view.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			child.layout(left, 0, left + width, b - t);
			left += width;
		}
		// a screen chosen before the first layout (width 0) is put in place here
		if (mScroller.isFinished())
			scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so it can stop
			// the animation.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only movement past the touch slop becomes a drag, which leaves taps to the children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Scrolling is clamped between the first and the last page; with three children 480 px
			// wide the limit is 960.
			int max = (getChildCount() - 1) * getWidth();
			int nx = Math.max(0, Math.min(max, getScrollX() + dx));
			scrollTo(nx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which goes back one page; the
			// checks on mCurrentScreen keep the target inside the pages.
			if (vx > SNAP_VELOCITY && mCurrentScreen > 0)
				snapToScreen(mCurrentScreen - 1);
			else if (vx < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1)
				snapToScreen(mCurrentScreen + 1);
			else
				snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest page: scrollX 700 with width 480 gives (700 + 240) / 480 = 1.
		// Before layout the width is 0 and the current page is kept.
		snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
	}

	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurrentScreen = whichScreen;
		int dx = whichScreen * getWidth() - getScrollX();
		if (dx != 0) {
			// The animation takes 2 ms per pixel, capped at 600 ms: 200 px take 400 ms, and a full
			// 480 px page takes 600 ms.
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
			invalidate();
		}
		// The listener is told even when the page was already in place.
		if (mListener != null)
			mListener.OnPageChanged(whichScreen);
	}

	public void setCurrentScreen(int currentScreen) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		// Stopping the Scroller keeps computeScroll from pulling the view back toward an old
		// target.
		mScroller.forceFinished(true);
		scrollTo(mCurrentScreen * getWidth(), 0);
		invalidate();
		if (mListener != null)
			mListener.OnPageChanged(mCurrentScreen);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
