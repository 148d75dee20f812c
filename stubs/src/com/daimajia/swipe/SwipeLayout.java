// Stand-in for the daimajia SwipeLayout library (not served by the registry): a list row whose
// surface slides left to reveal the bottom view behind it. As in the library's layout
// convention, the bottom view(s) come first and the surface view last.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A row with a surface (its last child) over bottom views (the children before it), which sit at
 * its right edge. Dragging the surface left past half the bottom's width opens the row; dragging
 * back, or a tap on the open row's surface, closes it. A tap on a closed row is passed to the list
 * it is in as an item click.
 */
public class SwipeLayout extends FrameLayout {

    private final int touchSlop;

    private boolean swipeEnabled = true;
    private int offset;
    private int startOffset;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * With swiping off the row stays closed and touches go to the list as usual.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            close();
        }
    }

    /**
     * Slides the surface back over the bottom view.
     */
    public void close() {
        // Jumps straight to closed with no animation, unlike the library, whose close() slides the
        // surface back smoothly.
        setOffset(0);
    }

    private void open() {
        setOffset(getDragDistance());
    }

    private boolean isOpen() {
        return offset > 0;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * How far the surface can move: the width of the widest bottom view.
     */
    private int getDragDistance() {
        int distance = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            distance = Math.max(distance, getChildAt(i).getMeasuredWidth());
        }
        return distance;
    }

    private void setOffset(int newOffset) {
        // The surface moves at once to the new offset with no animated settling, whereas the
        // library drags and settles the surface with smooth scrolling.
        offset = Math.max(0, Math.min(newOffset, getDragDistance()));
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(-offset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bottom views sit against the right edge, where the surface uncovers them.
        int edge = right - left - getPaddingRight();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.layout(edge - child.getMeasuredWidth(), child.getTop(), edge, child.getBottom());
        }
        setOffset(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    setOffset(startOffset - (int) (ev.getX() - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (isOpen()) {
                    close();
                } else {
                    clickRow();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startOffset = offset;
        dragging = false;
    }

    /**
     * True once the finger has moved sideways more than the touch slop and more than up or down;
     * from then on the list may not take the gesture.
     */
    private boolean checkDragStart(MotionEvent ev) {
        if (!dragging) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    private void settle() {
        if (offset * 2 > getDragDistance()) {
            open();
        } else {
            close();
        }
    }

    /**
     * Hands a tap to the AdapterView that holds this row, as an item click on the row.
     */
    private void clickRow() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
