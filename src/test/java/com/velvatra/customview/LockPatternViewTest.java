package com.velvatra.customview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    /** A drag over cells 0, 2, 4, 6 whose move history passes over cell 1. */
    @Test
    public void drawnPatternReachesTheListenerAsTheCellsLockPatternUtilsStores() {
        Context context = RuntimeEnvironment.getApplication();
        LockPatternView view = new LockPatternView(context, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        final LockPatternUtils utils = new LockPatternUtils(context);
        final List<String> events = new ArrayList<String>();
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
                events.add("start");
            }

            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
                events.add("added" + pattern.size());
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                events.add("detected");
                utils.saveLockPattern(pattern);
            }
        });

        view.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 50, 50, 0));
        MotionEvent move = MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 150, 50, 0);
        move.addBatch(1020, 250, 50, 1, 1, 0);
        view.onTouchEvent(move);
        view.onTouchEvent(MotionEvent.obtain(1000, 1040, MotionEvent.ACTION_MOVE, 150, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1060, MotionEvent.ACTION_MOVE, 50, 250, 0));
        view.onTouchEvent(MotionEvent.obtain(1000, 1080, MotionEvent.ACTION_UP, 50, 250, 0));
        assertEquals("[start, added1, added2, added3, added4, added5, detected]", events.toString());
        assertEquals("[0, 1, 2, 4, 6]", utils.getLockPaternString());
    }
}
