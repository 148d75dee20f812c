/*
 * Plays the video of a node passed in the intent. A URL is chosen from the node's additional
 * source or its source, and a digits-only value is first turned into a link by Utils.getImageLink.
 * The screen is locked to landscape for YouTube and to portrait otherwise, and the node is marked
 * as old. A VideoFragment is then put in the container, but a YouTube video needs a readable id
 * first. If the URL is empty or has no id, only an error toast is shown.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.video.VideoUtils;
import dk.daltario.stp.video.fragment.VideoFragment;
import dk.daltario.stp.video.fragment.YoutubeFragment;

public class VideoActivity extends BaseUIActivity {
    public static final String VIDEO_NODE = "videoNode";
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    private static final int LOCAL_PLAYER = 1;
    private static final int EXTERNAL_PLAYER = 2;

    private Node node;
    private VideoFragment videoFragment;
    private String url = "";
    /**
     * Stays 0 unless the URL comes from getSource, which sets it to 1 so the external player is
     * used.
     */
    private int type;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // A null node, for example when the extra is missing, shows an error toast and closes the
        // screen before any layout work uses it.
        node = (Node) getIntent().getExtras().getSerializable(VIDEO_NODE);
        if (node == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The additional source wins: with additional source "abc" and source "xyz", url becomes
        // "abc" and type stays 0.
        if (!TextUtils.isEmpty(node.getAdditionalSource())) {
            url = node.getAdditionalSource();
        } else if (!TextUtils.isEmpty(node.getSource())) {
            url = node.getSource();
            type = 1;
        } else {
            url = "";
        }
        String regex = "[0-9]+";
        // Only an all-digit value such as "1234" is replaced by a link; "12a" or an empty string
        // is left as it is.
        if (url.matches(regex)) {
            url = Utils.getImageLink(url);
        }

        if (Utils.getTypeOfVideo(url) == VideoFragment.YOUTUBE_VIDEO) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ((TextView) findViewById(R.id.video_bar_title)).setText(node.getTitle());
        findViewById(R.id.video_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The node is marked as old even when the video can't be played; getNodeDao may hand null
        // to markNodeAsOld.
        markNodeAsOld(node, getNodeDao());
        if (url.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_cant_play_video), Toast.LENGTH_SHORT).show();
        } else {
            VideoUtils.init(DEVELOPER_KEY);
            // Type 1 picks the EXTERNAL_PLAYER mode; with any other type the factory picks the
            // fragment from the URL alone.
            if (type == 1) {
                videoFragment = VideoFragment.newInstance(url, EXTERNAL_PLAYER, this);
            } else if (type == 2) {
                videoFragment = VideoFragment.newInstance(url, LOCAL_PLAYER, this);
            } else {
                videoFragment = VideoFragment.newInstance(url, this);
            }

            if (videoFragment instanceof  YoutubeFragment) {
                String videoId = VideoUtils.getYoutubeVideoId(url);
                if (TextUtils.isEmpty(videoId)) {
                    Toast.makeText(this, getString(R.string.error_cant_play_video), Toast.LENGTH_SHORT).show();
                } else {
                    showVideoFragment();
                }
            } else {
                showVideoFragment();
            }
        }
    }

    private void showVideoFragment() {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.video_container, videoFragment);
            ft.commit();
        } catch (Exception e) {
            // If the transaction fails, the URL is handed to VideoUtils.openYouTubeViaIntent as a
            // fallback.
            VideoUtils.openYouTubeViaIntent(this, url);
        }
    }

    public NodeDao getNodeDao() {
        NodeDao nodeDao = null;
        try {
            // Any exception from the helper is caught, and null is returned in its place.
            nodeDao = getHelper().getNodeDao();
        } catch (Exception e) {
        }
        return nodeDao;
    }

    protected DatabaseHelper getHelper() {
        return new DatabaseHelper(this);
    }

}
