/*
 * Fragment for videos routed to the custom type; newInstance stores only the URL, through setLink.
 */
package dk.daltario.stp.video.fragment;

import android.content.Context;

public class VideoCustomFragment extends VideoFragment {

    public static final String TAG = VideoCustomFragment.class.getSimpleName();

    //data
    private String url;

    //region init
    public static VideoCustomFragment newInstance(String url, Context context) {
        VideoCustomFragment fragment = new VideoCustomFragment();
        fragment.setLink(url);
        return fragment;
    }

    public void setLink(String url) {
        this.url = url;
    }
    //endregion
}
