/*
 * Static view helpers that keep no state. One converts dp to rounded pixels with the display's
 * metrics. Two show or hide the soft keyboard through InputMethodManager. The last fixes a
 * ListView's height to the measured sum of its rows, so an enclosing scroll container shows the
 * list whole. That one needs the adapter and the layout params to be set before it runs.
 */
package dk.daltario.stp.taskplanner.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * View helpers of the task planner: dp to pixels, the soft keyboard, and sizing a list that sits
 * inside another list.
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static int convertDipToPixels(Context context, int dip) {
        // Rounds rather than truncates, so 1 dp at density 1.5 gives 2 px, not 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        // Focus comes first so the input method serves this view; SHOW_IMPLICIT marks the request
        // as not made directly by the user.
        editText.requestFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the activity's focused view, or of its window when nothing has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sets the list's height to that of all its rows and dividers, so it shows every row without
     * scrolling of its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Before the list has been laid out its width is 0, and an AT_MOST spec of 0 would cramp
        // each row, so rows are then measured with no width bound.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for every position, with no recycled view, so each call
            // costs one getView per adapter item.
            View item = adapter.getView(i, null, listView);
            // GONE rows take no space and are skipped, but the divider count below still includes
            // them.
            if (item.getVisibility() == View.GONE) {
                continue;
            }
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        if (adapter.getCount() > 1) {
            // n rows have n - 1 dividers between them: 4 rows with a 2 px divider add 6 px.
            totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The height set here is the list's outer height, so padding is added to the rows' sum.
        params.height = totalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
