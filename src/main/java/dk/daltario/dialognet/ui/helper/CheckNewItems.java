/*
 * Decides off the UI thread whether a node's row should be highlighted as new, then restyles that
 * row on the UI thread. A non-folder is judged by its own new flag, a "docMessage" node is
 * highlighted only when it is a new non-folder, and any other folder is highlighted only when the
 * node DAO of the hosting BaseActivity returns new children. onPostExecute sets all four views in
 * both branches, so no styling from an earlier result survives.
 */
package dk.daltario.dialognet.ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.ui.activity.BaseActivity;

import java.util.List;

/**
 * Checks in the background whether the given node is new or, for folders, contains any new
 * child nodes. If so, the views are marked with a notification, bold title and white background.
 */
public class CheckNewItems extends AsyncTask<Void, Void, Boolean> {

    private ImageView notification;
    private TextView title;
    private ImageView iconMask;
    private Context context;

    private Node node;
    private View rootView;

    public CheckNewItems(Context context, ImageView notification, ImageView iconMask, TextView title,
                         View rootView, Node item) {
        super();
        this.context = context;
        this.notification = notification;
        this.iconMask = iconMask;
        this.title = title;
        this.rootView = rootView;
        node = item;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The order of checks matters: a new non-folder returns true before the "docMessage" test,
        // while a folder's own new flag is ignored, so a new folder with no new children returns
        // false.
        if (node.isNew() && !node.isFolder()) {
            return true;
        } else if (node.getType().equals("docMessage")) {
            return false;
        } else if (!node.isNew() && !node.isFolder()) {
            return false;
        } else {
            // The context must be a BaseActivity or the cast throws; the DAO query runs here on
            // the background thread.
            List<Node> newChild = ((BaseActivity)context).getNodeDao().getNewChildWithRelatives(node);
            return (!newChild.isEmpty());
        }
    }

    @Override
    protected void onPostExecute(Boolean contains) {
        super.onPostExecute(contains);

        if (contains) {
            notification.setVisibility(View.VISIBLE);
            title.setTypeface(null, Typeface.BOLD);
            iconMask.setBackgroundResource(R.drawable.ic_square_mask);
            rootView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        } else {
            notification.setVisibility(View.INVISIBLE);
            title.setTypeface(null, Typeface.NORMAL);
            iconMask.setBackgroundResource(R.drawable.ic_square_mask_bg);
            rootView.setBackgroundColor(context.getResources().getColor(R.color.background));
        }
    }
}
