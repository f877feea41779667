/*
 * Stand-in for the SmartPayments card gateways the app pays through, RedFin
 * (https://secure.redfinnet.com/smartpayments/transact.asmx) and SureGate
 * (https://secure.suregate.net/ws/transact.asmx), which can't be had. Plain Java 8 on
 * com.sun.net.httpserver, on 127.0.0.1. It serves both gateways' paths, so a setting only swaps the
 * host for getBaseUrl():
 *
 *   POST /smartpayments/transact.asmx/ProcessCreditCard   (RedFin)   form: UserName, Password,
 *   POST /ws/transact.asmx/ProcessCreditCard              (SureGate) TransType, CardNum, ExpDate,
 *   POST .../ProcessGiftCard                                          MagData, Amount, InvNum, ExtData...
 *
 * and answers <Response> with Result, RespMSG, Message, AuthCode, PNRef, InvNum, CardType, ExtData.
 * It decides from the request:
 *   - the card is CardNum, else the PAN of the track 2 in MagData;
 *   - TransType must be Sale (ProcessCreditCard) or Redeem (ProcessGiftCard), else Result 12;
 *   - declined (Result 12, RespMSG says why) when the card fails the Luhn check, ExpDate (MMYY) is
 *     before this month, or Amount is not a positive amount;
 *   - Result 110 "Duplicate Transaction" when an approved one had the same card, Amount and InvNum,
 *     unless ExtData holds <Force>T</Force>;
 *   - otherwise Result 0 "Approved" with a new AuthCode and PNRef.
 * Test API: getRequests() (each request's path and form fields, in order).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartPaymentsGateway {

  private static final Pattern PATH = Pattern.compile("/(smartpayments|ws)/transact\\.asmx/(ProcessCreditCard|ProcessGiftCard)");
  private static final Pattern TRACK2_PAN = Pattern.compile(";?(\\d{12,19})=");

  private final HttpServer server;
  private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
  private final Set<String> approved = new HashSet<String>();
  private int sequence;

  /** Starts the server on 127.0.0.1; port 0 takes any free port. */
  public SmartPaymentsGateway(int port) throws IOException {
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
    final SmartPaymentsGateway gateway = new SmartPaymentsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    System.out.println("SmartPayments gateway at " + gateway.getBaseUrl());
    Thread.currentThread().join();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Each request as its form fields plus "path", in order. */
  public synchronized List<Map<String, String>> getRequests() {
    return new ArrayList<Map<String, String>>(requests);
  }

  private void handle(HttpExchange ex) throws IOException {
    final Matcher path = PATH.matcher(ex.getRequestURI().getPath());
    if (!ex.getRequestMethod().equals("POST") || !path.matches()) {
      reply(ex, 404, "no such method");
      return;
    }
    final Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("path", path.group());
    for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
      final int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    final boolean gift = path.group(2).equals("ProcessGiftCard");
    String card = value(form, "CardNum");
    final Matcher track = TRACK2_PAN.matcher(value(form, "MagData"));
    if (card.isEmpty() && track.find()) {
      card = track.group(1);
    }
    final String amount = value(form, "Amount");
    final String invNum = value(form, "InvNum");
    final String key = card + "|" + amount + "|" + invNum;
    int result = 12;
    String message;
    String authCode = "";
    final String pnRef;
    synchronized (this) {
      requests.add(form);
      pnRef = Integer.toString(70000 + ++sequence);
      if (!value(form, "TransType").equals(gift ? "Redeem" : "Sale")) {
        message = "Unsupported TransType";
      } else if (!luhn(card)) {
        message = "Invalid Card Number";
      } else if (expired(value(form, "ExpDate"))) {
        message = "Expired Card";
      } else if (!positive(amount)) {
        message = "Invalid Amount";
      } else if (approved.contains(key) && !value(form, "ExtData").contains("<Force>T</Force>")) {
        result = 110;
        message = "Duplicate Transaction";
      } else {
        approved.add(key);
        result = 0;
        message = "Approved";
        authCode = String.format("%06d", 314000 + sequence);
      }
    }
    final String cardType = gift ? "GIFT" : card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTERCARD"
        : card.startsWith("3") ? "AMEX" : card.startsWith("6") ? "DISCOVER" : "OTHER";
    reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response><Result>" + result + "</Result><RespMSG>"
        + message + "</RespMSG><Message>" + message + "</Message><AuthCode>" + authCode + "</AuthCode><PNRef>" + pnRef
        + "</PNRef><InvNum>" + escape(invNum) + "</InvNum><CardType>" + cardType + "</CardType><ExtData>"
        + escape(value(form, "ExtData")) + "</ExtData></Response>");
  }

  private static String value(Map<String, String> form, String name) {
    final String v = form.get(name);
    return v == null ? "" : v;
  }

  private static boolean luhn(String card) {
    if (!card.matches("\\d{12,19}")) {
      return false;
    }
    int sum = 0;
    for (int i = 0; i < card.length(); i++) {
      int d = card.charAt(card.length() - 1 - i) - '0';
      if (i % 2 == 1) {
        d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      }
      sum += d;
    }
    return sum % 10 == 0;
  }

  /** ExpDate MMYY before this month; an empty one (keyed without expiry) is not checked. */
  private static boolean expired(String mmyy) {
    if (mmyy.isEmpty()) {
      return false;
    }
    if (!mmyy.matches("(0[1-9]|1[0-2])\\d\\d")) {
      return true;
    }
    final Calendar now = Calendar.getInstance();
    final int expiry = (2000 + Integer.parseInt(mmyy.substring(2))) * 100 + Integer.parseInt(mmyy.substring(0, 2));
    return expiry < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1;
  }

  private static boolean positive(String amount) {
    try {
      return new BigDecimal(amount).signum() > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
