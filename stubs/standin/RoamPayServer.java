/*
 * Stand-in for the ROAMpay servers, which can't be had: the self-provisioning SOAP service
 * (ViralProvisioningAPI downloadSettings) and the ROAMpay gateway's "binary conversation" API
 * (initiateSession2 and roamApiCall: initiateRoamPaySession, submitCcPayment). Plain Java 8 on
 * com.sun.net.httpserver, on 127.0.0.1. It speaks what RoamPayApi, BinConRetriever and RoamAPICall
 * send and read:
 *
 *   POST /Phones/ViralProvisioningAPI.asmx  SOAP downloadSettings(registrationToken = the first 5
 *       characters of an activation code this server issued). Reply: a SOAP body with <error> (empty
 *       when fine) and <settings>, jad-style lines "ROAM-name-0=value". authority, username,
 *       password and playerGuid are Base64(DES3(value)) under the settings key the client's Crypto
 *       holds; pk1 and pk2 (24-byte DES3 keys of a new player) are Base64(DES3(key)) too, then, like
 *       credentialsHash (Base64 SHA-256 of authority+username+password+"MACID1234567890"+playerGuid),
 *       XOR-obfuscated with the last 5 characters of the activation code and Base64-encoded, as the
 *       client's deXOR expects. The authority is this server's /ws/RoamGateway, so the client's
 *       binary-conversation URL is this server's /roam-gateway/binaryConversation.
 *   POST /roam-gateway/binaryConversation?service=S&guid=G  body DES3(pk1 of the player) of
 *       "name=value" lines, the last one hash = Base64 SHA-256 of the hashed values in order (all
 *       for initiateSession2; for roamApiCall only names without "_"). roamApiCall parameters
 *       named "_x" carry Base64 values. The reply is DES3(pk1) of NVP lines:
 *       initiateSession2 (G = playerGuid) -> "sessionGuid=<player session>";
 *       roamApiCall (G = player session) -> "_<roamApiName>=Base64(<tag>value</tag>...)":
 *       initiateRoamPaySession checks _userLogin/_userPassword against the activation code's
 *       merchant user and gives <sessionGuid>, <userName>, <userEmail>, <success>, <isBoarded>...;
 *       submitCcPayment (needs that ROAMpay session) gives <success>, <transactionId>, <authCode>,
 *       <amountUSD>, <transactionDatetime>, <customerName>, <clerkDisplay>, and <error> unless
 *       approved. A bad hash, guid or key is answered "errorCode=<n>".
 *
 * Approval rule: a sale with a valid session, an amount > 0 and card data (a swiped track and KSN,
 * or a keyed number whose _creditCardNum decrypts under pk2) is approved, unless the card's last
 * four digits are 0002 (the redacted account number of a swipe, the keyed number otherwise): then
 * <error>Declined</error>. The auth code is the first 6 hex digits of SHA-256 over the transaction
 * id, amount and card; transaction ids count from 1. With _sendReceipt true and an _email, an
 * approved sale's receipt is "e-mailed" (kept: getReceipts).
 *
 * Default merchant: activation code AB3DEK9XQ2, user roamuser / roampass (addMerchant adds more).
 * Test API: getCalls / awaitCall (one line per call, e.g. "downloadSettings AB3DE",
 * "initiateSession2 <playerGuid>", "initiateRoamPaySession roamuser ok",
 * "submitCcPayment 12.50 card=1111 Approved auth=3F2A1C receipt=a@b.example label=<transactionLabel>"),
 * getReceipts.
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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RoamPayServer {

  public static final String ACTIVATION_CODE = "AB3DEK9XQ2";
  public static final String USER = "roamuser";
  public static final String PASSWORD = "roampass";

  /** The DES3 key the client's Crypto decrypts provisioned settings with, as this commit's client holds it. */
  private static final byte[] SETTINGS_KEY = new byte[24];
  /** The constant the client mixes into the credentials hash. */
  private static final String MAC_ID = "MACID1234567890";
  private static final int KEY_LENGTH = 5;
  private static final Pattern TOKEN = Pattern.compile("<registrationToken>([^<]*)</registrationToken>");

  /** A merchant user and the activation code issued to it. */
  private static final class Merchant {
    final String code;
    final String user;
    final String password;

    Merchant(String code, String user, String password) {
      this.code = code;
      this.user = user;
      this.password = password;
    }
  }

  /** A provisioned device: its guid, its two keys and the merchant whose code provisioned it. */
  private static final class Player {
    final String guid = UUID.randomUUID().toString();
    final byte[] pk1 = new byte[24];
    final byte[] pk2 = new byte[24];
    final Merchant merchant;

    Player(Merchant merchant, SecureRandom random) {
      this.merchant = merchant;
      random.nextBytes(pk1);
      random.nextBytes(pk2);
    }
  }

  private final HttpServer server;
  private final ExecutorService executor;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
  private final Map<String, Player> players = new HashMap<String, Player>();
  /** Player session guid -> player. */
  private final Map<String, Player> playerSessions = new HashMap<String, Player>();
  /** ROAMpay session guid -> player. */
  private final Map<String, Player> roamSessions = new HashMap<String, Player>();
  private final List<String> calls = new ArrayList<String>();
  private final List<String> receipts = new ArrayList<String>();
  private int nextTransactionId = 1;

  /** Starts the server on 127.0.0.1; port 0 takes any free port. */
  public RoamPayServer(int port) throws IOException {
    addMerchant(ACTIVATION_CODE, USER, PASSWORD);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool(r -> {
      final Thread t = new Thread(r, "roampay-server");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/Phones/ViralProvisioningAPI.asmx", ex -> handle(ex, true));
    server.createContext("/roam-gateway/binaryConversation", ex -> handle(ex, false));
    server.start();
  }

  public static void main(String[] args) throws Exception {
    final RoamPayServer roam = new RoamPayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("ROAMpay server at " + roam.getBaseUrl());
    Thread.currentThread().join();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Issues a 10-character activation code to a merchant user. */
  public synchronized void addMerchant(String activationCode, String user, String password) {
    merchants.put(activationCode.substring(0, KEY_LENGTH), new Merchant(activationCode, user, password));
  }

  public synchronized List<String> getCalls() {
    return new ArrayList<String>(calls);
  }

  /** Waits for a call line starting with the prefix, counting from call number {@code from}; null on timeout. */
  public synchronized String awaitCall(int from, String prefix, long timeoutMs) throws InterruptedException {
    final long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (int i = from; i < calls.size(); i++) {
        if (calls.get(i).startsWith(prefix)) {
          return calls.get(i);
        }
      }
      final long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return null;
      }
      wait(left);
    }
  }

  /** Receipts e-mailed for approved sales: "email transactionId amount authCode". */
  public synchronized List<String> getReceipts() {
    return new ArrayList<String>(receipts);
  }

  private synchronized void log(String call) {
    calls.add(call);
    notifyAll();
  }

  private void handle(HttpExchange ex, boolean provisioning) throws IOException {
    try {
      final byte[] body = readAll(ex.getRequestBody());
      final byte[] reply;
      if (provisioning) {
        reply = provision(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      } else {
        reply = binaryConversation(query(ex.getRequestURI().getRawQuery()), body);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      }
      ex.sendResponseHeaders(200, reply.length);
      final OutputStream out = ex.getResponseBody();
      out.write(reply);
      out.close();
    } catch (Exception e) {
      ex.sendResponseHeaders(500, -1);
      ex.close();
    }
  }

  // ---- provisioning

  private synchronized String provision(String soap) throws GeneralSecurityException {
    final Matcher m = TOKEN.matcher(soap);
    final String token = m.find() ? m.group(1).trim() : "";
    final Merchant merchant = merchants.get(token);
    log("downloadSettings " + token + (merchant == null ? " unknown" : ""));
    if (merchant == null) {
      return soapReply("Invalid registration token", "");
    }
    final Player player = new Player(merchant, random);
    players.put(player.guid, player);
    final String xorKey = merchant.code.substring(KEY_LENGTH);
    final String authority = getBaseUrl() + "/ws/RoamGateway";
    final String username = "player-" + players.size();
    final String password = Long.toHexString(random.nextLong());
    final String hash = b64(sha256(authority + username + password + MAC_ID + player.guid));
    final StringBuilder settings = new StringBuilder();
    settings.append("ROAM-authority-0=").append(sealSetting(authority.getBytes(StandardCharsets.UTF_8))).append('\n');
    settings.append("ROAM-username-0=").append(sealSetting(username.getBytes(StandardCharsets.UTF_8))).append('\n');
    settings.append("ROAM-password-0=").append(sealSetting(password.getBytes(StandardCharsets.UTF_8))).append('\n');
    settings.append("ROAM-playerGuid-0=").append(sealSetting(player.guid.getBytes(StandardCharsets.UTF_8))).append('\n');
    settings.append("ROAM-pk1-0=").append(xor(sealSetting(player.pk1), xorKey)).append('\n');
    settings.append("ROAM-pk2-0=").append(xor(sealSetting(player.pk2), xorKey)).append('\n');
    settings.append("ROAM-credentialsHash-0=").append(xor(hash, xorKey)).append('\n');
    return soapReply("", settings.toString());
  }

  private static String soapReply(String error, String settings) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soap:Body><downloadSettingsResponse xmlns=\"http://provisioning.example/vprov/\"><downloadSettingsResult>"
        + "<error>" + error + "</error><settings>" + settings + "</settings>"
        + "</downloadSettingsResult></downloadSettingsResponse></soap:Body></soap:Envelope>";
  }

  /** Base64(DES3(value)) under the settings key. */
  private static String sealSetting(byte[] value) throws GeneralSecurityException {
    return b64(des3(Cipher.ENCRYPT_MODE, SETTINGS_KEY, value));
  }

  /** Base64 of the text's bytes XORed with the key's bytes, the key repeated. */
  private static String xor(String text, String key) {
    final byte[] in = text.getBytes(StandardCharsets.UTF_8);
    final byte[] k = key.getBytes(StandardCharsets.UTF_8);
    final byte[] out = new byte[in.length];
    for (int i = 0; i < in.length; i++) {
      out[i] = (byte) (in[i] ^ k[i % k.length]);
    }
    return b64(out);
  }

  // ---- binary conversation

  private byte[] binaryConversation(Map<String, String> query, byte[] body) throws GeneralSecurityException {
    final String service = query.get("service");
    final String guid = query.get("guid");
    final Player player;
    synchronized (this) {
      player = "initiateSession2".equals(service) ? players.get(guid) : playerSessions.get(guid);
    }
    if (player == null || (!"initiateSession2".equals(service) && !"roamApiCall".equals(service))) {
      log(service + " " + guid + " unknown");
      return "errorCode=1".getBytes(StandardCharsets.UTF_8);
    }
    final List<String[]> nvps;
    try {
      nvps = readNvps(new String(des3(Cipher.DECRYPT_MODE, player.pk1, body), StandardCharsets.UTF_8),
          "roamApiCall".equals(service));
    } catch (GeneralSecurityException e) {
      log(service + " " + guid + " undecryptable");
      return "errorCode=2".getBytes(StandardCharsets.UTF_8);
    }
    if (nvps == null) {
      log(service + " " + guid + " bad hash");
      return seal(player, "errorCode=3");
    }
    final Map<String, String> p = new HashMap<String, String>();
    for (String[] nvp : nvps) {
      p.put(nvp[0], nvp[1]);
    }
    if ("initiateSession2".equals(service)) {
      if (!player.guid.equals(p.get("playerGuid"))) {
        log("initiateSession2 " + guid + " wrong player");
        return seal(player, "errorCode=4");
      }
      final String session = UUID.randomUUID().toString();
      synchronized (this) {
        playerSessions.put(session, player);
      }
      log("initiateSession2 " + player.guid);
      return seal(player, "sessionGuid=" + session);
    }
    final String api = p.get("roamApiName");
    final String result;
    if ("initiateRoamPaySession".equals(api)) {
      result = initiateRoamPaySession(player, p);
    } else if ("submitCcPayment".equals(api)) {
      result = submitCcPayment(player, p);
    } else {
      log(api + " unsupported");
      result = "<success>false</success><error>Error: unsupported call " + api + "</error>";
    }
    return seal(player, "_" + api + "=" + b64(result.getBytes(StandardCharsets.UTF_8)));
  }

  private String initiateRoamPaySession(Player player, Map<String, String> p) {
    final Merchant m = player.merchant;
    final boolean ok = player.guid.equals(p.get("_playerGuid")) && m.user.equals(p.get("_userLogin"))
        && m.password.equals(p.get("_userPassword"));
    log("initiateRoamPaySession " + p.get("_userLogin") + (ok ? " ok" : " refused"));
    if (!ok) {
      return "<sessionGuid></sessionGuid><userName></userName><userEmail></userEmail><success>false</success>"
          + "<error>Invalid user login or password</error>";
    }
    final String session = UUID.randomUUID().toString();
    synchronized (this) {
      roamSessions.put(session, player);
    }
    return "<sessionGuid>" + session + "</sessionGuid><userName>" + m.user + "</userName><userEmail>" + m.user
        + "@merchant.example</userEmail><success>true</success><isBoarded>true</isBoarded>"
        + "<forceChangePassword>false</forceChangePassword><getAcceptedTermsAndConditions>true"
        + "</getAcceptedTermsAndConditions><confirmPaymentInfo>false</confirmPaymentInfo><error></error>";
  }

  private String submitCcPayment(Player player, Map<String, String> p) throws GeneralSecurityException {
    final Player owner;
    synchronized (this) {
      owner = roamSessions.get(p.get("sessionGuid"));
    }
    if (owner != player || !p.get("sessionGuid").equals(p.get("_sessionGuid"))) {
      log("submitCcPayment Inv session");
      return "<success>false</success><error>Inv session</error>";
    }
    BigDecimal amount;
    try {
      amount = new BigDecimal(p.get("_amount"));
    } catch (RuntimeException e) {
      amount = BigDecimal.ZERO;
    }
    final boolean swiped = !empty(p.get("_encryptedTrack1")) || !empty(p.get("_encryptedTrack2"));
    String card = "";
    if (swiped && !empty(p.get("_ksn"))) {
      card = p.get("_redactedAccountNumber");
    } else if (!swiped && !empty(p.get("_creditCardNum"))) {
      card = new String(des3(Cipher.DECRYPT_MODE, player.pk2, Base64.getDecoder().decode(p.get("_creditCardNum"))),
          StandardCharsets.UTF_8);
    }
    card = card == null ? "" : card.trim();
    final String last4 = card.length() >= 4 ? card.substring(card.length() - 4) : "";
    if (amount.signum() <= 0 || last4.isEmpty() || !player.guid.equals(p.get("_terminalId"))) {
      log("submitCcPayment " + p.get("_amount") + " card=" + last4 + " Error");
      return "<success>false</success><error>Error: invalid amount, card data or terminal</error>";
    }
    final int id;
    synchronized (this) {
      id = nextTransactionId++;
    }
    final String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    final String common = "<success>true</success><transactionId>" + id + "</transactionId><amountUSD>"
        + amount.toPlainString() + "</amountUSD><transactionDatetime>" + when + "</transactionDatetime><customerName>"
        + nz(p.get("_cardHolderName")).trim() + "</customerName>";
    if ("0002".equals(last4)) {
      log("submitCcPayment " + amount.toPlainString() + " card=" + last4 + " Declined");
      return common + "<clerkDisplay>DECLINED</clerkDisplay><error>Declined</error>";
    }
    final String auth = hex(sha256(id + "|" + amount.toPlainString() + "|" + card)).substring(0, 6).toUpperCase(Locale.US);
    String receipt = "";
    if ("true".equals(p.get("_sendReceipt")) && !empty(p.get("_email"))) {
      receipt = " receipt=" + p.get("_email");
      synchronized (this) {
        receipts.add(p.get("_email") + " " + id + " " + amount.toPlainString() + " " + auth);
      }
    }
    log("submitCcPayment " + amount.toPlainString() + " card=" + last4 + " Approved auth=" + auth + receipt + " label="
        + nz(p.get("_transactionLabel")));
    return common + "<authCode>" + auth + "</authCode><clerkDisplay>APPROVED</clerkDisplay>";
  }

  /**
   * The request's NVPs in order ("_x" values Base64-decoded), or null when the trailing hash does not
   * match: SHA-256 over the values in order, of every name but hash (roamApiCall: names without "_").
   */
  private static List<String[]> readNvps(String text, boolean roamApiCall) throws GeneralSecurityException {
    final List<String[]> nvps = new ArrayList<String[]>();
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    String hash = null;
    for (String line : text.split("\n")) {
      final int eq = line.indexOf('=');
      if (eq < 0) {
        continue;
      }
      final String name = line.substring(0, eq);
      String value = line.substring(eq + 1);
      if (name.equals("hash")) {
        hash = value;
        continue;
      }
      if (!roamApiCall || name.indexOf('_') < 0) {
        md.update(value.getBytes(StandardCharsets.UTF_8));
      }
      if (roamApiCall && name.startsWith("_")) {
        value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
      }
      nvps.add(new String[] {name, value});
    }
    return b64(md.digest()).equals(hash) ? nvps : null;
  }

  private static byte[] seal(Player player, String nvps) throws GeneralSecurityException {
    return des3(Cipher.ENCRYPT_MODE, player.pk1, nvps.getBytes(StandardCharsets.UTF_8));
  }

  // ---- helpers

  private static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
    final Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "DESede"));
    return cipher.doFinal(data);
  }

  private static byte[] sha256(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static String hex(byte[] bytes) {
    final StringBuilder out = new StringBuilder();
    for (byte b : bytes) {
      out.append(String.format("%02x", b & 0xff));
    }
    return out.toString();
  }

  private static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  private static String nz(String s) {
    return s == null ? "" : s;
  }

  private static Map<String, String> query(String raw) {
    final Map<String, String> out = new HashMap<String, String>();
    if (raw != null) {
      for (String part : raw.split("&")) {
        final int eq = part.indexOf('=');
        if (eq > 0) {
          out.put(part.substring(0, eq), part.substring(eq + 1));
        }
      }
    }
    return out;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
