/*
 * Static helpers used across the app. They classify a Node's source and file type, build media
 * URLs from the server URL in Settings, and check connectivity. They also resolve content URIs to
 * file paths, turn phone numbers and bare domains in text into HTML anchors, translate between
 * icon names and numeric icon ids, and start an email chooser or check for an installed package.
 * The static fields are read once when the class loads, through
 * DialogNetApplication.getInstance(), so the application must exist before any member here is
 * touched. getIconId and getIconName are inverses over the same name and id pairs.
 */
package dk.daltario.dialognet.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.stp.video.VideoUtils;
import dk.daltario.stp.video.fragment.VideoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Read from string resources when the class loads, so DialogNetApplication.getInstance() must
     * already return the running application at that moment.
     */
    public static final String BASE_PUSH_URL = DialogNetApplication.getInstance().getString(R.string.push_service_url);
    public static final String HTTP_API = "/httpapirequest";
    public static final String HTTP_ACTION_API = "/createEditDeleteData";
    public static final String PUSH_DEVICE = "/device";

    public static final String PUSH_DEVICE_ID = "pushDeviceId";
    public static final String REMEMBER_ME = "remember_me";
    public static final String READ_ITEMS = "read_items";

    public static final String REQUEST_MEDIA = "request=media";
    /**
     * The external storage root, a slash, then the storage_directory resource. The folder itself
     * is only created on disk by getStorageDirectory.
     */
    private static String storageDirectory = Environment.getExternalStorageDirectory()+"/"
            +DialogNetApplication.getInstance().getString(R.string.storage_directory);

    /**
     * Falls back to the additional source when the main source is null or empty. String.matches
     * anchors the pattern at both ends, so the whole source must be digits: "123" passes, while
     * "123,456" and "" do not.
     */
    public static boolean isIdFile(Node node){
        String source = TextUtils.isEmpty(node.getSource())? node.getAdditionalSource() : node.getSource();
        String pattern = "[0-9]+";
        return source.matches(pattern);
    }

    /**
     * Compares the node's file type case-insensitively against doc, docx, xls and xlsx, so "DOCX"
     * counts and "pdf" does not.
     */
    public static boolean isMsOfficeDocument(Node node){
        String fileType = node.getFileType();
        if(fileType.equalsIgnoreCase("doc")
                || fileType.equalsIgnoreCase("docx")
                || fileType.equalsIgnoreCase("xls")
                || fileType.equalsIgnoreCase("xlsx")){
            return true;
        }else {
            return false;
        }

    }

    /**
     * Treats a URL without a detectable extension as an office document too.
     */
    public static boolean isMsOfficeDocument(String url){
        final String fileType = TextUtils.isEmpty(url)  ? "" : MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(fileType) || (fileType.equalsIgnoreCase("doc")
                || fileType.equalsIgnoreCase("docx")
                || fileType.equalsIgnoreCase("xls")
                || fileType.equalsIgnoreCase("xlsx"));
    }

    /**
     * Check network connection.
     * @return true if has connection and false otherwise.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                DialogNetApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and the null check turns that
        // into false. A network that exists but is still connecting also gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null
                && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Get file path at the server by ID file.
     * @param id ID file.
     * @param size size image file.
     * @return file path.
     */
    public static String getThumbLink(String id, int size) {
        // Example: id "42" and size 200 give the server URL followed by
        // "/httpapirequest?request=media&id=42&width=200". The server URL from Settings is used
        // exactly as stored.
        return Settings.getServerUrl() + HTTP_API + "?request=media&id=" + id
                + "&width=" + String.valueOf(size);
    }

    public static String getImageLink(String id){
        // No width is sent, so the media request carries only the id.
        return Settings.getServerUrl()+"httpapirequest?request=media&id="+id;
    }

    public static List<String> getItemsArray(String values){
        List<String> items;
        try{
            // Splits on commas, so "1,2,3" gives [1, 2, 3], and split drops trailing empty pieces,
            // so "a,b," gives [a, b]. A null input makes split throw, which is caught and turned
            // into an empty list. Copying into an ArrayList makes the result resizable, unlike the
            // fixed-size list from Arrays.asList.
            items = new ArrayList<>(Arrays.asList(values.split(",")));
        } catch (NullPointerException e){
            items = new ArrayList<>();
        }
        return items;
    }

    public static String getStorageDirectory() {
        File file = new File(storageDirectory);
        // Returns the app folder if it already exists or if mkdir creates it; otherwise it falls
        // back to the external storage root. mkdir creates only the last folder, so it fails when
        // a parent folder is missing.
        return file.isDirectory() ? storageDirectory :
                new File(storageDirectory).mkdir() ? storageDirectory
                        : Environment.getExternalStorageDirectory().toString();

    }

    public static int getTypeOfVideo(String videoFileName) {
        // Null or empty names get VideoFragment.UNSUPPORTED_VIDEO without calling VideoUtils.
        if (videoFileName != null && !videoFileName.isEmpty()) {

            return VideoUtils.getTypeOfVideo(videoFileName);

        } else {

            // unknown video type
            return VideoFragment.UNSUPPORTED_VIDEO;

        }

    }

    /**
     * Queries the content resolver for the DATA column of the URI. With no cursor the URI's own
     * path is used; a null column value falls back to the last path segment; any exception along
     * the way yields an empty string. The cursor is closed in finally on every path.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {

        String filePath;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Video.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                filePath = contentUri.getPath();
            } else {
                int column_index;
                // The MIME type picks the image or the video DATA column. A null type makes
                // contains throw, which lands in the catch and returns "".
                if (context.getContentResolver().getType(contentUri).contains("image")) {
                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                } else {
                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                }
                // On an empty cursor getString throws, and the catch turns that into an empty
                // string.
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
                if (filePath == null) {
                    filePath = contentUri.getLastPathSegment();
                }
            }
        } catch (Exception e) {
            filePath = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    public static String linkPhones(String sbody) {
        // Null or empty text is returned unchanged.
        if (!TextUtils.isEmpty(sbody)) {
            // Matches either exactly eight digits with whitespace on both sides, or four two-digit
            // groups joined by hyphens such as "12-34-56-78". In the first form the surrounding
            // whitespace is part of the match, so " 12345678 " ends up, spaces included, both in
            // the tel: href and in the anchor text.
            String stringPattern = "(\\s[0-9]{8}\\s)|([0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})";
            Pattern ptn = Pattern.compile(stringPattern);
            Matcher matcher = ptn.matcher(sbody);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                final String number = matcher.group();
                final String clickableNumber = "<a href=\"tel:" + number + "\">" + number + "</a>";
                // appendReplacement copies the text since the previous match and then the anchor;
                // appendTail after the loop adds the remainder. The anchor is read as a
                // replacement string where $ and backslash are special, and matched digits and
                // hyphens contain neither.
                matcher.appendReplacement(sb, clickableNumber);
            }
            matcher.appendTail(sb);
            sbody = sb.toString();
        }
        return sbody;
    }

    private String fixLinks(String sbody) {
        // The final character class keeps trailing punctuation such as a period or comma out of
        // the link, and $0 in the replacement is the whole match.
        String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        return sbody.replaceAll(regex, "<a href=\"$0\">$0</a>");
    }

    public static String linkUrls(String sbody) {
        String stringPattern = "";
        // Unlike linkPhones, null or empty input returns an empty string rather than the input
        // itself.
        if(TextUtils.isEmpty(sbody)){
            return "";
        }
        stringPattern = "[a-zA-Z0-9\\-\\.]+\\.(com|org|net|mil|edu|COM|ORG|NET|MIL|EDU)";

        Pattern ptn = Pattern.compile(stringPattern);
        Matcher matcher = ptn.matcher(sbody);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String url = matcher.group();
            String clickableUrl = "<a href=\"" + url + "\">" + url + "</a>";
            matcher.appendReplacement(sb, clickableUrl);
        }
        matcher.appendTail(sb);
        sbody = sb.toString();

        return sbody;
    }

    public static boolean isNodeAlbum(Node node) {

        boolean isAlbum;

        // Here the additional source takes precedence and the main source is the fallback, the
        // reverse of isIdFile. A comma anywhere marks an album, so "12,34" is an album and "12" is
        // not.
        String resource = TextUtils.isEmpty(node.getAdditionalSource()) ? node.getSource() : node.getAdditionalSource();

        if (resource != null && resource.contains(",")) {
            isAlbum = true;
        } else {
            isAlbum = false;
        }

        return isAlbum;

    }

    /**
     * Maps an icon name to its numeric icon id; 0 if the name is unknown.
     */
    public static int getIconId(String iconName){
        // Unknown names leave the result at 0. Each name here maps to an id that getIconName maps
        // back to the same name.
        int iconId = 0;
        switch (iconName){
            case "noicon" : iconId = 3936;
                break;
            case "alert" : iconId = 12403;
                break;
            case "bus" : iconId = 12404;
                break;
            case "cake" : iconId = 12405;
                break;
            case "calendar" : iconId = 12406;
                break;
            case "car" : iconId = 12407;
                break;
            case "church" : iconId = 12408;
                break;
            case "easter" : iconId = 12409;
                break;
            case "flag" : iconId = 12410;
                break;
            case "happy" : iconId = 12411;
                break;
            case "laugh" : iconId = 12412;
                break;
            case "map" : iconId = 12413;
                break;
            case "meeting" : iconId = 12414;
                break;
            case "music" : iconId = 12415;
                break;
            case "sad" : iconId = 12417;
                break;
            case "study" : iconId = 12418;
                break;
            case "study2" : iconId = 12419;
                break;
            case "tree" : iconId = 12420;
                break;
            case "dance" : iconId = 28549;
                break;
            case "music_library_icon" : iconId = 28550;
                break;
            case "sun_icon" : iconId = 28551;
                break;
            case "moon" : iconId = 28552;
                break;
            case "present" : iconId = 28553;
                break;
            case "gymnastic" : iconId = 28554;
                break;
            case "party" : iconId = 28555;
                break;
            case "cards" : iconId = 28556;
                break;
            case "coffee" : iconId = 28557;
                break;
            case "speech" : iconId = 28558;
                break;
            case "violin" : iconId = 28559;
                break;
            case "trumpet" : iconId = 28560;
                break;
            case "guitar" : iconId = 28561;
                break;
            case "heart" : iconId = 28562;
                break;
        }
        return iconId;
    }

    /**
     * Maps a numeric icon id back to its icon name; null if the id is unknown.
     */
    public static String getIconName(int iconId){
        // Unknown ids leave the result null. The id list matches getIconId case for case.
        String iconName = null;
        switch (iconId){
            case 3936 : iconName = "noicon";
                break;
            case 12403 : iconName = "alert";
                break;
            case 12404 : iconName = "bus";
                break;
            case 12405 : iconName = "cake";
                break;
            case 12406 : iconName = "calendar";
                break;
            case 12407 : iconName = "car";
                break;
            case 12408 : iconName = "church";
                break;
            case 12409 : iconName = "easter";
                break;
            case 12410 : iconName = "flag";
                break;
            case 12411 : iconName = "happy";
                break;
            case 12412 : iconName = "laugh";
                break;
            case 12413 : iconName = "map";
                break;
            case 12414 : iconName = "meeting";
                break;
            case 12415 : iconName = "music";
                break;
            case 12417 : iconName = "sad";
                break;
            case 12418 : iconName = "study";
                break;
            case 12419 : iconName = "study2";
                break;
            case 12420 : iconName = "tree";
                break;
            case 28549 : iconName = "dance";
                break;
            case 28550 : iconName = "music_library_icon";
                break;
            case 28551 : iconName = "sun_icon";
                break;
            case 28552 : iconName = "moon";
                break;
            case 28553 : iconName = "present";
                break;
            case 28554 : iconName = "gymnastic";
                break;
            case 28555 : iconName = "party";
                break;
            case 28556 : iconName = "cards";
                break;
            case 28557 : iconName = "coffee";
                break;
            case 28558 : iconName = "speech";
                break;
            case 28559 : iconName = "violin";
                break;
            case 28560 : iconName = "trumpet";
                break;
            case 28561 : iconName = "guitar";
                break;
            case 28562 : iconName = "heart";
                break;
        }
        return iconName;
    }

    public static void sendEmail(FragmentActivity context, String messageType,  String messageEmail, String messageTitle, String messageText, Uri messageFilePath) {

        // ACTION_SEND with the given MIME type, a single recipient, a subject and a body. The
        // stream extra is added only when an attachment URI is given.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType(messageType);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{messageEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageTitle);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);


        if (messageFilePath != null) {

            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, messageFilePath);

        }

        try {

            // Wrapping the intent in a chooser titled with the select string makes the user pick a
            // client. If no activity can handle it, ActivityNotFoundException is caught and a
            // short error toast is shown instead.
            context.startActivity(Intent.createChooser(emailIntent,  context.getResources().getString(R.string.select)));

        } catch (ActivityNotFoundException ex) {

            Toast.makeText(context,  context.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();

        }


    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // The returned info is discarded; only whether the lookup throws NameNotFoundException
            // decides the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
