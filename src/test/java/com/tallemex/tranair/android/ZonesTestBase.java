package com.tallemex.tranair.android;

/** Zones and booking: each job starts on ClearActivity, logged on through the real screens. */
public abstract class ZonesTestBase extends AppTestBase {

    /** Home screen, Log on, PIN 1234, GO: the waiting-for-work screen. */
    protected ClearActivity logOnToClear() {
        startToHome();
        click(R.id.logon);
        go(LoginActivity.class);
        type("1234");
        click(R.id.go);
        return go(ClearActivity.class);
    }
}
