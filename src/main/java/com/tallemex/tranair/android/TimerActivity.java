/*
 * Base activity that, while resumed, refreshes two optional text views each second. One shows the
 * minutes and seconds elapsed since Vehicle's status change time, the other the wall clock in
 * 12-hour form. Subclasses assign currentTimeView and waitView. onResume starts both
 * self-rescheduling runnables after one second and onPause removes them, so they run only between
 * the two.
 */
package com.tallemex.tranair.android;

import android.os.Handler;
import android.widget.TextView;

import com.tallemex.tranair.Vehicle;

import java.util.Calendar;

public abstract class TimerActivity extends NotificationBarActivity {

	private final Handler waitHandler = new Handler();
	private final Handler currentHandler = new Handler();

	/**
	 * Either view may stay null; the tasks skip a null view but keep rescheduling.
	 */
	TextView currentTimeView;
	TextView waitView;

	// -----------------------------------------------------------------------------------------------------------------------
	protected void onResume()
	{
		super.onResume();
		waitHandler.postDelayed(waitUpdateTimeTask, 1000);
		currentHandler.postDelayed(currentUpdateTimeTask, 1000);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	protected void onPause()
	{
		super.onPause();
		waitHandler.removeCallbacks(waitUpdateTimeTask);
		currentHandler.removeCallbacks(currentUpdateTimeTask);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private final Runnable waitUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			long seconds;
			long minutes;

			long waitTimeMillis = Vehicle.getInstance().getStatusChangeTime();
			long millis = System.currentTimeMillis() - waitTimeMillis;

			// Example: 125000 ms elapsed gives 125 s, shown as "2:05"; minutes are never wrapped
			// into hours.
			seconds = (int) (millis / 1000);
			minutes = seconds / 60;
			seconds = seconds % 60;

			if (waitView != null) {
				if (seconds < 10)
					waitView.setText(minutes + ":0" + seconds);
				else
					waitView.setText(minutes + ":" + seconds);
				waitView.postInvalidate();
			}
			waitHandler.postDelayed(this, 1000);
		}
	};

	// -----------------------------------------------------------------------------------------------------------------------
	private final Runnable currentUpdateTimeTask = new Runnable()
	{

		public void run()
		{
			Calendar currentDate = Calendar.getInstance();
			int minute = currentDate.get(Calendar.MINUTE);
			String stringMinute;

			int hour = currentDate.get(Calendar.HOUR_OF_DAY);

			// Pads the minute to two digits, so 7 becomes "07".
			if (minute < 10)
				stringMinute = "0" + Integer.toString(minute);
			else
				stringMinute = Integer.toString(minute);

			if (currentTimeView != null) {
				// Hour 12 shows 12 PM, hour 15 shows 3 PM, and hour 0 shows 12 AM in the last
				// branch.
				if (hour == 12) {
					currentTimeView.setText(Integer.toString(hour) + ":" + stringMinute + " PM");
				}
				else if (hour > 12) {
					hour -= 12;
					currentTimeView.setText(Integer.toString(hour) + ":" + stringMinute + " PM");
				}
				else {
					// Midnight hour is shown as 12 on a 12-hour clock
					if (hour == 0)
						hour = 12;
					currentTimeView.setText(Integer.toString(hour) + ":" + stringMinute + " AM");
				}

				currentTimeView.postInvalidate();
			}
			currentHandler.postDelayed(this, 1000);
		}
	};
}
