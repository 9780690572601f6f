/*
 * A SwipeRefreshLayout that blocks all touches while refreshing and can judge "scrolled to top"
 * from a child chosen by the caller rather than its direct child.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    View scrollableChild;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollableChild(View scrollableChild) {
        this.scrollableChild = scrollableChild;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true takes every touch event, so while a refresh runs, children get no taps or
        // scrolls.
        if (isRefreshing())
            return true;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Direction -1 asks whether the child can still scroll up; the pull-to-refresh gesture starts
     * only once this returns false.
     */
    @Override
    public boolean canChildScrollUp() {
        if (scrollableChild != null)
            return scrollableChild.canScrollVertically(-1);

        return super.canChildScrollUp();
    }
}
