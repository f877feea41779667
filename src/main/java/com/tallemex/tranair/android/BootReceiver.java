package com.tallemex.tranair.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other broadcast action is ignored.
        if(Intent.ACTION_BOOT_COMPLETED .equals(intent.getAction())){
            TranAirApplication app = (TranAirApplication)context.getApplicationContext();
            // Testing mode, or "Start on boot" turned off in the lock-down configuration, suppresses
            // the automatic launch after boot.
            if(!app.isTestingMode() && isAutoStartEnabled(context)){
                Intent startServiceIntent = MainActivity.launcherIntent(context.getApplicationContext());
                PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, startServiceIntent, 0);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // A trigger time of 0 is already past, so the alarm fires at once. RTC does not
                // wake the device.
                am.set(AlarmManager.RTC, 0, pendingIntent);
            }
        }
    }

    private static boolean isAutoStartEnabled(Context context) {
        try {
            return new ConfigHelper(context).read().isAutoStartEnabled();
        } catch (Exception e) {
            // An unreadable configuration keeps the default, which starts the app.
            return true;
        }
    }
}
