package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class LockdownTest extends AdminTestBase {

    /** Installs a launcher app with the label. */
    private void installLauncherApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = application;
        launcher.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The list's row at the position, once the list is loaded and laid out. */
    private View row(int position) {
        ListView list = (ListView) top().findViewById(android.R.id.list);
        waitUntil("the list", () -> list.getAdapter() != null && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static ConfigHelper.Config saved(Context context) throws Exception {
        return new ConfigHelper(context).read();
    }

    /** TaskProtector2's check with the package's activity in front: the alarm it sets, or null. */
    private ShadowAlarmManager.ScheduledAlarm broughtBackOver(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void lockDownChoicesAreSavedAndTheProtectorBringsTheAppBack() throws Exception {
        installLauncherApp("com.example.mail", "Mail");
        installLauncherApp("com.example.snake", "Snake");
        installLauncherApp("com.example.transit", "Transit");
        startToHome();
        SettingsActivity settings = openSettings();
        pick(settings, "Lockdown Setup");
        answer("taskpro");
        go(ConfigurationActivity.class);

        // the header, then Mail and Snake, both restricted as found
        assertTrue(((CheckedTextView) row(0).findViewById(R.id.configure_auto_start)).isChecked());
        row(0).findViewById(R.id.configure_auto_start).performClick();
        assertFalse(saved(app).isAutoStartEnabled());
        row(0).findViewById(R.id.configure_restricted_apps).performClick();
        assertFalse(saved(app).isRestricted());
        row(0).findViewById(R.id.configure_restricted_apps).performClick();
        assertTrue(saved(app).isRestricted());
        assertTrue(saved(app).getGroups().get(0).getApp("com.example.mail", "Mail").isRestricted());
        row(1).findViewById(R.id.toggle_restriction).performClick();
        assertFalse(saved(app).getGroups().get(0).getApp("com.example.mail", "Mail").isRestricted());

        row(0).findViewById(R.id.modify_restricted_apps_list_button).performClick();
        SelectAppsActivity select = go(SelectAppsActivity.class);
        assertTrue(((CheckedTextView) row(1).findViewById(R.id.app_name)).isChecked());
        ListView list = (ListView) select.findViewById(android.R.id.list);
        list.performItemClick(row(1), 1, 1);
        // the list redraws Snake's row, then reuses Mail's checked row for Transit, a navigation app
        assertFalse(((CheckedTextView) list.getAdapter().getView(1, row(1), list).findViewById(R.id.app_name)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(2, row(0), list).findViewById(R.id.app_name)).isChecked());
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ConfigHelper.Group group = saved(app).getGroups().get(0);
        assertNull(group.getApp("com.example.snake", "Snake"));
        assertFalse(group.getApp("com.example.mail", "Mail").isRestricted());

        Intent protector = startedService(TaskProtector2.class);
        assertNotNull(protector);
        Robolectric.buildService(TaskProtector2.class, protector).create();
        assertNull(broughtBackOver("com.example.mail"));
        ShadowAlarmManager.ScheduledAlarm alarm = broughtBackOver("com.example.snake");
        assertNotNull(alarm);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
