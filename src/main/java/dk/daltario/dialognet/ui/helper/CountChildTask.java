/*
 * Counts a node's children, including relatives, through the DAO of the hosting BaseActivity on a
 * background thread, then passes the node, the count and the caller's views back on the UI thread
 * through CountChildListener. The views are only carried through; the listener decides how to show
 * the count.
 */
package dk.daltario.dialognet.ui.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.ui.activity.BaseActivity;

import java.util.List;

/**
 * This class provide callback to activity for number of childs.
 */
public class CountChildTask extends AsyncTask<Void, Void, Long> {

    private TextView view;
    private Node node;
    private Context context;
    private CountChildListener countChildListener;
    private ImageView categoryImage;

    public CountChildTask(Context context, CountChildListener countChildListener,
                          TextView view, ImageView categoryImage, Node item) {
        super();
        this.context = context;
        this.countChildListener = countChildListener;
        this.view = view;
        this.categoryImage = categoryImage;
        node = item;
    }

    @Override
    protected Long doInBackground(Void... params) {
        List<Node> children =
                ((BaseActivity)context).getNodeDao().getChildNodesWithRelatives(node);
        long count = children.size();
        // The count is cached on the node during the background step, before the listener runs.
        node.setChildCount(count);
        return count;
    }

    @Override
    protected void onPostExecute(Long count) {
        super.onPostExecute(count);
        // With no listener the task only updates the node's cached count.
        if (countChildListener != null) {
            countChildListener.onCountChildFinished(node, count, view, categoryImage);
        }
    }

    public interface CountChildListener {
        void onCountChildFinished(Node node, Long count, TextView view, ImageView categoryImage);
    }
}
