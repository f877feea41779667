package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class JobNavigationTest extends AppTestBase {

    @Test
    public void navigationGoesToThePickupThenTheDropOff() {
        logOnToClear();
        accepted(null, JOB_TEXT);
        assertEquals("google.navigation:q=100 Main St\nTucson AZ", navigate());
        click(R.id.load);
        waitUntil("the job to load", () -> "COMPLETE".equals(text(R.id.load)));
        assertEquals("google.navigation:q=200 Oak Ave\nTucson AZ", navigate());
    }

    private String navigate() {
        click(R.id.button_nav);
        Intent sent = shadowOf(top()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        return sent.getData().getScheme() + ":" + sent.getData().getSchemeSpecificPart();
    }
}
