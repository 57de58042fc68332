package com.velvatra.customview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    private Context context;
    private LockPatternView view;
    private LockPatternUtils utils;
    private final List<String> events = new ArrayList<String>();
    private int lastCheck;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        view = new LockPatternView(context, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        utils = new LockPatternUtils(context);
        // as SafeBoxSetPasswordActivity: the first pattern is stored, the next ones are checked
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
                events.add("start");
            }

            public void onPatternCleared() {
                events.add("cleared");
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
                events.add("added" + pattern.size());
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                events.add("detected");
                if (utils.getLockPaternString().equals(""))
                    utils.saveLockPattern(pattern);
                else
                    lastCheck = utils.checkPattern(pattern);
            }
        });
    }

    private static float x(int cell) {
        return (cell % 3) * 100 + 50;
    }

    private static float y(int cell) {
        return (cell / 3) * 100 + 50;
    }

    /** Draws through the cells; a cell given as -c is only passed over within a move's history. */
    private void draw(int... cells) {
        long t = 1000;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(cells[0]), y(cells[0]), 0));
        for (int i = 1; i < cells.length; i++) {
            if (cells[i] < 0)
                continue;
            t += 20;
            MotionEvent move;
            if (cells[i - 1] < 0) {
                int over = -cells[i - 1];
                move = MotionEvent.obtain(1000, t - 10, MotionEvent.ACTION_MOVE, x(over), y(over), 0);
                move.addBatch(t, x(cells[i]), y(cells[i]), 1, 1, 0);
            } else {
                move = MotionEvent.obtain(1000, t, MotionEvent.ACTION_MOVE, x(cells[i]), y(cells[i]), 0);
            }
            view.onTouchEvent(move);
        }
        int last = cells[cells.length - 1];
        view.onTouchEvent(MotionEvent.obtain(1000, t + 20, MotionEvent.ACTION_UP, x(last), y(last), 0));
    }

    @Test
    public void drawnPatternIsStoredAndCheckedThroughLockPatternUtils() {
        draw(0, -1, 2, 4, 6);
        assertEquals("[start, added1, added2, added3, added4, added5, detected]", events.toString());
        assertEquals("[0, 1, 2, 4, 6]", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lock_pwd", null));

        draw(0, 1, 2, 4, 6);
        assertEquals(1, lastCheck);
        draw(0, 1, 2, 4, 8);
        assertEquals(0, lastCheck);
    }

    @Test
    public void disabledInputIgnoresTouchesUntilEnabledAndClearReportsIt() {
        view.disableInput();
        draw(3, 4, 5);
        assertEquals("[]", events.toString());

        view.enableInput();
        draw(3, 4, 5);
        view.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        view.clearPattern();
        assertEquals("[start, added1, added2, added3, detected, cleared]", events.toString());
        assertEquals("[3, 4, 5]", utils.getLockPaternString());
    }
}
