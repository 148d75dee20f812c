/*
 * Sends the app's network requests through Retrofit to two servers: a main server reached through
 * restCompressAdapter and restAdapter, and a push server reached through restPushAdapter. Each
 * public static method picks an adapter, builds an ApiService proxy from it and makes one
 * asynchronous call, and the result or error comes back through the caller's Callback. Main-server
 * calls carry API_VERSION in the stp_api_version header and a RequestType value in the request
 * query parameter, and JSON replies are parsed with the shared gson instance. Several methods read
 * the id of User.getCurrent(), so they must run only while a current user exists.
 */
package dk.daltario.dialognet.server;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.parser.DateDeserializer;
import dk.daltario.dialognet.server.response.ActionResponse;
import dk.daltario.dialognet.server.response.GeneralResponse;
import dk.daltario.dialognet.server.response.PushResponse;
import dk.daltario.dialognet.ui.activity.BaseActivity;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.Settings;
import dk.daltario.dialognet.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Holds only static state and static methods; all adapters are built once, when the class is first
 * initialised.
 */
public final class RequestApi {

    /**
     * Shared by all three adapters, so every Date field in a reply is parsed by DateDeserializer;
     * it must stay declared above the adapters because static initialisers run in textual order
     * and the adapters read it while being built.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

    /**
     * Each call returns a new client with 100-second read and connect timeouts, so the two
     * main-server adapters do not share a client instance.
     */
    private static OkHttpClient getOkHttpClient() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setReadTimeout(100, TimeUnit.SECONDS);
        mOkHttpClient.setConnectTimeout(100, TimeUnit.SECONDS);
        return mOkHttpClient;
    }

    /**
     * Built with the same endpoint, log level, client settings and converter as restAdapter; only
     * the requestData overloads use this one. The server URL is read once, at class
     * initialisation, so a later change in Settings does not reach this adapter.
     */
    private static RestAdapter restCompressAdapter = new RestAdapter.Builder()
            .setEndpoint(Settings.getServerUrl())
            .setLogLevel(RestAdapter.LogLevel.HEADERS)
            .setClient(new OkClient(getOkHttpClient()))
            .setConverter(new GsonConverter(gson))
            .build();

    /**
     * Used by every main-server call other than requestData; like the adapter above, it fixes the
     * endpoint when the class loads and logs request and response headers.
     */
    private static RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(Settings.getServerUrl())
            .setLogLevel(RestAdapter.LogLevel.HEADERS)
            .setClient(new OkClient(getOkHttpClient()))
            .setConverter(new GsonConverter(gson))
            .build();

    /**
     * Points at the push server, with Retrofit's default client and log level instead of the
     * 100-second timeouts; only registerDevice and unregisterDevice use it.
     */
    private static RestAdapter restPushAdapter = new RestAdapter.Builder()
            .setEndpoint(Utils.BASE_PUSH_URL)
            .setConverter(new GsonConverter(gson))
            .build();

    /**
     * Sent as the stp_api_version header on every main-server call, and never on the push calls.
     */
    public static final String API_VERSION = "1.1.0";

    public interface RequestHeaders {
        public static final String API_VERSION = "stp_api_version";
    }

    /**
     * Values sent in the request query parameter to tell the main server which operation to
     * perform on the shared endpoint.
     */
    public interface RequestType {
        public static final String DATA = "data";
        public static final String CREATE = "create";
        public static final String EDIT = "edit";
        public static final String DELETE = "delete";
        public static final String VISITOR = "visitor";
        public static final String HOME = "home";
        public static final String MEDIA = "media";
        public static final String LOGIN = "login";
        public static final String HISTORY = "vhistory";
        public static final String SET_READ = "setread";
        public static final String ROOT = "root";
    }

    /**
     * Wire names of the query, form and multipart fields; for example OWNER_ID makes the user id
     * travel as fldUserWeb, and TOKEN doubles as the path placeholder in unregisterDevice.
     */
    private interface RequestParameters {
        String REQUEST_TYPE = "request";
        String OWNER_ID = "fldUserWeb";
        String DATE_TIME = "dateTime";
        String TOKEN = "token";

        String ID = "id";
        String EXTRA = "requestExtra";
        String NAME = "name";
        String PARENT_ID = "parentId";

        String FLD_NAME = "fldName";
        String TITLE = "fldTitle";
        String TYPE = "type";
        String OWNER_NAME = "fldOwner";

        String HIDE = "hide";

        String START_DATE = "fldDate";
        String END_DATE = "fldDate1";
        String TEXT = "fldText";

        String SUBSCRIPTION = "fldSubscription";
        String ICON = "fldIcon";
        String CALENDAR_ICON = "fldCalendarIcon";
        String COLOR = "fldColor";
        String IMPORTANCE = "fldImportance";
        String REPEAT_PERIOD = "fldRepeatedness";

        String HOME = "home";
        String IMAGE = "fldImage";
        String PERSON_KEY = "personkey";
        String HIDE_START_DATE = "fldTime";
        String HIDE_END_DATE = "fldTime1";

        String USER_ID = "userId";
        String COMMENT_IDS = "contentIds";
        String COMMENTS = "fldComments";

        String ROOT = "root";
    }

    /**
     * Retrofit turns each annotated method into an HTTP call; because every method returns void
     * and takes a Callback, calls run asynchronously and report through that callback.
     */
    private interface ApiService {
        /**
         * GET /httpapirequest with request, fldUserWeb and home, used by the first requestData
         * overload for a full fetch.
         */
        @GET("/httpapirequest")
        void getData(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.OWNER_ID) String ownerId,
                @Query(RequestParameters.HOME) String homeId,
                Callback<GeneralResponse<Node>> callback);

        @GET("/httpapirequest")
        void data(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.OWNER_ID) String ownerId,
                @Query(RequestParameters.DATE_TIME) String dateTime,
                Callback<GeneralResponse<Node>> callback);

        /**
         * Same as getData plus dateTime, so the server can restrict the reply to a given time.
         */
        @GET("/httpapirequest")
        void getDataWithTime(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.OWNER_ID) String ownerId,
                @Query(RequestParameters.HOME) String homeId,
                @Query(RequestParameters.DATE_TIME) String dateTime,
                Callback<GeneralResponse<Node>> callback);

        /**
         * Sends only the request type and user id, with no home or time filter.
         */
        @GET("/httpapirequest")
        void getShortData(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.OWNER_ID) String ownerId,
                Callback<GeneralResponse<Node>> callback);

        /**
         * Passes the department id in the root query field rather than in home.
         */
        @GET("/httpapirequest")
        void getLocationsForDepartment(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.OWNER_ID) String ownerId,
                @Query(RequestParameters.ROOT) String departmentId,
                Callback<GeneralResponse<Node>> callback);

        /**
         * Multipart create: the new node is placed under parentId, and fldImage is a file part
         * that may be null when there is no image.
         */
        @Multipart
        @POST("/createEditDeleteData")
        void addNode(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Part(RequestParameters.PARENT_ID) String departmentId,
                @Part(RequestParameters.NAME) String name,
                @Part(RequestParameters.FLD_NAME) String fldName,
                @Part(RequestParameters.TITLE) String title,
                @Part(RequestParameters.HIDE) String hide,
                @Part(RequestParameters.TEXT) String text,
                @Part(RequestParameters.START_DATE) String startDate,
                @Part(RequestParameters.END_DATE) String endDate,
                @Part(RequestParameters.REPEAT_PERIOD) String repeat,
                @Part(RequestParameters.OWNER_ID) String ownerId,
                @Part(RequestParameters.OWNER_NAME) String ownerName,
                @Part(RequestParameters.TYPE) String mType,
                @Part(RequestParameters.SUBSCRIPTION) String subscription,
                @Part(RequestParameters.ICON) String icon,
                @Part(RequestParameters.CALENDAR_ICON) String calendarIcon,
                @Part(RequestParameters.COLOR) String color,
                @Part(RequestParameters.IMPORTANCE) String importance,
                @Part(RequestParameters.IMAGE) TypedFile photo,
                @Part(RequestParameters.HIDE_START_DATE) String hideStart,
                @Part(RequestParameters.HIDE_END_DATE) String hideEnd,
                @Part(RequestParameters.COMMENTS) String comments,
                Callback<? extends ActionResponse> callback);

        /**
         * Same fields as addNode, except that the target is given by id instead of parentId.
         */
        @Multipart
        @POST("/createEditDeleteData")
        void editNode(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Part(RequestParameters.ID) String nodeId,
                @Part(RequestParameters.NAME) String name,
                @Part(RequestParameters.FLD_NAME) String fldName,
                @Part(RequestParameters.TITLE) String title,
                @Part(RequestParameters.HIDE) String hide,
                @Part(RequestParameters.TEXT) String text,
                @Part(RequestParameters.START_DATE) String startDate,
                @Part(RequestParameters.END_DATE) String endDate,
                @Part(RequestParameters.REPEAT_PERIOD) String repeat,
                @Part(RequestParameters.OWNER_ID) String ownerId,
                @Part(RequestParameters.OWNER_NAME) String ownerName,
                @Part(RequestParameters.TYPE) String mType,
                @Part(RequestParameters.SUBSCRIPTION) String subscription,
                @Part(RequestParameters.ICON) String icon,
                @Part(RequestParameters.CALENDAR_ICON) String calendarIcon,
                @Part(RequestParameters.COLOR) String color,
                @Part(RequestParameters.IMPORTANCE) String importance,
                @Part(RequestParameters.IMAGE) TypedFile photo,
                @Part(RequestParameters.HIDE_START_DATE) String hideStart,
                @Part(RequestParameters.HIDE_END_DATE) String hideEnd,
                @Part(RequestParameters.COMMENTS) String comments,
                Callback<? extends ActionResponse> callback);

        /**
         * Same as editNode, except that fldImage is a String part, which lets updateNode send an
         * empty text value when the node has no image.
         */
        @Multipart
        @POST("/createEditDeleteData")
        void editNodeWithEmptyFile(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Part(RequestParameters.ID) String nodeId,
                @Part(RequestParameters.NAME) String name,
                @Part(RequestParameters.FLD_NAME) String fldName,
                @Part(RequestParameters.TITLE) String title,
                @Part(RequestParameters.HIDE) String hide,
                @Part(RequestParameters.TEXT) String text,
                @Part(RequestParameters.START_DATE) String startDate,
                @Part(RequestParameters.END_DATE) String endDate,
                @Part(RequestParameters.REPEAT_PERIOD) String repeat,
                @Part(RequestParameters.OWNER_ID) String ownerId,
                @Part(RequestParameters.OWNER_NAME) String ownerName,
                @Part(RequestParameters.TYPE) String mType,
                @Part(RequestParameters.SUBSCRIPTION) String subscription,
                @Part(RequestParameters.ICON) String icon,
                @Part(RequestParameters.CALENDAR_ICON) String calendarIcon,
                @Part(RequestParameters.COLOR) String color,
                @Part(RequestParameters.IMPORTANCE) String importance,
                @Part(RequestParameters.IMAGE) String photo,
                @Part(RequestParameters.HIDE_START_DATE) String hideStart,
                @Part(RequestParameters.HIDE_END_DATE) String hideEnd,
                @Part(RequestParameters.COMMENTS) String comments,
                Callback<? extends ActionResponse> callback);

        /**
         * Multipart call with the user id and the caller's contentIds string, used by markRead.
         */
        @Multipart
        @POST("/createEditDeleteData")
        void markRead(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Part(RequestParameters.USER_ID) String userId,
                @Part(RequestParameters.COMMENT_IDS) String commentIds,
                Callback<? extends ActionResponse> callback);

        /**
         * Form-encoded login; the reply is parsed as a GeneralResponse of User.
         */
        @FormUrlEncoded
        @POST("/httpapirequest")
        void login(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Field("username") String username,
                @Field("password") String password,
                Callback<GeneralResponse<User>> callback);

        /**
         * Form-encoded delete that sends the record id together with the owner id.
         */
        @FormUrlEncoded
        @POST("/createEditDeleteData")
        void removeNode(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Field(RequestParameters.ID) String recordId,
                @Field(RequestParameters.OWNER_ID) String ownerId,
                Callback<? extends ActionResponse> callback);

        /**
         * POST to the push server; Gson serialises the BundleObject as the JSON body, and
         * personkey carries the user id.
         */
        @POST("/device")
        void registerDevice(@Header("Content-Type") String headerContentType,
                @Query(RequestParameters.PERSON_KEY) String personKey,
                @Body BaseActivity.BundleObject requestObject,
                Callback<PushResponse> callback);

        /**
         * The token is substituted into the URL path, for example token abc gives /device/abc.
         */
        @DELETE("/device/{" + RequestParameters.TOKEN + "}")
        void unregisterDevice(@Path(RequestParameters.TOKEN) String token,
                @Header("Content-Type") String headerContentType,
                @Query(RequestParameters.PERSON_KEY) String personKey,
                Callback<String> callback);

        /**
         * GET on /createEditDeleteData with request=vhistory; the reply is parsed as a
         * GeneralResponse of PushItem.
         */
        @GET("/createEditDeleteData")
        void history(@Header(RequestHeaders.API_VERSION) String apiVersion,
                @Query(RequestParameters.REQUEST_TYPE) String type,
                @Query(RequestParameters.USER_ID) String userId,
                Callback<GeneralResponse<PushItem>> callback);
    }

    /**
     * Full data fetch for one department; the long id is sent as its decimal string, so 42 becomes
     * "42".
     */
    public static void requestData(long departmentId, Callback<GeneralResponse<Node>> callback) {
        String userId = String.valueOf(User.getCurrent().getId());

        ApiService apiService = restCompressAdapter.create(ApiService.class);
        apiService.getData(API_VERSION, RequestType.DATA, userId, String.valueOf(departmentId),
                callback);
    }

    /**
     * Incremental fetch: updateDate is formatted as a four-digit year, two-digit month and day, a
     * literal T and 24-hour hours, minutes and seconds, with no zone or milliseconds, then sent as
     * dateTime.
     */
    public static void requestData(long departmentId, Date updateDate,
                                   Callback<GeneralResponse<Node>> callback) {
        String userId = String.valueOf(User.getCurrent().getId());

        ApiService apiService = restCompressAdapter.create(ApiService.class);
        apiService.getDataWithTime(API_VERSION, RequestType.DATA, userId,
                String.valueOf(departmentId),
                DateUtils.convertDate(updateDate, "yyyy-MM-dd'T'HH:mm:ss"),
                callback);
    }

    /**
     * The caller chooses the request type, and no home or date is sent.
     */
    public static void requestData(String type, Callback<GeneralResponse<Node>> callback) {
        String userId = String.valueOf(User.getCurrent().getId());

        ApiService apiService = restCompressAdapter.create(ApiService.class);
        apiService.getShortData(API_VERSION, type, userId, callback);
    }

    /**
     * Always sends RequestType.HOME as the request type, and the department id goes in the root
     * field.
     */
    public static void requestLocationsForDepartment(long departmentId,
                                               Callback<GeneralResponse<Node>> callback) {
        String userId = String.valueOf(User.getCurrent().getId());

        ApiService apiService = restAdapter.create(ApiService.class);
        apiService.getLocationsForDepartment(API_VERSION, RequestType.HOME, userId, String.valueOf(departmentId),
                callback);
    }

    /**
     * Needs no current user, because the credentials themselves identify the account.
     */
    public static void login(String username, String password, Callback<GeneralResponse<User>> callback) {
        ApiService apiService = restAdapter.create(ApiService.class);
        apiService.login(API_VERSION, RequestType.LOGIN, username, password, callback);
    }

    /**
     * Chooses between create and edit by comparing type with "create" exactly; any other value,
     * including "edit", takes the edit path and is sent unchanged as the request type, and a null
     * type throws a NullPointerException here. The name, fldName and fldTitle parts all get the
     * title when it is non-empty and the name otherwise, so a blank title with name Room sends
     * Room three times. An empty repeatedness becomes "none".
     */
    public static void updateNode(Node node, String type, String userId, String userName,
            Callback<ActionResponse> callback) {
        ApiService apiService = restAdapter.create(ApiService.class);

        // Create path: the node goes under its parent id, and any non-empty image string is
        // treated as a local file path.
        if (type.equals(RequestType.CREATE)) {
            File file = null;

            if (!TextUtils.isEmpty(node.getImage())) {
                file = new File(node.getImage());
            }

            // Boolean flags go out as "1" or "0", but the two hide-time flags are inverted:
            // isHideStartTime true sends fldTime "0", so "1" means the time is shown. Any image
            // file is sent with the media type image/png, whatever its real format.
            apiService.addNode(RequestApi.API_VERSION, type,
                    String.valueOf(node.getParentId()),
                    !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                    !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                    !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                    node.getHide() ? "1" : "0", node.getText(),
                    DateUtils.convertDate(node.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                    DateUtils.convertDate(node.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                    TextUtils.isEmpty(node.getRepeatedness()) ? "none" : node.getRepeatedness(), userId,
                    userName,
                    node.getType(),
                    node.getSubscription(), node.getIcon(), node.getCalendarIconNew(),
                    node.getColorToSend(), node.isImportant() ? "1" : "0",
                    file == null ? null : new TypedFile("image/png", file),
                    node.isHideStartTime() ? "0" : "1", node.isHideEndTime() ? "0" : "1",
                    node.isCommentable() ? "1" : "0",
                    callback);
        } else {
            // Edit path without an image: it goes through editNodeWithEmptyFile, which sends
            // fldImage as an empty string.
            if (TextUtils.isEmpty(node.getImage())) {

                apiService.editNodeWithEmptyFile(RequestApi.API_VERSION, type,
                        String.valueOf(node.getId()),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        node.getHide() ? "1" : "0", node.getText(),
                        DateUtils.convertDate(node.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                        DateUtils.convertDate(node.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                        TextUtils.isEmpty(node.getRepeatedness()) ? "none" : node.getRepeatedness(), userId,
                        userName,
                        node.getType(),
                        node.getSubscription(), node.getIcon(), node.getCalendarIconNew(),
                        node.getColorToSend(), node.isImportant() ? "1" : "0", "",
                        node.isHideStartTime() ? "0" : "1", node.isHideEndTime() ? "0" : "1",
                        node.isCommentable() ? "1" : "0",
                        callback);
            } else {

                // Stays null for a numeric image value, so editNode then gets a null photo.
                File file = null;

                // A purely numeric image value is not a local file, so nothing is uploaded
                if (!node.getImage().matches("[0-9]+")) {
                    file = new File(node.getImage());
                }

                // Edit with an image: only a non-numeric value, read as a local path, is attached
                // as an image/png file; the other fields are encoded exactly as on the create
                // path.
                apiService.editNode(RequestApi.API_VERSION, type,
                        String.valueOf(node.getId()),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        !TextUtils.isEmpty(node.getTitle()) ? node.getTitle() : node.getName(),
                        node.getHide() ? "1" : "0", node.getText(),
                        DateUtils.convertDate(node.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                        DateUtils.convertDate(node.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss"),
                        TextUtils.isEmpty(node.getRepeatedness()) ? "none" : node.getRepeatedness(), userId,
                        userName,
                        node.getType(),
                        node.getSubscription(), node.getIcon(), node.getCalendarIconNew(),
                        node.getColorToSend(), node.isImportant() ? "1" : "0",
                        file == null ? null : new TypedFile("image/png", file),
                        node.isHideStartTime() ? "0" : "1", node.isHideEndTime() ? "0" : "1",
                        node.isCommentable() ? "1" : "0",
                        callback);
            }
        }
    }

    /**
     * commentIds is passed through unchanged, so the caller must build the string in the form the
     * server expects; the user id comes from User.getCurrent().
     */
    public static void markRead(String commentIds, Callback<ActionResponse> callback) {
        ApiService apiService = restAdapter.create(ApiService.class);
        String user = String.valueOf(User.getCurrent().getId());

        apiService.markRead(API_VERSION, RequestType.SET_READ, user, commentIds, callback);
    }

    /**
     * Uses the push adapter, so no API version header is sent; the Content-Type is set to
     * application/json to match the Gson body.
     */
    public static void registerDevice(BaseActivity.BundleObject bundleObject, String userId,
            Callback<PushResponse> callback) {
        ApiService apiService = restPushAdapter.create(ApiService.class);
        apiService.registerDevice("application/json", userId, bundleObject, callback);
    }

    /**
     * Sends the same JSON Content-Type header even though a DELETE carries no body here; the user
     * id again travels as personkey.
     */
    public static void unregisterDevice(String token, String userId, Callback<String> callback) {
        ApiService apiService = restPushAdapter.create(ApiService.class);
        apiService.unregisterDevice(token, "application/json", userId, callback);
    }

    /**
     * Unlike markRead, the owner id comes from the caller rather than from User.getCurrent().
     */
    public static void removeNode(String nodeId, String userId,
            Callback<ActionResponse> callback) {
        ApiService apiService = restAdapter.create(ApiService.class);
        apiService.removeNode(API_VERSION, RequestType.DELETE, nodeId, userId, callback);
    }

    /**
     * The history is asked for by user id, sent in the userId parameter.
     */
    public static void requestHistory(String userId,
                                      Callback<GeneralResponse<PushItem>> callback) {
        // Uses the main adapter with the 100-second timeouts; the caller supplies the id, so no
        // current user is needed.
        ApiService apiService = restAdapter.create(ApiService.class);
        apiService.history(API_VERSION, RequestType.HISTORY, userId, callback);
    }
}
