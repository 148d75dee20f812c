/*
 * Shows the child nodes of the user's home location as a grid and routes taps to node screens,
 * search or the task planner. onCreate checks the login and resolves a location alias for
 * statistics. It then either fetches fresh data or draws from the local node store, and both paths
 * end in updateScreen through onUpdateFinished or onUpdateFailed. updateScreen rebuilds the grid
 * adapter. For one package name, it then asks the task API for the current user, whose bus reply
 * may add a task planner tile. The notification badge is refreshed on every resume and on every
 * rebuild.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.entity.taskplanner.TaskUserEntity;
import dk.daltario.dialognet.gcm.GcmUtils;
import dk.daltario.dialognet.server.taskplanner.GeneralTaskUserApiResponse;
import dk.daltario.dialognet.server.taskplanner.TaskApi;
import dk.daltario.dialognet.ui.adapter.HomeGridAdapter;
import dk.daltario.dialognet.utils.NodeUtils;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.statistics.Statistics;
import dk.daltario.stp.taskplanner.data.entity.TaskUser;
import dk.daltario.stp.taskplanner.data.entity.extension.TaskUserRole;
import dk.daltario.stp.taskplanner.data.process.extension.Criteria;

import java.util.Collections;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	public static final String SEND_STATISTICS_KEY = "send_statistics";
	private static final String TAG = "HomeActivity";
	private GridView gridView;
	private HomeGridAdapter adapter;
	/**
	 * True only on a fresh launch, not on recreation from saved state, so a rotation does not
	 * repeat a fetch that the need_update extra asked for.
	 */
	private boolean shouldUpdate;
	private Button logoutButton;
	private Button notificationButton;
	private TextView notificationBadge;
	private Button favouriteButton;
	private Button subscriptionButton;
	private Button searchButton;
	/**
	 * Task planner user from the latest bus reply; it is null until that reply arrives and is
	 * passed on when the planner tile is opened.
	 */
	private TaskUserEntity taskUserEntity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initProgressView();

		if (User.getCurrent() == null || !User.getCurrent().isLogged())
		{
			logout();
		}

		User.getCurrent().loadFavorites();
		long locationId = User.getCurrent().getHomeLocationId();

		TextView logoText = (TextView) findViewById(R.id.home_logo_location_text);
		logoText.setText(User.getCurrent().getHomeLocationName());

		ViewGroup logoView = (ViewGroup) findViewById(R.id.home_logo_view);
		// Tapping the logo forces a data refresh whatever the cached content is.
		logoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateData();
			}
		});

		String locationName = User.getCurrent().getAliasLocation();

		// The alias is taken from the user first. When it is empty, it is read from the home node
		// and cached on the user, so later launches skip the lookup.
		if (TextUtils.isEmpty(locationName))
		{
			Node node = getNodeDao().getNodeById(locationId);
			if (node != null)
			{
				locationName = node.getNodeAlias();
				User.getCurrent().setAliasLocation(locationName);
			}
		}

		// Statistics are initialised only when some alias was found; with none, the session runs
		// without init.
		if (!TextUtils.isEmpty(locationName))
		{
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Statistics.init(this, getString(R.string.statistics_client_code), locationName, "DK", androidId, User.getCurrent().getId(), false);
		}

		gridView = (GridView) findViewById(R.id.gridView);
		logoutButton = (Button) findViewById(R.id.logoutBtn);
		notificationButton = (Button) findViewById(R.id.notificationBtn);
		notificationBadge = (TextView) findViewById(R.id.notificationBottomBadge);
		favouriteButton = (Button) findViewById(R.id.favouriteBtn);
		subscriptionButton = (Button) findViewById(R.id.subscriptionBtn);
		searchButton = (Button) findViewById(R.id.searchBtn);

		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		logoutButton.setOnClickListener(this);
		notificationButton.setOnClickListener(this);
		favouriteButton.setOnClickListener(this);
		subscriptionButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		if (User.getCurrent() != null && User.getCurrent().isCommonUser())
		{
			subscriptionButton.setVisibility(View.GONE);
		}

		shouldUpdate = savedInstanceState == null;

		List<Node> items = getNodeDao().getChildNodes(locationId);

		boolean needUpdate = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			needUpdate = bundle.getBoolean("need_update");
		}

		// && binds before ||, so an update runs when the store has no children for the home, or
		// when the intent asked for one on a fresh launch. A recreated activity with cached items
		// goes straight to drawing.
		if (items.size() == 0 || needUpdate && shouldUpdate)
		{
			if (Utils.isNetworkAvailable())
			{
				updateData();
				GcmUtils.getInstance().registerGCM(this);
			}
			else
			{
				Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
				// Without network the cached data is drawn anyway, through the same callback a
				// finished update uses.
				onUpdateFinished("home");
			}
		}
		else
		{
			onUpdateFinished("home");
		}
	}

	@Override
	protected void initProgressView()
	{
		this.progressView = findViewById(R.id.progress_container);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateNotifications();
	}

	/**
	 * Counts new items in the local store and shows the count on the badge, e.g. 3, with the
	 * active button drawable. Zero hides the badge as INVISIBLE, so it keeps its layout space.
	 */
	private void updateNotifications()
	{
		List<Node> newItems = getNodeDao().getNewItems();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}

		if (newItems.size() > 0)
		{
			notificationBadge.setVisibility(View.VISIBLE);
			notificationBadge.setText(String.valueOf(newItems.size()));
			notificationButton.setBackgroundResource(R.drawable.home_notification_selector);
		}
		else
		{
			notificationBadge.setVisibility(View.INVISIBLE);
			notificationButton.setBackgroundResource(R.drawable.ic_home_notification_inact_nor);
		}
	}

	@Override
	protected void onUpdateFinished(String type)
	{
		updateScreen();
	}

	@Override
	protected void onUpdateFailed()
	{
		updateScreen();
	}

	/**
	 * Rebuilds the grid from the stored children of the home location. A homeId of 0 skips the
	 * rebuild, and a home with no children logs the user out.
	 */
	private void updateScreen()
	{
		if (User.getCurrent() != null)
		{
			long homeId = User.getCurrent().getHomeLocationId();
			updateNotifications();

			if (homeId != 0)
			{
				List<Node> childNodes = getNodeDao().getChildNodes(homeId);
				initializeViews(childNodes);
				if (childNodes.size() == 0)
				{
					logout();
				}
			}
		}
	}

	/**
	 * Otto bus handler for the task user fetch issued in initializeViews. That fetch is only sent
	 * after the adapter is built, so adapter is set by the time this runs. Only the first returned
	 * user is used.
	 */
	@Subscribe
	public void onUserFetchSuccess(GeneralTaskUserApiResponse response)
	{
		if (response.getData() != null && !response.getData().isEmpty())
		{
			taskUserEntity = response.getData().get(0);

			TaskUser taskUser = taskUserEntity;
			// A synthetic tile with id -10 stands for the task planner; onItemClick recognises it
			// by that id, so the two values must stay equal.
			Node nodeEntity = new Node();
			nodeEntity.setId(-10L);
			nodeEntity.setTitle(getString(R.string.task_planner_title));
			nodeEntity.setName(getString(R.string.task_planner_title));
			nodeEntity.setType("task_planner");
			nodeEntity.setResourceId(R.drawable.task_planner_icon);

			// Admins get the tile only on tablet devices, employees on any device, and other roles
			// get none. The task user is saved only when the tile is added.
			if (!adapter.contains(nodeEntity))
				if (taskUser.getTaskUserRole() == TaskUserRole.Admin && UiUtils.isTabletDevice(this))
				{
					adapter.add(nodeEntity);
					TaskUserEntity.saveTaskPlannerUser(taskUserEntity);
				}
				else if (taskUser.getTaskUserRole() == TaskUserRole.Employee)
				{
					adapter.add(nodeEntity);
					TaskUserEntity.saveTaskPlannerUser(taskUserEntity);
				}
		}
	}

	/**
	 * Filters the task user fetch by the current user's id; returns null when building throws.
	 */
	private Criteria buildCriteria()
	{
		Criteria.Builder builder = new Criteria.Builder();

		builder.addCriteria(Criteria.CriteriaParameter.User, String.valueOf(User.getCurrent().getId()));
		Criteria criteria = null;

		try
		{
			criteria = builder.build();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Can't build criteria instance.");
		}

		return criteria;
	}

	/**
	 * The passed list is sorted in place. Each call replaces the adapter, so the badge is
	 * refreshed first and the progress view hidden once the new grid is set.
	 */
	private void initializeViews(List<Node> items)
	{
		// sort items
		Collections.sort(items, NodeUtils.sortComparator);
		updateNotifications();
		adapter = new HomeGridAdapter(this, items);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		hideProgressDialog();

		// The task planner fetch runs only when the app's package name matches the configured
		// resource string.
		if (getPackageName().equals(getString(R.string.odinparken_package_name)))
		{
			TaskApi.fetchUsers(buildCriteria());
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.logoutBtn:
			{
				super.logout();
				break;
			}
			case R.id.subscriptionBtn:
			{
				Intent subscriptionIntent = new Intent(this, SlideMenuActivity.class);
				// Subscription, notification and favourite screens all reuse SlideMenuActivity and
				// differ only in the typed node passed as "node".
				subscriptionIntent.putExtra("node", addTypeNode("subscription"));
				startActivity(subscriptionIntent);
				break;
			}
			case R.id.notificationBtn:
			{
				Intent notificationIntent = new Intent(this, SlideMenuActivity.class);
				notificationIntent.putExtra("node", addTypeNode("notification"));
				startActivity(notificationIntent);
				break;
			}
			case R.id.searchBtn:
			{
				Intent intent = new Intent(this, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.favouriteBtn:
			{
				Intent favoriteIntent = new Intent(this, SlideMenuActivity.class);
				favoriteIntent.putExtra("node", addTypeNode("favorite"));
				startActivity(favoriteIntent);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Node node = adapter.getItem(position);
		// Id -10 marks the synthetic planner tile from onUserFetchSuccess, which opens the planner
		// with the stored task user; every real node opens SlideMenuActivity.
		if (node.getId().longValue() == -10L)
		{
			Intent intent = new Intent(this, TaskPlannerActivity.class);
			intent.putExtra("node", node);
			intent.putExtra("TaskUserEntity", taskUserEntity);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, SlideMenuActivity.class);
			intent.putExtra("node", node);
			startActivity(intent);
		}
	}
}
