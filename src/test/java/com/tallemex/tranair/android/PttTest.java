package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class PttTest extends PttTestBase {

    @Test
    public void holdingTheButtonTalksAndLettingGoStops() {
        enablePtt("127.0.0.1", "64739", "secret");
        startToHome();
        runVoiceService();
        assertTrue(voice.isConnected());
        assertEquals("127.0.0.1", voice.getHost());
        assertEquals(64739, voice.getPort());
        assertEquals("CAB42", voice.getUsername());
        assertEquals("secret", voice.getPassword());

        logOn();
        View ptt = top().findViewById(R.id.ptt);
        assertEquals(View.VISIBLE, ptt.getVisibility());

        touch(ptt, MotionEvent.ACTION_DOWN);
        waitUntil("recording on", () -> voice.isRecording());
        assertNotNull(fleet.awaitPttCall("talking", TIMEOUT));

        touch(ptt, MotionEvent.ACTION_UP);
        waitUntil("recording off", () -> !voice.isRecording());
        assertNotNull(fleet.awaitPttCall("donetalking", TIMEOUT));
    }
}
