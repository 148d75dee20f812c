package dk.daltario.stp.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import dk.daltario.stp.video.fragment.VideoFragment;

import java.util.List;
import java.util.Locale;

/**
 * Video helpers: the YouTube player key, which player a link needs (the VideoFragment type
 * codes), the YouTube video id of a link, and handing a link to other apps.
 */
public final class VideoUtils {

    /**
     * Null until init runs; getKey returns whatever init last stored.
     */
    private static String key;

    private VideoUtils() {
    }

    /**
     * Keeps the key the YouTube player is initialised with.
     */
    public static void init(String youtubeKey) {
        key = youtubeKey;
    }

    public static String getKey() {
        return key;
    }

    /**
     * VideoFragment.YOUTUBE_VIDEO for a YouTube link; LOCAL_VIDEO for what MediaPlayer opens (a
     * file path, or a file, content, http(s) or rtsp address); CUSTOM_VIDEO for any other scheme;
     * UNSUPPORTED_VIDEO for an empty link.
     */
    public static int getTypeOfVideo(String url) {
        // Checked before parsing, because an empty link has no scheme and would otherwise count as
        // local.
        if (TextUtils.isEmpty(url)) {
            return VideoFragment.UNSUPPORTED_VIDEO;
        }
        // YouTube links are matched before the scheme test, because their http(s) scheme would
        // otherwise make them LOCAL_VIDEO.
        if (isYoutubeLink(url)) {
            return VideoFragment.YOUTUBE_VIDEO;
        }
        String scheme = Uri.parse(url).getScheme();
        // A bare path such as /sdcard/a.mp4 has no scheme and is treated as a local file.
        if (scheme == null) {
            return VideoFragment.LOCAL_VIDEO;
        }
        // Schemes are compared lower-cased, so HTTP and http match.
        scheme = scheme.toLowerCase(Locale.US);
        if (scheme.equals("file") || scheme.equals("content") || scheme.equals("android.resource")
                || scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp")) {
            return VideoFragment.LOCAL_VIDEO;
        }
        return VideoFragment.CUSTOM_VIDEO;
    }

    /**
     * The video id of a YouTube link (youtu.be/ID, youtube.com/watch?v=ID, /embed/ID, /v/ID,
     * /shorts/ID), or "" when the link has none.
     */
    public static String getYoutubeVideoId(String url) {
        if (!isYoutubeLink(url)) {
            return "";
        }
        // Parsed with the same http default as isYoutubeLink, so the host that passed there is
        // present here.
        Uri uri = youtubeUri(url);
        List<String> segments = uri.getPathSegments();
        if (uri.getHost().toLowerCase(Locale.US).equals("youtu.be")) {
            // Short links carry the id as the first path segment; with no segment the result is
            // "".
            return segments.isEmpty() ? "" : segments.get(0);
        }
        // On the longer hosts, a v query parameter takes precedence over any path form.
        String id = uri.getQueryParameter("v");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        if (segments.size() >= 2) {
            String first = segments.get(0);
            // Only these prefixes count; any other two-segment path falls through to "".
            if (first.equals("embed") || first.equals("v") || first.equals("shorts")) {
                return segments.get(1);
            }
        }
        return "";
    }

    /**
     * Opens the link in whichever app handles it.
     */
    public static void openYouTubeViaIntent(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Lets the user choose the app that opens the link.
     */
    public static void openYouTubeViaAvaibleApps(Context context, String url, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // createChooser shows the picker every time, even when a default app is set.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    private static boolean isYoutubeLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = youtubeUri(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        // The host must match exactly or end with a dotted suffix, so the www and m subdomains
        // match but a host that only ends in the same letters, with no dot, does not.
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com");
    }

    /**
     * The link as an address; a link written without a scheme ("www.youtube.com/...") is read as
     * http.
     */
    private static Uri youtubeUri(String url) {
        return Uri.parse(url.contains("://") ? url : "http://" + url);
    }
}
