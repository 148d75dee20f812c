/*
 * Drives the video screen through scripted taps on a staff login. It checks the controller's
 * current-time text after pausing, seeking, and switching into and out of full screen. It also
 * checks that backing out before full screen opens leaves the player closed, and that a YouTube
 * link gets a YouTube row instead of a video surface. Every test reaches its item the same way:
 * the notifications button, the item's title, then its cover image.
 */
package dk.daltario.dialognet.ui.activity;

import dk.daltario.dialognet.JobTest;
import dk.daltario.stp.video.activity.VideoLocalFullScreen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VideoActivityTest extends JobTest {

    /**
     * Prefix of the controller's current-time line in the screen text; tests append the expected
     * "mm:ss".
     */
    private static final String POSITION = "[video_controller_time_current] TextView: ";

    @Test
    public void aServerVideoPlaysPausesSeeksAndComesBackFromFullScreenAtTheSamePosition() {
        loginAsStaff();
        run("tap notificationBtn", "wait 1", "tap Velkomstvideo", "tap node_cover_image", "wait 1");
        assertEquals(VideoActivity.class, current().getClass());
        // Two seconds of play before the pause must read 00:02, and the second tap plus another
        // second must leave the shown time at 00:02.
        assertTrue(run("tap video_controller_pause", "wait 2").contains(POSITION + "00:02"));
        assertTrue(run("tap video_controller_pause", "wait 1").contains(POSITION + "00:02"));
        // Seeking the progress bar to 500 must read 00:30, the position that the full-screen round
        // trip below must keep.
        assertTrue(run("item video_controller_progress 500").contains(POSITION + "00:30"));

        String screen = run("tap video_controller_fullscreen", "wait 2");
        assertEquals(VideoLocalFullScreen.class, current().getClass());
        assertTrue(screen, screen.contains(POSITION + "00:30"));

        run("tap video_controller_fullscreen", "wait 2");
        assertEquals(VideoActivity.class, current().getClass());
        // After returning from full screen, two taps on the surface must still show the 00:30
        // reached before the switch.
        screen = run("tap videoSurface", "tap videoSurface");
        assertTrue(screen, screen.contains(POSITION + "00:30"));
    }

    @Test
    public void leavingBeforeTheFullScreenOpensStaysLeft() {
        loginAsStaff();
        run("tap notificationBtn", "wait 1", "tap Velkomstvideo", "tap node_cover_image", "wait 1");
        String screen = run("tap video_controller_fullscreen", "tap video_bar_back", "wait 2");
        // Tapping back right after the full-screen tap must leave no "!!" text on screen and no
        // full-screen activity in front.
        assertFalse(screen, screen.contains("!!"));
        assertFalse(current() instanceof VideoLocalFullScreen);
    }

    @Test
    public void aYouTubeLinkPlaysInTheYouTubePlayer() {
        loginAsStaff();
        String screen = run("tap notificationBtn", "wait 1", "tap Sang fra koret", "tap node_cover_image", "wait 1");
        assertTrue(screen, screen.contains("TextView: YouTube M7lc1UVf-VE \u25B6"));
        // The YouTube row is shown and no videoSurface exists, so the item never reached the local
        // player.
        assertFalse(screen, screen.contains("videoSurface"));
    }
}
