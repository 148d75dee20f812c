/*
 * Shows home-screen nodes as grid tiles, each with an icon, a name and an optional badge counting
 * new items. getView picks the icon from a remote link, a built-in mail icon for "history" nodes,
 * or a resource id. It then starts a BadgeTask, which queries the node DAO off the main thread and
 * fills in the badge when the count is not zero. add and contains let callers test whether a node
 * id is already present and append nodes.
 */
package dk.daltario.dialognet.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Home grid adapter is for manage data in the gridView
 */
public class HomeGridAdapter extends NodeAdapter {

    private List<Node> nodeList;

    /**
     * Instantiates a new Home grid adapter.
     *
     * @param context of the adapter
     * @param items of the adapter
     */
    public HomeGridAdapter(Context context, List<Node> items) {
        super(context, items);
        this.nodeList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, so each BadgeTask writes only into the badge it
        // was started with and never into a reused tile.
        View view = inflater.inflate(R.layout.view_home_grid_item, null);

        final Node node = getItem(position);

        ImageView iconImage = (ImageView) view.findViewById(R.id.icon);
        TextView nameText = (TextView) view.findViewById(R.id.text);

        nameText.setText(node.getName());

        // Icon priority is remote link, then the history mail icon, then a positive resource id;
        // when none applies the icon stays as inflated.
        if (node.getIcon() != null) {
            final String iconUrl = Utils.getImageLink(node.getIcon());
            Picasso.with(context).load(iconUrl).into(iconImage);
        } else if ("history".equals(node.getType())) {
            iconImage.setImageResource(R.drawable.ic_mail);
        } else if (node.getResourceId() > 0) {
            iconImage.setImageResource(node.getResourceId());
        }

        TextView badge = (TextView) view.findViewById(R.id.badge);

        // When the badge is hidden no task is started, so the badge keeps its inflated state.
        if (!node.isHideBadge()) {
            execute(new BadgeTask(), badge, node);
        }

        return view;
    }

    /**
     * Add a node in GUI
     *
     * @param node for the add method
     */
    public void add(Node node){
        // Creates the backing list on the first add if none was supplied.
        if (items == null){
            items = new ArrayList<>();
        }
        items.add(node);
        this.notifyDataSetChanged();
    }

    /**
     * Check if a node exists in GUI
     *
     * @param node the node to look for
     * @return true if a node with the same id is in the adapter
     */
    public boolean contains(Node node) {
        boolean result = false;
        if (node != null && items != null) {
            for (Node n : items) {
                // Matches by id with equals, so a different Node object with the same id counts as
                // present.
                if (n.getId().equals(node.getId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private void execute(AsyncTask asyncTask, TextView badge, Node node) {
        // On API 14 and later the task runs on the shared thread pool, so badge counts for several
        // tiles load in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badge, node);
        } else {
            asyncTask.execute(badge, node);
        }
    }

    /**
     * The BadgeTask asyncTask loads the new items count shown in a node's badge
     */
    public class BadgeTask extends AsyncTask<Object, Void, Long> {

        /**
         * The constant TAG of the class
         */
        private static final String TAG = "BadgeTask";
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
         */
        private TextView view;

        @Override
        protected Long doInBackground(Object... params) {
            // The arguments arrive in the order execute passed them: the badge view first, then
            // the node.
            view = (TextView) params[0];
            Node node = (Node) params[1];
            Long count;
            // Any failure while reading the count is logged and treated as 0, which leaves the
            // badge untouched.
            try {
                count = DatabaseHelper.getInstance().getNodeDao().getNewItemsCount(node);
            } catch (Exception e) {
                Log.e(TAG, "Can't retrieve new items count.");
                count = 0L;
            }

            return count;
        }

        @Override
        protected void onPostExecute(Long result) {
            // A count of 0 changes nothing, so the badge keeps its layout visibility; a non-zero
            // count shows the badge with the number.
            if (result != 0) {
                view.setVisibility(View.VISIBLE);
                view.setText(result.toString());
            }
        }
    }
}
