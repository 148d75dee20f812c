/*
 * Turns a play request into an Intent for VideoLocalFullScreen, passing the link, a start position
 * of 0 and a playing flag as extras; a source other than DirectLink starts nothing.
 */
package dk.daltario.stp.video2;

import android.app.Activity;
import android.content.Intent;

import dk.daltario.stp.video.activity.VideoLocalFullScreen;
import dk.daltario.stp.video2.entity.extension.SupportedSource;

/**
 * Plays a video for a screen: a direct link plays at once in the full-screen player.
 */
public class StpVideoComponent {

    private final Activity activity;

    public StpVideoComponent(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the full-screen player on the link from its beginning. The player has no title bar,
     * so the title is not shown.
     */
    public void play(Activity from, String url, SupportedSource source, String title) {
        if (source == SupportedSource.DirectLink) {
            // The intent is built with the constructor's activity but started from the caller's,
            // and the two may differ.
            Intent intent = new Intent(activity, VideoLocalFullScreen.class);
            intent.putExtra("path", url);
            intent.putExtra("position", 0);
            intent.putExtra("playing", true);
            from.startActivity(intent);
        }
    }
}
