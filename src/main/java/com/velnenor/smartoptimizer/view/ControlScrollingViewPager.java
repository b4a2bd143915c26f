/*
 * A ViewPager whose swipe handling can be turned off with setNoScroll(true), which makes both
 * touch methods return false without passing the event to ViewPager.
 */
package com.velnenor.smartoptimizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem still changes pages.
 */
public class ControlScrollingViewPager extends ViewPager {
    private boolean mNoScroll = false;

    public ControlScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        mNoScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, super is never called, so the pager neither intercepts children's
        // touches nor starts a drag.
        return !mNoScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mNoScroll && super.onTouchEvent(ev);
    }
}
