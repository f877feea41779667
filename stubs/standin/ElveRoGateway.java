/*
 * Stand-in for the ElveRo payment gateway (LibManager's server URL
 * http://backend.example:8080/Process/Process and its LOCAL/DEMO twins), which can't be had.
 * Plain Java 8 on com.sun.net.httpserver, on 127.0.0.1. It speaks the frames the client library
 * (com.elvero.lib.v2: ServerCommunication, ServerResponse, util) builds and reads:
 *
 *   POST /Process/Process, form field
 *     initializationV2  <SKR><HIK/><DeviceSerialNumber/>..</SKR>: the hashed init key must be
 *                       Base64(SHA-1(integration key)); the device gets a device id and a fresh
 *                       symmetric key, sent as <SK>AES(key text, integration key)</SK>
 *     keyExchangeV2     <PKR><DeviceId/></PKR>: <PK>AES(public key text, symmetric key)</PK>
 *     frameExchangeV2   <FET><DeviceId/><TSK/><Request/></FET>: TSK is RSA-decrypted with the
 *                       gateway's private key to the temporary AES key, which decrypts Request
 *                       and encrypts the reply: <Req>command</Req><ServerResponse>..</ServerResponse>
 *   Protocol failures are answered <ErrorMessage/><ErrorCode/> (an undecryptable frame gets the
 *   cipher's exception text, e.g. BadPaddingException, which the client treats as a key error).
 *
 * Commands: UserAuth (merchant users from addUser; the password is compared as
 * Base64(SHA-1(password))), TerminalAssociate (gives the device a terminal of the user's
 * merchant), ProcessTransaction. The gateway holds its own RSA key pair, the integration key it
 * was started with (a random AES key unless given) and each device's symmetric key.
 *
 * Approval rule, from the request: a card whose number (CC, masked or not) ends in 0002 is
 * declined ("Do not honor"); any other card is approved, with an approval code derived from the
 * transaction id and card. Duplicate rule: a transaction with the same terminal, card number,
 * expiry and total as one processed in the last 10 minutes is answered with that earlier
 * transaction's id and approval and DuplicateResponse = its request date, unless Forced is true,
 * in which case it is processed as a new transaction.
 *
 * Test API: getBaseUrl, getIntegrationKey, addUser, terminalOf, getTransactions, stop.
 * main(port [integrationKey]) runs it on its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElveRoGateway {

  private static final long DUPLICATE_WINDOW_MS = 10 * 60 * 1000L;

  private static final class Device {
    final String id;
    final String serial;
    String symKey;
    String merchantId = "";
    String terminalId = "";
    boolean authenticated;

    Device(String id, String serial) {
      this.id = id;
      this.serial = serial;
    }
  }

  private static final class User {
    final String id;
    final String login;
    final String password;

    User(String id, String login, String password) {
      this.id = id;
      this.login = login;
      this.password = password;
    }
  }

  private static final class Txn {
    final String key;
    final Map<String, String> fields;
    final long time;

    Txn(String key, Map<String, String> fields, long time) {
      this.key = key;
      this.fields = fields;
      this.time = time;
    }
  }

  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private final ExecutorService executor;
  private final KeyPair rsa;
  private final String integrationKey;
  private final String agentId = "AG100";
  private final String merchantId = "MC200";
  private final String merchantDba = "Stand-in Cab Co";
  private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
  private final Map<String, User> users = new LinkedHashMap<String, User>();
  /** terminal id to the device it is associated with */
  private final Map<String, String> terminals = new LinkedHashMap<String, String>();
  private final List<Txn> transactions = new ArrayList<Txn>();
  private int nextId = 1;

  /** Starts the gateway on 127.0.0.1 with a random integration key; port 0 takes any free port. */
  public ElveRoGateway(int port) throws Exception {
    this(port, null);
  }

  /** Starts the gateway with the given integration key (Base64 text of a 16/24/32 byte AES key). */
  public ElveRoGateway(int port, String integrationKey) throws Exception {
    if (integrationKey == null) {
      final byte[] key = new byte[32];
      random.nextBytes(key);
      integrationKey = Base64.getEncoder().encodeToString(key);
    }
    this.integrationKey = integrationKey;
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048, random);
    rsa = generator.generateKeyPair();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool(r -> {
      final Thread t = new Thread(r, "elvero-gateway");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/Process/Process", this::process);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    final ElveRoGateway gateway = new ElveRoGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? args[1] : null);
    System.out.println("ElveRo gateway at " + gateway.getBaseUrl() + " integration key " + gateway.getIntegrationKey());
    Thread.currentThread().join();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public String getIntegrationKey() {
    return integrationKey;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Adds a user of the gateway's merchant, who may log on with this password. */
  public synchronized void addUser(String login, String password) {
    users.put(login, new User("U" + nextId++, login, password));
  }

  /** The terminal associated with the device of this serial number (IMEI), or null. */
  public synchronized String terminalOf(String deviceSerial) {
    for (Device d : devices.values()) {
      if (d.serial.equals(deviceSerial) && !d.terminalId.isEmpty()) {
        return d.terminalId;
      }
    }
    return null;
  }

  /**
   * Every ProcessTransaction processed (duplicates answered from an earlier one are not added):
   * the request's leaf elements by lower-case tag name, plus "transactionid", "approval" and
   * "result".
   */
  public synchronized List<Map<String, String>> getTransactions() {
    final List<Map<String, String>> out = new ArrayList<Map<String, String>>();
    for (Txn t : transactions) {
      out.add(new LinkedHashMap<String, String>(t.fields));
    }
    return out;
  }

  // ----- HTTP -----

  private void process(HttpExchange exchange) throws IOException {
    String reply;
    try {
      final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
      final int eq = body.indexOf('=');
      final String field = eq < 0 ? "" : URLDecoder.decode(body.substring(0, eq), "UTF-8");
      final String xml = eq < 0 ? "" : URLDecoder.decode(body.substring(eq + 1), "UTF-8");
      synchronized (this) {
        if ("initializationV2".equals(field)) {
          reply = symmetricKey(leaves(xml));
        } else if ("keyExchangeV2".equals(field)) {
          reply = publicKey(leaves(xml));
        } else if ("frameExchangeV2".equals(field)) {
          reply = frame(leaves(xml));
        } else {
          reply = error("Unknown request", 1);
        }
      }
    } catch (Exception e) {
      reply = error(e.toString(), 1);
    }
    final byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(200, out.length);
    final OutputStream os = exchange.getResponseBody();
    os.write(out);
    os.close();
  }

  private String symmetricKey(Map<String, String> request) throws Exception {
    if (!sha1(integrationKey).equals(request.get("hik"))) {
      return error("Initialization key not valid", 2);
    }
    final String serial = value(request, "deviceserialnumber");
    if (serial.isEmpty()) {
      return error("Device serial number missing", 3);
    }
    Device device = null;
    for (Device d : devices.values()) {
      if (d.serial.equals(serial)) {
        device = d;
      }
    }
    if (device == null) {
      device = new Device("DV" + nextId++, serial);
      devices.put(device.id, device);
    }
    final byte[] key = new byte[32];
    random.nextBytes(key);
    device.symKey = Base64.getEncoder().encodeToString(key);
    device.authenticated = false;
    final StringBuilder out = new StringBuilder("<SKR>");
    tag(out, "DeviceId", device.id);
    tag(out, "SK", aesEncrypt(device.symKey, integrationKey));
    tag(out, "AgentId", agentId);
    tag(out, "AgentDBA", "Stand-in Agent");
    if (!device.terminalId.isEmpty()) {
      tag(out, "MerchantId", device.merchantId);
      tag(out, "MerchantDBA", merchantDba);
      tag(out, "TerminalId", device.terminalId);
    }
    return out.append("</SKR>").toString();
  }

  private String publicKey(Map<String, String> request) throws Exception {
    final Device device = devices.get(value(request, "deviceid"));
    if (device == null) {
      return error("Device not valid", 4);
    }
    final String pk = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    return "<PKR><PK>" + aesEncrypt(pk, device.symKey) + "</PK></PKR>";
  }

  private String frame(Map<String, String> request) throws Exception {
    final Device device = devices.get(value(request, "deviceid"));
    if (device == null) {
      return error("Device not valid", 4);
    }
    final String tempKey;
    final String inner;
    try {
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
      tempKey = new String(cipher.doFinal(Base64.getMimeDecoder().decode(value(request, "tsk"))), StandardCharsets.UTF_8);
      inner = aesDecrypt(value(request, "request"), tempKey);
    } catch (Exception e) {
      return error(e.toString(), 5);
    }
    final Element root = parse(inner);
    final String command = root.getTagName();
    final Map<String, String> fields = leaves(root);
    final String reply;
    switch (command.toLowerCase(Locale.US)) {
      case "userauth":
        reply = userAuth(device, fields);
        break;
      case "terminalassociate":
        reply = terminalAssociate(device, fields);
        break;
      case "processtransaction":
        reply = processTransaction(device, fields);
        break;
      default:
        reply = innerError("Request not supported: " + command, 6);
        break;
    }
    return "<FET><Req>" + command + "</Req><ServerResponse>" + aesEncrypt(reply, tempKey) + "</ServerResponse></FET>";
  }

  // ----- commands -----

  private String userAuth(Device device, Map<String, String> request) {
    if (!agentId.equals(value(request, "agentid"))) {
      return innerError("Agent not valid", 7);
    }
    final User user = users.get(value(request, "loginuser"));
    if (user == null || !sha1(user.password).equals(value(request, "pwduser"))) {
      device.authenticated = false;
      return innerError("Authentication Denied: user name or password not valid", 8);
    }
    final String terminalId = value(request, "terminalid");
    if (!terminalId.isEmpty() && !terminalId.equals(device.terminalId)) {
      return innerError("TerminalId|Device attempted to use a terminal of another device", 9);
    }
    device.authenticated = true;
    device.merchantId = merchantId;
    final StringBuilder out = new StringBuilder("<UserAuth>");
    tag(out, "UserId", user.id);
    tag(out, "DBA", merchantDba);
    tag(out, "FirstName", user.login);
    tag(out, "LastName", "");
    tag(out, "SuperUser", "0");
    tag(out, "MerchantDeactivationLevel", "0");
    tag(out, "MerchantId", merchantId);
    tag(out, "TerminalId", device.terminalId);
    tag(out, "FirstAssociation", device.terminalId.isEmpty() ? "1" : "0");
    tag(out, "SessionTimer", "900");
    return out.append("</UserAuth>").toString();
  }

  private String terminalAssociate(Device device, Map<String, String> request) {
    if (!device.authenticated || !device.merchantId.equals(value(request, "merchantid"))) {
      return innerError("Session expired", 10);
    }
    String terminalId = value(request, "terminalid");
    if (terminalId.isEmpty()) {
      terminalId = "TM" + nextId++;
    } else if (!terminals.containsKey(terminalId)) {
      return innerError("Terminal not valid", 11);
    } else if (!device.id.equals(terminals.get(terminalId)) && !isTrue(value(request, "forced"))) {
      return innerError("Terminal Already Associated", 12);
    }
    terminals.put(terminalId, device.id);
    device.terminalId = terminalId;
    final StringBuilder out = new StringBuilder("<TerminalAssociate>");
    tag(out, "MerchantId", device.merchantId);
    tag(out, "TerminalId", terminalId);
    tag(out, "DBA", merchantDba);
    tag(out, "Header1", merchantDba);
    return out.append("</TerminalAssociate>").toString();
  }

  private String processTransaction(Device device, Map<String, String> request) {
    if (!device.authenticated) {
      return innerError("Session expired", 10);
    }
    final String terminalId = value(request, "terminalid");
    if (terminalId.isEmpty() || !terminalId.equals(device.terminalId)) {
      return innerError("TerminalId|Device attempted to use a terminal of another device", 9);
    }
    final int total;
    try {
      total = Integer.parseInt(value(request, "total"));
    } catch (NumberFormatException e) {
      return innerError("Total not valid", 13);
    }
    final String card = value(request, "cc");
    if (total <= 0 || card.length() < 4) {
      return innerError("Amount or card not valid", 13);
    }
    if ("2".equals(value(request, "transactiontype"))
        && (value(request, "enc").isEmpty() || value(request, "ksn").isEmpty() || value(request, "cardreadersn").isEmpty())) {
      return innerError("Encrypted card data missing", 14);
    }
    final long now = System.currentTimeMillis();
    final String key = terminalId + "|" + card + "|" + value(request, "exp") + "|" + total;
    if (!isTrue(value(request, "forced"))) {
      for (Txn earlier : transactions) {
        if (earlier.key.equals(key) && now - earlier.time < DUPLICATE_WINDOW_MS) {
          return processingReply(earlier.fields, earlier.fields.get("daterequest"), "Duplicate transaction");
        }
      }
    }
    final Map<String, String> fields = new LinkedHashMap<String, String>(request);
    final String transactionId = String.valueOf(100000 + nextId++);
    final boolean approved = !card.endsWith("0002");
    fields.put("transactionid", transactionId);
    fields.put("approval", approved ? String.format(Locale.US, "%06d", Math.abs((transactionId + card).hashCode()) % 1000000) : "");
    fields.put("result", approved ? "Approved" : "Do not honor");
    transactions.add(new Txn(key, fields, now));
    return processingReply(fields, "", fields.get("result"));
  }

  private static String processingReply(Map<String, String> txn, String duplicate, String message) {
    final StringBuilder out = new StringBuilder("<ProcessTransaction>");
    tag(out, "TransactionIdResponse", txn.get("transactionid"));
    tag(out, "ApprovalResponse", txn.get("approval"));
    tag(out, "AmountResponse", txn.get("total"));
    tag(out, "DuplicateResponse", duplicate);
    tag(out, "ServerResponse", message);
    tag(out, "SessionTimer", "900");
    return out.append("</ProcessTransaction>").toString();
  }

  /** The client writes booleans as 1/0 or true/false. */
  private static boolean isTrue(String value) {
    return "1".equals(value) || "true".equalsIgnoreCase(value);
  }

  // ----- XML and crypto -----

  private static String error(String message, int code) {
    // the client deletes every '&' of an outer reply before parsing, so no entities here
    return "<Error><ErrorMessage>" + message.replace("&", "and").replace("<", "(").replace(">", ")")
        + "</ErrorMessage><ErrorCode>" + code + "</ErrorCode></Error>";
  }

  private static String innerError(String message, int code) {
    final StringBuilder out = new StringBuilder("<Error>");
    tag(out, "ErrorMessage", message);
    tag(out, "ErrorCode", String.valueOf(code));
    return out.append("</Error>").toString();
  }

  private static void tag(StringBuilder out, String name, String value) {
    out.append('<').append(name).append('>');
    out.append((value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    out.append("</").append(name).append('>');
  }

  private static String value(Map<String, String> map, String key) {
    final String value = map.get(key);
    return value == null ? "" : value;
  }

  private static Element parse(String xml) throws Exception {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
        .getDocumentElement();
  }

  private static Map<String, String> leaves(String xml) throws Exception {
    return leaves(parse(xml));
  }

  /** The text of every element without child elements, by lower-case tag name. */
  private static Map<String, String> leaves(Element element) {
    final Map<String, String> out = new LinkedHashMap<String, String>();
    collect(element, out);
    return out;
  }

  private static void collect(Element element, Map<String, String> out) {
    final NodeList children = element.getChildNodes();
    boolean leaf = true;
    for (int i = 0; i < children.getLength(); i++) {
      final Node child = children.item(i);
      if (child instanceof Element) {
        leaf = false;
        collect((Element) child, out);
      }
    }
    if (leaf) {
      out.put(element.getTagName().toLowerCase(Locale.US), element.getTextContent());
    }
  }

  private static String sha1(String text) {
    try {
      return Base64.getEncoder().encodeToString(
          MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String aesEncrypt(String text, String key) throws Exception {
    final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(key), "AES"));
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String aesDecrypt(String text, String key) throws Exception {
    final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(key), "AES"));
    return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
