/*
 * A ViewPager whose swiping can be switched off: while paging is disabled it neither intercepts
 * nor consumes touches, so child views still get them.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

    private boolean pagingEnabled;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Enabled by default, so it acts as a plain ViewPager until setPagingEnabled(false) is
        // called.
        pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

}
