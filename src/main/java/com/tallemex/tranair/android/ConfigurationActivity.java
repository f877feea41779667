/*
 * Shows and edits a ConfigHelper configuration: the launcher apps of its first group, each with a
 * restricted flag, plus an auto-start switch and a master restriction switch that starts or stops
 * the TaskProtector2 service. On creation it rebuilds group 0 from the device's launcher apps and
 * saves it. A background loader then turns group 0 into a list adapter, where row 0 is a settings
 * header and the other rows are apps. Every click goes through onClick, which rereads the config,
 * flips one value and writes it back. mGroup is set by the loader and saved by onClick.
 */
package com.tallemex.tranair.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ConfigurationActivity extends TranAirActivity implements
		View.OnClickListener {
	/**
	 * Request code matched in onActivityResult to show the password-updated toast.
	 */
	private static final int Change_Password = 1;

	/**
	 * Request code for SelectAppsActivity; a successful result reloads the list.
	 */
	private static final int Select_Apps = 2;

	/**
	 * Header-row views, assigned only when AppListAdapter.getView builds row 0; onClick reads and
	 * flips them.
	 */
	private CheckedTextView mAutoStart;

	private CheckedTextView mConfigureApps;

	private ListView mRestrictedApps;

	private PackageManager mPackageManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android requires window features to be requested
		// first; the loader shows and hides this spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.configuration_list);

		mRestrictedApps = (ListView) findViewById(android.R.id.list);
		// Assigned before reloadAllApps, which queries launcher activities through it.
		mPackageManager = getPackageManager();

		// reloading all the apps on the configuration screen.
		reloadAllApps();

		// Runs after reloadAllApps has saved the rebuilt group, so the list shows the new flags.
		mAppLoader = new RestrictedAppsLoader();
		mAppLoader.execute(this);
		// In this mode the screen only applies TranAirActionParams.enableRestriction to the saved
		// config and the service, then closes.
		if(TranAirActionParams.configurationScreenType == TranAirActionParams.ENABLED_SETTINGS){
			// read config
			
			ConfigHelper.Config config = readConfig();
			if (config != null)
				toggleRestrictApps(config,TranAirActionParams.enableRestriction);
			finish();
		
		}
	}

	
	
	/**
	 * Rebuilds group 0 from every launcher activity on the device and writes it back; with no
	 * config or no groups nothing changes, and other groups are left as they are.
	 */
	private void reloadAllApps(){
		
		// read config file.
		ConfigHelper.Config config = readConfig();
		if (config == null)
			return;
		// get all the apps from the config
		ArrayList<ConfigHelper.Group> groupList = config.getGroups();
		
		if(!groupList.isEmpty()){
			// retrieve all the apps for group 0 .. and continue
			mGroup = config.getGroups().get(0);
			// get all apps for android
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> availableActivities = mPackageManager.queryIntentActivities(mainIntent,0);
			for (ResolveInfo item : availableActivities) {
				// create a app for each item retrieved from the phone
				ConfigHelper.App app = ConfigHelper.App.create(mPackageManager, item);
				// Skips the entry whose package name equals the package_prefix string, ignoring
				// case.
				if(app.getPackageName().equalsIgnoreCase(getString(R.string.package_prefix)))
					continue;
				// Matching is case-sensitive: "Maps" contains "Map" and becomes unrestricted,
				// while "Camera" becomes restricted. Names containing "Navigation" keep whatever
				// flag App.create gave them. Every app except the skipped one is still added to
				// the group.
				if(app.getDisplayName().contains("Navigation")){
					Log.i("TranAir", "navigation excluded");
				}else
				if(app.getDisplayName().contains("Tran") || app.getDisplayName().contains("Map") || app.getDisplayName().contains("Places"))
					app.setRestricted(false);
				else
					app.setRestricted(true);
				// put it into the group
				mGroup.setApp(app);
				}
			//save the updated group to config
			config.getGroups().set(0, mGroup);
			writeConfig(config);
		}
	}
	
	/**
	 * Persists the master flag and starts or stops the service to match it.
	 */
	void toggleRestrictApps(ConfigHelper.Config config, boolean toggle){
		config.setRestriction(toggle);
		writeConfig(config);
		enableTaskProtector(toggle);

		
	}
	@Override
	public void onClick(View view) {
		Boolean TogleState;
		ConfigHelper.Config config = readConfig();
		if (config == null) {
			Toast.makeText(ConfigurationActivity.this,
					R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();

		} else {
			switch (view.getId()) {

			// Flips the master switch, saves it, and starts or stops the service; relies on
			// mConfigureApps having been set when the header row was built.
			case R.id.configure_restricted_apps:
				// toggle the restricted apps checkbox
				boolean currentState = Boolean.valueOf(mConfigureApps
						.isChecked());
				if (currentState) {
					currentState = false;
				} else {
					currentState = true;
				}

				mConfigureApps.setChecked(currentState);

				config.setRestriction(currentState);
				writeConfig(config);

				enableTaskProtector(currentState);

				break;

			case R.id.modify_restricted_apps_list_button:
				showSelectApps();
				break;

			case R.id.app_icon:
			case R.id.app_name:
			case R.id.toggle_restriction: {
				// The tag is the list position set in getView. Position 0 is the header, so app
				// rows map to adapter item position - 1; for example, tag 3 selects item 2.
				Integer index = Integer.valueOf((Integer) view.getTag());
				if (index.intValue() == 0)
					break;

				AppListAdapter apps = (AppListAdapter) mRestrictedApps
						.getAdapter();
				ConfigHelper.App app = apps.getItem(index.intValue() - 1);

				// set the current app setting
				boolean checkBoolean = app.isRestricted() ? false : true;
				app.setRestricted(checkBoolean);

				ToggleButton tb;
				// The click can come from the icon or the name, so the row's toggle is then found
				// through the parent view.
				if (view instanceof ToggleButton) {
					tb = (ToggleButton) view;

				} else {
					View restrictionView = (View) view.getParent();
					tb = (ToggleButton) restrictionView
							.findViewById(R.id.toggle_restriction);

				}

				// set the toggle button to the line item
				tb.setChecked(app.isRestricted());

				//save the updated group to config
				config.getGroups().set(0, mGroup);
				writeConfig(config);

				TogleState = Boolean.valueOf(mConfigureApps.isChecked());
				// When restriction is on, stopping and then starting the service restarts it after
				// the app list has been saved.
				if (TogleState) {
					// restart task protector service
					Intent serviceIntent = new Intent(this, TaskProtector2.class);
					stopService(serviceIntent);
					startService(serviceIntent);
				}
				break;
			}
			case R.id.configure_auto_start:
				// toggle the auto start checkbox
				boolean toggleState = Boolean.valueOf(mAutoStart.isChecked());
				if (toggleState) {
					toggleState = false;
				} else {
					toggleState = true;
				}
				mAutoStart.setChecked(toggleState);
				config.setAutoStart(toggleState);
				writeConfig(config);
				break;

			}
		}
	}

	/**
	 * Failures only show a toast and are not rethrown, so callers go on to start or stop the
	 * service even if nothing was saved.
	 */
	private void writeConfig(ConfigHelper.Config config) {
		try {
			mHelper.write(config);
		} catch (ConfigHelper.ConfigException e) {
			Toast
					.makeText(ConfigurationActivity.this,
							R.string.Error_Config_File_Is_Corrupt,
							Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast
					.makeText(ConfigurationActivity.this,
							R.string.Error_Config_File_Is_Corrupt,
							Toast.LENGTH_LONG).show();
		}
	}

	// starts or stops the task protector service
	private void enableTaskProtector(boolean currentState) {
		Intent serviceIntent2 = new Intent(this, TaskProtector2.class);
		if (currentState) {
			startService(serviceIntent2);
		} else {
			stopService(serviceIntent2);
		}


	}

	private void showSelectApps() {
		// Keeps this screen open on the resume that follows returning from app selection.
		mStayInConfiguration = true;
		Intent intent = new Intent(this, SelectAppsActivity.class);
		startActivityForResult(intent, Select_Apps);
	}

	private ConfigHelper mHelper = null;

	/**
	 * Returns the helper's cached config and loads from file only when none is cached. A load
	 * exception is sent to BugSense and null is returned, so callers must handle null.
	 */
	private ConfigHelper.Config readConfig() {

		if (mHelper == null) {
			mHelper = new ConfigHelper(this);
		}
		ConfigHelper.Config config = mHelper.getConfig();

		if (config == null) { // null when config file doesn't exist or not able
			// to load it.
			try {
				config = mHelper.read();
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
		}

		return config;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Any non-OK result, from either request, closes this screen.
		if (resultCode != RESULT_OK) {
			finish();
		} else {
			// Clearing the cache makes the next readConfig reload the file, picking up what the
			// other screen saved.
			mHelper.setConfig(null);
			switch (requestCode) {
			case Change_Password:
				// success .. provide a toast
				Toast.makeText(this, R.string.password_updated,
						Toast.LENGTH_SHORT).show();

				break;

			case Select_Apps:
				// An AsyncTask instance can run only once, so a new loader is created for each
				// reload.
				mAppLoader = new RestrictedAppsLoader();
				mAppLoader.execute(this);
				break;
			}
		}
	}

	/**
	 * Starts true so that the first resume after onCreate keeps the screen open.
	 */
	private Boolean mStayInConfiguration = true;
	private ConfigHelper.Group mGroup;
	private RestrictedAppsLoader mAppLoader;

	@Override
	protected void onPostResume() {

		super.onPostResume();
		// Any later resume closes the screen unless showSelectApps set the flag again.
		// onActivityResult runs before onResume, so a non-OK result has already called finish by
		// this point.
		if (!mStayInConfiguration)
			finish();
		else
			mStayInConfiguration = false;
	}

	/**
	 * Builds the list adapter off the UI thread. onPreExecute and onPostExecute show and hide the
	 * title spinner, and a load failure is reported by publishing a message.
	 */
	private final class RestrictedAppsLoader extends
			AsyncTask<ConfigurationActivity, String, AppListAdapter> {

		private ConfigurationActivity mActivity;
		/**
		 * Set before publishProgress so that onProgressUpdate toasts only error messages.
		 */
		private boolean mError = false;

		@Override
		protected void onPostExecute(AppListAdapter result) {
			if (result == null) {
				setProgressBarIndeterminateVisibility(false);
			} else {
				setProgressBarIndeterminateVisibility(false);
				mRestrictedApps.setAdapter(result);
			}
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (mError) {
				Toast.makeText(mActivity, values[0], Toast.LENGTH_LONG).show();
				mError = false;
			}
		}

		@Override
		protected AppListAdapter doInBackground(ConfigurationActivity... params) {
			mActivity = params[0];
			ConfigHelper.Config config = readConfig();

			if (config != null && !config.getGroups().isEmpty()) {
				mGroup = config.getGroups().get(0);
				ArrayList<ConfigHelper.App> activities = new ArrayList<ConfigHelper.App>();

				ConfigHelper.App app;
				// Packages that are no longer installed make getApplicationInfo throw
				// NameNotFoundException and are dropped.
				for (Enumeration<ConfigHelper.App> e = mGroup.getApps(); e.hasMoreElements();) {
					app = e.nextElement();
					try {
						mPackageManager.getApplicationInfo(app
								.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e1) {
						// skip apps that are no longer installed
						continue;
					}

					activities.add(app);
				}

				Collections.sort(activities);

				// extra entry so the list has a row for the header
				app = new ConfigHelper.App();
				// With 3 installed apps the adapter holds 4 entries. Positions 1 to 3 show items 0
				// to 2, position 0 shows the header, and this blank entry is never displayed.
				activities.add(app);

				// Brings the service in line with the saved master flag each time the list loads,
				// calling it from the background thread.
				enableTaskProtector(config.isRestricted());
				return new AppListAdapter(mActivity, activities);
			} else {
				mError = true;
				publishProgress(mActivity.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File));
				return null;
			}
		}

	}

	/**
	 * Row 0 inflates the configuration header and every other row the restricted_app layout;
	 * getView inflates its own views rather than using the resource passed to super.
	 */
	private class AppListAdapter extends ArrayAdapter<ConfigHelper.App> {
		final ConfigurationActivity mActivity;

		final LayoutInflater mInflater;

		final PackageManager mPackageManager;

		public AppListAdapter(Activity activity, ArrayList<ConfigHelper.App> activities) {
			super(activity, 0, activities);
			mActivity = (ConfigurationActivity) activity;

			mInflater = activity.getLayoutInflater();
			mPackageManager = activity.getPackageManager();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			// Giving the header its own view type, with a count of 2, keeps ListView from
			// recycling a header view into an app row or the reverse.
			return (position == 0) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The config is reread for every row; if it cannot be loaded, a toast is shown and the
			// row gets a null view.
			ConfigHelper.Config config = readConfig();
			if (config == null) {
				Toast
						.makeText(mActivity,
								R.string.Error_Config_File_Is_Corrupt,
								Toast.LENGTH_LONG).show();
				convertView = null;
			} else {
				View view;
				if (convertView != null) {
					view = convertView;
				} else {

					int layout = (position == 0) ? R.layout.configuration
							: R.layout.restricted_app;

					view = mInflater.inflate(layout, parent, false);
				}

				if (position == 0) {
					// Stores the header's views in the activity fields that onClick flips.
					mAutoStart = (CheckedTextView) view
							.findViewById(R.id.configure_auto_start);
					mAutoStart.setOnClickListener(mActivity);
					mAutoStart.setChecked(config.isAutoStartEnabled());
					mAutoStart.setEnabled(true);

					TextView modifyAppsList = (Button) view
							.findViewById(R.id.modify_restricted_apps_list_button);
					modifyAppsList.setOnClickListener(mActivity);

					mConfigureApps = (CheckedTextView) view
							.findViewById(R.id.configure_restricted_apps);
					mConfigureApps.setOnClickListener(mActivity);
					mConfigureApps.setChecked(config.isRestricted());
					mConfigureApps.setEnabled(true);

				} else {
					ConfigHelper.App app = getItem(position - 1);

					ImageView iv = (ImageView) view
							.findViewById(R.id.app_icon);
					TextView tv = (TextView) view.findViewById(R.id.app_name);
					ToggleButton tb = (ToggleButton) view
							.findViewById(R.id.toggle_restriction);

					iv.setOnClickListener(mActivity);
					tv.setOnClickListener(mActivity);
					tb.setOnClickListener(mActivity);
					try {
						ApplicationInfo applicationInfo = mPackageManager
								.getApplicationInfo(app.getPackageName(), 0);
						Drawable d = applicationInfo.loadIcon(mPackageManager);
						iv.setImageDrawable(d);
					} catch (PackageManager.NameNotFoundException e) {
						// Falls back to the default activity icon when the package cannot be
						// found.
						iv.setImageDrawable(mPackageManager.getDefaultActivityIcon());
					}
					tv.setText(app.getDisplayName());
					tb.setChecked(app.isRestricted());

					// These tags carry the list position that onClick uses to find the app.
					iv.setTag(Integer.valueOf(position));
					tv.setTag(Integer.valueOf(position));
					tb.setTag(Integer.valueOf(position));
				}

				convertView = view;
			}
			return convertView;
		}
	}

}
