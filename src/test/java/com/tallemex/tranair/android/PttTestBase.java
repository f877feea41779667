package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tallemex.tranair.TranAirSettings;

import org.pcgod.mumbleclient.service.MumbleService;
import org.robolectric.Robolectric;

/** Push-to-talk on: runs the voice service the home screen starts, so the screens can bind it. */
public abstract class PttTestBase extends AppTestBase {

    protected MumbleService voice;

    /** The fleet's config names a PTT server, which turns PTT on; the password is the unit's. */
    protected void enablePtt(String server, String port, String password) {
        fleet.setConfig("PTT/server", server);
        fleet.setConfig("PTT/port", port);
        TranAirSettings.setPttPassword(password);
    }

    /** Starts the service from the intent the app sent, as the system would, and offers it for binding. */
    protected MumbleService runVoiceService() {
        Intent started = startedService(MumbleService.class);
        assertEquals("mumbleclient.action.CONNECT", started.getAction());
        voice = Robolectric.buildService(MumbleService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MumbleService.class), voice.onBind(started));
        return voice;
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle();
    }
}
