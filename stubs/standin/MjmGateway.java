/*
 * Stand-in for the MJM fare-card gateway (LIVE http://203.0.113.10:8226, TEST
 * http://203.0.113.20:8226), which can't be had. Plain Java 8 on com.sun.net.httpserver, on
 * 127.0.0.1; a setting swaps the gateway's address for getBaseUrl().
 *
 *   POST (any path), body <PaymentRequest> with TransDate, TransTime, SourceID, CardNumber, ExpDate
 *   (MMYY), RequestType (1 balance, 2 purchase), Amount (cents), VehicleID, DriverID, GPS, Address,
 *   TripID, Passengers, TrackInfo
 *
 * answered with <PaymentResponse> holding ResponseCode, ResponseMessage, ApprovalCode,
 * ApprovalAmount and Balance (cents). It keeps a balance per card (setBalance) and decides from the
 * request:
 *   - 30 "Format Error" when CardNumber, Amount, VehicleID, DriverID or TripID is missing;
 *   - 14 "Invalid Card" for a card it holds no balance for; 54 "Expired Card" when ExpDate is past;
 *   - balance inquiry: 00 with the card's Balance;
 *   - purchase: T3 "Insufficient Funds" when Amount is above the balance, else 00 with a new
 *     ApprovalCode, ApprovalAmount = Amount and the Balance left after taking it off;
 *   - 12 "Invalid Transaction" for another RequestType.
 * Test API: setBalance(card, cents), getBalance(card), getRequests() (each request's fields).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MjmGateway {

  private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

  private final HttpServer server;
  private final Map<String, Long> balances = new HashMap<String, Long>();
  private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
  private int sequence;

  /** Starts the server on 127.0.0.1; port 0 takes any free port. */
  public MjmGateway(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try {
        handle(ex);
      } catch (Exception e) {
        reply(ex, 500, String.valueOf(e));
      } finally {
        ex.close();
      }
    });
    server.start();
  }

  public static void main(String[] args) throws Exception {
    final MjmGateway gateway = new MjmGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8226);
    System.out.println("MJM gateway at " + gateway.getBaseUrl());
    Thread.currentThread().join();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Sets a card's balance in cents; a card with no balance is unknown to the gateway. */
  public synchronized void setBalance(String card, long cents) {
    balances.put(card, cents);
  }

  public synchronized Long getBalance(String card) {
    return balances.get(card);
  }

  /** Each request's fields (CardNumber, RequestType, Amount, ...), in order. */
  public synchronized List<Map<String, String>> getRequests() {
    return new ArrayList<Map<String, String>>(requests);
  }

  private void handle(HttpExchange ex) throws IOException {
    final String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    final Map<String, String> f = new LinkedHashMap<String, String>();
    final Matcher m = FIELD.matcher(body);
    while (m.find()) {
      f.put(m.group(1), m.group(2));
    }
    String code = "00";
    String message = "Approved";
    String approval = "";
    long approvedAmount = 0;
    Long balance;
    synchronized (this) {
      requests.add(f);
      final String card = value(f, "CardNumber");
      balance = balances.get(card);
      if (card.isEmpty() || !value(f, "Amount").matches("\\d+") || value(f, "VehicleID").isEmpty()
          || value(f, "DriverID").isEmpty() || value(f, "TripID").isEmpty()) {
        code = "30";
        message = "Format Error";
      } else if (balance == null) {
        code = "14";
        message = "Invalid Card";
      } else if (expired(value(f, "ExpDate"))) {
        code = "54";
        message = "Expired Card";
      } else if (value(f, "RequestType").equals("1")) {
        message = "Balance";
      } else if (!value(f, "RequestType").equals("2")) {
        code = "12";
        message = "Invalid Transaction";
      } else if (Long.parseLong(value(f, "Amount")) > balance) {
        code = "T3";
        message = "Insufficient Funds";
      } else {
        approvedAmount = Long.parseLong(value(f, "Amount"));
        balance -= approvedAmount;
        balances.put(card, balance);
        approval = "MJ" + (4100 + ++sequence);
      }
    }
    reply(ex, 200, "<PaymentResponse><ResponseCode>" + code + "</ResponseCode><ResponseMessage>" + message
        + "</ResponseMessage><ApprovalCode>" + approval + "</ApprovalCode><ApprovalAmount>" + approvedAmount
        + "</ApprovalAmount><Balance>" + (balance == null ? 0 : balance) + "</Balance></PaymentResponse>");
  }

  private static String value(Map<String, String> f, String name) {
    final String v = f.get(name);
    return v == null ? "" : v;
  }

  /** ExpDate MMYY before this month. */
  private static boolean expired(String mmyy) {
    if (!mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) {
      return true;
    }
    final Calendar now = Calendar.getInstance();
    final int expiry = (2000 + Integer.parseInt(mmyy.substring(2))) * 100 + Integer.parseInt(mmyy.substring(0, 2));
    return expiry < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    final OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
