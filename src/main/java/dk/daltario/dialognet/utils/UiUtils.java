/*
 * Static helpers shared by the views. Screen size and orientation checks read the context's
 * Configuration, unit conversion uses the system display density, and resource lookups go through
 * ContextCompat. Button backgrounds are built in code as GradientDrawables. The class keeps no
 * state and cannot be instantiated.
 */
package dk.daltario.dialognet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen, resource and keyboard helpers for the app's views.
 */
public final class UiUtils {

    private static final int BUTTON_CORNER_RADIUS_DP = 5;
    private static final int BUTTON_STROKE_WIDTH_DP = 2;

    private UiUtils() {
    }

    /**
     * True on a large or extra large screen.
     */
    public static boolean isTabletDevice(Context context) {
        // screenLayout packs several fields; the mask leaves only the size. The size constants
        // rise from small to xlarge, so >= LARGE covers both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Converts dp to pixels with the screen's density.
     */
    public static int dpToPx(int dp) {
        // Uses the system resources, so no context is needed. Examples: 5 dp at density 2.0 gives
        // 10 px, and 2 dp at density 1.5 gives 3 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Converts pixels to dp with the screen's density.
     */
    public static int pxToDp(int px) {
        // Rounds to the nearest whole number, so a round trip can drift. Example: 7 px at density
        // 2.0 is 3.5, which becomes 4 dp, which converts back to 8 px.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        // The height for the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    /**
     * Sets the view's background; null removes it.
     */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * A rounded button background in the given colour: filled, or with outline true only its
     * border drawn in the colour.
     */
    public static Drawable getButtonDrawable(int color, boolean outline) {
        GradientDrawable drawable = new GradientDrawable();
        // Example: at density 3.0 the corner radius is 15 px and the outline stroke is 6 px.
        drawable.setCornerRadius(dpToPx(BUTTON_CORNER_RADIUS_DP));
        if (outline) {
            // The transparent fill lets only the stroke show over whatever lies behind the button.
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(dpToPx(BUTTON_STROKE_WIDTH_DP), color);
        } else {
            drawable.setColor(color);
        }
        return drawable;
    }

    /**
     * Hides the soft keyboard shown in the activity's window.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // The decor view's window token stands for the whole window, so this hides a keyboard
        // opened by any view in it.
        hideSoftKeyboard(activity.getWindow().getDecorView(), activity);
    }

    /**
     * Hides the soft keyboard shown for the given view.
     */
    public static void hideSoftKeyboard(View view, Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
