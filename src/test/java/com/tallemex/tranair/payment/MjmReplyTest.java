package com.tallemex.tranair.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tallemex.tranair.Job;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.android.TranAirActionParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MJM's two steps and its reading of the gateway's replies, against a server that gives set replies. */
@RunWith(RobolectricTestRunner.class)
public class MjmReplyTest {

    static final String TRACK = ";6368000012345678=4912101?";

    private HttpServer server;
    private final LinkedList<Object[]> replies = new LinkedList<Object[]>();
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody(); Scanner s = new Scanner(in).useDelimiter("\\A")) {
                requests.add(s.hasNext() ? s.next() : "");
            }
            Object[] reply = replies.poll();
            byte[] body = ((String) reply[1]).getBytes();
            ex.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TranAirSettings.setEndpoint("203.0.113.10:8226", "http://127.0.0.1:" + server.getAddress().getPort());
        TranAirSettings.setUnitId("AMEL12");
        TranAirSettings.setDriverNumber("101");
        TranAirSettings.setTaxiNumber("12");
        TranAirActionParams.CURRENT_JOB = new Job("1234-5", "PICKUP\nJane Doe\n100 Main St^DROPOFF\n200 Oak Ave");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String reply(String code, String rest) {
        return "<PaymentResponse><ResponseCode>" + code + "</ResponseCode>" + rest + "</PaymentResponse>";
    }

    private PaymentResult pay(Object... statusAndBody) {
        for (int i = 0; i < statusAndBody.length; i += 2) {
            replies.add(new Object[] {statusAndBody[i], statusAndBody[i + 1]});
        }
        return new MJM().processTrack2Payment(TRACK, new BigDecimal("12.50"), BigDecimal.ZERO);
    }

    @Test
    public void aBalanceThatCoversTheFareIsFollowedByAnApprovedPurchase() {
        PaymentResult r = pay(200, reply("00", "<ApprovalCode></ApprovalCode><ApprovalAmount>0</ApprovalAmount><Balance>1250</Balance>"),
                200, reply("00", "<ApprovalCode>MJ1</ApprovalCode><ApprovalAmount>1250</ApprovalAmount><Balance>0</Balance>"));
        assertTrue(r.isComplete());
        assertEquals(Arrays.asList("LOYALTY", "MJ1", "0", "1250"),
                Arrays.asList(r.getPaymentMethod().name(), r.getAuthorizationNo(), r.getReferenceNo(), r.getErrorMessage()));
        assertTrue(requests.get(0).contains("<RequestType>1</RequestType><Amount>1250</Amount>"));
        assertTrue(requests.get(1).contains("<RequestType>2</RequestType><Amount>1250</Amount>"));
        assertTrue(requests.get(1).contains("<SourceID>66</SourceID><CardNumber>6368000012345678</CardNumber><ExpDate>1249</ExpDate>"));
        assertTrue(requests.get(1).contains("<VehicleID>12</VehicleID><DriverID>101</DriverID>"));
        assertTrue(requests.get(1).contains("<TripID>1234</TripID>"));
    }

    @Test
    public void refusalsAndBadRepliesLeaveThePaymentIncompleteWithTheirMessage() {
        String balance = "<ApprovalCode></ApprovalCode><ApprovalAmount>0</ApprovalAmount><Balance>%s</Balance>";
        String[][] cases = {
            // reply(ies) -> message, error code
            {"Declined: Insufficient Funds", "-1", reply("00", String.format(balance, "1249"))},
            {"Insufficient Funds", "-1", reply("00", String.format(balance, "5000")), reply("T3", "<ResponseMessage>NSF</ResponseMessage>")},
            {"Declined: Do Not Honor", "-2", reply("05", "<ResponseMessage>Do Not Honor</ResponseMessage>")},
            {"Declined: Gateway Returned a non-integer for remaining balance!", "-1", reply("00", String.format(balance, "n/a"))},
            {"Invalid XML returned by gateway", "-1", "ERROR"},
            {"XML parsing error, no approval code found!", "-1", reply("00", "<Balance>5000</Balance>")},
        };
        for (String[] c : cases) {
            requests.clear();
            PaymentResult r = c.length == 3 ? pay(200, c[2]) : pay(200, c[2], 200, c[3]);
            assertFalse(c[0], r.isComplete());
            assertEquals(c[0] + " " + c[1], r.getErrorMessage() + " " + r.getErrorCode());
            assertEquals(c.length - 2, requests.size());
        }
        // a reply with another HTTP status is read from the error stream
        PaymentResult r = pay(500, reply("91", "<ResponseMessage>Issuer Unavailable</ResponseMessage>"));
        assertEquals("Declined: Issuer Unavailable", r.getErrorMessage());
    }
}
