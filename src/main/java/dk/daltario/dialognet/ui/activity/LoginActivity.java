/*
 * Collects credentials plus a root and a home location, then logs in through the server. The node
 * lists are loaded by chained updates: a finished "root" update starts a "home" update, and
 * picking a root in the chooser dialog requests the homes under it. The choice lives in
 * rootLocation/rootId and homeLocation/homeId. It is prefilled from the remembered user or
 * restored from saved state, and onSaveInstanceState keeps it across recreation. A successful
 * login stores the choice on the returned user and opens HomeActivity with need_update set.
 */
package dk.daltario.dialognet.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.server.response.GeneralResponse;
import dk.daltario.dialognet.ui.dialog.ChooserListDialogFragment;
import dk.daltario.dialognet.ui.view.ButtonShapeClass;
import dk.daltario.dialognet.utils.UiUtils;
import dk.daltario.dialognet.utils.Utils;
import dk.daltario.stp.statistics.Statistics;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ChooserListDialogFragment.ChooserDialogListener
{
	/**
	 * When this extra is true, the initial root update in onCreate is skipped.
	 */
	public static final String WRONG_API = "wrong_api";
	private static final String TAG = "LoginActivity";
	private static final String TYPE_ROOT = "type_root";
	private static final String TYPE_HOME = "type_home";
	public static final String NEED_UPDATE = "need_update";
	private EditText username;
	private EditText password;
	private CheckBox rememberMe;
	private ViewGroup loginView;
	private String rootLocation = "";
	private String homeLocation = "";
	/**
	 * A rootId of 0 and a homeId of -1 mean nothing is chosen; login refuses to proceed while
	 * either holds.
	 */
	private long rootId;
	private long homeId = -1;
	/**
	 * Lists behind the two choosers. An empty rootNodes makes a tap on the root chooser retry the
	 * root update instead of opening a dialog.
	 */
	private List<Node> rootNodes = new ArrayList<Node>();
	private List<Node> homeNodes = new ArrayList<Node>();
	private TextView homeChooserTextView;
	private TextView rootChooserTextView;
	private boolean wrongApi = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Statistics.reset(this);

		rootChooserTextView = (TextView) findViewById(R.id.root_chooser_text_view);
		rootChooserTextView.setOnClickListener(this);
		homeChooserTextView = (TextView) findViewById(R.id.home_chooser_text_view);
		homeChooserTextView.setOnClickListener(this);
		// The home chooser starts disabled and is enabled at the end of onCreate only if a root
		// name is already known.
		disableLocationView();

		username = (EditText) findViewById(R.id.login);
		password = (EditText) findViewById(R.id.password);
		rememberMe = (CheckBox) findViewById(R.id.remember_me);

		if (getIntent().getExtras() != null)
		{
			wrongApi = getIntent().getExtras().getBoolean(WRONG_API, false);
		}

		rememberMe.setChecked(prefs.getBoolean("remember_me", false));

		// With remember_me set, the last user's locations and credentials are prefilled, and the
		// homes under the saved root are read from the local store.
		if (prefs.getBoolean("remember_me", false) && User.getCurrent() != null)
		{
			User user = User.getCurrent();
			rootLocation = user.getRootLocationName();
			rootChooserTextView.setText(rootLocation);
			rootId = user.getRootLocationId();

			homeLocation = user.getHomeLocationName();
			homeChooserTextView.setText(homeLocation);
			homeId = user.getHomeLocationId();

			username.setText(User.getCurrent().getLogin());
			password.setText(User.getCurrent().getPassword());
			homeNodes = getNodeDao().getHomeNodesById(rootId);
		}

		initProgressView();
		// A chooser dialog may survive recreation, so it is pointed at this new activity as
		// listener. The selection then comes from the bundle rather than from a fresh root update.
		if (savedInstanceState != null)
		{
			ChooserListDialogFragment cdf = (ChooserListDialogFragment) getSupportFragmentManager().findFragmentByTag("ChooserListDialogFragment");
			if (cdf != null)
			{
				cdf.setListener(this);
			}
			rootLocation = savedInstanceState.getString("rootLocation");
			homeLocation = savedInstanceState.getString("homeLocation");

			rootId = savedInstanceState.getLong("rootId");
			homeId = savedInstanceState.getLong("homeId");

			rootChooserTextView.setText(rootLocation);
			homeChooserTextView.setText(homeLocation);
		}
		else
		{
			if (!wrongApi)
			{
				updateData("root");
			}
		}

		//CREATE LOGIN BUTTON PROGRAMMATICALLY
		Button loginButton = new ButtonShapeClass(this, getResources().getString(R.string.login), getResources().getColor(R.color.default_dialog_list_title_color));
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiUtils.hideSoftKeyboard(LoginActivity.this);
				login();
			}
		});


		loginButton.setTextSize(18F);
		loginButton.setPadding(UiUtils.dpToPx(40), UiUtils.dpToPx(10), UiUtils.dpToPx(40), UiUtils.dpToPx(10));

		loginView = (ViewGroup) findViewById(R.id.loginView);
		loginView.addView(loginButton);


		enableLocationView();
	}

	@Override
	protected void initProgressView()
	{
		this.progressView = findViewById(R.id.progress_container);
	}

	@Override
	protected void onUpdateFinished(String type)
	{

		// A finished "root" update reloads the root nodes and always chains a "home" update. The
		// home text is cleared only when no home was ever chosen (empty name and id -1).
		if (type.equals("root"))
		{
			rootNodes = getNodeDao().getRootNodes();

			if (TextUtils.isEmpty(homeLocation) && homeId == -1)
			{
				homeChooserTextView.setText("");
			}
			updateData("home");
		}
		else
		{
			// Any other type reloads the homes under the chosen root. A chosen home no longer in
			// the store is reset to unchosen, so its id cannot reach login.
			if (rootId != 0)
			{
				homeNodes = getNodeDao().getHomeNodesById(rootId);
				if (homeId != -1)
				{
					Node homeNode = getNodeDao().getNodeById(homeId);
					if (homeNode == null)
					{
						homeId = -1;
						homeLocation = "";
						homeChooserTextView.setText("");
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}

	/**
	 * Checks run in order: network, then location choice, then non-empty fields. Each failure
	 * shows a toast and stops.
	 */
	private void login()
	{
		if (!Utils.isNetworkAvailable())
		{
			Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (rootId == 0 || homeId == -1)
			{
				Toast.makeText(LoginActivity.this, getString(R.string.pick_your_location), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (!TextUtils.isEmpty(username.getEditableText())
						&& !TextUtils.isEmpty(password.getEditableText()))
				{
					// login via server
					showProgressDialog();
					login(username.getEditableText().toString(), password.getEditableText().toString(), new Callback<GeneralResponse<User>>()
					{
						@Override
						public void success(GeneralResponse<User> generalResponse, Response response)
						{

							// Status "-3" goes to handleWrongApiVersion without hiding the
							// progress dialog here; every other reply hides it first.
							if (generalResponse != null && generalResponse.getDataResponse() != null
									&& "-3".equals(generalResponse.getDataResponse().getStatus()))
							{
								handleWrongApiVersion(generalResponse.getDataResponse().getMessage());
							}
							else
							{
								hideProgressDialog();
								if (generalResponse != null && generalResponse.getDataResponse() != null)
								{
									// Only status "1" is treated as success; any other status
									// shows the server's message.
									if ("1".equals(generalResponse.getDataResponse().getStatus()))
									{
										// we should get user from response
										User user = generalResponse.getData().get(0);
										// check if user home and selected one are equal
										if (user.getUserHome().contains(String.valueOf(homeId)))
										{
											// The home check tests whether the user's home string
											// contains the chosen id as text. On a match, the
											// chosen root, the home and the home node's alias are
											// stored on the user before login(); the alias is ""
											// when the node is missing.
											Node homeNode = getNodeDao().getNodeById(homeId);
											// save user data
											user.setRootLocationId(rootId);
											user.setRootLocationName(rootLocation);
											user.setHomeLocationId(homeId);
											user.setHomeLocationName(homeLocation);
											user.setAliasLocation(homeNode != null ? homeNode.getNodeAlias() : "");
											user.login();
											// remember_me is written only after a successful
											// login, so a failed attempt leaves the previous
											// setting.
											prefs.set("remember_me", rememberMe.isChecked());
											Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
											// Makes HomeActivity fetch fresh data on its first
											// launch.
											homeIntent.putExtra(NEED_UPDATE, true);
											startActivity(homeIntent);
											LoginActivity.this.finish();
										}
										else
										{
											Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(LoginActivity.this, generalResponse.getDataResponse().getMessage(), Toast.LENGTH_LONG).show();
									}
								}
							}
						}

						@Override
						public void failure(RetrofitError error)
						{
							// A transport failure only hides the progress and logs the error; the
							// user sees no message.
							hideProgressDialog();
							Log.e(TAG, error.toString());
						}
					});
				}
				else
				{
					Toast.makeText(LoginActivity.this, getString(R.string.empty_login_password), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.root_chooser_text_view:
			{
				if (rootNodes.size() == 0)
				{
					updateData("root");

				}
				else
				{
					ChooserListDialogFragment chooserRootDialog = ChooserListDialogFragment.newInstanse(getString(R.string.pick_your_department), TYPE_ROOT, new ArrayList<Node>(rootNodes), this);
					chooserRootDialog.show(getSupportFragmentManager(), "ChooserListDialogFragment");
				}
				break;
			}

			case R.id.home_chooser_text_view:
			{
				// The home chooser opens with whatever homes are loaded, which may be an empty
				// list.
				ChooserListDialogFragment chooserHomeDialog = ChooserListDialogFragment.newInstanse(getString(R.string.pick_your_location), TYPE_HOME, new ArrayList<Node>(homeNodes), this);
				chooserHomeDialog.show(getSupportFragmentManager(), "ChooserListDialogFragment");
				break;
			}
		}
	}

	@Override
	public void onDialogListSelected(String type, int pos)
	{
		// A pos outside the matching list is ignored. A root pick requests the homes under that
		// root by id, and either pick ends by re-checking whether the home chooser may be enabled.
		if (rootNodes != null && rootNodes.size() > pos && type.equals(TYPE_ROOT))
		{
			rootLocation = rootNodes.get(pos).getName();
			rootId = rootNodes.get(pos).getId();
			rootChooserTextView.setText(rootLocation);
			updateData("home", rootNodes.get(pos).getId().longValue());
		}
		else if (homeNodes != null && homeNodes.size() > pos && type.equals(TYPE_HOME))
		{
			homeLocation = homeNodes.get(pos).getName();
			homeId = homeNodes.get(pos).getId();
			homeChooserTextView.setText(homeLocation);
		}
		enableLocationView();
	}

	/**
	 * Enables the home chooser once a root name is set and never disables it again. View.setAlpha
	 * exists from Honeycomb on, so older devices only change the enabled state.
	 */
	private void enableLocationView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!TextUtils.isEmpty(rootLocation))
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						homeChooserTextView.setAlpha(1.0f);
					}
					homeChooserTextView.setEnabled(true);
				}
			}
		});
	}

	private void disableLocationView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					homeChooserTextView.setAlpha(0.5f);
				}
				homeChooserTextView.setEnabled(false);
			}
		});
	}

	/**
	 * Keeps the chosen names and ids for onCreate to restore. The node lists are not saved, so
	 * they are reread from the store or from later updates.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("rootLocation", rootLocation);
		outState.putLong("rootId", rootId);
		outState.putLong("homeId", homeId);
		outState.putString("homeLocation", homeLocation);
	}
}
