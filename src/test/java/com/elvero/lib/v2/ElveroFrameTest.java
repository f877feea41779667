package com.elvero.lib.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.elvero.Index;
import com.elvero.lib.v2.util.AESCipher;
import com.elvero.lib.v2.util.Base64;
import com.tallemex.tranair.TranAirSettings;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ElveRoGateway;

/** The frame rules: keys and ciphers against the gateway stand-in, and the reply dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ElveroFrameTest {

    /** Fixed keys: a random wrong key could, once in 256, pass the padding check. */
    private static final String KEY = Base64.encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, false);
    private static final String OTHER_KEY = Base64.encodeToString(new byte[] {16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1}, false);

    private Context context;
    private final List<Message> handled = new ArrayList<Message>();
    private ServerResponse response;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        response = new ServerResponse(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(Message.obtain(msg));
            }
        });
    }

    private Message last() {
        shadowOf(Looper.getMainLooper()).idle();
        return handled.get(handled.size() - 1);
    }

    @Test
    public void framesRoundTripWithTheGatewaysKeysAndAnotherPublicKeyIsAKeyError() throws Exception {
        ElveRoGateway gateway = new ElveRoGateway(0);
        gateway.addUser("driver", "secret");
        TranAirSettings.setEndpoint("backend.example:8080", gateway.getBaseUrl());
        List<Bundle> broadcasts = listen();
        ElveRoProvider provider = new ElveRoProvider(context, "", "", "1.0", 1);

        provider.requestDeviceId(gateway.getIntegrationKey(), "356938035643809");
        assertEquals("", awaitAction(broadcasts, 21).getString("message"));
        provider.requestUserAuthentication("", "driver", null, "secret");
        assertEquals("MC200", awaitAction(broadcasts, 30).getString("merchantId"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), false);
        KeyManager.setPublicKeyEnc(context, AESCipher.encrypt(otherKey, KeyManager.getSymmetricKey(context)));
        provider.requestUserAuthentication("", "driver", null, "secret");
        Bundle refused = awaitAction(broadcasts, 29);
        assertEquals(-19, refused.getInt("code"));
        assertEquals("Key Error", refused.getString("message"));
        gateway.stop();
    }

    @Test
    public void aRequestWhileAnotherIsInFlightIsRefusedAsBusy() throws Exception {
        ServerSocket silent = new ServerSocket(0); // takes the request and never answers
        TranAirSettings.setEndpoint("backend.example:8080", "http://127.0.0.1:" + silent.getLocalPort());
        List<Bundle> broadcasts = listen();
        ElveRoProvider provider = new ElveRoProvider(context, "", "", "1.0", 1);

        provider.requestDeviceId("an-integration-key", "356938035643809");
        awaitAction(broadcasts, 19);
        provider.requestDeviceId("an-integration-key", "356938035643809");
        assertEquals(-2, awaitAction(broadcasts, 20).getInt("code"));
        silent.close();
        assertEquals(-4, awaitAction(broadcasts, 20).getInt("code"));
    }

    /** The provider's broadcasts, as they come. */
    private List<Bundle> listen() {
        final List<Bundle> broadcasts = new ArrayList<Bundle>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getExtras());
            }
        }, new IntentFilter("DIAL_CARD_PROVIDER"));
        return broadcasts;
    }

    private static Bundle awaitAction(List<Bundle> broadcasts, int action) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle b : broadcasts) {
                if (b.getInt("dial_card_action") == action) {
                    broadcasts.clear();
                    return b;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void theSymmetricKeyOpensOnlyWithTheIntegrationKey() throws Exception {
        String reply = "<SKR><DeviceId>DV1</DeviceId><SK>" + AESCipher.encrypt("the-symmetric-key", KEY)
                + "</SK><AgentId>AG1</AgentId></SKR>";
        response.translateSymmetricKey(reply, KEY);
        assertEquals(21, last().what);
        assertEquals("the-symmetric-key", KeyManager.getSymmetricKey(context));
        for (String wrong : new String[] {OTHER_KEY, Index.IK}) {
            response.translateSymmetricKey(reply, wrong);
            assertEquals(20, last().what);
            assertEquals(-12, last().getData().getInt("code"));
            assertEquals("Decrypt Error", last().getData().getString("message"));
        }
    }

    private Message frame(String command, String inner, String key) throws Exception {
        response.translateFrameExchanged(LibManager.getKeysLabel(61), "<FET><Req>" + command + "</Req><ServerResponse>"
                + AESCipher.encrypt(inner, key) + "</ServerResponse></FET>");
        return last();
    }

    @Test
    public void repliesAreDispatchedByCommandAndOutcome() throws Exception {
        KeyManager.setTempSymmetricKey(context, KEY);
        Message approved = frame("ProcessTransaction", "<P><TransactionIdResponse>100007</TransactionIdResponse>"
                + "<ApprovalResponse>482913</ApprovalResponse><DuplicateResponse/></P>", KEY);
        assertEquals(3, approved.what);
        assertEquals("482913", approved.getData().getString("approval"));
        assertEquals(4, frame("ProcessTransaction", "<P><TransactionIdResponse>100008</TransactionIdResponse>"
                + "<ApprovalResponse/></P>", KEY).what);
        Message duplicate = frame("ProcessTransaction", "<P><TransactionIdResponse>100007</TransactionIdResponse>"
                + "<ApprovalResponse>482913</ApprovalResponse><DuplicateResponse>20261217090000+0000</DuplicateResponse></P>", KEY);
        assertEquals("20261217090000+0000", duplicate.getData().getString("duplicate"));

        Message expired = frame("ProcessTransaction", "<E><ErrorMessage>Session expired</ErrorMessage><ErrorCode>10</ErrorCode></E>", KEY);
        assertEquals(2, expired.what);
        assertEquals("Session expired. Please, log in again to use this application.", expired.getData().getString("message"));
        Message unknown = frame("NoSuchCommand", "<P><TransactionIdResponse>1</TransactionIdResponse></P>", KEY);
        assertEquals(-10, unknown.getData().getInt("code"));
        assertEquals("Unknown Response Command", unknown.getData().getString("message"));
        Message otherKey = frame("ProcessTransaction", "<P><TransactionIdResponse>1</TransactionIdResponse></P>",
                OTHER_KEY);
        assertEquals(2, otherKey.what);
        assertEquals(-10, otherKey.getData().getInt("code"));

        response.translateFrameExchanged(LibManager.getKeysLabel(61),
                "<FET><ErrorMessage>javax.crypto.BadPaddingException: Decryption error</ErrorMessage><ErrorCode>5</ErrorCode></FET>");
        assertEquals(-19, last().getData().getInt("code"));
    }
}
