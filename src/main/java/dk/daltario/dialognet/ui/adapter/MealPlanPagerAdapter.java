/*
 * Pages through meal plan days without end, using an Integer indicator that is the day offset from
 * today. For each page, instantiateItem loads the meal plan node's children dated that day. It
 * adds the repeatable events generated for that date, sorts them by time of day, and shows them
 * with a MealPlanListAdapter. Tapping a row sends its node to the owning MealPlanFragment.
 * Indicators step by one and are stored as decimal strings.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.NodeDao;
import dk.daltario.dialognet.ui.fragment.MealPlanFragment;
import dk.daltario.dialognet.ui.view.infiniteviewpager.view.InfinitePagerAdapter;
import dk.daltario.dialognet.utils.DateUtils;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.RepeatednessUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Pager adapter for meal planning fragment
 */
public class MealPlanPagerAdapter extends InfinitePagerAdapter<Integer> {
    /**
     * Tag for logging
     */
    private static final String TAG = "MealPlanPagerAdapter";
    /**
     * Activity context
     */
    private Context context;

    /**
     * Application database helper instance
     */
    private DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
    /**
     * Meal plan node whose children are shown per day
     */
    private Node node;

    /**
     * The owning fragment supplies the row style and receives the tapped node.
     */
    private MealPlanFragment listener;

    public MealPlanPagerAdapter(Integer init, Node node, final MealPlanFragment fragment) {
        super(init);

        // The fragment must already be attached to an activity here, otherwise context is null and
        // instantiateItem fails.
        this.context = fragment.getActivity();
        this.node = node;
        this.listener = fragment;
    }

    @Override
    public ViewGroup instantiateItem(Integer offset) {
        LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_fragment, null);

        // offset is the number of days from today
        long timeMillis = new Date().getTime() + offset.intValue() * DateUtils.DAY_TIME_MILLIS;

        // A day's list is its dated children plus repeatable events expanded for that date. With
        // offset -2 the day is 172800000 ms before now; the long DAY_TIME_MILLIS keeps that product
        // in long arithmetic.
        List<Node> repeatableEvents = getNodeDao().getRepeatableEvents(node);
        // getNodeDao returns null when the DAO cannot be obtained, which makes these calls throw.
        // The returned list must be modifiable, because addAll changes it.
        final List<Node> events = getNodeDao().getAllChildByDay(node, new Date(timeMillis));
        events.addAll(RepeatednessUtils.generateRepeatableEvents(new Date(timeMillis), repeatableEvents));

        // Rows are ordered only by time of day, so the generated repeatable events mix in with
        // dated children, for example 08:00 before 12:30.
        Collections.sort(events, NodeUtils.timeOnlyComparator);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index into the same sorted list the row adapter shows, so the tapped
                // row and the selected node match.
                listener.nodeSelected(events.get(position));
            }
        });

        MealPlanListAdapter adapter = new MealPlanListAdapter(context, events, listener.getFragmentStyle());

        listView.setTag(offset);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Any failure is logged and turned into a null return instead of an exception.
     */
    private NodeDao getNodeDao() {
        NodeDao nodeDao = null;

        try {
            nodeDao = databaseHelper.getNodeDao();
        } catch (Exception e) {
            Log.e(TAG, "Can't get node dao.", e);
        }

        return nodeDao;
    }

    @Override
    public void setCurrentDate(long date) {
        super.setCurrentDate(date);
    }

    @Override
    public long getCurrentDate() {
        return super.getCurrentDate();
    }

    @Override
    public void setCurrentIndicator(Integer indicator) {
        super.setCurrentIndicator(indicator);
    }

    @Override
    public Integer getNextIndicator() {
        Integer indicator = getCurrentIndicator();

        return indicator + 1;
    }

    @Override
    public Integer getPreviousIndicator() {
        Integer indicator = getCurrentIndicator();

        return indicator - 1;
    }

    @Override
    public String getStringRepresentation(Integer currentIndicator) {
        return String.valueOf(currentIndicator);
    }

    @Override
    public Integer convertToIndicator(String representation) {
        return Integer.valueOf(representation);
    }
}
