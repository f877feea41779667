/*
 * Stand-in for the fleet's servers, which can't be had: the config server (device report in,
 * TA_config_response out), the zones server, the dispatch server (long poll and PUT of the
 * device's messages, plus a dispatcher who queues jobs and texts), the webservices endpoint
 * (receipts, log dumps), the update server (APK download) and the PTT webservice. Plain Java 8 on
 * com.sun.net.httpserver, on 127.0.0.1. Paths are those of the app's fixed URLs, so a setting only
 * swaps the host for getBaseUrl():
 *
 *   POST /TA/endpoint.php                   body <TA-Reporting>: config reply built from the config
 *                                           map; any other body (receipt_request,
 *                                           fleet_receipt_request, TA-dump): kept, 200
 *   GET  /webservices/toc/zones.php?accno=X zones XML (the format com.tallemex.tranair.zones maps)
 *   GET  /tranair/repository/tranair.V.apk  the update file, when V is the config's current_version
 *   GET  /endpoint.php?UnitID=U&action=A    PTT talking state: kept, 200
 *   GET  /message/{deviceId}?z=..           long poll: 200 with queued <message-data>, else 204
 *                                           after the poll wait (2 s, setPollWait)
 *   PUT  /message                           the device's envelope; answered on its queue
 *   POST /dispatch/{deviceId}               dispatcher: body "JOBO|text" etc. is queued (the
 *                                           server adds the hex id); "STAT" sends the booking
 *   GET  /dispatch/{deviceId}, /dispatch    what the device sent; the known devices
 * A {deviceId} the dispatcher names may also be a vehicle number the device has reported.
 *
 * Dispatcher Java API: queue, offerJob, offerMultiJob, sendText, sendStart, cancelJob, sendCmpg,
 * stat; setStartReply to force the START answer. Test API: setConfig, setCurrentVersion, addZone,
 * clearZones, addDriver, setPollWait, setUpdateFile, getLastReport, getReceived/awaitReceived,
 * getWebservicePosts/awaitWebservicePost, getPttCalls/awaitPttCall.
 *
 * Defaults: drivers PIN 1234 "Pat Driver" (DrvID:101) and PIN 5678 "Sam Wheeler" (DrvID:102);
 * zones 10 (2 trips) and 20 (0 trips), squares of 0.05 degree side at lat 32.20-32.25, lng
 * -110.95..-110.90 and -110.90..-110.85; processor redfin (fleetuser/fleetpass); no update offered.
 * A new device is OFF, so START is answered START|O (home screen Log on leads to the PIN screen);
 * later STARTs follow the state the server keeps (CLEAR, BUSY, booking, accepted/loaded jobs).
 * A SOON from a device on no loaded job asks for a flag trip: FLAGM|jobNo|P starts it as a loaded job.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FleetServer {

  /** A device as the dispatch server knows it. Jobs: jobNo ("" for a single job) to {stage, text}, stage O/A/P. */
  private static final class Device {
    final String id;
    String vehicleNo = "";
    String status = "OFF";
    String bookedZone;
    int nextId = 1;
    final Map<String, String[]> jobs = new LinkedHashMap<String, String[]>();
    final List<String> queue = new ArrayList<String>();

    Device(String id) {
      this.id = id;
    }
  }

  private static final class ZoneDef {
    final String id;
    final int trips;
    final double[] latLng;
    final List<String> booked = new ArrayList<String>();

    ZoneDef(String id, int trips, double[] latLng) {
      this.id = id;
      this.trips = trips;
      this.latLng = latLng;
    }
  }

  /** Texts that came in, in order, each with an owner; await takes the first matching one not taken yet. */
  private static final class Inbox {
    private final List<String[]> items = new ArrayList<String[]>();
    private final List<Boolean> taken = new ArrayList<Boolean>();

    synchronized void add(String owner, String text) {
      items.add(new String[] {owner, text});
      taken.add(false);
      notifyAll();
    }

    synchronized List<String> list(String owner) {
      final List<String> out = new ArrayList<String>();
      for (String[] item : items) {
        if (owner == null || owner.equals(item[0])) {
          out.add(item[1]);
        }
      }
      return out;
    }

    synchronized String await(String owner, String prefix, long timeoutMs) {
      final long end = System.currentTimeMillis() + timeoutMs;
      try {
        while (true) {
          for (int i = 0; i < items.size(); i++) {
            final String[] item = items.get(i);
            if (!taken.get(i) && (owner == null || owner.equals(item[0])) && item[1].startsWith(prefix)) {
              taken.set(i, true);
              return item[1];
            }
          }
          final long left = end - System.currentTimeMillis();
          if (left <= 0) {
            return null;
          }
          wait(left);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  private static final Pattern HEX_ID = Pattern.compile("[0-9A-Fa-f]+\\|.*", Pattern.DOTALL);
  private static final Pattern FIRST_TAG = Pattern.compile("<([A-Za-z_][\\w.-]*)");

  private final HttpServer server;
  private final ExecutorService executor;
  private final Map<String, String> config = new LinkedHashMap<String, String>();
  private final Map<String, ZoneDef> zones = new LinkedHashMap<String, ZoneDef>();
  private final Map<String, String[]> drivers = new LinkedHashMap<String, String[]>();
  private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
  private final Inbox received = new Inbox();
  private final Inbox webservicePosts = new Inbox();
  private final Inbox pttCalls = new Inbox();
  private long pollWaitMs = 2000;
  private String startReply;
  private byte[] updateFile;
  private String lastReport;
  private boolean stopped;

  /** Starts the server on 127.0.0.1; port 0 takes any free port. */
  public FleetServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool(r -> {
      final Thread t = new Thread(r, "fleet-server");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    final String[][] defaults = {
        {"address/name", "Stand-in Cab Co"}, {"address/line1", "100 Main St"}, {"address/line2", ""},
        {"address/line3", "Tucson AZ 85701"}, {"address/phone", "520-555-0100"},
        {"fleet_receipt_email", "receipts@fleet.example"}, {"dispatch_URL", getBaseUrl()},
        {"NT_enabled", "false"}, {"metric", "false"}, {"current_version", ""}, {"odometer", "false"},
        {"mileage", "false"}, {"addresses", "false"}, {"edit_payment", "false"},
        {"bluetooth/terminal", ""}, {"bluetooth/meter_type", ""}, {"bluetooth/printer_type", ""},
        {"bluetooth/swipe_type", ""}, {"CC_config/processor", "redfin"},
        {"CC_config/username", "fleetuser"}, {"CC_config/password", "fleetpass"},
        {"CC_config/authcode", ""}, {"CC_config/fee", ""}, {"PTT/server", ""}, {"PTT/port", ""},
        {"wifi/SSID", ""}, {"wifi/key", ""}, {"allow-unmetered-trips", "false"},
        {"split-payment", "false"}};
    for (String[] d : defaults) {
      config.put(d[0], d[1]);
    }
    addZone("10", 2, 32.20, -110.95, 32.25, -110.95, 32.25, -110.90, 32.20, -110.90);
    addZone("20", 0, 32.20, -110.90, 32.25, -110.90, 32.25, -110.85, 32.20, -110.85);
    addDriver("1234", "Pat Driver", "101");
    addDriver("5678", "Sam Wheeler", "102");
    server.createContext("/TA/endpoint.php", handler(this::endpoint));
    server.createContext("/webservices/toc/zones.php", handler(this::zonesXml));
    server.createContext("/tranair/repository/", handler(this::update));
    server.createContext("/endpoint.php", handler(this::ptt));
    server.createContext("/message", handler(this::message));
    server.createContext("/dispatch", handler(this::dispatch));
    server.start();
  }

  public static void main(String[] args) throws Exception {
    final FleetServer fleet = new FleetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("fleet server at " + fleet.getBaseUrl());
    Thread.currentThread().join();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  public void stop() {
    synchronized (this) {
      stopped = true;
      notifyAll();
    }
    server.stop(0);
    executor.shutdownNow();
  }

  // ----- settings a test can change -----

  /** Sets a config reply element by its path under TA_config_response ("CC_config/processor"), or by its last name ("processor"). */
  public synchronized void setConfig(String key, String value) {
    if (!config.containsKey(key)) {
      for (String k : config.keySet()) {
        if (k.endsWith("/" + key)) {
          key = k;
          break;
        }
      }
    }
    config.put(key, value);
  }

  public void setCurrentVersion(String version) {
    setConfig("current_version", version);
  }

  /** Adds (or replaces) a zone: trips waiting, then its polygon as latitude, longitude pairs. */
  public synchronized void addZone(String id, int trips, double... latLng) {
    zones.put(id, new ZoneDef(id, trips, latLng));
  }

  public synchronized void clearZones() {
    zones.clear();
  }

  public synchronized void addDriver(String pin, String name, String driverId) {
    drivers.put(pin, new String[] {name, driverId});
  }

  public synchronized void setPollWait(long ms) {
    pollWaitMs = ms;
  }

  /** The fields after "START|" to answer every START with, e.g. "A|jobText"; null answers from the vehicle's state. */
  public synchronized void setStartReply(String fields) {
    startReply = fields;
  }

  public synchronized void setUpdateFile(byte[] content) {
    updateFile = content;
  }

  public synchronized String getLastReport() {
    return lastReport;
  }

  /** Texts a device sent (null: every device), the device's hex id stripped: "LOGON|1234", "ACK|1F". */
  public List<String> getReceived(String deviceId) {
    return received.list(deviceId);
  }

  /** The first text not yet awaited that starts with prefix, or null after timeoutMs. */
  public String awaitReceived(String deviceId, String prefix, long timeoutMs) {
    return received.await(deviceId, prefix, timeoutMs);
  }

  public List<String> getWebservicePosts() {
    return webservicePosts.list(null);
  }

  /** The first post not yet awaited whose root element is root ("receipt_request", "TA-dump"). */
  public String awaitWebservicePost(String root, long timeoutMs) {
    return webservicePosts.await(root, "", timeoutMs);
  }

  /** PTT calls as "UnitID action", e.g. "CAB42 talking". */
  public List<String> getPttCalls() {
    return pttCalls.list(null);
  }

  public String awaitPttCall(String action, long timeoutMs) {
    return pttCalls.await(action, "", timeoutMs);
  }

  // ----- dispatcher -----

  /** Queues a message text for a device (by device id or vehicle number); returns it with its hex id. */
  public synchronized String queue(String deviceId, String text) {
    final Device d = device(deviceId, true);
    final String[] f = fields(text);
    if (f[0].equals("JOBO")) {
      d.jobs.put("", new String[] {"O", arg(f, 1)});
    } else if (f[0].equals("JOBOM")) {
      d.jobs.put(arg(f, 1), new String[] {"O", arg(f, 2)});
    } else if (f[0].equals("DELJM")) {
      d.jobs.remove(arg(f, 1));
    }
    return send(d, text);
  }

  public String offerJob(String deviceId, String jobText) {
    return queue(deviceId, "JOBO|" + jobText);
  }

  public String offerMultiJob(String deviceId, String jobNo, String jobText) {
    return queue(deviceId, "JOBOM|" + jobNo + "|" + jobText);
  }

  public String sendText(String deviceId, String text) {
    return queue(deviceId, "MSG|" + text);
  }

  /** flagAndFields as in START|flag[|x], e.g. " ", "O|text", "A|jobText". */
  public String sendStart(String deviceId, String flagAndFields) {
    return queue(deviceId, "START|" + flagAndFields);
  }

  public String cancelJob(String deviceId, String jobNo) {
    return queue(deviceId, "DELJM|" + jobNo);
  }

  /** payment as fare^toll^surcharge^tip^auth[^last4], amounts in cents. */
  public String sendCmpg(String deviceId, String payment) {
    return queue(deviceId, "CMPG|" + payment);
  }

  /** Sends the device's booking (zone,position) as STAT; null when it is not booked. */
  public synchronized String stat(String deviceId) {
    final Device d = device(deviceId, true);
    return d.bookedZone == null ? null : send(d, "STAT|" + booking(d));
  }

  // ----- dispatch protocol -----

  /** The device with this id, else (byVehicle) the one that reported this vehicle number, else a new one. */
  private Device device(String id, boolean byVehicle) {
    Device d = devices.get(id);
    if (d == null) {
      for (Device known : devices.values()) {
        if (byVehicle && known.vehicleNo.equals(id)) {
          return known;
        }
      }
      d = new Device(id);
      devices.put(id, d);
    }
    return d;
  }

  private String send(Device d, String text) {
    final String m = Integer.toHexString(d.nextId++).toUpperCase(Locale.US) + "|" + text;
    d.queue.add(m);
    notifyAll();
    return m;
  }

  /** Fields as the device's StringTokenizer sees them (empty fields skipped). */
  private static String[] fields(String text) {
    final StringTokenizer st = new StringTokenizer(text, "|");
    final String[] f = new String[Math.max(1, st.countTokens())];
    f[0] = "";
    for (int i = 0; st.hasMoreTokens(); i++) {
      f[i] = st.nextToken();
    }
    return f;
  }

  private static String arg(String[] f, int i) {
    return i < f.length ? f[i] : "";
  }

  private synchronized void answer(String deviceId, String vehicleNo, String text) {
    final Device d = device(deviceId, false);
    d.vehicleNo = vehicleNo;
    final String[] f = fields(text);
    final String c = f[0];
    final String jobNo = c.endsWith("M") ? arg(f, 1) : "";
    final String[] job = d.jobs.get(jobNo);
    final String tail = jobNo.isEmpty() ? "" : "|" + jobNo;
    switch (c) {
      case "START":
        start(d);
        break;
      case "LOGON":
        final String[] driver = drivers.get(arg(f, 1));
        if (driver == null) {
          send(d, "LOGON|Fail");
        } else {
          d.status = "CLEAR";
          final String vehId = vehicleNo.replaceAll("\\D", "");
          send(d, "LOGON|Ok|" + driver[0] + "|DrvID:" + driver[1] + "|VehID:" + (vehId.isEmpty() ? vehicleNo : vehId));
        }
        break;
      case "LOGOF":
      case "BUSY":
      case "CLEAR":
        d.status = c.equals("LOGOF") ? "OFF" : c;
        if (!c.equals("CLEAR")) {
          unbook(d);
        }
        send(d, c + "|Ok");
        break;
      case "BOOK":
      case "BID":
        final ZoneDef zone = zones.get(arg(f, 1));
        if (zone == null) {
          send(d, "MSG|Invalid Zone " + arg(f, 1));
        } else if (zone.id.equals(d.bookedZone)) {
          send(d, "MSG|Already Booked in zone " + zone.id);
        } else {
          unbook(d);
          d.status = "CLEAR";
          d.bookedZone = zone.id;
          zone.booked.add(d.id);
          send(d, "BOOK|" + booking(d));
        }
        break;
      case "ZONEA":
        final StringBuilder rows = new StringBuilder();
        for (ZoneDef z : zones.values()) {
          rows.append(rows.length() > 0 ? "^" : "").append(z.id).append(',').append(z.trips).append(',').append(z.booked.size());
        }
        send(d, "ZONEA|" + (rows.length() > 0 ? rows : " "));
        break;
      case "ACCPT":
      case "ACPTM":
        if (job == null) {
          send(d, "MSG|No job " + (jobNo.isEmpty() ? "offered" : jobNo));
        } else {
          job[0] = "A";
          unbook(d);
          send(d, (jobNo.isEmpty() ? "JOB|" : "JOBM|" + jobNo + "|") + job[1]);
        }
        break;
      case "LOAD":
      case "LOADM":
        if (job != null) {
          job[0] = "P";
        }
        send(d, c + tail);
        break;
      case "REJCT":
      case "REJCM":
      case "NOSHO":
      case "NOSHM":
      case "COMP":
      case "COMPM":
        d.jobs.remove(jobNo);
        send(d, c + tail);
        break;
      case "MCOMP":
        // the device completes a payment-only job itself; a COMP would complete another job it holds
        if (d.jobs.isEmpty()) {
          send(d, "COMP");
        }
        break;
      case "SOON":
        boolean loaded = false;
        for (String[] held : d.jobs.values()) {
          loaded |= held[0].equals("P");
        }
        if (!loaded) {
          final String flagNo = "F-" + d.nextId;
          d.jobs.put(flagNo, new String[] {"P", "FLAG TRIP"});
          send(d, "FLAGM|" + flagNo + "|P");
        }
        break;
      case "MSG":
        send(d, "MSG|Recvd " + arg(f, 1));
        break;
      default:
        // ACK (delivered once, nothing to resend), mileage, GPS, payment types, options: kept only
    }
  }

  /** Answers START from the vehicle's state, or with the configured reply; offers still open are sent again. */
  private void start(Device d) {
    if (startReply != null) {
      send(d, "START|" + startReply);
      return;
    }
    if (d.status.equals("OFF")) {
      send(d, "START|O");
      return;
    }
    boolean onJob = false;
    for (Map.Entry<String, String[]> e : d.jobs.entrySet()) {
      final String[] job = e.getValue();
      if (!job[0].equals("O")) {
        onJob = true;
        send(d, e.getKey().isEmpty() ? "START|" + job[0] + "|" + job[1]
            : "STARTM|" + e.getKey() + "|" + (job[0].equals("A") ? "A" : "B") + "|" + job[1]);
      }
    }
    if (!onJob) {
      send(d, d.status.equals("BUSY") ? "START|N" : d.bookedZone != null ? "START| |" + booking(d) : "START| ");
    }
    for (Map.Entry<String, String[]> e : d.jobs.entrySet()) {
      if (e.getValue()[0].equals("O")) {
        send(d, e.getKey().isEmpty() ? "JOBO|" + e.getValue()[1] : "JOBOM|" + e.getKey() + "|" + e.getValue()[1]);
      }
    }
  }

  private String booking(Device d) {
    final ZoneDef zone = zones.get(d.bookedZone);
    return d.bookedZone + ",Position " + (zone == null ? 1 : zone.booked.indexOf(d.id) + 1);
  }

  private void unbook(Device d) {
    final ZoneDef zone = d.bookedZone == null ? null : zones.get(d.bookedZone);
    if (zone != null) {
      zone.booked.remove(d.id);
    }
    d.bookedZone = null;
  }

  // ----- HTTP -----

  private interface Handler {
    void handle(HttpExchange ex, String body) throws Exception;
  }

  private static HttpHandler handler(final Handler h) {
    return ex -> {
      try {
        h.handle(ex, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
      } catch (Exception e) {
        reply(ex, 500, "text/plain", String.valueOf(e));
      } finally {
        ex.close();
      }
    };
  }

  private static byte[] readAll(InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
    reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      final OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    }
  }

  private static String element(String xml, String name) {
    final int open = xml.indexOf("<" + name + ">");
    final int close = xml.indexOf("</" + name + ">");
    return open < 0 || close < open ? null : xml.substring(open + name.length() + 2, close);
  }

  private static String query(HttpExchange ex, String name) throws IOException {
    final String q = ex.getRequestURI().getRawQuery();
    for (String pair : q == null ? new String[0] : q.split("&")) {
      final int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      }
    }
    return "";
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Config request (the device report) or a webservices post, told apart by the root element. */
  private void endpoint(HttpExchange ex, String body) throws IOException {
    final Matcher root = FIRST_TAG.matcher(body);
    final String name = root.find() ? root.group(1) : "";
    if (!name.equals("TA-Reporting")) {
      webservicePosts.add(name, body);
      reply(ex, 200, "text/plain", "OK");
      return;
    }
    final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TA_config_response>");
    synchronized (this) {
      lastReport = body;
      final Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
      for (Map.Entry<String, String> e : config.entrySet()) {
        final String[] k = e.getKey().split("/", 2);
        if (!groups.containsKey(k[0])) {
          groups.put(k[0], new StringBuilder());
        }
        final String value = escape(e.getValue() == null ? "" : e.getValue());
        groups.get(k[0]).append(k.length > 1 ? "<" + k[1] + ">" + value + "</" + k[1] + ">" : value);
      }
      for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
        xml.append('<').append(g.getKey()).append('>').append(g.getValue()).append("</").append(g.getKey()).append('>');
      }
    }
    reply(ex, 200, "text/xml", xml.append("</TA_config_response>").toString());
  }

  private void zonesXml(HttpExchange ex, String body) throws IOException {
    final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<company accno=\"")
        .append(escape(query(ex, "accno"))).append("\">\n");
    synchronized (this) {
      for (ZoneDef z : zones.values()) {
        xml.append("  <zone>\n");
        for (int i = 0; i + 1 < z.latLng.length; i += 2) {
          xml.append("    <point zone-id=\"").append(escape(z.id)).append("\" latitude=\"").append(z.latLng[i])
              .append("\" longitude=\"").append(z.latLng[i + 1]).append("\"/>\n");
        }
        xml.append("  </zone>\n");
      }
    }
    reply(ex, 200, "text/xml", xml.append("</company>\n").toString());
  }

  private void update(HttpExchange ex, String body) throws IOException {
    final String path = ex.getRequestURI().getPath();
    final String version;
    final byte[] file;
    synchronized (this) {
      version = config.get("current_version");
      file = updateFile != null ? updateFile : ("stand-in TranAir update " + version).getBytes(StandardCharsets.UTF_8);
    }
    if (version == null || version.isEmpty() || !path.equals("/tranair/repository/tranair." + version + ".apk")) {
      reply(ex, 404, "text/plain", "no such version");
    } else {
      reply(ex, 200, "application/vnd.android.package-archive", file);
    }
  }

  private void ptt(HttpExchange ex, String body) throws IOException {
    final String action = query(ex, "action");
    pttCalls.add(action, query(ex, "UnitID") + " " + action);
    reply(ex, 200, "text/plain", "OK");
  }

  private void message(HttpExchange ex, String body) throws IOException, InterruptedException {
    final String path = ex.getRequestURI().getPath();
    if (path.startsWith("/message/") && ex.getRequestMethod().equals("GET")) {
      final List<String> out = new ArrayList<String>();
      synchronized (this) {
        final Device d = device(path.substring("/message/".length()), false);
        final long end = System.currentTimeMillis() + pollWaitMs;
        for (long left = pollWaitMs; d.queue.isEmpty() && !stopped && left > 0; left = end - System.currentTimeMillis()) {
          wait(left);
        }
        out.addAll(d.queue);
        d.queue.clear();
      }
      if (out.isEmpty()) {
        reply(ex, 204, "text/plain", "");
        return;
      }
      final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><messages>");
      for (String m : out) {
        xml.append("<message><message-data>").append(m).append("</message-data></message>");
      }
      reply(ex, 200, "text/xml", xml.append("</messages>").toString());
      return;
    }
    final String data = element(body, "message-data");
    final String deviceId = element(body, "device-id");
    if (data == null || deviceId == null) {
      reply(ex, 400, "text/plain", "no message-data or device-id");
      return;
    }
    final String vehicleNo = element(body, "vehicle-no");
    final String text = HEX_ID.matcher(data).matches() ? data.substring(data.indexOf('|') + 1) : data;
    answer(deviceId, vehicleNo == null ? "" : vehicleNo, text);
    // kept once answered, so whoever waits for it sees the state that follows it
    received.add(deviceId, text);
    reply(ex, 200, "text/plain", "OK");
  }

  private void dispatch(HttpExchange ex, String body) throws IOException {
    final String id = ex.getRequestURI().getPath().replaceFirst("^/dispatch/?", "");
    if (id.isEmpty()) {
      final StringBuilder list = new StringBuilder();
      synchronized (this) {
        for (Device d : devices.values()) {
          list.append(d.id).append(' ').append(d.vehicleNo).append(' ').append(d.status).append('\n');
        }
      }
      reply(ex, 200, "text/plain", list.toString());
    } else if (ex.getRequestMethod().equals("GET")) {
      final StringBuilder list = new StringBuilder();
      for (String s : received.list(deviceIdOf(id))) {
        list.append(s).append('\n');
      }
      reply(ex, 200, "text/plain", list.toString());
    } else {
      final String text = body.replaceAll("[\r\n]+$", "");
      final String sent = text.equals("STAT") ? stat(id) : queue(id, text);
      reply(ex, sent == null ? 409 : 200, "text/plain", sent == null ? "not booked" : sent);
    }
  }

  private synchronized String deviceIdOf(String id) {
    return device(id, true).id;
  }
}
