/*
 * Embeds a video in a fragment using a MediaPlayer drawn to a SurfaceView, sized to the fragment's
 * width and the video's aspect ratio. The player is created with the view and prepared
 * asynchronously once the surface exists. On preparation the controller is attached and any saved
 * position and playing state are applied. Going full screen saves that state, releases the player
 * and, after one second, starts VideoLocalFullScreen for a result. On return the state is kept and
 * a new player is created. playerPrepared tells surfaceCreated whether to prepare the player or
 * only resume it.
 */
package dk.daltario.stp.video.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dk.daltario.stp.video.MediaPlayerController;
import dk.daltario.stp.video.R;
import dk.daltario.stp.video.VideoControllerView;
import dk.daltario.stp.video.activity.VideoLocalFullScreen;

public class LocalVideoFragment extends VideoFragment implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final String TAG = LocalVideoFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult to pick up the full-screen result.
     */
    public static final int VIDEO_LOCAL_FULLSCREEN_REQUEST_CODE = 0;

    // data
    private String path;
    private boolean fullscreen;
    /**
     * True from onPrepared until surfaceDestroyed; surfaceCreated prepares again whenever it is
     * false.
     */
    private boolean playerPrepared = false;
    private boolean playerPlaying;
    private Handler handler = new Handler();
    private Context context;
    /**
     * Position in ms, saved across full screen, stop and surface recreation, and applied after
     * preparation or surface creation.
     */
    private int playerPosition;
    /**
     * Last non-zero video size reported by the player; both stay 0 until the first report.
     */
    private int videoWidth;
    private int videoHeight;

    //player
    private SurfaceView videoSurface;
    private ProgressBar videoProgressBar;
    private MediaPlayer player;
    private VideoControllerView controller;
    private MediaPlayerController mediaPlayerController;

    //region init
    public static LocalVideoFragment newInstance(String url, Context context) {
        LocalVideoFragment fragment = new LocalVideoFragment();
        fragment.setParams(url, context);
        return fragment;
    }

    public void setParams(String url, Context context) {
        // The context must be an Activity, because the sizing code casts it to read display
        // metrics and to post to the UI thread.
        path = url;
        this.context = context;
    }
    //endregion

    //region creation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_local_video, null);
        addLocalVideo(root);
        return root;
    }

    private void addLocalVideo(View root) {
        videoSurface = (SurfaceView) root.findViewById(R.id.videoSurface);
        videoSurface.setZOrderMediaOverlay(false);
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        videoProgressBar = (ProgressBar) root.findViewById(R.id.videoSurfaceProgressBar);
        videoProgressBar.setVisibility(View.VISIBLE);

        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);

        // The player is created here, but preparation waits for surfaceCreated.
        initPlayer();
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Zero sizes are ignored, so the aspect-ratio math keeps the last real size.
                if (width != 0 && height != 0) {
                    videoWidth = width;
                    videoHeight = height;
                    changeLocalVideoViewSize();
                }
            }
        });
        // Wraps this player only; initPlayer runs again for each new player, and the wrapper is
        // replaced with it.
        mediaPlayerController = new MediaPlayerController(player, this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);

        try {
            // A failure here is swallowed; the touch listener checks controller for null.
            controller = new VideoControllerView(context);
        } catch (Exception e) {
        }

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, "Error local video:", e);
        }
    }

    private void preparePlayer(String path) {
        try {
            // reset returns the player to idle, so a data source can be set even on a player used
            // before.
            player.reset();
            player.setDataSource(context, Uri.parse(path));
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Error prepare video:", e);
        }
    }
    //endregion

    //region player calbacks
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
            // When not prepared, on a first surface or after surfaceDestroyed, preparation starts.
            // When prepared, the saved position and playing state are applied directly.
            if (!playerPrepared) {
                preparePlayer(path);
            } else {
                if (playerPosition != 0) {
                    mediaPlayerController.seekTo(playerPosition);
                }
                if (playerPlaying) {
                    mediaPlayerController.start();
                }
            }
        } else {
            // player is null after full screen if no result with data came back, so a new player
            // is created and prepared.
            initPlayer();
            preparePlayer(path);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        playerPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            playerPrepared = true;
            controller.setMediaPlayer(mediaPlayerController);
            // getView must be non-null here. Any exception in this block is swallowed and leaves
            // the later steps undone.
            controller.setAnchorView((FrameLayout) getView().findViewById(R.id.videoSurfaceContainer));
            changeLocalVideoViewSize();
            if (playerPosition != 0) {
                mediaPlayerController.seekTo(playerPosition);
            }
            if (playerPlaying) {
                mediaPlayerController.start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled; the resize hides the progress bar.
        changeLocalVideoViewSize();
        return true;
    }
    //endregion

    //region player actions
    private void showProgressBar(Configuration config) {
        int defaultHeight = config.screenHeightDp;
        // Sizes the container from the new configuration's screen size in dp, with the width
        // doubled, until the delayed resize replaces it.
        int measuredWidth = config.screenWidthDp * 2;
        setVideoContainerSize(measuredWidth, defaultHeight);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (videoProgressBar != null) {
            videoProgressBar.setVisibility(View.GONE);
        }
    }

    public boolean isFullScreen() {
        return fullscreen;
    }

    public void onClickFullScreen() {
        // State is captured before stopPlayer releases the player.
        playerPosition = mediaPlayerController.getCurrentPosition();
        playerPlaying = mediaPlayerController.isPlaying();
        final boolean isPlaying = playerPlaying;

        stopPlayer();
        videoProgressBar.setVisibility(View.VISIBLE);

        // After 1000 ms with the progress bar visible, the full-screen activity is started with
        // path, position and playing flag as extras.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();

                Intent intent = new Intent(context, VideoLocalFullScreen.class);
                intent.putExtra("path", path);
                intent.putExtra("position", playerPosition);
                intent.putExtra("playing", isPlaying);
                startActivityForResult(intent, VIDEO_LOCAL_FULLSCREEN_REQUEST_CODE);
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a new player is created here.
        // surfaceCreated later prepares it because surfaceDestroyed cleared playerPrepared, and
        // onPrepared then applies the saved position and state.
        if (requestCode == VIDEO_LOCAL_FULLSCREEN_REQUEST_CODE && data != null) {
            // Missing extras fall back to 0 and false, so onPrepared neither seeks nor starts.
            // With null data no player is made here, and surfaceCreated then creates one because
            // player is null.
            playerPosition = data.getIntExtra("position", 0);
            playerPlaying = data.getBooleanExtra("playing", false);
            initPlayer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showProgressBar(newConfig);
        // The resize runs 1000 ms later, using the fragment's width at that time.
        changeLocalVideoViewSizeDelay(1000);
    }

    private void changeLocalVideoViewSizeDelay(long delay) {
        // The new handler uses the calling thread's looper; the body still goes through the
        // Activity's UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeLocalVideoViewSize();
                    }
                });
            }
        }, delay);
    }

    private void setVideoContainerSize(int width, int height) {
        // getView must be non-null. The layout params are changed in place, and requestLayout
        // applies them.
        View videoContainer = getView().findViewById(R.id.videoSurfaceContainer);
        ViewGroup.LayoutParams containerParams = videoContainer.getLayoutParams();
        containerParams.width = width;
        containerParams.height = height;
        videoContainer.requestLayout();

        ViewGroup.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(surfaceParams);
    }

    private void changeLocalVideoViewSize() {
        try {
            hideProgressBar();

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // In full screen the video takes the whole display. Otherwise width is the fragment's
            // width and height keeps the video aspect: a view of 1080 with a 1920x1080 video gives
            // 1080/1920*1080 = 607. A height that reaches the display height becomes display
            // height minus 200, and width follows. Example: display 1920, video 720x1280 and view
            // 1080 give 1920, capped to 1720, with width 967.
            int newVideoWidth = 0;
            int newVideoHeight = 0;

            if (fullscreen) {
                newVideoWidth = metrics.widthPixels;
                newVideoHeight = metrics.heightPixels;
            } else {
                newVideoWidth = getView().getWidth();
                // Before any size is reported both dimensions are 0; the float math gives NaN,
                // which casts to 0, so the container gets height 0.
                newVideoHeight = (int) (newVideoWidth * 1.0f / videoWidth * videoHeight);
                try {
                    if (newVideoHeight >= metrics.heightPixels) {
                        newVideoHeight = metrics.heightPixels - 200;
                        newVideoWidth = (int) (newVideoHeight * 1.0f / videoHeight * videoWidth);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    newVideoHeight = 0;
                }
            }

            // If this throws, for example with a null controller, the container is not resized and
            // the error is logged.
            controller.show();
            setVideoContainerSize(newVideoWidth, newVideoHeight);
        } catch (Exception e) {
            Log.e(TAG, "Error change video size:", e);
        }
    }
    //endregion

    //region system
    @Override
    public void onStop() {
        super.onStop();

        // Saved so surfaceCreated can seek and resume when the fragment is shown again. A player
        // released for full screen keeps what onClickFullScreen saved.
        if (player != null) {
            playerPosition = mediaPlayerController.getCurrentPosition();
            playerPlaying = mediaPlayerController.isPlaying();
        }

        if (player != null && player.isPlaying()) {
            mediaPlayerController.pause();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            // stop runs only while playing; reset and release follow in either case.
            if (mediaPlayerController.isPlaying()) {
                player.stop();
            }
            try {
                player.reset();
                player.release();
                // player is set to null only when reset and release both succeed; after a failure
                // it keeps the old reference.
                player = null;
            } catch (Exception e) {
                Log.e(TAG, "Error stop video:", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A full screen still pending would start from a fragment that is gone.
        handler.removeCallbacksAndMessages(null);
        stopPlayer();
    }
    //endregion
}
