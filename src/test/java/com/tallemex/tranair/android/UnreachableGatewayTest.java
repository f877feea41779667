package com.tallemex.tranair.android;

import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import com.tallemex.tranair.TranAirSettings;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class UnreachableGatewayTest extends CardPaymentTestBase {

    @Test
    public void aGatewayThatCantBeReachedLeavesThePaymentIncompleteAndTheScreenUsable() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        TranAirSettings.setEndpoint("secure.redfinnet.com", "http://127.0.0.1:" + closed.getLocalPort());
        logOnToClear();
        PaymentActivity payment = completedJob("");

        swipe(";4111111111111111=4912101?");
        press(awaitDialog("Payment NOT completed"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(TranAirActionParams.CURRENT_JOB.getPaymentResult().isComplete());
        assertFalse(payment.isFinishing());
        assertFalse(fleet.getReceived(deviceId()).stream().anyMatch(s -> s.startsWith("COMP")));
        // the driver can take another payment
        click(R.id.credit);
        go(TipsActivity.class);
    }
}
