package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessage;
import com.tallemex.tranair.android.utils.DateConversions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

    private void receive(String text) {
        fleet.sendText(deviceId(), text);
        waitUntil("the message dialog", () -> dialog() != null
                && visibleText(dialog().getWindow().getDecorView()).contains("New Message: \n" + text));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void readsDispatchMessagesAndSendsACannedOne() {
        startToHome();
        logOn("1234");
        receive("Go to the depot");
        receive("Road closed on Oak Ave");

        click(R.id.message);
        go(MessageActivity.class);
        assertEquals("Message 1 of 2", text(R.id.msgcount));
        assertEquals("Road closed on Oak Ave", text(R.id.msgcontent));
        click(R.id.next);
        assertEquals("Message 2 of 2", text(R.id.msgcount));
        assertEquals("Go to the depot", text(R.id.msgcontent));
        VehicleMessage shown = Vehicle.getInstance().getMessages().get(1);
        assertEquals(DateConversions.getStringForDate(shown.getTime()), text(R.id.msgdate));
        assertEquals(DateConversions.getStringForTime(shown.getTime()), text(R.id.msgtime));
        click(R.id.prev);
        assertEquals("Road closed on Oak Ave", text(R.id.msgcontent));

        click(R.id.sendmsg);
        SendMessageActivity screen = go(SendMessageActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.sendMessageList);
        list.performItemClick(null, 2, 2);
        // the sending dialog (21) stays until the reply; the host's removeDialog only forgets it.
        // Read without idling, so a quick reply can't close it before the look.
        assertTrue(shadowOf(screen).getDialogById(21).isShowing());
        awaitSent("MSG|3");
        waitUntil("the confirmation",
                () -> "Message was successfully sent to server.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(top()).getDialogById(21));
    }
}
