/*
 * Feeds synthetic touches to a 100 by 100 DragImageButton with a bottom margin of 350. It checks a
 * drag that follows the finger, clamping at the bottom-right and top-left bounds, and that a drag
 * does not click while a tap does.
 */
package com.velnenor.smartoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragImageButtonTest {
    private static void touch(DragImageButton button, int action, float x, float y) {
        // Without a window offset, these x and y also serve as the raw screen coordinates the
        // button reads.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragsWithinTheScreenLessItsMarginsAndTapsClick() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DragImageButton button = new DragImageButton(activity, null);
        activity.setContentView(button, new FrameLayout.LayoutParams(100, 100));
        // Laying out gives the button its 100 pixel size, which the clamp uses.
        button.layout(0, 0, 100, 100);
        button.setScreenDiff(0, 350);
        boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();

        touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        // A move of (100, 10) is past the slop, so the button moves from (0, 0) to (100, 10).
        touch(button, MotionEvent.ACTION_MOVE, 150, 60);
        assertEquals(100, button.getX(), 0.5);
        assertEquals(10, button.getY(), 0.5);
        // Far past the screen, so the button clamps to width - 0 - 100 and height - 350 - 100.
        touch(button, MotionEvent.ACTION_MOVE, 50 + 10 * screen.widthPixels,
                50 + 10 * screen.heightPixels);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(screen.widthPixels - 100, button.getX(), 0.5);
        assertEquals(screen.heightPixels - 350 - 100, button.getY(), 0.5);
        assertFalse(clicked[0]);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // Far to the upper left, so both coordinates clamp to 0.
        touch(button, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(0, button.getX(), 0.5);
        assertEquals(0, button.getY(), 0.5);
        touch(button, MotionEvent.ACTION_UP, 0, 0);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // No MOVE event arrives between DOWN and UP, so the touch is still a tap and clicks.
        touch(button, MotionEvent.ACTION_UP, 11, 11);
        assertTrue(clicked[0]);
    }
}
