/*
 * Shows a YouTube video in this fragment by placing a YouTubePlayerSupportFragment into
 * R.id.video_container and acting as that player's initialization and fullscreen listener.
 * newInstance or setParams must run before the view is created, because they store the URL, its
 * derived video id and the context that later calls cast to FragmentActivity and Activity.
 * onCreateView inflates the layout and starts player setup. On success the player is kept in
 * ytPlayer and the video is loaded. On failure the user gets either a recovery dialog or a way to
 * open the URL in another app.
 */
package dk.daltario.stp.video.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import dk.daltario.stp.video.R;
import dk.daltario.stp.video.VideoUtils;

public class YoutubeFragment extends VideoFragment implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {

	public final static String TAG = YoutubeFragment.class.getSimpleName();
	private String videoId;
	private String url;
	private Context context;
	private YouTubePlayer ytPlayer;

	public static YoutubeFragment newInstance(String url, Context context) {
		YoutubeFragment fragment = new YoutubeFragment();
		fragment.setParams(url, context);
		return fragment;
	}

	public void setParams(String url, Context context) {
		// The id is derived from the URL by VideoUtils, while the raw URL is kept for the fallback
		// in onInitializationFailure.
		this.videoId = VideoUtils.getYoutubeVideoId(url);
		this.context = context;
		this.url = url;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_youtube, null);
		addYouTubeVideo();
		return root;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void addYouTubeVideo() {
		try {
			YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
			// Initialization is requested before the transaction commits; the result arrives later
			// through onInitializationSuccess or onInitializationFailure on this fragment.
			playerFragment.initialize(VideoUtils.getKey(), this);
			((FragmentActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.video_container, playerFragment).commit();
		} catch (Exception e) {

		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// Recoverable errors show the library's dialog with request code 1, and every other error
		// hands the URL to VideoUtils with a chooser title.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog((Activity) context, 1).show();
		} else {
			VideoUtils.openYouTubeViaAvaibleApps(context, url, "Choose application");
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		try {
			// The player is stored so that onFullscreen can query and resume it later.
			ytPlayer = player;
			player.setPlayerStateChangeListener(new VideoListener());
			player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
			player.setOnFullscreenListener(this);

			// Only a fresh player loads videoId; a restored player keeps the state it had.
			if (!wasRestored) {
				player.loadVideo(videoId);
			}
		} catch (Exception e) {
			Log.e(TAG, "error in youtube: " + e.toString());
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		// If the player was playing before we came here - continue playing!
		if (ytPlayer != null && ytPlayer.isPlaying()) {
			// The playing state is checked at the moment of the callback, but play() runs 500 ms
			// later on a new Handler.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						ytPlayer.play();
					} catch (Exception e) {
					}
				}
			}, 500);
		}

	}

	/**
	 * Only onError acts, logging the reason; all other state changes are ignored.
	 */
	private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {
		@Override
		public void onLoaded(String vid) {
		}

		@Override
		public void onVideoEnded() {
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {
			Log.d(TAG, "youtube error: " + errorReason);
		}

		@Override
		public void onVideoStarted() {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onLoading() {
		}
	}
}
