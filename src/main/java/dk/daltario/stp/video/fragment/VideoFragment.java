/*
 * Base fragment type and factory that picks the concrete video fragment for a URL. With
 * CHOOSE_VIDEO the type comes from VideoUtils.getTypeOfVideo; any other value is taken as a forced
 * type. YOUTUBE_VIDEO and LOCAL_VIDEO map to their own fragments. Every other type,
 * UNSUPPORTED_VIDEO included, falls back to VideoCustomFragment.
 */
package dk.daltario.stp.video.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import dk.daltario.stp.video.VideoUtils;

public class VideoFragment extends Fragment {

    public static final String TAG = VideoFragment.class.getSimpleName();

    /**
     * Type codes: 0 asks the factory to detect the type, and 1 to 4 name video kinds.
     */
    public static final int CHOOSE_VIDEO = 0;
    public static final int YOUTUBE_VIDEO = 1;
    public static final int LOCAL_VIDEO = 2;
    public static final int CUSTOM_VIDEO = 3;
    public static final int UNSUPPORTED_VIDEO = 4;

    public static VideoFragment newInstance(String url, Context context) {
        return newInstance(url, CHOOSE_VIDEO, context);
    }

    public static VideoFragment newInstance(String url, final int forceType, Context context) {
        VideoFragment fragment = null;
        // Example: a URL classed as UNSUPPORTED_VIDEO still yields a VideoCustomFragment through
        // the final else.
        if (forceType == CHOOSE_VIDEO) {
            int chooseType = VideoUtils.getTypeOfVideo(url);
            if (chooseType == YOUTUBE_VIDEO) {
                fragment = getYoutubeFragment(url, context);
            } else if (chooseType == LOCAL_VIDEO) {
                fragment = getLocalFragment(url, context);
            } else {
                fragment = getCustomFragment(url, context);
            }
        } else {
            if (forceType == YOUTUBE_VIDEO) {
                fragment = getYoutubeFragment(url, context);
            } else if (forceType == LOCAL_VIDEO) {
                fragment = getLocalFragment(url, context);
            } else {
                fragment = getCustomFragment(url, context);
            }
        }
        return fragment;
    }

    private static VideoFragment getCustomFragment(String url, Context context) {
        return VideoCustomFragment.newInstance(url, context);
    }

    private static VideoFragment getLocalFragment(String url, Context context) {
        return LocalVideoFragment.newInstance(url, context);
    }

    private static VideoFragment getYoutubeFragment(String url, Context context) {
        return YoutubeFragment.newInstance(url, context);
    }

}
