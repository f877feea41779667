package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

public class RideOptionsTest extends AppTestBase {

    @Test
    public void wheelchairAndPassengerCountAreSentAsLopt() {
        logOnToClear();
        JobAcceptActivity job = accepted(null, JOB_TEXT);
        click(R.id.optionss);
        go(JobOptionsActivity.class);
        click(R.id.rideoptions);
        RideOptionsActivity options = go(RideOptionsActivity.class);
        ((CheckBox) options.findViewById(R.id.wheelchair)).setChecked(true);
        ((EditText) options.findViewById(R.id.passengercount)).setText("3");
        click(R.id.save);
        awaitSent("LOPT|passengers=3;attributes=WC");
        assertTrue(top() == job);
    }
}
