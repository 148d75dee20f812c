/*
 * Catches an IllegalArgumentException thrown while the ViewPager decides whether to take over a
 * touch, so the error does not propagate; every other event is handled as in a plain ViewPager.
 */
package dk.daltario.dialognet.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages holding zoomable photos. A pinch on a PhotoView can make the pager's touch
 * interception throw IllegalArgumentException (a pointer index out of range); the pager then just
 * does not intercept that event.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not take this event, so it goes on to the
            // page's own views.
            return false;
        }
    }
}
