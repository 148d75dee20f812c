// Stand-in for the YouTube Android Player API (not served by the registry): the player interface
// with the members the app calls.
package com.google.android.youtube.player;

/**
 * A YouTube player handed to OnInitializedListener once its fragment is ready.
 */
public interface YouTubePlayer {

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlayerStyle(PlayerStyle style);

    void setOnFullscreenListener(OnFullscreenListener listener);

    /**
     * Loads the video and starts playing it.
     */
    void loadVideo(String videoId);

    boolean isPlaying();

    void play();

    /**
     * What initialises players: the player fragment.
     */
    interface Provider {
    }

    /**
     * Why a video could not be played. The stand-in plays every video, so it reports none.
     */
    enum ErrorReason {
    }

    /**
     * Only DEFAULT here; the library also has MINIMAL and CHROMELESS.
     */
    enum PlayerStyle {
        DEFAULT
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }
}
