/*
 * Provides the shared behaviour of the app's data screens: it tracks which activity is in front,
 * refreshes node data and the signed-in user after a long pause, and sends create, edit and remove
 * requests for nodes. Requests go through RequestApi with Retrofit callbacks. Successful data
 * replies are merged into the local database through NodeDao, the sync time is saved in
 * Preferences, and the subclass is told through onUpdateFinished or onUpdateFailed. Replies with
 * status "-3" from the data, account and node-change requests go to handleWrongApiVersion. A
 * receiver registered in onCreate and removed in onDestroy shows incoming push messages as a
 * dialog.
 */
package dk.daltario.dialognet.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.gcm.GcmIntentService;
import dk.daltario.dialognet.gcm.GcmUtils;
import dk.daltario.dialognet.server.RequestApi;
import dk.daltario.dialognet.server.response.ActionResponse;
import dk.daltario.dialognet.server.response.GeneralResponse;
import dk.daltario.dialognet.server.response.PushResponse;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseActivity extends BaseUIActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Milliseconds (20 s) that must pass between a pause and the next resume before onResume
     * refreshes data and logs in again.
     */
    private static final int SCREEN_TIMEOUT = 20000;

    public static final String UPDATE = "execute_update";

    /**
     * Static, so a value set through setUnlockRotating applies to every activity that runs
     * declareScreenOrientation afterwards, not only the one it was set on.
     */
    private static boolean allowRotating = false;

    /**
     * Time of the last onPause of any BaseActivity; being static, switching between screens counts
     * against one shared clock. Zero means no pause has happened yet, which onResume treats as "do
     * not refresh".
     */
    private static long lastPaused = 0l;

    protected Preferences prefs = Preferences.getInstance();

    protected DialogNetApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        declareScreenOrientation();

        // Kept for setCurrentActivity and getCurrentActivity, which the callbacks use to reach
        // whichever activity is in front.
        application = (DialogNetApplication) getApplicationContext();

        IntentFilter broadcastFilter = new IntentFilter(GcmIntentService.BROADCAST_ACTION);
        // Registered for the activity's whole life; onDestroy must unregister it or the receiver
        // stays attached to a destroyed activity.
        registerReceiver(pushBroadcastReceiver, broadcastFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the application's front-activity pointer only if it still refers to this
        // instance.
        clearReferences();
        unregisterReceiver(pushBroadcastReceiver);

    }

    private BroadcastReceiver pushBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (GcmIntentService.BROADCAST_ACTION.equals(intent.getAction())) {
                // The push service puts a serializable PushItem under "pushNodeItem"; if it is
                // absent, the null item fails inside onPushMessageReceive and that exception is
                // caught there.
                PushItem item = (PushItem) intent.getExtras().getSerializable("pushNodeItem");
                onPushMessageReceive(item);
                // The message is now shown in the app, so the notification posted under
                // GcmUtils.NOTIFICATION_ID is cancelled.
                dismissNotificationFromPanel();
            }
        }
    };

    /**
     * Shows the push owner as title and the text as message in a dialog with only an OK button,
     * whose listeners do nothing; subclasses may override. Any exception from building or showing
     * the dialog is swallowed, so a bad push never ends the broadcast with a crash.
     */
    protected void onPushMessageReceive(PushItem item) {
        try {
            ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstanse(item.getOwner(), item.getText(), new ConfirmDialogFragment.ConfirmDialogListener() {

                @Override
                public void onConfirmOk() {

                }

                @Override
                public void onConfirmCancel() {

                }
            });
            confirmDialogFragment.setOnlyOkButton(true);
            confirmDialogFragment.show(getSupportFragmentManager(), "ConfirmDialogFragment");
        } catch (Exception e) { }
    }

    protected void dismissNotificationFromPanel() {
        NotificationManager nmgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nmgr.cancel(GcmUtils.NOTIFICATION_ID);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this as the front activity so callbacks started from another screen deliver
        // their results here.
        application.setCurrentActivity(this);

        // Refreshes only after a pause longer than SCREEN_TIMEOUT and never on the first resume,
        // since lastPaused is still 0. Example: paused at t=100000 and resumed at t=125000 gives
        // 25000 > 20000, so data and account are reloaded; resuming at t=110000 gives 10000 and
        // nothing happens.
        if (System.currentTimeMillis() - lastPaused > SCREEN_TIMEOUT && lastPaused > 0l) {
            if (Utils.isNetworkAvailable()) {
                updateData();
                if (User.getCurrent() != null) {
                    // The stored login and password are sent again so updateAccountCallback can
                    // replace the cached User with the server's copy.
                    login(User.getCurrent().getLogin(), User.getCurrent().getPassword(), updateAccountCallback);
                }
            }
            else {
               // Offline, the subclass is still told the "data" update finished, so it can redraw
               // from local data without any request.
               onUpdateFinished("data");
            }
        }
    }

    /**
     * Overridable hook; by default it forwards straight to RequestApi.login with the given
     * callback.
     */
    protected void login(String username, String password, retrofit.Callback<GeneralResponse<User>> callback) {
        RequestApi.login(username, password, callback);
    }

    @Override
    public void onPause() {
        super.onPause();

        clearReferences();
        // Recorded after clearReferences so the next onResume of any BaseActivity can measure how
        // long the app was away.
        lastPaused = System.currentTimeMillis();
    }

    /**
     * Portrait is forced only on phones while allowRotating is false; on tablets, or once rotation
     * is unlocked, the orientation is left unspecified for the system to choose.
     */
    public void declareScreenOrientation() {
        if (allowRotating) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else if (UiUtils.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Changes only the static flag; the orientation of this activity is not re-applied until
     * declareScreenOrientation runs again, as it does in the next onCreate.
     */
    public void setUnlockRotating(boolean unlockRotating) {
        allowRotating = unlockRotating;
    }

    @Override
    protected void updateData() {
        // An empty type selects the home-location sync in updateData(String, long).
        updateData("");
    }

    protected void updateData(String type) {
        // -1 is passed as locationId because that value is only read for the "home" type.
        updateData(type, -1);
    }

    /**
     * Dispatches a refresh by type: null or empty syncs the user's home location, "root" requests
     * root data, "home" requests the locations of department locationId. Any other type shows the
     * progress indicator but sends no request. Results arrive in the matching callback field.
     * Offline it only shows a toast and the subclass is not notified.
     */
    protected void updateData(String type, long locationId) {
        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
        else {

            showProgressDialog();
            if (type == null || type.isEmpty()) {
                Node docHome = null;
                try {
                    // getNodeDao returns null when the DAO cannot be opened; the
                    // NullPointerException is caught so docHome stays null and a full request
                    // follows.
                    docHome = getNodeDao().getNodeById(User.getCurrent().getHomeLocationId());
                } catch (NullPointerException e) {
                }

                // A home location id of 0 means no home is set, and the user is logged out instead
                // of syncing.
                if (User.getCurrent().getHomeLocationId() != 0) {
                    // The last sync time is stored per home location and user (see
                    // getKeyForUpdateTime); -1 means never synced.
                    long lastUpdated = prefs.getLong(getKeyForUpdateTime(), -1);
                    if (lastUpdated >= 0 && docHome != null) {
                        if (lastUpdated < 0) {
                            RequestApi.requestData(User.getCurrent().getHomeLocationId(), updateDataResponse);
                        }
                        else {
                            // Incremental request for changes since one hour (3,600,000 ms) before
                            // the last sync, so the ranges overlap. Example: a stored time of
                            // 10,000,000 ms asks for changes since 6,400,000 ms, converted by
                            // DateUtils.getOriginalDate.
                            RequestApi.requestData(User.getCurrent().getHomeLocationId(), DateUtils.getOriginalDate(lastUpdated - 60 * 60 * 1000), updateDataResponse);
                        }
                    }
                    else {
                        // Full request when there is no stored sync time or the home node is
                        // missing from the database.
                        RequestApi.requestData(User.getCurrent().getHomeLocationId(), updateDataResponse);
                    }
                }
                else {
                    try {
                        hideProgressDialog();
                        // The progress indicator is hidden first because logout finishes this
                        // activity.
                        logout();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in retrieving data. docHome is empty.");
                    }
                }
            }
            else if (type != null && type.equals("root")) {
                RequestApi.requestData(type, updateRootResponse);
            }
            else if (type != null && type.equals("home")) {
                RequestApi.requestLocationsForDepartment(locationId, updateHomeResponse);
            }
        }
    }

    /**
     * Callback for the home-location sync. The reply is applied through the front activity when
     * there is one, so a screen opened while the request ran receives onUpdateFinished; otherwise
     * this instance handles it.
     */
    Callback<GeneralResponse<Node>> updateDataResponse = new Callback<GeneralResponse<Node>>() {
        @Override
        public void success(GeneralResponse<Node> nodeGeneralResponse, Response response) {
            // Status "-3" is the server's signal that this client version is outdated; nothing is
            // synced in that case.
            if ("-3".equals(nodeGeneralResponse.getDataResponse().getStatus())) {
                handleWrongApiVersion(nodeGeneralResponse.getDataResponse().getMessage());
            }
            else {
                BaseActivity baseActivity = (BaseActivity) ((DialogNetApplication)getApplicationContext()).getCurrentActivity();
                if (baseActivity != null) {
                    baseActivity.handleSuccessUpdate("data", nodeGeneralResponse, response);
                    // This hides the indicator of the instance that started the request; the front
                    // activity hides its own in handleSuccessUpdate.
                    hideProgressDialog();
                }
                else {
                    handleSuccessUpdate("data", nodeGeneralResponse, response);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            handleFailedUpdate("data", retrofitError);
        }
    };

    /**
     * Root and home replies are handled by this instance only and never update the stored sync
     * time.
     */
    Callback<GeneralResponse<Node>> updateRootResponse = new Callback<GeneralResponse<Node>>() {
        @Override
        public void success(GeneralResponse<Node> nodeGeneralResponse, Response response) {
            if ("-3".equals(nodeGeneralResponse.getDataResponse().getStatus())) {
                handleWrongApiVersion(nodeGeneralResponse.getDataResponse().getMessage());
            }
            else {
                handleSuccessUpdate("root", nodeGeneralResponse, response);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            handleFailedUpdate("root", retrofitError);
        }
    };

    Callback<GeneralResponse<Node>> updateHomeResponse = new Callback<GeneralResponse<Node>>() {
        @Override
        public void success(GeneralResponse<Node> nodeGeneralResponse, Response response) {
            if ("-3".equals(nodeGeneralResponse.getDataResponse().getStatus())) {
                handleWrongApiVersion(nodeGeneralResponse.getDataResponse().getMessage());
            }
            else {
                handleSuccessUpdate("home", nodeGeneralResponse, response);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            handleFailedUpdate("home", retrofitError);
        }
    };

    /**
     * Refreshes the cached User after the re-login in onResume. Status "1" is success, and the
     * first user in the reply data becomes the new current user. Root and home location ids and
     * names are copied from the old user first, so the locations chosen on this device survive the
     * refresh.
     */
    private Callback<GeneralResponse<User>> updateAccountCallback = new Callback<GeneralResponse<User>>() {
        @Override
        public void success(GeneralResponse<User> userGeneralResponse, Response response) {
            if ("-3".equals(userGeneralResponse.getDataResponse().getStatus())) {
                handleWrongApiVersion(userGeneralResponse.getDataResponse().getMessage());
            }
            else if (userGeneralResponse != null && userGeneralResponse.getDataResponse() != null && "1".equals(userGeneralResponse.getDataResponse().getStatus())) {
                User current = User.getCurrent();
                String rootLocationName = current.getRootLocationName();
                long rootLocationId = current.getRootLocationId();
                String homeLocationName = current.getHomeLocationName();
                long homeLocationId = current.getHomeLocationId();
                User newUser = userGeneralResponse.getData().get(0);
                newUser.setRootLocationId(rootLocationId);
                newUser.setRootLocationName(rootLocationName);
                newUser.setHomeLocationId(homeLocationId);
                newUser.setHomeLocationName(homeLocationName);
                newUser.login();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // A failed refresh signs the user out locally; no screen change happens here.
            Log.e(TAG, "Error updating account info.");
            if (User.getCurrent() != null) {
                User.getCurrent().logout();
            }
        }
    };

    /**
     * If server returned message that our apk-version of the client is not actual
     * we must login again. Message with confirmation must be sent to the client.
     * @param errorMessage error message from server response.
     */
    protected void handleWrongApiVersion(String errorMessage) {
        // Both buttons call openLoginScreen. Update also opens the app's store page through a
        // market: link, and falls back to the web page of the store when no app handles that link.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openLoginScreen();

                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               openLoginScreen();
            }
        });

        builder.create().show();
    }

    /**
     * Same as logout, but the login screen receives the extra "wrong_api" = true. Exceptions, for
     * example when there is no current user, are swallowed.
     */
    private void openLoginScreen() {
        try {
            User.getCurrent().logout();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("wrong_api", true);
            startActivity(intent);
            finish();
        } catch (Exception e) {}
    }

    /**
     * Merges received nodes and deleted ids into the database; a -1 from synchronizeNodes means
     * the merge failed, and then the sync time is not advanced, so the next incremental request
     * covers the same range again. Only "data" syncs store a time, under the per-user key.
     * onUpdateFinished runs whether or not the merge succeeded.
     */
    private void handleSuccessUpdate(String type, GeneralResponse<Node> nodeGeneralResponse, Response response) {
        if (getNodeDao().synchronizeNodes(nodeGeneralResponse.getData(), nodeGeneralResponse.getDataDeleted()) != -1) {
            if (!type.equals("root") && !type.equals("home")) {
                String key = getKeyForUpdateTime();
                prefs.set(key, DateUtils.getOriginalDate().getTime());
            }
        }
        onUpdateFinished(type);
        hideProgressDialog();
    }

    /**
     * Joins home location id and user id with an underscore, e.g. home 42 and user 7 give "42_7";
     * a change of home location therefore finds no stored time and triggers a full sync.
     */
    private String getKeyForUpdateTime() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(User.getCurrent().getHomeLocationId())).append("_").append(String.valueOf(User.getCurrent().getId()));
        return builder.toString();
    }

    /**
     * Hides the indicator before calling the subclass's onUpdateFailed hook; the error is only
     * logged.
     */
    private void handleFailedUpdate(String type, RetrofitError retrofitError) {
        hideProgressDialog();
        onUpdateFailed();
        Log.e(TAG, retrofitError.toString());
    }

    /**
     * A null node is ignored without feedback; otherwise the server creates it through updateNode
     * in "create" mode.
     */
    public void addNode(Node node) {
        if (node != null) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            else {
                showProgressDialog();
                updateNode("create", node);
            }
        }
    }

    /**
     * Same checks as addNode, but sends the node in "edit" mode.
     */
    public void editNode(Node node) {
        if (node != null) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            else {
                showProgressDialog();
                updateNode("edit", node);
            }
        }
    }

    /**
     * Sends a create or edit to the server. For a common user the node's own owner is sent,
     * otherwise the signed-in user's name. A status other than "1" or "-3" is shown as a toast;
     * after any reply other than "-3", updateData re-syncs so the database reflects the change.
     * Callers show the progress indicator beforehand, as addNode and editNode do.
     */
    public void updateNode(final String updateMode, Node node) {
        String owner = User.getCurrent().isCommonUser() ? node.getOwner() : User.getCurrent().getUserName();
        RequestApi.updateNode(node, updateMode, String.valueOf(User.getCurrent().getId()), owner, new Callback<ActionResponse>() {
            @Override
            public void success(ActionResponse actionResponse, Response response) {
                String status = actionResponse.getDataResponse().getStatus();
                if ("-3".equals(status)) {
                    handleWrongApiVersion(actionResponse.getDataResponse().getMessage());
                }
                else {
                    if (!status.equals("1")) {
                        Toast toast = Toast.makeText(BaseActivity.this, actionResponse.getDataResponse().getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    hideProgressDialog();
                    updateData();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast toast = Toast.makeText(BaseActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                toast.show();
                hideProgressDialog();
            }
        });
    }

    public void removeMedia(String mediaId) {
        // mediaId must be a decimal node id, or Long.parseLong throws NumberFormatException.
        removeNode(Long.parseLong(mediaId));
    }

    /**
     * Reply handling matches updateNode: a toast on a status other than "1", then a fresh sync; a
     * network failure shows a server error and does not re-sync.
     */
    public void removeNode(Node node) {
        if (node != null) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            else {
                showProgressDialog();
                RequestApi.removeNode(String.valueOf(node.getId()), String.valueOf(User.getCurrent().getId()), new Callback<ActionResponse>() {
                    @Override
                    public void success(ActionResponse actionResponse, Response response) {
                        String status = actionResponse.getDataResponse().getStatus();
                        if ("-3".equals(status)) {
                            handleWrongApiVersion(actionResponse.getDataResponse().getMessage());
                        }
                        else {
                            if (!status.equals("1")) {
                                Toast toast = Toast.makeText(BaseActivity.this, actionResponse.getDataResponse().getMessage(), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            hideProgressDialog();
                            updateData();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Toast toast = Toast.makeText(BaseActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                        toast.show();
                        hideProgressDialog();
                    }
                });
            }
        }
    }

    /**
     * Same request and reply handling as removeNode(Node), but takes a raw id, so no null check
     * applies.
     */
    public void removeNode(long nodeId) {
        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
        else {
            showProgressDialog();
            RequestApi.removeNode(String.valueOf(nodeId), String.valueOf(User.getCurrent().getId()), new Callback<ActionResponse>() {
                @Override
                public void success(ActionResponse actionResponse, Response response) {
                    String status = actionResponse.getDataResponse().getStatus();
                    if ("-3".equals(status)) {
                        handleWrongApiVersion(actionResponse.getDataResponse().getMessage());
                    }
                    else {
                        if (!status.equals("1")) {
                            Toast toast = Toast.makeText(BaseActivity.this, actionResponse.getDataResponse().getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        updateData();
                        hideProgressDialog();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Toast toast = Toast.makeText(BaseActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                    toast.show();
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Registers the push token with the server for the current user; a non-zero id in the reply is
     * kept under "pushDeviceId". Failures are only logged, so nothing here retries the
     * registration.
     */
    public void sendPushRegistration(String pushId) {
        BundleObject bundle = new BundleObject();
        bundle.setType("GOOG");
        bundle.setToken(pushId);
        bundle.setProjectCode(DialogNetApplication.getInstance().getString(R.string.push_project_code));
        RequestApi.registerDevice(bundle, String.valueOf(User.getCurrent().getId()), new Callback<PushResponse>() {
            @Override
            public void success(PushResponse pushResponse, Response response) {
                if (pushResponse.getId() != 0) {
                    Preferences prefs = Preferences.getInstance();
                    prefs.set("pushDeviceId", pushResponse.getId());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "Error sending registration.");
            }
        });
    }

    /**
     * Request body for device registration; Gson writes projectCode as "ProjectCode", while type
     * and token keep their field names.
     */
    public class BundleObject {

        private String type;
        private String token;

        @SerializedName("ProjectCode")
        private String projectCode;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getProjectCode() {
            return projectCode;
        }

        public void setProjectCode(String projectCode) {
            this.projectCode = projectCode;
        }
    }

    /**
     * Empty hook called after a failed data, root or home update; subclasses override it to react.
     */
    protected void onUpdateFailed() {

    }

    /**
     * Called with "data", "root" or "home" once a refresh finishes, and with "data" from onResume
     * when offline.
     */
    protected abstract void onUpdateFinished(String type);

    /**
     * Uses this activity's DAO; the read-tracking logic is in BaseUIActivity.markNodeAsOld.
     */
    public void markNodeAsOld(Node node) {
        markNodeAsOld(node, getNodeDao());
    }

    protected DatabaseHelper getHelper() {
        return DatabaseHelper.getInstance();
    }

    /**
     * Returns null if the helper throws, so callers must cope with a null DAO.
     */
    public NodeDao getNodeDao() {
        NodeDao nodeDao = null;
        DatabaseHelper databaseHelper = getHelper();
        try {
            nodeDao = databaseHelper.getNodeDao();
        } catch (Exception ex) {
            Log.e(TAG, "Can't retrieve node dao:", ex);
        }
        return nodeDao;
    }

    /**
     * Builds a node with id 0 of the given type, named docType; nothing is saved.
     */
    public static Node addTypeNode(String nodeTypeCode, String docType) {
        Node node = addTypeNode(nodeTypeCode);
        node.setName(docType);
        return node;
    }

    public static Node addTypeNode(String nodeTypeCode) {
        Node node = new Node();
        node.setId(0);
        node.setType(nodeTypeCode);
        return node;
    }

    /**
     * Clears the current user, opens the login screen and finishes this activity; errors are
     * swallowed, so with no current user nothing happens.
     */
    protected void logout() {
        try {
            User.getCurrent().logout();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears only when this instance is still the registered one, so a newer activity that
     * registered itself in onResume is not unset when this one pauses or is destroyed.
     */
    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }
}
