package dk.daltario.dialognet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.utils.Utils;

/**
 * Splash activity.<br>
 * Show splash screen for 2 seconds, or tiil user pres back button.
 */
public class SplashActivity extends Activity {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Tag for logging
     */
    private static final String TAG = "SplashActivity";

    /**
     * Show splash screen for this time (ms)
     */
    public static final int DISPLAY_TIME = 2000;


    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Background image
     */
    private ImageView splashImageView;

    /**
     * Is activity still alive ( used to track back click )
     */
    private boolean stillRunning = true;

    /**
     * Handler used to show next screen after some time
     */
    private Handler handler = new Handler();

    /**
     * Flag to start the 2 seconds timer on resume, if
     * user started other app to download new version of this app
     */
    private boolean resumeScreenOpening = false;


    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // resumeScreenOpening is cleared here so that the onResume right after creation posts no
        // timer. Only the "get new app" button sets it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        resumeScreenOpening = false;


        // Show splash screen image
        splashImageView = (ImageView) findViewById(R.id.splash_image);
        // fit() scales the drawable to the measured size of the ImageView, so loading waits until
        // layout has sized the view.
        Picasso.with(this).load(R.drawable.splash_logo).fit().into(splashImageView);

        // Prepare current user object
        User.initCurrent();

        // If version >= 4.1 show dialog that new app is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // If new app is installed
            if (Utils.isAppInstalled(this, getString(R.string.app_package_name))) {
                // The dialog cannot be cancelled, so the screen only moves on through one of its
                // two buttons. Back while it is shown does not start any timer.
                new MaterialDialog.Builder(this)
                        .cancelable(false)
                        .content(R.string.promt_use_new_app_2)
                        .positiveText(R.string.use_new_app)
                        .negativeText(R.string.use_old_app)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Opens the installed package's launcher activity and finishes the
                                // splash, so neither login nor home is started from here.
                                PackageManager manager = getPackageManager();
                                Intent i = manager.getLaunchIntentForPackage(getString(R.string.app_package_name));
                                startActivity(i);
                                SplashActivity.this.finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The 2 s delay starts when the old app is chosen. stillRunning
                                // stops navigation if back was pressed in the meantime.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (stillRunning) {
                                            runNextScreen();
                                        }
                                    }
                                }, DISPLAY_TIME);
                            }
                        }).build().show();
            } else {
                new MaterialDialog.Builder(this)
                        .cancelable(false)
                        .content(String.format(getString(R.string.promt_to_use_new_app), getString(R.string.app_name)))
                        .positiveText(R.string.get_new_app)
                        .negativeText(R.string.continue_without_download)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The download page opens in another app. Navigation from here
                                // waits for onResume when the user returns.
                                intent.setData(Uri.parse(getString(R.string.app_new_version_url)));
                                startActivity(intent);
                                // After this is set, every return to the foreground posts a fresh
                                // 2 s timer until one of them runs runNextScreen.
                                resumeScreenOpening = true;
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (stillRunning) {
                                            runNextScreen();
                                        }
                                    }
                                }, DISPLAY_TIME);
                            }
                        }).build().show();
            }
        } else {
            // If version is lower than 4.1, show splash screen for some moment
            handler.postDelayed(new Runnable() {
                // Below 4.1 there is no dialog, just the plain 2 s delay.
                @Override
                public void run() {
                    if (stillRunning) {
                        runNextScreen();
                    }
                }
            }, DISPLAY_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs after the dialog buttons and after coming back from the download
        // page. Only the flag tells these cases apart.
        if (resumeScreenOpening) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stillRunning && resumeScreenOpening) {
                        // The flag is cleared only when the timer fires and the activity is still
                        // running.
                        resumeScreenOpening = false;
                        runNextScreen();
                    }
                }
            }, DISPLAY_TIME);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so that already posted runnables see false and skip navigation after
        // the activity finishes.
        stillRunning = false;
        super.onBackPressed();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // Navigation

    /**
     * Detect which screen should be shown
     */
    private void runNextScreen() {

        // Check if user is logged in and has remember me checked
        User user = User.getCurrent();
        // A logged user with remember_me off is still sent to login. The preference defaults to
        // false when it was never saved.
        if (user != null && user.isLogged()) {

            // Check if "remember me" option was selected for login
            if (Preferences.getInstance().getBoolean("remember_me", false)) {

                // Remember me -> skip login screen
                Log.d(TAG, "User is logged and remembered, show home screen");
                // Favorites are requested before the home screen starts.
                User.getCurrent().loadFavorites();
                runHomeScreen();

            } else {

                // Don't remember me, try to login again
                Log.d(TAG, "User is logged, but remember me is off, so should login again");
                runLoginScreen();

            }
        } else {

            // Missing user data, start login
            Log.d(TAG, "User is not logged, show login screen");
            runLoginScreen();

        }
    }

    /**
     * Show login screen
     */
    private void runLoginScreen() {

        // Start login screen
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // finish() after starting the next screen, so back from login does not return to the
        // splash.
        startActivity(loginIntent);

        // Finish this screen
        finish();

    }

    /**
     * Show home screen
     */
    private void runHomeScreen() {

        // Start home screen
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // Only the remembered-login path starts home, always with need_update set to true.
        homeIntent.putExtra("need_update", true);
        startActivity(homeIntent);

        // Finish this screen
        finish();

    }

}
