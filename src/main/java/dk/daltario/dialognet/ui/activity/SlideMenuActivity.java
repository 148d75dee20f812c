/*
 * Hosts one node's content fragment beside a right-side SlidingMenu and a navigation bar. onCreate
 * runs overridable steps in a set order: layout, menu and bar views, node and push item from the
 * intent, the first fragment, then the progress view. getFragmentByNode maps a node's type to a
 * fragment, gives it the node and style as arguments and records an OPEN statistic. itemSelected
 * puts the fragment into content_container under the tag "BaseFragment" with one of four
 * back-stack policies and tracks it as currentFragment. Back closes the menu first, hands control
 * to the fragment while the title bar is hidden, and otherwise pops.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;
import dk.daltario.dialognet.data.entity.PushItem;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.fragment.ActivitiesFragment;
import dk.daltario.dialognet.ui.fragment.BaseFragment;
import dk.daltario.dialognet.ui.fragment.CalendarFragment;
import dk.daltario.dialognet.ui.fragment.CommentFragment;
import dk.daltario.dialognet.ui.fragment.FavoriteFragment;
import dk.daltario.dialognet.ui.fragment.HistoryFragment;
import dk.daltario.dialognet.ui.fragment.MealPlanFragment;
import dk.daltario.dialognet.ui.fragment.MessageBoardDetailFragment;
import dk.daltario.dialognet.ui.fragment.MessagesBoardFragment;
import dk.daltario.dialognet.ui.fragment.MsOfficeDocument;
import dk.daltario.dialognet.ui.fragment.NewsFragment;
import dk.daltario.dialognet.ui.fragment.NodeDetailFragment;
import dk.daltario.dialognet.ui.fragment.PdfFragment;
import dk.daltario.dialognet.ui.fragment.PhotoAlbumFragment;
import dk.daltario.dialognet.ui.fragment.PhotoFragment;
import dk.daltario.dialognet.ui.fragment.SettingsFragment;
import dk.daltario.dialognet.ui.fragment.SlideMenuFragment;
import dk.daltario.dialognet.ui.fragment.SubscriptionFragment;
import dk.daltario.dialognet.ui.fragment.UpdateFragment;
import dk.daltario.dialognet.ui.fragment.VideoDetailFragment;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.statistics.Statistics;
import dk.daltario.stp.statistics.data.model.StatisticRecord;

public class SlideMenuActivity extends BaseActivity implements View.OnClickListener {

	private SlidingMenu menu;
	private SlideMenuFragment slideMenuFragment;

	private ImageView backImage;
	private ImageView menuImage;
	private TextView titleTextView;
	private View titleView;

	private Node currentNode;
	private PushItem pushItem;

	private View navigationDivider;
	private View newItemsView;

	/**
	 * Last fragment shown through itemSelected; cleared on a normal back and recovered by tag in
	 * onUpdateFinished.
	 */
	protected BaseFragment currentFragment;
	private boolean isActivityVisible = false;
	/**
	 * Mirrors titleView's visibility; while true the menu button does nothing and back goes to the
	 * fragment.
	 */
	private boolean isTitleBarHidden = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: the views need the layout, and displayInitialContent needs both
		// currentNode from extractBundle and the bar views.
		setContent();
		initMenuAndViews();
		extractBundle();
		displayInitialContent(savedInstanceState);
		initProgressView();
	}

	protected void setContent() {
		setContentView(R.layout.activity_slide_menu);
	}

	@Override
	protected void initProgressView() {
		progressView = findViewById(R.id.progress_container);
	}

	/**
	 * titleView is looked up only after initSlideMenu, because menu.getContent() depends on the
	 * menu being attached.
	 */
	protected void initMenuAndViews() {
		initSlideMenu();
		initViews();
		titleView = menu.getContent().findViewById(R.id.nav_bar);
	}

	/**
	 * Both extras are optional; a missing "node" leaves currentNode null, which
	 * displayInitialContent treats as an error and finishes.
	 */
	protected void extractBundle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("pushNodeItem")) {
				pushItem = (PushItem) bundle.getSerializable("pushNodeItem");
			}
			if (bundle.containsKey("node")) {
				currentNode = (Node) bundle.getSerializable("node");
			}
		}
	}

	/**
	 * A non-null savedInstanceState means recreation, so the fragment restored under the tag is
	 * reused instead of a new one. Non-folder nodes get a header style titled with the node's
	 * title, or its name when the title is empty.
	 */
	protected void displayInitialContent(Bundle savedInstanceState){
		if (currentNode == null) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if (currentNode.isFolder()) {
			itemSelected(getFragmentByNode(currentNode, savedInstanceState != null),
					true, savedInstanceState != null ? true : false);
		} else {
			String title;
			if (TextUtils.isEmpty(currentNode.getTitle())) {
				title = currentNode.getName();
			} else {
				title = currentNode.getTitle();
			}
			itemSelected(getFragmentByNode(currentNode, new NodeStyle(title, "#797572", ""),
					savedInstanceState != null), true, savedInstanceState != null ? true : false);
		}
	}

	public boolean isSlideMenuOpen() {
		// Uses the same lock as the menu button handler in onClick.
		synchronized (menu) {
			return menu.isMenuShowing();
		}
	}

	public boolean isTitleBarHidden() {
		return isTitleBarHidden;
	}

	@Override
	protected void onUpdateFinished(String nodeId) {
		// After recreation currentFragment can be null, so the visible fragment restored under the
		// tag is picked up to receive the update.
		if (currentFragment == null) {
			BaseFragment bf = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
					"BaseFragment");
			if (bf != null && bf.isVisible()) {
				currentFragment = bf;
			}
		}
		if (currentFragment != null) {
			currentFragment.dataUpdated();
		}
	}

	protected void initSlideMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Without an embedded slide_container the menu inflates its own container and can be
		// dragged from the margin. Otherwise sliding is disabled. The fragment goes into
		// slide_container in both branches, in place of the one restored on recreation.
		if (findViewById(R.id.slide_container) == null) {
			menu.setMenu(R.layout.view_slide_menu_container);
			menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
			menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
				@Override
				public void onClose() {
					UiUtils.hideSoftKeyboard(SlideMenuActivity.this);
				}
			});
			menu.setShadowDrawable(R.drawable.shadow_right_gradient);
			menu.setShadowWidth(40);
			menu.setFadeDegree(0.0f);
			menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
			// Menu width: 350dp on tablets in landscape, 300dp on tablets in portrait, 250dp on
			// other devices.
			if (UiUtils.isTabletDevice(this)) {
				if (UiUtils.isLandscape(this)) {
					menu.setBehindWidth(UiUtils.dpToPx(350));
				} else {
					menu.setBehindWidth(UiUtils.dpToPx(300));
				}
			} else {
				menu.setBehindWidth(UiUtils.dpToPx(250));
			}
			slideMenuFragment = new SlideMenuFragment();
		} else {
			menu.setSlidingEnabled(false);
			menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
			slideMenuFragment = new SlideMenuFragment();
		}

		fragmentTransaction.replace(R.id.slide_container, slideMenuFragment);
		fragmentTransaction.commit();
	}

	protected void initViews() {
		navigationDivider = menu.getContent().findViewById(R.id.nav_bar_divider);
		newItemsView = menu.getContent().findViewById(R.id.nav_bar_notification);
		backImage = (ImageView) menu.getContent().findViewById(R.id.nav_bar_back);
		menuImage = (ImageView) menu.getContent().findViewById(R.id.nav_bar_menu);
		titleTextView = (TextView) menu.getContent().findViewById(R.id.nav_bar_title);

		backImage.setOnClickListener(this);
		menuImage.setOnClickListener(this);
	}

	public View getNewItemsView() {
		return newItemsView;
	}

	public void hideTitleBar() {
		isTitleBarHidden = true;
		titleView.setVisibility(View.GONE);
	}

	public void showTitleBar() {
		isTitleBarHidden = false;
		titleView.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nav_bar_back:
				UiUtils.hideSoftKeyboard(this);
				onBackPressed();
				break;

			case R.id.nav_bar_menu:
				synchronized (menu) {
					UiUtils.hideSoftKeyboard(this);
					if (!isTitleBarHidden) {
						menu.showMenu();
					}
				}
				break;
		}
	}

	public void showContent() {
		menu.showContent();
	}

	public void setTitle(String text) {
		titleTextView.setText(text);
	}

	public String getTitleText() {
		return String.valueOf(titleTextView.getText());
	}

	public void setColor(int color) {
		// The divider is only made visible here for the default color; other colors leave it as it
		// was, for example hidden by the calendar branch.
		if (color == getResources().getColor(R.color.default_application_color)) {
			navigationDivider.setVisibility(View.VISIBLE);
		}
		titleView.setBackgroundColor(color);
	}

	public void setCustomMenuButton(int drawable) {
		menuImage.setImageDrawable(getResources().getDrawable(drawable));
	}

	public void setTitleTextColor(String color) {
		titleTextView.setTextColor(Color.parseColor(color));
	}

	/**
	 * Init fragment according selected node
	 *
	 * @param node selected node
	 * @return fragment
	 */
	public BaseFragment getFragmentByNode(Node node) {
		// Each overload ends in the four-argument one, defaulting style to null and
		// replaceAfterStateChange to false.
		return getFragmentByNode(node, null);
	}

	/**
	 * Init fragment according selected node
	 *
	 * @param node selected node
	 * @return fragment
	 */
	public BaseFragment getFragmentByNode(Node node, boolean replaceAfterStateChange) {
		return getFragmentByNode(node, null, replaceAfterStateChange);
	}

	/**
	 * Init fragment according selected node
	 *
	 * @param node  selected node
	 * @param style style for header title
	 * @return fragment
	 */
	public BaseFragment getFragmentByNode(Node node, NodeStyle style) {
		return getFragmentByNode(node, style, false);
	}

	/**
	 * Init fragment according selected node
	 *
	 * @param node  selected node
	 * @param style style for header title
	 * @return fragment
	 */
	public BaseFragment getFragmentByNode(Node node, NodeStyle style,
			boolean replaceAfterStateChange) {
		BaseFragment baseFragment = null;

		// The restored fragment is returned as is, with no new arguments and no statistic; if none
		// is found the result is null and itemSelected ignores it.
		if (replaceAfterStateChange) {
			baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
					"BaseFragment");
		} else {
			// NodeDetailFragment is the default for a null node (returned without arguments) and
			// for any type not matched below.
			baseFragment = new NodeDetailFragment();
			if (node == null) {
				return baseFragment;
			}
			Bundle bundle = new Bundle();

			// These screen types overwrite the passed node's name and title with localized
			// strings, so the caller's node changes too.
			if (node.getType().equals("favorite")) {
				node.setName(getString(R.string.favorites));
				node.setTitle(getString(R.string.favorites));

				baseFragment = new FavoriteFragment();
			} else if (node.getType().equals("history")) {
				node.setName(getString(R.string.notification));
				node.setTitle(getString(R.string.notification));
				baseFragment = new HistoryFragment();
			} else if (node.getType().equals("notification")) {
				node.setName(getString(R.string.updates));
				node.setTitle(getString(R.string.updates));
				baseFragment = new UpdateFragment();
			} else if (node.getType().equals("subscription")) {
				node.setName(getString(R.string.subscriptions));
				node.setTitle(getString(R.string.subscriptions));
				// The color is stored as the decimal text of the resolved color int.
				node.setColor(
						String.valueOf(getResources().getColor(R.color.default_application_color)));
				baseFragment = new SubscriptionFragment();
			} else if (node.getType().equals("docPdf")) {
				// A docPdf node picks the office viewer first, then the photo view for jpg or png,
				// and otherwise the PDF view.
				if (Utils.isMsOfficeDocument(node)) {
					baseFragment = new MsOfficeDocument();
				} else if (node.getFileType().equals("jpg") ||
						node.getFileType().equals("png")) {
					baseFragment = new PhotoFragment();
				} else {
					baseFragment = new PdfFragment();
				}
			} else if (node.getType().equals("docDashboard")
					|| node.getType().equals("docChat")) {
				baseFragment = new MessagesBoardFragment();
			} else if (node.getType().equals("docMessage")) {
				baseFragment = new MessageBoardDetailFragment();
			} else if (node.getType().equals("docMedia")) {
				baseFragment = new PhotoAlbumFragment();
			} else if (node.getType().equals("docImage")) {
				baseFragment = new PhotoFragment();
			} else if (node.getType().equals("docVideo")) {
				baseFragment = new VideoDetailFragment();
			} else if (node.getType().equals("docCalendar")) {
				if (navigationDivider != null) {
					navigationDivider.setVisibility(View.GONE);
				}
				// "week" gives the meal plan, "kategori" a NewsFragment that shows folder events,
				// and anything else (including null) the calendar.
				if (Node.ViewOption.WEEK.equals(node.getViewOption())) {
					baseFragment = new MealPlanFragment();
				} else if (!"kategori".equals(node.getViewOption())) {
					baseFragment = new CalendarFragment();
				} else if ("kategori".equals(node.getViewOption())) {
					baseFragment = new NewsFragment();
					bundle.putBoolean("show_folder_events", true);
				}
			} else if (node.getType().equals("docCategory")) {
				baseFragment = new NewsFragment();
			} else if ("docFolderEvents".equals(node.getType())) {
				baseFragment = new ActivitiesFragment();
				bundle.putBoolean("show_toggle", false);
			} else if ("comments".equals(node.getType())) {
				baseFragment = new CommentFragment();
			} else if ("settings".equals(node.getType())) {
				baseFragment = new SettingsFragment();
			}

			// Set for every fresh fragment; style may be null when the caller gave none.
			bundle.putSerializable("node", node);
			bundle.putSerializable("node_style", style);
			baseFragment.setArguments(bundle);

			// Each newly built fragment logs an OPEN event with the node's id and statistic URL.
			Statistics.next(this, new StatisticRecord() {
				@Override
				public long getUrlId() {
					return node.getId();
				}

				@Override
				public String getUrl() {
					return node.getStatisticUrl();
				}

				@Override
				public String getEvent() {
					return "OPEN";
				}
			});
		}

		return baseFragment;
	}

	public void itemSelected(BaseFragment fragment) {
		itemSelected(fragment, false, false);
	}

	/**
	 * Adds to the back stack by default.
	 */
	public void itemSelected(BaseFragment fragment, boolean deleteAll, boolean replaceAfterStateChange) {
		itemSelected(fragment, deleteAll, replaceAfterStateChange, true);
	}

	/**
	 * Replace the current fragment with new fragment.
	 *
	 * @param fragment                  - new fragment object which will be replaced the current
	 *                                  fragment.
	 * @param deleteAll                 - if you want remove all fragment
	 * @param addToBackStack            - if you want add this fragment to backStack
	 * @param replaceAfterStateChange   - if the old fragment must be removed before replacing
	 */
	public void itemSelected(BaseFragment fragment, boolean deleteAll, boolean replaceAfterStateChange,
			boolean addToBackStack) {
		// A null fragment changes nothing, currentFragment included.
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (replaceAfterStateChange) {
				Fragment oldFragment = fragmentManager.findFragmentByTag(
						"BaseFragment");
				if (oldFragment != null) {
					// The old tagged fragment is removed and the pending work is run at once, so
					// it is gone before the replacement is added under the same tag. This path
					// does not add to the back stack.
					fragmentTransaction.remove(oldFragment);
					fragmentTransaction.commit();
					fragmentManager.executePendingTransactions();
					fragmentTransaction = fragmentManager.beginTransaction();
				}
				fragmentTransaction.replace(R.id.content_container, fragment, "BaseFragment");
			} else if (deleteAll) {
				// Clears the whole back stack and replaces without adding an entry, so the new
				// fragment becomes the root.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragmentTransaction.replace(R.id.content_container, fragment, "BaseFragment");
			} else if (addToBackStack) {
				fragmentTransaction.replace(R.id.content_container, fragment, "BaseFragment");
				fragmentTransaction.addToBackStack(null);
			} else {
				// Pops the top entry and pushes the new one, so the stack depth stays the same:
				// with entries [A, B], selecting C gives [A, C].
				fragmentManager.popBackStack();
				fragmentTransaction.replace(R.id.content_container, fragment, "BaseFragment");
				fragmentTransaction.addToBackStack(null);
			}
			// Any commit exception is swallowed, and currentFragment is still set to the new
			// fragment.
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {

			}
			currentFragment = fragment;

			// Closes the menu 100 ms later so the new content is shown.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showContent();
				}
			}, 100);
		}
	}

	public void moveBack() {
		onBackPressed();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	public void onBackPressed() {
		// An open menu is closed first; while the title bar is hidden, the fragment gets
		// changeState("false") and the activity stays.
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else if (isTitleBarHidden) {
			if (currentFragment != null) {
				// инициируем событие возврата еще до того как это сделает активити,
				// чтобы фрагмент мог восстановить свое состояние до перехода
				currentFragment.changeState("false");
			}
		} else {
			try {
				super.onBackPressed();
				currentFragment = null;
			} catch (IllegalStateException e) {
				// If the default back handling throws IllegalStateException, the activity is
				// finished and the error is logged.
				finish();
				Log.e(DialogNetApplication.TAG, "error during back pressed: " + e.toString());
			}
		}
	}

	@Override
	public void logout() {
		User.getCurrent().logout();
		Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
		// CLEAR_TOP removes any activities above an existing LoginActivity in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityVisible = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityVisible = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
