package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager.ScheduledAlarm boot() {
        // the manifest's receiver for BOOT_COMPLETED
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void theBootBroadcastSchedulesTheLauncher() {
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        assertNotNull(alarm);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void startOnBootTurnedOffSchedulesNothing() throws Exception {
        // "Start on boot" unticked on the lock-down screen saves autostart off
        ConfigHelper helper = new ConfigHelper(app);
        ConfigHelper.Config config = helper.read();
        config.setAutoStart(false);
        helper.write(config);

        assertNull(boot());
    }
}
