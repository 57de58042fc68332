package com.velvatra.imageshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvatra.filemaster.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ImageViewActivity does not compile in this branch yet (cloud and analytics classes of other
 * issues), so the pager is driven the way that activity drives it: the same adapter and listener
 * code, touch events handed to onTouchEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {

    private static final int W = 480, H = 800, MARGIN = 40;

    private Activity activity;
    private ViewPager pager;
    private final Bitmap[] pictures = new Bitmap[5];
    private final Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();
    private final List<String> selected = new ArrayList<String>();
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        for (int i = 0; i < pictures.length; i++)
            pictures[i] = Bitmap.createBitmap(100 + i, 100, Bitmap.Config.ARGB_8888);
        pager = new ViewPager(activity, null);
        activity.setContentView(pager, new FrameLayout.LayoutParams(W, H));
        pager.setPageMargin(MARGIN);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return pictures.length;
            }

            public Object instantiateItem(View container, int position) {
                ImageViewTouch imageView = new ImageViewTouch(activity);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setImageBitmapResetBase(pictures[position], true);
                ((ViewPager) container).addView(imageView);
                views.put(position, imageView);
                return imageView;
            }

            public void destroyItem(View container, int position, Object object) {
                ((ImageViewTouch) object).clear();
                ((ViewPager) container).removeView((View) object);
                views.remove(position);
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Parcelable saveState() {
                return null;
            }

            public void restoreState(Parcelable state, ClassLoader loader) {
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position, int prePosition) {
                selected.add(position + "<-" + prePosition);
            }

            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                states.add(state);
            }
        });
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        selected.clear();
    }

    /** A one-finger drag from x0 to x1 in the given steps, then a lift after the pause. */
    private void drag(float x0, float x1, int steps, long stepMs, long pauseMs) {
        long t = 10000;
        pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 400, 0));
        for (int i = 1; i <= steps; i++)
            pager.onTouchEvent(MotionEvent.obtain(10000, t += stepMs, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, 400, 0));
        pager.onTouchEvent(MotionEvent.obtain(10000, t + pauseMs, MotionEvent.ACTION_UP, x1, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The picture of the page that fills the pager now. */
    private Bitmap shownPicture() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child.getWidth() == W)
                return ((ImageViewTouch) child).mBitmapDisplayed.getBitmap();
        }
        return null;
    }

    @Test
    public void swipeLeftShowsTheNextPicture() {
        assertSame(pictures[1], shownPicture());
        drag(400, 250, 3, 10, 10);

        assertEquals(2, pager.getCurrentItem());
        assertEquals("[2<-1]", selected.toString());
        assertEquals("[1, 2, 0]", states.toString());
        assertEquals(2 * (W + MARGIN), pager.getScrollX());
        assertSame(pictures[2], shownPicture());
        // the pages beside the current one are ready, the others are dropped
        assertEquals("[1, 2, 3]", new java.util.TreeSet<Integer>(views.keySet()).toString());
    }

    @Test
    public void slowShortDragSnapsBackAndLongDragTurnsThePage() {
        drag(300, 200, 10, 100, 300);
        assertEquals(1, pager.getCurrentItem());
        assertSame(pictures[1], shownPicture());
        assertEquals("[]", selected.toString());

        drag(100, 400, 10, 100, 300);
        assertEquals("[0<-1]", selected.toString());
        assertSame(pictures[0], shownPicture());
    }

    @Test
    public void pinchZoomsAboutTheFingersAndDoubleTapIsNotASingleTap() {
        final ImageViewTouch image = views.get(1);
        ScaleGestureDetector scale = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d, float mx, float my) {
                        image.zoomToNoCenter(image.getScale() * d.getScaleFactor(), mx, my);
                        return true;
                    }
                });
        Matrix inverse = new Matrix();
        image.getImageViewMatrix().invert(inverse);
        float[] bitmapPoint = {240, 400};
        inverse.mapPoints(bitmapPoint);

        scale.onTouchEvent(pinch(MotionEvent.ACTION_DOWN, 190, 290));
        scale.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 190, 290));
        scale.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 165, 315));
        scale.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 140, 340));
        assertEquals(2f, image.getScale(), 0.01f);
        // the point between the fingers stays under them
        image.getImageViewMatrix().mapPoints(bitmapPoint);
        assertEquals(240, bitmapPoint[0], 0.5f);
        assertEquals(400, bitmapPoint[1], 0.5f);

        final List<String> taps = new ArrayList<String>();
        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return taps.add("single");
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return taps.add("double");
            }
        });
        tap(gestures, 0);
        tap(gestures, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(gestures, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[double, single]", taps.toString());
    }

    private static MotionEvent pinch(int action, float left, float right) {
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(GestureDetector gestures, long t) {
        gestures.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        gestures.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
    }
}
