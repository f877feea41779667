package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allavik.player.android.roampayapi.ActivateSessionHandler;
import com.allavik.player.android.roampayapi.BinConRetriever;
import com.allavik.player.android.roampayapi.InitiateSessionResults;
import com.allavik.player.android.roampayapi.RoamApiResults;
import com.allavik.player.android.roampayapi.RoamPayApi;
import com.allavik.player.android.roampayapi.RoamPayApi.RoamPayApiErrors;
import com.allavik.player.android.roampayapi.RoamPayApiResultsHandler;
import com.allavik.util.Nvp;
import com.tallemex.tranair.TranAirSettings;

import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import standin.RoamPayServer;

/** How RoamPayApi reads the gateway's NVP replies and the provisioning reply (against the stand-in). */
public class RoampayRulesTest extends AppTestBase {

    private static RoamPayServer roam;
    private final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<Object>();

    @Before
    public void setUpRoamPay() throws Exception {
        if (roam == null) {
            roam = new RoamPayServer(0);
        }
        TranAirSettings.setEndpoint("provisioning.example", roam.getBaseUrl());
    }

    @Test
    public void nvpRepliesSplitAtTheFirstEqualsAndDecodeUnderscoreNames() {
        String encoded = Base64.getEncoder().encodeToString("<sessionGuid>s=1</sessionGuid>".getBytes());
        Vector<Nvp> nvps = BinConRetriever.getNvpsFromResponse(
                ("_initiateRoamPaySession=" + encoded + "\nsessionGuid=ab=c\n_empty=\ntoken=").getBytes());
        assertEquals(Arrays.asList("initiateRoamPaySession", "<sessionGuid>s=1</sessionGuid>", "sessionGuid", "ab=c",
                "empty", "", "token", ""), Arrays.asList(nvps.get(0).getName(), nvps.get(0).getValue(),
                nvps.get(1).getName(), nvps.get(1).getValue(), nvps.get(2).getName(), nvps.get(2).getValue(),
                nvps.get(3).getName(), nvps.get(3).getValue()));
    }

    @Test
    public void provisioningNeedsATenCharacterCodeTheServerIssuedWithItsOwnXorHalf() throws Exception {
        int from = roam.getCalls().size();
        assertEquals(RoamPayApiErrors.ERROR_MSG_INVALID_ACTIVATION, session("AB3DEK9XQ", RoamPayServer.PASSWORD));
        // the server's <error> (a key it never issued)
        assertEquals(RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR, session("ZZ9ZZK9XQ2", RoamPayServer.PASSWORD));
        // the right key with another XOR half: pk1/pk2/credentialsHash don't come out, the settings are refused
        Object wrongXor = session("AB3DEXXXXX", RoamPayServer.PASSWORD);
        assertTrue(String.valueOf(wrongXor), wrongXor == RoamPayApiErrors.ERROR_MSG_GENERAL_ACTIVATION_ERROR
                || wrongXor == RoamPayApiErrors.ERROR_MSG_INVALID_CREDITENTIALS);
        assertEquals(Arrays.asList("downloadSettings ZZ9ZZ unknown", "downloadSettings AB3DE"),
                roam.getCalls().subList(from, roam.getCalls().size()));
    }

    @Test
    public void aRefusedLoginReadsAsNoSuccessAndItsSaleIsNotSent() throws Exception {
        RoamPayApi api = new RoamPayApi(app);
        Object refused = session(api, RoamPayServer.ACTIVATION_CODE, "wrong");
        InitiateSessionResults results = (InitiateSessionResults) refused;
        assertFalse(results.isSuccess());
        assertEquals("Invalid user login or password", results.getError());
        assertEquals("", results.getRoamPayUserName());

        int calls = roam.getCalls().size();
        api.creditSale("", "o1", "", "", "false", "", "DOE/JANE", "", "", "", "", "", "false", "", "12.50", "", "2812",
                "", "0", "$07;4000$AAAA", "", "1111", "FFFF01", "DOE/JANE", false, new RoamPayApiResultsHandler() {
                    @Override
                    public void onResponse(RoamApiResults r) {
                        outcomes.add(r);
                    }
                });
        RoamApiResults sale = (RoamApiResults) outcomes.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertFalse(sale.getSuccess());
        assertEquals(RoamPayApi.ERROR_MSG_NO_INITIATE_SESSION, sale.getError());
        assertEquals(calls, roam.getCalls().size());
    }

    private Object session(String activationCode, String password) throws InterruptedException {
        return session(new RoamPayApi(app), activationCode, password);
    }

    /** Logs in; returns the InitiateSessionResults or the RoamPayApiErrors the API reports. */
    private Object session(RoamPayApi api, String activationCode, String password) throws InterruptedException {
        outcomes.clear();
        api.initiateSession(activationCode, "provision", RoamPayServer.USER, password, false, new ActivateSessionHandler() {
            @Override
            public void onResponse(InitiateSessionResults results) {
                outcomes.add(results);
            }

            @Override
            public void onError(RoamPayApiErrors errorType) {
                outcomes.add(errorType);
            }
        });
        Object outcome = outcomes.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNull("a second outcome", outcomes.poll(300, TimeUnit.MILLISECONDS));
        return outcome;
    }
}
