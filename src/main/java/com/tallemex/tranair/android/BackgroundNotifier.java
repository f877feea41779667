/*
 * Posts status-bar notifications for job status changes and text messages, and tapping either kind
 * opens the main activity. Job and message notifications each use one fixed ID, so a new
 * notification of a kind replaces the previous one of that kind.
 */
package com.tallemex.tranair.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.JobStatus;

public class BackgroundNotifier {

	/**
	 * notify() with an existing id updates that notification instead of adding another.
	 */
	private static final int ID_MESSAGE = 100;
	private static final int ID_JOB = 200;
	private final Context context;
	private final NotificationManager notificationManager;
	private final Uri messageSound;
	private final Uri offerSound;
    private final Uri cancelSound;

	BackgroundNotifier(Context context) {
		// The application context is kept so the notifier does not hold on to a caller such as an
		// activity.
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sounds are raw resources addressed by android.resource URIs built in getUri.
		messageSound = getUri(context, R.raw.tinkerbell);
		offerSound = getUri(context, R.raw.offer_notification);
        cancelSound = getUri(context, R.raw.cancelwarning);
	}

    public void postJobStatusNotification(final Job job) {
        Uri soundUri;
        int iconId;
        // Only OFFERED gets the offer sound and the normal icon; every other status uses the
        // cancel sound and the red icon. The text combines the job number and enum name, e.g. "Job
        // 42 is OFFERED".
        if (job.getStatus() == JobStatus.OFFERED) {
            soundUri = offerSound;
            iconId = R.drawable.notification_icon;
        } else {
            soundUri = cancelSound;
            iconId = R.drawable.notification_icon_red;
        }
        createNotification(ID_JOB, iconId, soundUri, "Job " + job.getJobNo() + " is " + job.getStatus().name());
    }

	public void postMessageNotification(final String message) {
		createNotification(ID_MESSAGE, R.drawable.notification_icon, messageSound, message);
	}

	private void createNotification(int notificationId, int iconId, Uri uri, String text) {
		Intent mainActivityIntent = MainActivity.launcherIntent(context);

		// Every call passes request code 0 and flags 0, so all notifications share one
		// PendingIntent for the launcher intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(iconId)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		if (uri != null)
			notification.setSound(uri);

		notificationManager.notify(notificationId, notification.getNotification());
	}

	private static Uri getUri(Context context, int resourceId) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
	}
}
