/*
 * Shows the current user's push history in a list with sticky headers. If the arguments hold no
 * "pushNodeItem", requestHistory loads the history. Offline it reads what the local history table
 * already holds. Online it fetches from the server, stores the items through HistoryDao and reads
 * them back, so the adapter is always filled from the local database. The DAO comes from the
 * shared DatabaseHelper on each call. Item click, rename and delete do nothing here.
 */
package dk.daltario.dialognet.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.data.storage.HistoryDao;
import dk.daltario.dialognet.server.RequestApi;
import dk.daltario.dialognet.server.response.GeneralResponse;
import dk.daltario.dialognet.ui.adapter.HistoryAdapter;
import dk.daltario.dialognet.ui.adapter.ItemAdapter;
import dk.daltario.dialognet.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, ItemAdapter.OnSwipeViewListener {
    public static final String TAG = "HistoryFragment";

    private StickyListHeadersListView list;
    private List<PushItem> items = new ArrayList<>();
    /**
     * The singleton is fetched once, when the fragment object is created.
     */
    private DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_activities, null);
        init(getArguments(), inflater);
        // Formats to the zero-padded six-digit hex string "#0E0078" before passing it to setColor.
        setColor(String.format("#%06X", 0x0E0078));
        list = (StickyListHeadersListView) parent.findViewById(R.id.sticky_list);
        list.setEmptyView(createEmptyView(parent));
        list.setOnItemClickListener(this);
        // When a pushNodeItem argument is present nothing is requested and no adapter is set.
        if (getArguments().getSerializable("pushNodeItem") == null) {
            requestHistory();
        }
        return parent;
    }

    private void requestHistory(){
        // The offline path shows stored items without contacting the server.
        if (!Utils.isNetworkAvailable()) {
            initList(User.getCurrent().getId());
        } else {
            RequestApi.requestHistory(String.valueOf(User.getCurrent().getId()), new Callback<GeneralResponse<PushItem>>() {
                @Override
                public void success(GeneralResponse<PushItem> generalResponse, Response response) {
                    // Only status "1" counts as success; any other status leaves the list
                    // untouched, and so does a network failure, which is only logged.
                    if ("1".equals(generalResponse.getDataResponse().getStatus())) {
                        getHistoryDao().insertAllItems(generalResponse.getData());
                        initList(User.getCurrent().getId());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, error.getMessage());
                }
            });
        }
    }

    /**
     * Returns null if the helper throws SQLException; the error is logged and the caller receives
     * the null.
     */
    private HistoryDao getHistoryDao(){
        HistoryDao historyDao = null;
        try {
            historyDao = databaseHelper.getHistoryDao();
        } catch (SQLException e) {
            Log.e(TAG, "Can't create history dao.", e);
        }
        return historyDao;
    }

    /**
     * A null DAO makes the call throw NullPointerException, which is caught, so the list keeps
     * whatever adapter it had before.
     */
    private void initList(Long userId){
        try {
            items = getHistoryDao().getHistoryItems(userId);
            HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), items);
            list.setAdapter(historyAdapter);
        } catch (NullPointerException e) {
            // Do nothing
        }
    }

    /**
     * A plain text view with the no-events message, added to the layout's empty container.
     */
    private View createEmptyView(View parent){
        ViewGroup emptyView = (ViewGroup) parent.findViewById(R.id.empty_list);
        TextView warningTextView = new TextView(getActivity());
        warningTextView.setText(getString(R.string.no_events));
        emptyView.addView(warningTextView);
        return emptyView;
    }

    /**
     * Tapping a history row has no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onRenameClicked(Node node) {

    }

    @Override
    public void onDeleteClicked(Node node) {

    }
}
