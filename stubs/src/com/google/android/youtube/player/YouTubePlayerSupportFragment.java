// Stand-in for the YouTube Android Player API (not served by the registry): the player fragment.
// It renders the video it holds as a plain view with its id and state instead of streaming it.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment holding a YouTube player. After initialize it reports the player initialised as soon
 * as its view exists; the player shows the video it was given.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();
    private YouTubePlayer.OnInitializedListener initializedListener;
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * Initialises the player with the developer key; the listener hears of it once the
     * fragment's view is up.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and success is always reported, whereas the library checks
        // the key and the YouTube service and may call onInitializationFailure.
        initializedListener = listener;
        if (screen != null) {
            reportInitialized();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        player.render();
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initializedListener != null) {
            reportInitialized();
        }
    }

    @Override
    public void onDestroyView() {
        screen = null;
        super.onDestroyView();
    }

    private void reportInitialized() {
        YouTubePlayer.OnInitializedListener listener = initializedListener;
        initializedListener = null;
        listener.onInitializationSuccess(this, player, false);
    }

    /**
     * The player: holds the video and whether it plays, and shows both on the fragment's view.
     */
    private final class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateChangeListener;
        private String videoId;
        private boolean playing;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateChangeListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // The plain renderer has a single look: no controls to style.
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            // The plain renderer has no full-screen control, so it never reports a change.
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            // onLoading and onLoaded run at once inside loadVideo, whereas the library reports
            // them later, asynchronously; onAdStarted, onVideoEnded and onError are never called
            // here.
            if (stateChangeListener != null) {
                stateChangeListener.onLoading();
                stateChangeListener.onLoaded(videoId);
            }
            play();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void play() {
            if (videoId == null) {
                return;
            }
            playing = true;
            render();
            if (stateChangeListener != null) {
                stateChangeListener.onVideoStarted();
            }
        }

        void render() {
            if (screen != null) {
                screen.setText(videoId == null ? "YouTube"
                        : "YouTube " + videoId + (playing ? " \u25B6" : ""));
            }
        }
    }
}
