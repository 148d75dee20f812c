/*
 * Lets the user search nodes by typed text, scoped to the ids of the home nodes, and lists the
 * hits. Each text change stores the text in previousSearch and calls updateList, which queries the
 * node DAO off the main thread and installs a fresh SearchAdapter on the results. Tapping a hit
 * opens SlideMenuActivity with that node, and the adapter's swipe callbacks open an edit screen or
 * confirm a delete. previousSearch survives recreation, and the list is re-queried on resume,
 * after data updates and after an edit screen returns RESULT_OK.
 */
package dk.daltario.dialognet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.cuncurrency.AsyncJob;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.adapter.SearchAdapter;
import dk.daltario.dialognet.ui.dialog.ConfirmDialogFragment;
import dk.daltario.dialognet.ui.event.DialogNetClickListener;
import dk.daltario.dialognet.ui.view.SearchEditText;
import dk.daltario.dialognet.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, SearchAdapter.OnSwipeViewListener {

	private static final String TAG = "SearchActivity";

	/**
	 * Intent extra holding the text to prefill into the search field.
	 */
	public static final String SEARCH_TEXT_KEY = "search_text";
	/**
	 * Bundle key under which the last typed query is kept across recreation.
	 */
	public static final String PREVIOUS_SEARCH_TEXT_KEY = "previous_search_text";

	private SearchAdapter adapter;
	private ListView listView;
	private SearchEditText searchEditText;

	/**
	 * Current hits; each finished query replaces it, and list positions index straight into it.
	 */
	private List<Node> items = new ArrayList<Node>();

	private String searchText = "";
	private String previousSearch = "";
	/**
	 * Home node ids as strings, passed to every search query to limit its scope.
	 */
	private List<String> homeIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		initNavigationBar();

		if (getIntent().getExtras() != null) {
			searchText = getIntent().getExtras().getString(SEARCH_TEXT_KEY);
		}
		if (savedInstanceState != null) {
			previousSearch = savedInstanceState.getString(PREVIOUS_SEARCH_TEXT_KEY);
		}

		// Read synchronously on the main thread, once per creation.
		List<Node> homeNodes = getNodeDao().getHomeNodes();
		for (Node node : homeNodes) {
			homeIds.add(String.valueOf(node.getId()));
		}

		listView = (ListView) findViewById(R.id.list);
		searchEditText = (SearchEditText) findViewById(R.id.search_edit_text);

		listView.setEmptyView(createEmptyView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent intent = new Intent(SearchActivity.this, SlideMenuActivity.class);
				intent.putExtra("node", items.get(position));
				startActivity(intent);
				UiUtils.hideSoftKeyboard(searchEditText, SearchActivity.this);
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Storing the text first means every later refresh (resume, data update, activity
				// result) re-runs the latest query.
				previousSearch = s.toString();
				updateList(previousSearch);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// setText notifies the watcher above, so previousSearch already holds the intent text when
		// updateList runs below.
		searchEditText.setText(searchText);
		updateList(previousSearch);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY /* flags */);

	}

	private void initNavigationBar() {
		View navigationBar = findViewById(R.id.nav_bar);
		View rightButton = navigationBar.findViewById(R.id.nav_bar_right);
		ImageView backButton = (ImageView) navigationBar.findViewById(R.id.nav_bar_back);
		TextView titleTextView = (TextView) findViewById(R.id.nav_bar_title);
		backButton.setOnClickListener(new DialogNetClickListener() {
			@Override
			public void onViewClick(View view) {
				UiUtils.hideSoftKeyboard(searchEditText, SearchActivity.this);
				finish();
			}
		});
		// INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
		rightButton.setVisibility(View.INVISIBLE);
		titleTextView.setText(getString(R.string.search));
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList(previousSearch);
	}

	@Override
	protected void onUpdateFinished(String nodeId) {
		updateList(previousSearch);
	}

	@Override
	protected void onUpdateFailed() {
	}

	/**
	 * Adds a new TextView into the layout's empty_list container, so calling this again would
	 * stack a second label.
	 */
	private View createEmptyView() {
		ViewGroup emptyView = (ViewGroup) findViewById(R.id.empty_list);
		TextView emptyViewTextView = new TextView(this);
		emptyViewTextView.setText(getString(R.string.no_events));
		emptyViewTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		emptyView.addView(emptyViewTextView);
		return emptyView;
	}


	/**
	 * An empty query skips the DAO and yields an empty list, which brings up the empty view. Each
	 * result builds a new adapter instead of updating the old one.
	 */
	private void updateList(final String search) {
		getNodeDao().executeAsync(new AsyncJob.AsyncAction<List<Node>>() {
			@Override
			public List<Node> doAsync() {
				return TextUtils.isEmpty(search)
						? new ArrayList<Node>()
						: getNodeDao().getSearch(previousSearch, homeIds);
			}
		}, new AsyncJob.AsyncResultAction<List<Node>>() {
			@Override
			public void onResult(List<Node> results) {
				items = results;
				adapter = new SearchAdapter(SearchActivity.this, items, SearchActivity.this);
				listView.setAdapter(adapter);
			}
		});
	}

	private void openNewEventScreen(Node node) {
		Intent intent = new Intent(this, AddNewItemActivity.class);
		// Fixed grey header style with empty title and extra text.
		intent.putExtra("node_style", new NodeStyle("", "#797572", ""));
		intent.putExtra("type", node.getType());
		intent.putExtra("editable_node", node);
		// The result comes back through onActivityResult, which refreshes the list on RESULT_OK.
		startActivityForResult(intent, AddNewItemActivity.REQUEST_CODE);
	}

	private void openNewMessageScreen(Node node) {
		Intent intent = new Intent(this, AddNewMessageActivity.class);
		// Messages also need their parent id, which the event editor does not get.
		intent.putExtra("parent_id", node.getParentId());
		intent.putExtra("node_style", new NodeStyle("", "#797572", ""));
		intent.putExtra("type", node.getType());
		intent.putExtra("editable_node", node);
		startActivityForResult(intent, AddNewMessageActivity.REQUEST_CODE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Intent intent = new Intent(SearchActivity.this, SlideMenuActivity.class);
		intent.putExtra("node", items.get(position));
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == AddNewItemActivity.REQUEST_CODE ||
				requestCode == AddNewMessageActivity.REQUEST_CODE)
				&& Activity.RESULT_OK == resultCode) {
			updateList(previousSearch);
		}
	}

	@Override
	public void onRenameClicked(Node node) {
		// Both message types open the message editor; every other type opens the event editor.
		if (node.getType().equals("docMessage")
				|| node.getType().equals("message_type")) {
			openNewMessageScreen(node);
		} else {
			openNewEventScreen(node);
		}
	}

	@Override
	public void onDeleteClicked(final Node node) {
		ConfirmDialogFragment confirmDialogFragment =
				ConfirmDialogFragment.newInstanse(
						getString(R.string.confirm_delete),
						new ConfirmDialogFragment.ConfirmDialogListener() {
							@Override
							public void onConfirmOk() {
								// Deletion goes ahead only when the owner id string equals the
								// current user's numeric id as text; otherwise a permission toast
								// is shown.
								if (node.getOwnerId().equals(String.valueOf(User.getCurrent().getId()))) {
									removeNode(node);
								} else {
									Toast.makeText(SearchActivity.this,
											getString(R.string.error_no_permission_to_delete), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onConfirmCancel() {
								// DO nothing
							}
						}
				);

		confirmDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the same query is shown after recreation.
		outState.putString(PREVIOUS_SEARCH_TEXT_KEY, previousSearch);
	}
}
