/*
 * Adapts one MediaPlayer to the controls that VideoControllerView drives, and hands the
 * full-screen query and toggle to the owning LocalVideoFragment. Each call to the player is
 * wrapped, so an exception, such as one from a player in the wrong state or one already released,
 * is swallowed. The call then does nothing or returns a fixed fallback. The player is fixed at
 * construction, and the fragment builds a new controller together with each new player.
 */
package dk.daltario.stp.video;

import android.media.MediaPlayer;

import dk.daltario.stp.video.fragment.LocalVideoFragment;

public class MediaPlayerController implements VideoControllerView.MediaPlayerControl {

    private MediaPlayer player;
    private LocalVideoFragment listener;

    public MediaPlayerController(MediaPlayer player, LocalVideoFragment listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void start() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void pause() {
        try {
            player.pause();
        } catch (Exception e) {
        }
    }

    @Override
    public int getDuration() {
        // 0 is returned when the player throws.
        int res = 0;
        try {
            res = player.getDuration();
        } catch (Exception e) {
        }
        return res;
    }

    @Override
    public int getCurrentPosition() {
        // -1 marks a position that could not be read; callers receive it as an ordinary int.
        int pos = -1;
        try {
            pos = player.getCurrentPosition();
        } catch (Exception e) {
        }
        return pos;
    }

    @Override
    public void seekTo(int pos) {
        try {
            player.seekTo(pos);
        } catch (Exception e) {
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
        return listener.isFullScreen();
    }

    @Override
    public void toggleFullScreen() {
        listener.onClickFullScreen();
    }
}
