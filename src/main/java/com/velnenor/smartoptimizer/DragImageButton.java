/*
 * An image button the user can drag, kept inside the screen less a right and bottom margin set
 * through setScreenDiff. ACTION_DOWN records where the finger and the button start. ACTION_MOVE
 * turns into a drag once the finger has gone past the touch slop, and from then on places the
 * button at its start position plus the finger's offset, clamped to the screen. ACTION_UP clicks
 * only when no drag took place.
 */
package com.velnenor.smartoptimizer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * An ImageButton the user can drag within the screen, less the margins set by setScreenDiff. A
 * touch that does not move past the touch slop is a click.
 */
public class DragImageButton extends ImageButton {
    /**
     * System touch slop in pixels; a shorter movement still counts as a tap.
     */
    private final int mTouchSlop;
    private int mWidthDiff;
    private int mHeightDiff;
    /**
     * Screen coordinates are used because the view itself moves during a drag, so coordinates
     * relative to it would shift under the finger.
     */
    private float mDownRawX;
    private float mDownRawY;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public DragImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The button stays widthDiff short of the screen's right edge and heightDiff short of its
     * bottom.
     */
    public void setScreenDiff(int widthDiff, int heightDiff) {
        mWidthDiff = widthDiff;
        mHeightDiff = heightDiff;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = getX();
                mDownY = getY();
                // Each new touch starts as a possible click.
                mDragging = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // For example, with a slop of 8, a move of (5, 5) travels about 7.07 and stays a
                // tap, while (6, 6) travels about 8.49 and starts a drag.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    // Once dragging, the button no longer looks pressed and the later UP will not
                    // click.
                    setPressed(false);
                }
                if (mDragging) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Example: with a screen 1080 wide, widthDiff 0 and a button 100 wide, x stays
                    // between 0 and 980.
                    setX(clamp(mDownX + dx, dm.widthPixels - mWidthDiff - getWidth()));
                    setY(clamp(mDownY + dy, dm.heightPixels - mHeightDiff - getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (!mDragging) {
                    performClick();
                }
                return true;
            // A cancelled gesture never clicks.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private static float clamp(float value, int max) {
        // A negative upper bound, when the button is larger than the allowed area, becomes 0, so
        // the button is pinned at 0 instead of going negative.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }
}
