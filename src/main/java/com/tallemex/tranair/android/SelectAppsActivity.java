/*
 * Lists the launcher apps so the user can mark each one restricted or not in the first group of
 * the configuration, and saves that configuration when Back is pressed. onCreate wires up the list
 * and starts AppsLoader, which reads the config through readConfig on a worker thread, builds the
 * sorted app list and hands an AppListAdapter back to the UI thread. The adapter applies a default
 * restriction to each app the first time its row is drawn and records it in mGroup, and
 * ClickListener then toggles it. mHelper and mGroup are shared by all of these: mGroup must be set
 * by the loader before any row is drawn or clicked, and onKey writes back through the same
 * mHelper.
 */
package com.tallemex.tranair.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends TranAirActivity implements View.OnKeyListener
{
    /**
     * Created lazily by readConfig, which onKey also calls before writing, so the helper exists by
     * the time write is reached.
     */
    private ConfigHelper              mHelper         = null;
    /**
     * Assigned in doInBackground before the adapter is returned, so getView and clicks always see
     * it set.
     */
    private ConfigHelper.Group        mGroup;
    private PackageManager            mPackageManager;
    private ListView                  mList;
    



    @Override
    protected void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.installed_apps_list);
        mList = (ListView) findViewById(android.R.id.list);
        mList.setTextFilterEnabled(true);
        mList.setOnItemClickListener(new ClickListener());
        // Only onKey's Back handling is attached here; it is what saves the selections.
        mList.setOnKeyListener(this);
        mPackageManager = getPackageManager();
        // Passes this activity as the loader's single parameter; the config read and package query
        // then run off the UI thread.
        new AppsLoader().execute(this);
    }



    /**
     * Returns the helper's current config if it has one, otherwise reads it from storage; on a
     * read failure it shows a toast and returns null, which every caller checks.
     */
    private ConfigHelper.Config readConfig()
    {
        ConfigHelper.Config cfg = null;
        if (mHelper == null)
            mHelper = new ConfigHelper(this);
        cfg = mHelper.getConfig();
        // A read happens only when the helper holds no config yet.
        if (cfg == null)
        {
            try
            {
                cfg = mHelper.read();
            }
            catch (final ConfigHelper.ConfigException e)
            {
                // Posted through runOnUiThread because this method is also called from
                // doInBackground, where a Toast cannot be shown directly.
                runOnUiThread(() -> Toast.makeText(SelectAppsActivity.this,
                        R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show());
            }
            catch (final IOException e)
            {
                runOnUiThread(() -> Toast.makeText(SelectAppsActivity.this,
                        R.string.Error_Config_File_Is_Not_Accessible, Toast.LENGTH_LONG).show());
            }
            catch (final ParseException e)
            {
                runOnUiThread(() -> Toast.makeText(SelectAppsActivity.this,
                        R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show());
            }
        }
        return cfg;
    }



    /**
     * Takes the activity as input, publishes error strings as progress, and yields the adapter, or
     * null when the config could not be loaded.
     */
    private final class AppsLoader extends AsyncTask<SelectAppsActivity, String, AppListAdapter>
    {
        private SelectAppsActivity mActivity;
        /**
         * Set just before publishProgress so onProgressUpdate treats the published string as an
         * error message.
         */
        private boolean      mError = false;



        @Override
        protected void onPostExecute(final AppListAdapter adapter)
        {
            // A null result leaves the list without an adapter; the spinner is hidden in either
            // case.
            mList.setAdapter(adapter);
            setProgressBarIndeterminateVisibility(false);
        }



        @Override
        protected void onPreExecute()
        {
            mActivity =  (SelectAppsActivity) getParent();
            // The title-bar spinner requested in onCreate stays visible until onPostExecute.
            setProgressBarIndeterminateVisibility(true);
        }



        @Override
        protected void onProgressUpdate(final String... values)
        {
            if (mError)
            {
                Toast.makeText(mActivity, values[0], Toast.LENGTH_LONG).show();
                mActivity.setProgressBarVisibility(false);
                // Cleared so a later progress update is not shown as another error.
                mError = false;
            }
        }



        @Override
        protected AppListAdapter doInBackground(final SelectAppsActivity... params)
        {
            mActivity = params[0];
            
            final ConfigHelper.Config cfg = readConfig();
            if (cfg != null && !cfg.getGroups().isEmpty())
            {
                // Only the first group is edited; a config without groups is reported as not loaded.
                mGroup = (ConfigHelper.Group) cfg.getGroups().get(0);
                // MAIN plus LAUNCHER matches launcher entries, one per launcher activity, so a
                // package with two such activities yields two rows.
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> info = mPackageManager.queryIntentActivities(intent, 0);
                // Sorted by display label so the list reads alphabetically.
                Collections.sort(info, new ResolveInfo.DisplayNameComparator(mPackageManager));
                final ArrayList<ConfigHelper.App> list = new ArrayList<ConfigHelper.App>(info.size());
                
                for (ResolveInfo i : info)
                {
                    // Package names are compared case-insensitively against the package_prefix
                    // string resource in the next check.
                    ConfigHelper.App app = ConfigHelper.App.create(mPackageManager, i);
                    
                    //don't include yourself
                    if (!app.getPackageName().equalsIgnoreCase(getString(R.string.package_prefix)))
                    {
                        list.add(app);
                    }
                }
                
                return new AppListAdapter(mActivity, list);
            }
            else
            {
                // The flag must be set before publishProgress, which reads it on the UI thread.
                mError = true;
                publishProgress(mActivity.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File));
            }
            // Also reached after the error path, so onPostExecute gets null.
            return null;
        }
    }

    /**
     * Holds the loaded apps and draws each row itself, so the ArrayAdapter is given layout id 0.
     */
    private class AppListAdapter extends ArrayAdapter<ConfigHelper.App>
    {
        final LayoutInflater mInflater;
        final PackageManager mPackageManager;
        /**
         * Apps already drawn at least once; membership relies on App's equals and hashCode, and
         * only apps whose rows have been drawn get their default applied and are added to the
         * group.
         */
        final Set<ConfigHelper.App> mBound = new HashSet<ConfigHelper.App>();



        public AppListAdapter(Activity activity, ArrayList<ConfigHelper.App> list)
        {
            super(activity, 0, list);
            mInflater = activity.getLayoutInflater();
            mPackageManager = activity.getPackageManager();
        }



        /**
         * Rows are recycled, so every field is set on each call. An app's first bind writes it into
         * the group; later binds show the choice made on its row since.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            ConfigHelper.App item = getItem(position);
            final View view;
            // Inflate only when no recycled row is offered.
            if (v == null)
                view = mInflater.inflate(R.layout.select_apps_item, parent, false);
            else
                view = v;

            final ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
            final CheckedTextView text = (CheckedTextView) view.findViewById(R.id.app_name);

            // Icons are loaded again through the PackageManager on every bind.
            icon.setImageDrawable(item.getInfo().loadIcon(mPackageManager));
            text.setText(item.getDisplayName());
            
            // add returns true only the first time, so scrolling a row back into view does not
            // undo a user's click.
            if (mBound.add(item))
            {
                //TODO: make this configurable or overwriteable
                Log.d("HERE0","ABOUT TO BLOCK STUFF");
                // Display names are matched case-sensitively as substrings, so "Google Maps" is
                // kept unrestricted but "maps" is not. Every other app is marked restricted when
                // its row is first drawn.
                if (!item.getDisplayName().contains("Navigation") &&
                		!item.getDisplayName().contains("Tran") &&
                		!item.getDisplayName().contains("Map") &&
                		!item.getDisplayName().contains("Places") &&
                		!item.getDisplayName().contains("Latitude") &&
                		!item.getDisplayName().contains("Local") &&
                		!item.getDisplayName().contains("Search") &&
                		!item.getDisplayName().contains("aLogcat") &&
                		!item.getPackageName().equals("com.google.android.apps.maps"))
                {
                	Log.d("HERE::HERE", item.getDisplayName());
                	Log.d("HERE::HERE2",item.getPackageName());

                	item.setRestricted(true);
                }
                else
                {
                	Log.i("TranAir","navigation excluded");
                }
                // Every app is stored in the group on first draw, whether or not it was just
                // marked restricted.
                mGroup.setApp(item);
            }
            // Taken from the item rather than the recycled view, so a reused row shows the right
            // state.
            text.setChecked(item.isRestricted());


            return view;
        }
    }

    /**
     * Toggles the row. Checking restricts the app and stores it in the group; unchecking clears
     * the restriction and removes it by package name and display name.
     */
    private class ClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                final long id)
        {
            final CheckedTextView text = (CheckedTextView) view.findViewById(R.id.app_name);
            // The row's checkmark is flipped first, and the new state is then copied to the item
            // so later redraws match it.
            final boolean checked = !text.isChecked();
            text.setChecked(checked);
            // The item is fetched by position from the adapter set by the loader.
            final ConfigHelper.App app = (ConfigHelper.App) mList.getAdapter().getItem(position);
            if (checked)
            {
                app.setRestricted(true);
                mGroup.setApp(app);
            }
            else
            {
                app.setRestricted(false);
                mGroup.removeApp(app.getPackageName(), app.getDisplayName());
            }
        }
    }

    /**
     * Handles only the Back key on key-down; any other key returns false so the list processes it
     * normally.
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event)
    {
        // Back key was pressed
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            // Returns the config the helper already holds, i.e. the one that carries the group
            // edits made on this screen.
            final ConfigHelper.Config cfg = readConfig();
            boolean ok = true;
            try
            {
                if (cfg != null)
                {
                    mHelper.write(cfg);
                    if (cfg.isRestricted())
                    {
                        //the service should be stopped & started so the service can enforce the
                        //blocking of apps, once the task switcher, for instance, is triggered
                        stopService(new Intent(this, TaskProtector2.class));
                        startService(new Intent(this, TaskProtector2.class));
                    }
                }
            }
            catch (final ConfigHelper.ConfigException e)
            {
                Toast.makeText(SelectAppsActivity.this, R.string.Error_Config_File_Is_Corrupt,
                        Toast.LENGTH_LONG).show();
                ok = false;
            }
            catch (final IOException e)
            {
                Toast.makeText(SelectAppsActivity.this, R.string.Error_Config_File_Is_Corrupt,
                        Toast.LENGTH_LONG).show();
                ok = false;
            }
            finally
            {
                // Runs whether or not writing threw, so the screen always closes; RESULT_CANCELED
                // signals that saving failed.
                setResult(ok ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
            // Returning true consumes the Back press; on a failed write it is left unconsumed.
            return ok;
        }
        return false;
    }
    
    /**
     * Leaving the screen in any other way cancels it and closes it without writing the config.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        setResult(RESULT_CANCELED);
        finish();
    }
}
