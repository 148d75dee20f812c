/*
 * Plays one video full screen. It takes its path, start position and playing flag from the
 * launching intent, and hands the current position and playing flag back as the activity result
 * when it leaves. onCreate reads the extras and starts asynchronous preparation; surfaceCreated
 * attaches the display, and onPrepared seeks, optionally starts and shows the controller. The
 * activity is itself the controller's MediaPlayerControl. Leaving by back, by the toggle or by
 * destruction goes through shutdownPlayer, which records the result and releases the player on a
 * separate thread.
 */
package dk.daltario.stp.video.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import dk.daltario.stp.video.R;
import dk.daltario.stp.video.VideoControllerView;

public class VideoLocalFullScreen extends FragmentActivity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, VideoControllerView.MediaPlayerControl {

    public static final String TAG = "VideoLocalFullScreen";

    /**
     * Created with the activity, so the delayed finish in toggleFullScreen runs on the main
     * thread.
     */
    private Handler handler = new Handler();

    //ui
    private SurfaceView videoSurface;
    private FrameLayout videoSurfaceContainer;
    private VideoControllerView controller;
    protected ProgressDialog progressDialog;

    //data
    private MediaPlayer player;
    private String path;
    private int position;
    /**
     * Whether playback starts once prepared, as passed in by the caller.
     */
    private boolean playing;

    //region progress dialog
    public void showProgressDialog() {
        showProgressDialog(getResources().getString(R.string.loading));
    }

    /**
     * Runs on the UI thread, so it may be called from any thread. The single dialog is created on
     * first use and reused, and show is skipped while it is visible, so repeated calls only update
     * the message.
     */
    public void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(VideoLocalFullScreen.this);
                }
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dismiss that throws IllegalArgumentException is only logged, so hiding never
                // fails the caller.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Can't dismiss progress dialog.");
                    }
                }
            }
        });
    }
    //endregion

    //region life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_fullscreen);
        // Extras must be read before initializeViews, which parses path into the data source.
        getIntentData();
        initializeViews();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getExtras().getString("path");
            // Missing extras default to position 0 and not playing, so onPrepared neither seeks
            // nor starts.
            position = intent.getExtras().getInt("position", 0);
            playing = intent.getBooleanExtra("playing", false);
        }
    }

    private void initializeViews() {
        videoSurfaceContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);

        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch flips controller visibility; returning false leaves the event
                // unconsumed.
                if (controller != null) {
                    if (controller.isShowing()) {
                        controller.hide();
                    } else {
                        controller.show();
                    }
                }
                return false;
            }
        });
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        controller = new VideoControllerView(this);

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, Uri.parse(path));
            // Preparation is asynchronous and ends in onPrepared or onError. A failure while
            // setting the source is only logged and leaves the player unprepared.
            player.prepareAsync();
            // Only paths starting with "http" show the dialog; onPrepared or onError hides it.
            if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
                showProgressDialog();
            }
            controller.show();
        } catch (Exception e) {
            Log.e(TAG, "Cant' init player.");
        }
    }
    //endregion

    //region callbacks
    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 when the player throws, including after shutdownPlayer has set the field to
        // null.
        int res = 0;

        try {
            res = player.getDuration();
        } catch (Exception e) {
        }

        return res;
    }

    @Override
    public int getCurrentPosition() {
        int pos = -1;

        try {
            pos = player.getCurrentPosition();
        } catch (Exception e) {
        }

        return pos;
    }

    @Override
    public void seekTo(int pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        boolean res = false;

        try {
            res = player.isPlaying();
        } catch (Exception e) {
        }

        return res;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        // This screen always reports full screen, so the toggle means leaving it.
        return true;
    }

    @Override
    public void toggleFullScreen() {
        // Order matters: the result is recorded before shutdownPlayer clears the player. finish
        // then runs 1000 ms later on the handler, while the progress dialog stays up.
        pause();
        showProgressDialog();
        shutdownPlayer();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                finish();
            }
        }, 1000);
    }

    private void shutdownPlayer() {
        Intent data = new Intent();
        data.putExtra("path", path);
        // Read before the field is cleared below; after that getCurrentPosition gives -1 and
        // isPlaying gives false.
        data.putExtra("position", getCurrentPosition());
        data.putExtra("playing", isPlaying());
        setResult(RESULT_OK, data);

        // The field is cleared here, so a second call (onDestroy after back) finds no player.
        // Stop, reset and release run off the UI thread.
        final MediaPlayer released = player;
        player = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (released != null) {
                    try {
                        if (released.isPlaying()) {
                            released.stop();
                        }
                        released.reset();
                        released.release();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Can't shutdown player.");
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows a short failure toast; returning false reports the error to the MediaPlayer as not
        // handled.
        hideProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.initializationFailed), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        hideProgressDialog();
        controller.setMediaPlayer(this);
        controller.setAnchorView(videoSurfaceContainer);
        // A saved position of 0 skips the seek, and playback starts only if the caller was
        // playing.
        if (position != 0) {
            seekTo(position);
        }
        if (playing) {
            start();
        }
        controller.show();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    //endregion

    //region clean
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers exits that bypass onBackPressed and toggleFullScreen; after those exits
        // player is already null, so no second release starts.
        shutdownPlayer();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller gets
        // the position and playing state.
        shutdownPlayer();
        super.onBackPressed();
    }
    //endregion
}
