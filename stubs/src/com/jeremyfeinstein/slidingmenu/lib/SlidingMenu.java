// Stand-in for the jfeinstein SlidingMenu library (not served by the registry): a menu panel
// beside the activity's content. Attached to an activity it holds the whole window content; the
// menu is shown beside it (the content moves aside by the menu's width) and hidden again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the content and a menu panel at one side of it. showMenu moves the content aside and
 * shows the menu; showContent hides it again and tells the OnCloseListener.
 * <p>
 * Touch modes: with TOUCHMODE_MARGIN above, a swipe that starts at the menu's edge of the content
 * opens the menu; with TOUCHMODE_MARGIN behind, a touch on the part of the content still in view
 * while the menu shows closes the menu. TOUCHMODE_NONE leaves such touches to the content.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu lies at the right of the content. */
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    /** The menu slides the whole window content, title bar included. */
    public static final int SLIDING_WINDOW = 0;

    /** Width of the edge strip from which TOUCHMODE_MARGIN opens the menu. */
    private static final int MARGIN_DP = 48;

    /**
     * Told when the menu has been hidden.
     */
    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout menuFrame;
    private final View shadow;
    private final int touchSlop;
    private View content;

    /**
     * Starts as RIGHT, whereas the library's default mode is LEFT.
     */
    private int mode = RIGHT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private int behindWidth;
    private OnCloseListener onCloseListener;

    private boolean tracking;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behindWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;

        shadow = new View(context);
        shadow.setVisibility(GONE);
        addView(shadow, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        updateSides();
    }

    /**
     * Side of the menu: RIGHT, else left.
     */
    public void setMode(int mode) {
        // Any value other than RIGHT gives a left menu here, whereas the library throws
        // IllegalStateException for values other than LEFT, RIGHT and LEFT_RIGHT.
        this.mode = mode;
        updateSides();
        updateContentPosition();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    /**
     * Inflates the layout as the menu panel.
     */
    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    /**
     * Drawable for the shadow the menu casts on the content edge.
     */
    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    public void setShadowWidth(int pixels) {
        shadow.getLayoutParams().width = pixels;
        shadow.requestLayout();
    }

    /**
     * How much the menu is dimmed while it is partly open. This menu is either shown or hidden,
     * never partly open, so there is nothing to dim.
     */
    public void setFadeDegree(float degree) {
    }

    /**
     * Takes the activity's whole window content (SLIDING_WINDOW) into this view and puts this
     * view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, and the whole window content is always taken, whereas the library
        // with SLIDING_CONTENT moves only the content below the title bar.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View windowContent = decor.getChildAt(0);
        decor.removeView(windowContent);
        content = windowContent;
        addView(content, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateContentPosition();
    }

    /**
     * Width of the menu panel, and how far the content moves aside for it.
     */
    public void setBehindWidth(int pixels) {
        behindWidth = pixels;
        menuFrame.getLayoutParams().width = pixels;
        menuFrame.requestLayout();
        updateSides();
        updateContentPosition();
    }

    /**
     * With sliding off the menu is never shown.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent();
        }
    }

    public View getContent() {
        return content;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Shows the menu, if there is one and sliding is on.
     */
    public void showMenu() {
        if (!slidingEnabled || menuFrame.getChildCount() == 0 || menuShowing) {
            return;
        }
        // The menu appears at once with no slide animation, whereas the library animates it in by
        // default.
        menuShowing = true;
        menuFrame.setVisibility(VISIBLE);
        shadow.setVisibility(VISIBLE);
        updateContentPosition();
    }

    /**
     * Hides the menu and gives the whole view back to the content.
     */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        // The menu disappears at once with no slide animation, whereas the library animates it out
        // by default.
        menuShowing = false;
        menuFrame.setVisibility(GONE);
        shadow.setVisibility(GONE);
        updateContentPosition();
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    private void updateSides() {
        int side = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        ((LayoutParams) menuFrame.getLayoutParams()).gravity = side;
        LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
        shadowParams.gravity = side;
        shadowParams.leftMargin = mode == RIGHT ? 0 : behindWidth;
        shadowParams.rightMargin = mode == RIGHT ? behindWidth : 0;
        requestLayout();
    }

    private void updateContentPosition() {
        if (content != null) {
            int shift = menuShowing ? behindWidth : 0;
            content.setTranslationX(mode == RIGHT ? -shift : shift);
        }
    }

    /**
     * True when x lies on the content beside the shown menu.
     */
    private boolean isOnContentBesideMenu(float x) {
        return mode == RIGHT ? x < getWidth() - behindWidth : x > behindWidth;
    }

    /**
     * True when x lies in the edge strip of the content on the menu's side.
     */
    private boolean isInMargin(float x) {
        float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
        return mode == RIGHT ? x > getWidth() - margin : x < margin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return tracking && menuShowing;
        }
        downX = ev.getX();
        if (menuShowing) {
            // A touch on the content beside the open menu belongs to the menu: it closes it.
            tracking = touchModeBehind == TOUCHMODE_MARGIN && isOnContentBesideMenu(downX);
            return tracking;
        }
        tracking = slidingEnabled && touchModeAbove == TOUCHMODE_MARGIN
                && menuFrame.getChildCount() > 0 && isInMargin(downX);
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A swipe from the margin toward the middle opens the menu, whoever gets the touch.
        if (tracking && !menuShowing && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float moved = mode == RIGHT ? downX - ev.getX() : ev.getX() - downX;
            // The menu opens fully as soon as the finger passes the slop, whereas the library's
            // menu follows the finger and settles open or closed when it is released.
            if (moved > touchSlop) {
                tracking = false;
                showMenu();
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tracking && menuShowing) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                tracking = false;
                showContent();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                tracking = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
