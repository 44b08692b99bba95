/*
 * Drives a gesture-pattern view with synthetic touches and checks which patterns reach its
 * completion listener. The `draw` helper turns a list of points into one touch gesture. The test
 * lays the view out as a 300 px square, sets a minimum length of four points and collects each
 * reported pattern as comma-separated point indices. A three-point pattern must not be reported.
 */
package com.garnonia.zhifu.wallet.activity.modules.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturePassWordTest {

    /** On a 300 px square the points lie at 50, 150 and 250 on each axis. */
    private static void draw(GesturePassWord view, float[][] path) {
        // All events share one timestamp, used as both down time and event time, so the gesture is
        // timed as a single instant.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < path.length; i++) {
            // Only the first point presses; every later point arrives as a move that drags across
            // the grid.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, path[i][0], path[i][1], 0));
        }
        // Lifting the finger at the last point ends the gesture; this is when the view decides
        // whether to report it.
        float[] last = path[path.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    @Test
    public void patternOfFourPointsIsReportedAndShorterIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GesturePassWord view = new GesturePassWord(activity);
        activity.setContentView(view);
        // Index is row * 3 + column, so (250, 150) is row 1, column 2, which is point 5; the first
        // path gives "0,1,2,5".
        view.layout(0, 0, 300, 300);
        final List<String> codes = new ArrayList<String>();
        view.setPasswordMinLength(4);
        view.setOnCompleteListener(new GesturePassWord.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                codes.add(password);
            }
        });
        draw(view, new float[][] {{50, 50}, {150, 50}, {250, 50}, {250, 150}});
        assertEquals("0,1,2,5", codes.get(0));
        // The bottom row gives only three points, below the minimum of four, so nothing is added
        // and the list keeps one entry.
        draw(view, new float[][] {{50, 250}, {150, 250}, {250, 250}});
        assertEquals(1, codes.size());
        view.clearPassword();
        // (150,150)=4, (50,150)=3, (50,250)=6, (150,250)=7, (250,250)=8, reported as "4,3,6,7,8".
        draw(view, new float[][] {{150, 150}, {50, 150}, {50, 250}, {150, 250}, {250, 250}});
        assertEquals("4,3,6,7,8", codes.get(1));
        assertTrue(codes.size() == 2);
    }
}
