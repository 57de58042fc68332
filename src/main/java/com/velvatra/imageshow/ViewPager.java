/*
 * A ViewGroup that pages through an adapter's items. It tracks each live page object with its
 * position, and select and populate create or destroy pages through the adapter whenever the
 * current item changes. onMeasure runs populate with mInLayout set, so views added then go through
 * the in-layout variants. A touch drags the scroll position; on release, settleTo picks a page and
 * a Runnable, posted every 16 ms, runs the Scroller animation. Scroll offsets, selections and
 * state changes go to the OnPageChangeListener.
 */
package com.velvatra.imageshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager of the picture viewers. It keeps the current page and one page on each side
 * (the adapter's instantiateItem/destroyItem), lays page p out at p * (width + margin) and
 * scrolls to the page; a drag or fling moves one page at a time.
 */
public class ViewPager extends ViewGroup {

	/**
	 * onPageSelected gets the new item and the previous one; onPageScrolled gets the page left of
	 * the scroll position and how far past it the scroll is, as a fraction and in pixels.
	 */
	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position, int prePosition);

		void onPageScrollStateChanged(int state);
	}

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * Links an adapter page object to its position; after each populate, mItems holds only
	 * positions within one page of mCurItem.
	 */
	private static class ItemInfo {
		Object object;
		int position;
	}

	private PagerAdapter mAdapter;
	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	private int mCurItem;
	private int mPageMargin;
	private Drawable mMarginDrawable;
	private OnPageChangeListener mListener;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * True only while onMeasure runs populate; it routes views added or removed then to
	 * addViewInLayout and removeViewInLayout.
	 */
	private boolean mInLayout;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/** A fling turns the page when faster than 400 dp/s and longer than 25 dp. */
	private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity, mFlingDistance;
	private boolean mDragging;
	private float mLastX;
	private int mActivePointerId;

	/**
	 * Moves the scroll about once per 16 ms frame and reports each offset; it stops when the state
	 * is no longer settling, or when the Scroller finishes, which returns the state to idle.
	 */
	private final Runnable mSettleStep = new Runnable() {
		@Override
		public void run() {
			if (mScrollState != SCROLL_STATE_SETTLING)
				return;
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				pageScrolled();
			}
			if (mScroller.isFinished())
				setScrollState(SCROLL_STATE_IDLE);
			else
				postDelayed(this, 16);
		}
	};

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMaxFlingVelocity = conf.getScaledMaximumFlingVelocity();
		float density = context.getResources().getDisplayMetrics().density;
		// The fling thresholds scale with density: at density 2 they are 800 px/s and 50 px.
		mMinFlingVelocity = (int) (400 * density);
		mFlingDistance = (int) (25 * density);
	}

	/** Replaces the adapter: the old pages are destroyed and the pager goes back to page 0. */
	public void setAdapter(PagerAdapter adapter) {
		// The old pages are destroyed through the old adapter, in one update, before the new
		// adapter is set.
		if (mAdapter != null) {
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems)
				mAdapter.destroyItem(this, ii.position, ii.object);
			mAdapter.finishUpdate(this);
			mItems.clear();
		}
		mAdapter = adapter;
		mCurItem = 0;
		mScroller.forceFinished(true);
		setScrollState(SCROLL_STATE_IDLE);
		scrollTo(0, 0);
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mAdapter == null || mAdapter.getCount() <= 0)
			return;
		// Out-of-range items are clamped: -3 becomes 0, and 10 with 4 pages becomes 3.
		item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
		// A smooth scroll needs a laid-out width; otherwise the pager jumps straight to the page.
		if (smoothScroll && getWidth() > 0) {
			settleTo(item);
			return;
		}
		select(item);
		mScroller.forceFinished(true);
		setScrollState(SCROLL_STATE_IDLE);
		scrollTo(item * pageWidth(), 0);
	}

	public void setPageMargin(int marginPixels) {
		mPageMargin = marginPixels;
		// The margin moves every page's left edge, so the scroll jumps at once to the current
		// page's new position.
		scrollTo(mCurItem * pageWidth(), 0);
		requestLayout();
	}

	public void setPageMarginDrawable(Drawable d) {
		mMarginDrawable = d;
		// onDraw is only needed, and only enabled, while a margin drawable is set.
		setWillNotDraw(d == null);
		invalidate();
	}

	private int pageWidth() {
		return getWidth() + mPageMargin;
	}

	/** Makes item current, tells the listener, then creates its neighbours and drops the rest. */
	private void select(int item) {
		int pre = mCurItem;
		mCurItem = item;
		if (pre != item && mListener != null)
			mListener.onPageSelected(item, pre);
		// The listener hears of the new item before neighbour pages are created or destroyed.
		populate();
	}

	private void populate() {
		if (mAdapter == null)
			return;
		int first = Math.max(0, mCurItem - 1);
		int last = Math.min(mAdapter.getCount() - 1, mCurItem + 1);
		mAdapter.startUpdate(this);
		// Iterates backwards so that removing by index skips no record.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			ItemInfo ii = mItems.get(i);
			if (ii.position < first || ii.position > last) {
				mItems.remove(i);
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int pos = first; pos <= last; pos++) {
			// Existing pages are kept and only missing positions are instantiated, so moving from
			// page 2 to 3 destroys page 1 and creates page 4.
			if (infoForPosition(pos) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = pos;
				ii.object = mAdapter.instantiateItem(this, pos);
				mItems.add(ii);
			}
		}
		mAdapter.finishUpdate(this);
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems)
			if (ii.position == position)
				return ii;
		return null;
	}

	/**
	 * Children with no matching record are measured but not laid out.
	 */
	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems)
			if (mAdapter.isViewFromObject(child, ii.object))
				return ii;
		return null;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mInLayout)
			addViewInLayout(child, index, params);
		else
			super.addView(child, index, params);
	}

	@Override
	public void removeView(View view) {
		if (mInLayout)
			removeViewInLayout(view);
		else
			super.removeView(view);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager takes the size its spec gives, and each child is measured to exactly that
		// size.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		mInLayout = true;
		populate();
		mInLayout = false;
		int cw = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(cw, ch);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.forceFinished(true);
		setScrollState(SCROLL_STATE_IDLE);
		// A new width moves every page, so any animation stops and the scroll jumps to the current
		// page.
		scrollTo(mCurItem * pageWidth(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo ii = infoForChild(child);
			if (ii != null) {
				int left = ii.position * pageWidth();
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMarginDrawable == null || mPageMargin <= 0 || mAdapter == null)
			return;
		// Draws the gap to the right of each page from the previous page to the next, but never
		// after the last adapter page: with 5 pages and current item 4, only the gap after page 3
		// is drawn.
		int last = Math.min(mAdapter.getCount() - 2, mCurItem + 1);
		for (int pos = Math.max(0, mCurItem - 1); pos <= last; pos++) {
			int left = pos * pageWidth() + getWidth();
			mMarginDrawable.setBounds(left, 0, left + mPageMargin, getHeight());
			mMarginDrawable.draw(canvas);
		}
	}

	private void setScrollState(int state) {
		if (mScrollState == state)
			return;
		mScrollState = state;
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	private void pageScrolled() {
		if (mListener == null || pageWidth() <= 0)
			return;
		// With width 1000, margin 20 and scrollX 1530, this gives position 1, offsetPixels 510 and
		// an offset of 0.5.
		int position = getScrollX() / pageWidth();
		int offsetPixels = getScrollX() - position * pageWidth();
		mListener.onPageScrolled(position, offsetPixels / (float) pageWidth(), offsetPixels);
	}

	/** Selects item and scrolls to it smoothly. */
	private void settleTo(int item) {
		select(item);
		int dx = item * pageWidth() - getScrollX();
		if (dx == 0) {
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		mScroller.startScroll(getScrollX(), 0, dx, 0,
				Math.min(600, 150 + 300 * Math.abs(dx) / pageWidth()));
		// Removing any step already posted keeps a single settle loop running.
		removeCallbacks(mSettleStep);
		postDelayed(mSettleStep, 16);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			mVelocityTracker.clear();
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			mLastX = ev.getX();
			// a finger on a moving page (or a drag left unfinished) catches it
			mDragging = mScrollState != SCROLL_STATE_IDLE;
			if (mDragging) {
				mScroller.forceFinished(true);
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			if (index < 0)
				break;
			float x = ev.getX(index);
			// A drag starts only once the active finger moves horizontally beyond touch slop.
			if (!mDragging && Math.abs(x - mLastX) > mTouchSlop) {
				mDragging = true;
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			if (mDragging) {
				// the finger can reach the neighbouring pages only
				float min = Math.max(0, mCurItem - 1) * pageWidth();
				float max = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * pageWidth();
				// With page 2 current, the scroll is held between the left edges of pages 1 and 3.
				float target = Math.max(min, Math.min(max, getScrollX() + mLastX - x));
				scrollTo((int) target, 0);
				// The fraction lost by the int cast is carried in mLastX, so slow sub-pixel drags
				// still add up.
				mLastX = x + (target - (int) target);
				pageScrolled();
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == mActivePointerId) {
				// When the active finger lifts, tracking moves to pointer 0 or 1, whichever is not
				// the one lifting.
				int other = index == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(other);
				mLastX = ev.getX(other);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				float vx = mVelocityTracker.getXVelocity(mActivePointerId);
				// page is the page left of the scroll position, and offset is the fraction of a
				// page past its edge.
				int page = getScrollX() / pageWidth();
				float offset = (getScrollX() - page * pageWidth()) / (float) pageWidth();
				int target;
				// A fling counts only if it is fast enough and far enough from the current item's
				// position: a leftward fling targets the page right of the scroll position, a
				// rightward fling the page left of it. Otherwise the nearest page wins, so 0.6
				// past page 2 rounds to 3.
				if (Math.abs(vx) > mMinFlingVelocity
						&& Math.abs(getScrollX() - mCurItem * pageWidth()) > mFlingDistance)
					target = vx < 0 ? page + 1 : page;
				else
					target = Math.round(page + offset);
				settleTo(Math.max(0, Math.min(target, mAdapter.getCount() - 1)));
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				settleTo(mCurItem);
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			// The tracker is recycled after each gesture and obtained again on the next touch.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
