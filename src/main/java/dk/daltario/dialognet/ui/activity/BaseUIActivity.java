/*
 * Gives screens a blocking progress indicator and event-bus registration. When a subclass sets
 * progressView, show and hide toggle that view on the UI thread, and it swallows touches while
 * visible. Otherwise they post SHOW and HIDE messages to a Handler that creates or dismisses a
 * single ProgressDialog, so calls from any thread take effect in order. The bus is registered in
 * onResume and unregistered in onPause, where any dialog is also dismissed. markNodeAsOld marks a
 * node read locally and reports it to the server.
 */
package dk.daltario.dialognet.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.data.storage.Preferences;
import dk.daltario.dialognet.server.RequestApi;
import dk.daltario.dialognet.server.event.BusProvider;
import dk.daltario.dialognet.server.response.ActionResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseUIActivity extends WrapActivity {

    protected static final String TAG = "BaseUIActivity";

    /**
     * Message codes read by progressStateHandler.
     */
    public static final int SHOW = 1;
    public static final int HIDE = 2;

    protected View progressView;

    private ProgressDialog progressDialog;

    private BaseUIActivity baseUIActivity;

    /**
     * Uses the overlay view when a subclass has set one, otherwise a dialog with the default
     * loading text.
     */
    public void showProgressDialog() {
        if (progressView != null) {
            displayProgressView();
        }
        else {
            showProgressDialog(getString(R.string.loading));
        }
    }

    public void showProgressDialog(String message) {
        if (progressView != null) {
            displayProgressView();
        }
        else {
            Message msg = Message.obtain();
            msg.what = SHOW;
            msg.obj = message;
            progressStateHandler.sendMessage(msg);
        }
    }

    private void displayProgressDialog(String message) {
        // Only one dialog exists at a time: a SHOW while one is present keeps the first dialog and
        // its message. While the activity is finishing, the dialog is built but not shown.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!isFinishing()) {
                progressDialog.show();
            }
        }
    }

    public void hideProgressDialog() {
        if (progressView != null) {
            dismissProgressView();
        }
        else {
            Message msg = Message.obtain();
            msg.what = HIDE;
            progressStateHandler.sendMessage(msg);
        }
    }

    private void dismissProgressView() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.GONE);
                progressView.setOnTouchListener(onTouchListener);
            }
        });
    }

    private void displayProgressView() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.VISIBLE);
                progressView.requestFocus();
                progressView.setOnTouchListener(onTouchListener);
            }
        });
    }

    // Consumes touches while the progress view is visible.
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return (v.getVisibility() == View.VISIBLE);
        }
    };

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the activity, the main
     * thread, so dialogs are created and dismissed there whatever thread calls show or hide.
     */
    private volatile Handler progressStateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW:
                    displayProgressDialog(msg.obj.toString());
                    break;
                case HIDE:
                    dismissProgressDialog();
                    break;
            }
            return false;
        }
    });

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch (Exception ex) {

            }
            // Cleared even if dismiss threw, so the next SHOW builds a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseUIActivity = this;
    }

    protected void initProgressView() {
    }

    @Override
    public void onResume() {
        super.onResume();

        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses directly rather than through the handler, so no dialog outlives the paused
        // screen; a HIDE still queued then finds nothing to do.
        dismissProgressDialog();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Sets both the passed node and its stored copy to not new and saves the stored copy, whatever
     * the request's outcome. The ids sent to markRead are those left in "read_items" plus this
     * one, e.g. "3,8" becomes "3,8,12". Only the failure callback writes the list back for a later
     * call. A node missing from the database makes dao.getNodeById yield null, and the caught
     * NullPointerException ends the method.
     */
    public void markNodeAsOld(final Node node, final NodeDao dao) {
        try {
            Node storedNode = dao.getNodeById(node.getId());
            storedNode.setNew(false);
            node.setNew(false);
            final Preferences prefs = Preferences.getInstance();
            String itemsStr = prefs.getString("read_items", "");
            itemsStr = TextUtils.isEmpty(itemsStr) ? String.valueOf(storedNode.getId()) : itemsStr + "," + storedNode.getId();
            final String finalItemsStr = itemsStr;
            RequestApi.markRead(itemsStr, new Callback<ActionResponse>() {
                @Override
                public void success(ActionResponse actionResponse, Response response) {

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    prefs.set("read_items", finalItemsStr);
                }
            });
            dao.updateNode(storedNode);
        } catch (NullPointerException e) {
        }
    }
}
