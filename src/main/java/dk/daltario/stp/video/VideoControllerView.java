/*
 * Inflates a control bar, adds it to the bottom of an anchor ViewGroup, and uses it to read and
 * drive a MediaPlayerControl. show(timeout) makes the bar visible, refreshes the buttons and
 * times, and posts two main-thread runnables: one moves the seek bar about every second while
 * playing, the other hides the bar after the timeout. hide() and detaching cancel both. The
 * showing and dragging flags are shared by these runnables and the seek bar listener, so a drag
 * pauses the refresh and holds the bar up until the finger lifts. With no player, the buttons are
 * disabled and a refresh changes nothing.
 */
package dk.daltario.stp.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Media controller bar for the local player: play/pause, current position, seek bar, length and
 * a full-screen toggle. It lies at the bottom of the anchor view, shows on show() and hides
 * itself after a few seconds.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * The player the controller drives.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds the bar stays up after show() or a button tap.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Refresh period in ms; each refresh is timed to land on a whole second of playback.
     */
    private static final int PROGRESS_INTERVAL = 1000;
    /**
     * Seek bar resolution: positions map onto 0..1000, so one step of a 60 s video is 60 ms.
     */
    private static final int SEEK_BAR_MAX = 1000;

    /**
     * Bound to the main looper, so both runnables touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayerControl player;
    private ViewGroup anchor;
    private boolean showing;
    private boolean dragging;

    private ImageButton pauseButton;
    private ImageButton fullScreenButton;
    private SeekBar progress;
    private TextView currentTime;
    private TextView endTime;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            if (!dragging && showing && player != null && player.isPlaying()) {
                // Waits until the next whole second of playback, so the shown time ticks in step
                // with the video: at 2350 ms it waits 1000 - 350 = 650 ms. It stops rescheduling
                // while dragging, hidden or not playing, and show() starts it again.
                handler.postDelayed(this, PROGRESS_INTERVAL - (position % PROGRESS_INTERVAL));
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        // Attaches the inflated layout to this FrameLayout so the findViewById calls below find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.video_controller, this, true);

        pauseButton = (ImageButton) findViewById(R.id.video_controller_pause);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                // Restarts the hide countdown so the bar stays up after a tap.
                show(DEFAULT_TIMEOUT);
            }
        });

        fullScreenButton = (ImageButton) findViewById(R.id.video_controller_fullscreen);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.toggleFullScreen();
                }
                show(DEFAULT_TIMEOUT);
            }
        });

        currentTime = (TextView) findViewById(R.id.video_controller_time_current);
        endTime = (TextView) findViewById(R.id.video_controller_time_total);

        progress = (SeekBar) findViewById(R.id.video_controller_progress);
        progress.setMax(SEEK_BAR_MAX);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays up while the user drags.
                show(0);
                dragging = true;
                // Stops the periodic refresh so it cannot move the thumb away from under the
                // user's finger.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Changes made by setProgress arrive here with fromUser false and are ignored;
                // otherwise every refresh would seek.
                if (!fromUser || player == null) {
                    return;
                }
                // Long math avoids int overflow, since a 2 h video is 7,200,000 ms and that times
                // 1000 exceeds Integer.MAX_VALUE. Value 250 of a 60,000 ms video seeks to 15,000
                // ms.
                int newPosition = (int) ((long) player.getDuration() * value / SEEK_BAR_MAX);
                player.seekTo(newPosition);
                // Only the current time is set here, because setProgress returns early while
                // dragging.
                currentTime.setText(formatTime(newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // dragging is cleared first; otherwise setProgress would return without updating
                // anything.
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        });

        // Starts hidden; setAnchorView and show decide when it appears.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        // Refreshes the button states for the new player at once, even while the bar is hidden.
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * Puts the controller at the bottom of the given view, leaving any previous anchor.
     */
    public void setAnchorView(ViewGroup view) {
        // Leaves a previous parent first, since addView throws when a view already has one.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor = view;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        anchor.addView(this, params);
        // Keeps the current shown or hidden state across a re-anchor.
        setVisibility(showing ? VISIBLE : GONE);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the controller for the default few seconds.
     */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller; it hides itself after timeout ms, or stays up when timeout is 0.
     */
    private void show(int timeout) {
        showing = true;
        setVisibility(VISIBLE);
        updatePausePlay();
        updateFullScreen();
        setProgress();

        // Removing before posting keeps only one progress callback queued, so repeated show()
        // calls do not speed up the refresh.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);

        // Every show restarts the hide countdown from now.
        handler.removeCallbacks(hideRunnable);
        if (timeout != 0) {
            handler.postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        showing = false;
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }

    private void doPauseResume() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Pausing needs canPause; starting a paused player is always allowed.
        pauseButton.setEnabled(player != null && (!playing || player.canPause()));
        // The seek bar is enabled when the player can seek in either direction.
        progress.setEnabled(player != null && (player.canSeekBackward() || player.canSeekForward()));
    }

    private void updateFullScreen() {
        fullScreenButton.setEnabled(player != null);
        // In full screen the button leaves it.
        fullScreenButton.setImageResource(player != null && player.isFullScreen()
                ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_zoom);
    }

    /**
     * Moves the seek bar and the times to the player's position and returns that position.
     */
    private int setProgress() {
        // Returns 0 without touching the bar while dragging, so the user's thumb position is not
        // overwritten.
        if (player == null || dragging) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A zero or unknown duration leaves the bar where it is, avoiding a division by zero.
        if (duration > 0) {
            // Position 15,000 of 60,000 ms gives 1000 * 15000 / 60000 = 250.
            progress.setProgress((int) ((long) SEEK_BAR_MAX * position / duration));
        }
        // The buffer percentage is scaled to the bar's 0..1000 range: 40 % gives 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * SEEK_BAR_MAX / 100);
        endTime.setText(formatTime(duration));
        currentTime.setText(formatTime(position));
        return position;
    }

    private static String formatTime(int millis) {
        // Negative values show as zero. 3,725,000 ms is 3725 s, that is 1 h 2 min 5 s, shown as
        // 1:02:05; under an hour, 125,000 ms shows as 02:05.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending callbacks would still run on a detached view, so both are removed here.
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
