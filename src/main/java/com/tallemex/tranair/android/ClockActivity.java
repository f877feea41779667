/*
 * Keeps a time label updated once a second in 12-hour form while the activity is resumed. A
 * Runnable posts itself again on a Handler after each update; onResume starts the loop and onPause
 * removes it. Subclasses must assign currentTimeView before onResume, since every tick writes to
 * it.
 */
package com.tallemex.tranair.android;

import android.os.Handler;
import android.widget.TextView;

import java.util.Calendar;

public abstract class ClockActivity extends NotificationBarActivity {
    /**
     * Set by the subclass; a null view makes the first tick throw.
     */
    TextView currentTimeView;

    private final Handler currentHandler = new Handler();
    private final Runnable currentUpdateTimeTask = new Runnable() {
        public void run() {
            Calendar currentDate = Calendar.getInstance();
            int hour = currentDate.get(Calendar.HOUR_OF_DAY);
            int minute = currentDate.get(Calendar.MINUTE);
            String adjustedMinute;
            // Pads single-digit minutes, so 7 shows as "07".
            if (minute < 10) {
                adjustedMinute = "0" + Integer.toString(minute);
            } else {
                adjustedMinute = Integer.toString(minute);
            }
            // Noon stays 12 PM, 15 becomes 3 PM, and hour 0 becomes 12 AM below.
            if (hour == 12) {
                currentTimeView.setText(Integer.toString(hour) + ":" + adjustedMinute + " PM");
            } else if (hour > 12) {
                hour -= 12;
                currentTimeView.setText(Integer.toString(hour) + ":" + adjustedMinute + " PM");
            } else {
                // Midnight hour shows as 12 on a 12-hour clock
                if (hour == 0) {
                    hour = 12;
                }
                currentTimeView.setText(Integer.toString(hour) + ":" + adjustedMinute + " AM");
            }
            currentTimeView.postInvalidate();
            // Reposts itself, so the loop runs until onPause removes it.
            currentHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Kick off update time task
        currentHandler.postDelayed(currentUpdateTimeTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop updating time task
        currentHandler.removeCallbacks(currentUpdateTimeTask);
    }
}
