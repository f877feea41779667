package com.tallemex.tranair.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's password-guarded admin menu, as the driver's admin reaches it. */
public abstract class AdminTestBase extends AppTestBase {

    /** From the home screen: the settings screen. */
    protected SettingsActivity openSettings() {
        click(R.id.settings);
        return go(SettingsActivity.class);
    }

    /** Answers the showing password prompt. */
    protected static void answer(String password) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ((EditText) shadowOf(ask).getView()).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses Advanced and answers the admin password prompt. */
    protected void adminPassword(SettingsActivity settings, String password) {
        settings.findViewById(R.id.advanced_options_button).performLongClick();
        idle();
        answer(password);
    }

    /** Opens the admin menu with the admin password and picks the item with the title. */
    protected void pick(SettingsActivity settings, String title) {
        adminPassword(settings, "tasettings");
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no admin menu item " + title);
    }
}
