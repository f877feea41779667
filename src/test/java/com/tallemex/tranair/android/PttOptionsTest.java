package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class PttOptionsTest extends PttTestBase {

    /** The admin menu's "Push to Talk Setup" item. */
    private static final int PUSH_TO_TALK = 4;

    @Test
    public void aNewAddressAndPasswordAreSavedAndTheServiceReconnectsWithThem() {
        enablePtt("127.0.0.1", "64739", "secret");
        startToHome();
        runVoiceService();

        click(R.id.settings);
        SettingsActivity settings = go(SettingsActivity.class);
        settings.onContextItemSelected(new RoboMenuItem(PUSH_TO_TALK));
        PTTOptionsActivity options = go(PTTOptionsActivity.class);
        assertEquals("127.0.0.1:64739", ((EditText) options.findViewById(R.id.ptt_address)).getText().toString());

        ((EditText) options.findViewById(R.id.ptt_address)).setText("127.0.0.2:64740");
        ((EditText) options.findViewById(R.id.ptt_password)).setText("changed");
        click(R.id.save);

        assertEquals("127.0.0.2:64740", TranAirSettings.getPttAddress());
        assertEquals("changed", TranAirSettings.getPttPassword());
        waitUntil("the service reconnects to the new server", () -> "127.0.0.2".equals(voice.getHost()));
        assertEquals(64740, voice.getPort());
        assertEquals("changed", voice.getPassword());
    }

    @Test
    public void aPortThatIsNotANumberStillReachesTheHomeScreen() {
        enablePtt("127.0.0.1", "x", "secret");
        startToHome();
        assertEquals("127.0.0.1:x", TranAirSettings.getPttAddress());
    }
}
