package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class BackgroundNotificationTest extends AppTestBase {

    @Test
    public void aMessageWithNoScreenListeningPostsANotificationThatOpensTheApp() {
        logOnToClear();
        leaveApp();

        fleet.sendText(deviceId(), "Call the office");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("a notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Call the office", String.valueOf(shadowOf(posted).getContentText()));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
