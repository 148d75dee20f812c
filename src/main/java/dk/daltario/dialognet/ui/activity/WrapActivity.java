package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Base Activity to handle logic for updateData method.
 * Update data by time checking:
 * minimal interval of activity resume to update data
 */
public class WrapActivity extends FragmentActivity {
    public static final int SCREEN_TIMEOUT = 20000;

    /**
     * Last time of app's pause
     */
    protected static long lastPaused = 0;

    @Override
    protected void onResume() {
        super.onResume();
        resetCounterCheck();
    }

    protected void resetCounterCheck() {
        // lastPaused > 0 skips the first resume and any resume after resetCounterToNull. Paused at
        // t and resumed at t+25000 updates; t+15000 does not.
        if (System.currentTimeMillis() - lastPaused > SCREEN_TIMEOUT && lastPaused > 0) {
            updateData();
        }
    }

    /**
     * method called when the screen will be shown
     * and last screen pause time is greater than {@code SCREEN_TIMEOUT}
     */
    protected void updateData() {
    };

    /**
     * The next resume then does not call updateData.
     */
    public void resetCounterToNull() {
        lastPaused = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetCounterUpdate();
    }

    private void resetCounterUpdate() {
        lastPaused = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
