/*
 * Pages through the vehicle's messages one at a time and opens a screen for sending a new one.
 * configureLayout loads the message list from Vehicle, clears the header fields and wires the
 * buttons. Because current starts at -1, the displayMessage(true) call in onCreate moves to the
 * first message. Next and previous taps then step the index within the list bounds, showing a
 * toast at either end, and refresh the count, date, time and text views.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.tranair.Vehicle;
import com.tallemex.tranair.VehicleMessage;
import com.tallemex.tranair.android.utils.DateConversions;

import java.util.List;

/**
 * Messages
 */
public class MessageActivity extends NotificationBarActivity {
    private List<VehicleMessage> messagesList;
    private TextView msgdateTextView;
    private TextView msgtimeTextView;
    private TextView msgcontentTextView;
    private TextView msgcountTextView;
    /**
     * Index of the message on screen; -1 means none has been shown yet.
     */
    private int current = -1;
    private static final int REQUEST_SEND = 3;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        configureLayout();
        displayMessage(true);
    }

    @SuppressLint("NewApi")
	private void configureLayout() {
        setContentView(R.layout.messages);
        if (Build.VERSION.SDK_INT >= 11)
            findViewById(R.id.messages).setSystemUiVisibility(View.STATUS_BAR_HIDDEN);

        // This list is kept for the life of the screen and displayMessage indexes into it.
        messagesList = Vehicle.getInstance().getMessages();

        msgdateTextView = (TextView) findViewById(R.id.msgdate);
        msgtimeTextView = (TextView) findViewById(R.id.msgtime);
        msgcountTextView = (TextView) findViewById(R.id.msgcount);
        msgcontentTextView = (TextView) findViewById(R.id.msgcontent);

        // The header fields start blank and are filled only once a message is displayed.
        msgcountTextView.setText("");
        msgdateTextView.setText("");
        msgtimeTextView.setText("");

        View msend = findViewById(R.id.sendmsg);
        msend.setOnClickListener(this);

        View nxt = findViewById(R.id.next);
        nxt.setOnClickListener(this);

        View prev = findViewById(R.id.prev);
        prev.setOnClickListener(this);

        View exit = findViewById(R.id.exit);
        exit.setOnClickListener(this);

        connectionStatus = (LinearLayout) findViewById(R.id.connection_status);
        airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
        btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
        gpsStatus = (LinearLayout) findViewById(R.id.gps_status);
        cellStatus = (LinearLayout) findViewById(R.id.cell_status);
        batteryStatus = (LinearLayout) findViewById(R.id.battery_status);

	View ptt_view = findViewById(R.id.ptt);
	super.setupPttButton(ptt_view);
    }

    /**
     * Display message
     *
     * @param next next or previous message
     */
    private void displayMessage(boolean next) {
        // Makes the "No messages" visible when the list is empty.
        if (messagesList != null) {
            // A null list leaves every view unchanged.
            int totalCount = messagesList.size();
            if (totalCount == 0) {
                showAlert("You have no messages.");
                msgcontentTextView.setText("No messages");
                // With no messages the divider is removed from the layout as well.
                findViewById(R.id.lineview).setVisibility(View.GONE);
            } else {
                // User pressed the next button
                if (next) {
                    // Current message is not the last one in the list
                    if (current < totalCount - 1) {
                        current++;
                    } else {
                        // At either end the index does not move and the same message is shown
                        // again, so with 3 messages, pressing next at index 2 keeps "Message 3 of
                        // 3".
                        showAlert("No more next messages!");
                    }
                } else {
                    // Current message is not the first one in the list
                    if (current > 0) {
                        current--;
                    } else {
                        showAlert("No more previous messages!");
                    }
                }

                // This guard covers a previous press while the index is still -1, which leaves
                // nothing to display.
                if (current >= 0 && current <= totalCount - 1) {
                    VehicleMessage vehicleMessage = messagesList.get(current);

                    // The count is 1-based: index 0 of 3 shows "Message 1 of 3".
                    msgcountTextView.setText("Message " + (current + 1) + " of " + totalCount);
                    msgdateTextView.setText(DateConversions.getStringForDate(vehicleMessage.getTime()));
                    msgtimeTextView.setText(DateConversions.getStringForTime(vehicleMessage.getTime()));
                    msgcontentTextView.setText(vehicleMessage.getText());
                }
            }
        }
    }

    private void showAlert(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Control UI behaviour
     */
    public void onClick(View view) {
        // Every tap vibrates for 100 ms before it is dispatched.
        feedback.vibrate(100);

        switch (view.getId()) {
            // Send message
            case R.id.sendmsg:
                view.setEnabled(false);
                Intent intentSendmsg = new Intent(this, SendMessageActivity.class);
                // The send screen is started for a result under REQUEST_SEND.
                startActivityForResult(intentSendmsg, REQUEST_SEND);
                view.setEnabled(true);
                break;
            // Previous message
            case R.id.prev:
                view.setEnabled(false);
                displayMessage(false);
                view.setEnabled(true);
                break;
            // Next message
            case R.id.next:
                view.setEnabled(false);
                displayMessage(true);
                view.setEnabled(true);
                break;
            // Exit
            case R.id.exit:
                view.setEnabled(false);
                finish();
                view.setEnabled(true);
                break;
        }
    }
}
