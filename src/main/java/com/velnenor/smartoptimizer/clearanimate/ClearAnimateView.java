/*
 * Draws a particle burst over another view's on-screen area from a full-size overlay.
 * attach2Window adds the overlay to the activity's content frame. startClearAnimate builds and
 * starts a ClearAnimator for the target's rect. onDraw hands the canvas to that animator, which
 * invalidates this view after drawing and so keeps frames coming until it stops.
 */
package com.velnenor.smartoptimizer.clearanimate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ClearAnimateView extends View {

    private Rect mRect = new Rect();

    private ClearAnimator mClearAnimator;

    public ClearAnimateView(Context context) {
        super(context);
    }

    public ClearAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearAnimateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mClearAnimator != null) {
            mClearAnimator.draw(canvas);
        }
    }

    /**
     * A null target is ignored, and each call replaces the previous animator, so only the latest
     * burst is drawn.
     */
    public void startClearAnimate(View view) {
        if (view == null) {
            return;
        }

        // The rect comes in window coordinates and is moved into this view's own, since the
        // animator draws with it on this view's canvas below any status or action bar.
        view.getGlobalVisibleRect(mRect);
        int[] origin = new int[2];
        // Example: a target top of 300 in the window, with this view at window y 75, gives a rect
        // top of 225 here.
        getLocationInWindow(origin);
        mRect.offset(-origin[0], -origin[1]);
        mClearAnimator = new ClearAnimator(this, mRect);
        mClearAnimator.start();
    }

    /**
     * The overlay is added as the last child of the content frame, so it draws over the earlier
     * children; keep the returned view to call startClearAnimate.
     */
    public static ClearAnimateView attach2Window(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);

        ClearAnimateView view = new ClearAnimateView(activity);
        content.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }
}
