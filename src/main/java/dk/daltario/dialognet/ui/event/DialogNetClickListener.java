/*
 * Each listener instance keeps its own time, so two views with separate listeners never block each
 * other.
 */
package dk.daltario.dialognet.ui.event;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a tap on to onViewClick, but drops taps that come within 2000 ms of
 * the last one it passed on, so a double tap does not run an action twice.
 */
public abstract class DialogNetClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 2000;
    private static final long NO_CLICK = -1;

    private long lastClickTime = NO_CLICK;

    @Override
    public void onClick(View v) {
        // elapsedRealtime counts from boot and is not moved by clock changes. For example, taps at
        // 1000, 2500 and 3100 ms: the first passes, the second is 1500 ms later and is dropped,
        // and the third is 2100 ms after the first and passes.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != NO_CLICK && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onViewClick(v);
    }

    /**
     * Called for each tap that is passed on.
     */
    public abstract void onViewClick(View v);
}
