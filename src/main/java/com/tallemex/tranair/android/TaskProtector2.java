package com.tallemex.tranair.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the foreground task and brings our own activity back up when a
 * disallowed application is in front.
 */
public class TaskProtector2 extends Service {
	private static final Logger log = LoggerFactory.getLogger(TaskProtector2.class.getSimpleName());

	/**
	 * Polling period in ms. Each tick reschedules itself.
	 */
	private static final long MONITOR_INTERVAL = 2000;

	/**
	 * These packages bypass the config file entirely and are checked first.
	 */
	private static final Set<String> whitelist = new HashSet<String>();

	static {
		whitelist.add("com.tallemex.tranair.android"); // Allow ourself.
		whitelist.add("com.google.android.apps.maps"); // Allow Google Maps.
		whitelist.add("org.jtb.alogcat"); // Allow alogcat.
	}

	private ActivityManager activityManager;
	private AlarmManager alarmManager;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();

		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);

		final Runnable monitorTask = new Runnable() {
			@Override
			public void run() {

				// Only the single top task is requested. An empty or null list skips the check for
				// this tick.
				final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
				if (tasks != null && !tasks.isEmpty()) {
					final ActivityManager.RunningTaskInfo task = tasks.get(0);
					final String pkg = task.topActivity.getPackageName();

					if (!isAllowed(pkg)) {
						// Bring up our own activity over the disallowed one
						final Intent intent = MainActivity.launcherIntent(getApplicationContext());
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
						// A time of 0 is already in the past, so the alarm fires at once. RTC does
						// not wake a sleeping device.
						alarmManager.set(AlarmManager.RTC, 0, pendingIntent);
					}
				}
				// The next tick is rescheduled even after a launch, so monitoring continues until
				// the service is destroyed.
				handler.postDelayed(this, MONITOR_INTERVAL);
			}
		};

		handler = new Handler();
		// handler is assigned before the first post because the task reposts through that field.
		// In testing mode the monitor never starts.
		if (!((TranAirApplication) getApplication()).isTestingMode()) {
			handler.post(monitorTask);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound and only runs as a started service.
		return null;
	}

	/**
	 * Check whether given package is allowed to run.
	 * @param packageName package name
	 * @return true is allowed, false otherwise
	 */
	private boolean isAllowed(final String packageName) {
		if (!whitelist.contains(packageName)) {
			final ConfigHelper config = new ConfigHelper(this);
			try {
				ConfigHelper.Config c = config.read();
				final List<ConfigHelper.Group> groups = c.getGroups();
				// Only the first group is consulted. Any further groups are ignored.
				if (!groups.isEmpty()) {
					final ConfigHelper.Group g = groups.get(0);
					for (Enumeration<ConfigHelper.App> e = g.getApps(); e.hasMoreElements();) {
						final ConfigHelper.App app = e.nextElement();
						// A package is allowed only if it is listed and not restricted. Matching
						// is exact and case-sensitive.
						if (!app.isRestricted() && app.getPackageName().equals(packageName)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				log.warn("error reading user whitelist", e);
			}
			return false;
		}
		return true;
	}
}
