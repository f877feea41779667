package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;
import org.pcgod.mumbleclient.service.MumbleService;

public class PttOffTest extends AppTestBase {

    @Test
    public void withoutAPttServerTheButtonIsGreyedAndDoesNothing() {
        MainActivity2 home = startToHome();
        assertNull(startedService(MumbleService.class));
        Button homePtt = (Button) home.findViewById(R.id.ptt);
        assertFalse(homePtt.isEnabled());
        assertEquals(home.getResources().getColor(R.color.gray), homePtt.getCurrentTextColor());

        assertFalse(TranAirSettings.isPttEnabled());

        logOn();
        assertFalse(top().findViewById(R.id.ptt).isEnabled());
    }
}
