/*
 * Stand-in for the cloud scanning service that app.selberix.HttpAgent talks to, which can't be had
 * here. Written from the SDK's own requests and the JSON keys of its model classes; JDK alone.
 *
 * Start it standalone with `java stubs/cloud/CloudServer.java [threats.tsv] [descriptions.tsv]`, or
 * in-process with CloudServer.start(threats, descriptions). It listens on localhost at the port of the
 * app's cloudserver_api resource and serves both base paths (cloudserver_api, cloudserver_api_dev)
 * from one in-memory state. Threat data are read from two tab-separated files at each request:
 * threats (digest, threat name) and descriptions (threat name, lang, text).
 */
package cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class CloudServer {
  /** The port and base paths of the app's cloudserver_api and cloudserver_api_dev resources. */
  public static final int PORT = 18480;
  static final String[] BASES = {"/api/", "/dev/api/"};

  /** One request as received (uri in the form the client sent it) and the status answered. */
  public record Call(String method, String uri, Headers headers, int status) {}

  public final List<Call> calls = new CopyOnWriteArrayList<>();

  private final HttpServer server;
  private final Path threatsFile;
  private final Path descriptionsFile;

  private record Device(int id, String deviceId, String password) {}
  private record Dna(int id, String name, String type, String datahash) {}
  private static class Apk {
    int id; String hash, name, pkg, path, versionName, versionCode;
    final List<Dna> dnas = new ArrayList<>();
  }
  private static class InstallLog {
    int id; Device device; Apk apk; boolean installed; Date created, updated;
  }

  private final Map<String, Device> devices = new LinkedHashMap<>();
  private final Map<String, Apk> apks = new LinkedHashMap<>();
  private final List<InstallLog> logs = new ArrayList<>();
  private int nextId = 1;
  /** The threats file as read once for the request being answered, and its time. */
  private List<String[]> threatRows;
  private String threatsTime;

  public CloudServer(HttpServer server, Path threatsFile, Path descriptionsFile) {
    this.server = server;
    this.threatsFile = threatsFile;
    this.descriptionsFile = descriptionsFile;
    for (String base : BASES) {
      server.createContext(base, exchange -> handle(exchange, base));
    }
  }

  public static CloudServer start(Path threatsFile, Path descriptionsFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    CloudServer cloud = new CloudServer(server, threatsFile, descriptionsFile);
    server.start();
    return cloud;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    start(Path.of(args.length > 0 ? args[0] : "stubs/cloud/threats.tsv"),
        Path.of(args.length > 1 ? args[1] : "stubs/cloud/descriptions.tsv"));
    System.out.println("cloud stub listening on http://localhost:" + PORT + BASES[0] + " and " + BASES[1]);
  }

  private synchronized void handle(HttpExchange ex, String base) throws IOException {
    String path = ex.getRequestURI().getPath().substring(base.length());
    String method = ex.getRequestMethod();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Answer answer;
    try {
      threatRows = readRows(threatsFile);
      threatsTime = time(Files.getLastModifiedTime(threatsFile).toMillis());
      answer = route(method, path, query(ex.getRequestURI().getRawQuery()), body, ex);
    } catch (RuntimeException e) {
      answer = new Answer(400, "{\"error\":" + quote(String.valueOf(e)) + "}");
    }
    calls.add(new Call(method, ex.getRequestURI().toString(), ex.getRequestHeaders(), answer.status));
    byte[] out = answer.json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private record Answer(int status, String json) {}

  private static final Answer NOT_FOUND = new Answer(404, "{\"error\":\"not found\"}");

  private Answer route(String method, String path, Map<String, String> query, String body,
                       HttpExchange ex) throws IOException {
    if (method.equals("POST") && path.equals("devices.json")) {
      return register(form(body));
    }
    Device device = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
    if (device == null) {
      return new Answer(401, "{\"error\":\"unauthorized\"}");
    }
    Matcher m;
    if (method.equals("POST") && path.equals("apks.json")) {
      Map<String, String> f = form(body);
      Apk apk = apks.get(f.get("apk[apkhash]"));
      boolean created = apk == null;
      if (created) {
        apk = new Apk();
        apk.id = nextId++;
        apk.hash = f.get("apk[apkhash]");
        apks.put(apk.hash, apk);
      }
      apk.pkg = f.get("apk[package]");
      apk.name = f.get("apk[name]");
      apk.path = f.get("apk[path]");
      apk.versionCode = f.get("apk[version_code]");
      apk.versionName = f.get("apk[version_name]");
      return new Answer(created ? 201 : 200, apkJson(apk));
    }
    if (method.equals("POST") && (m = match("apks/([^/]+)/dnas\\.json", path)) != null) {
      Apk apk = apks.get(m.group(1));
      if (apk == null) {
        return NOT_FOUND;
      }
      Map<String, String> f = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
      Dna dna = new Dna(nextId++, f.get("dna[name]"), f.get("dna[dna_type_id]"), f.get("dna[datahash]"));
      apk.dnas.add(dna);
      return new Answer(201, dnaJson(dna));
    }
    if (method.equals("GET") && (m = match("apks/([^/]+)\\.json", path)) != null) {
      Apk apk = apks.get(m.group(1));
      return apk == null ? NOT_FOUND : new Answer(200, apkJson(apk));
    }
    if (method.equals("POST") && path.equals("install_logs.json")) {
      Map<String, String> f = form(body);
      Apk apk = apks.get(f.get("install_log[apk_id]"));
      if (apk == null) {
        return NOT_FOUND;
      }
      InstallLog log = new InstallLog();
      log.id = nextId++;
      log.device = device;
      log.apk = apk;
      log.installed = "1".equals(f.get("install_log[installed]"));
      log.created = log.updated = new Date();
      logs.add(log);
      return new Answer(201, logJson(log));
    }
    if (method.equals("PUT") && (m = match("install_logs/(\\d+)\\.json", path)) != null) {
      for (InstallLog log : logs) {
        if (log.id == Integer.parseInt(m.group(1)) && log.device == device) {
          log.installed = "1".equals(form(body).get("install_log[installed]"));
          log.updated = new Date();
          return new Answer(200, logJson(log));
        }
      }
      return NOT_FOUND;
    }
    if (method.equals("GET") && path.equals("install_logs/search.json")) {
      InstallLog log = findLog(device, query.get("apk_id"));
      return log == null ? NOT_FOUND
          : new Answer(200, "{\"id\":" + log.id + ",\"installed\":" + log.installed + "}");
    }
    if (method.equals("GET") && path.equals("install_logs.json")) {
      List<String> items = new ArrayList<>();
      for (InstallLog log : logs) {
        if (log.device == device) {
          items.add(logJson(log));
        }
      }
      return new Answer(200, "[" + String.join(",", items) + "]");
    }
    if (method.equals("GET") && path.equals("descriptions/search.json")) {
      List<String[]> rows = readRows(descriptionsFile);
      for (int i = 0; i < rows.size(); i++) {
        String[] r = rows.get(i);
        if (r.length >= 3 && r[0].equals(query.get("name")) && r[1].equals(query.get("lang"))) {
          return new Answer(200, "{\"id\":" + (i + 1) + ",\"name\":" + quote(r[0]) + ",\"lang\":"
              + quote(r[1]) + ",\"description\":" + quote(r[2]) + ",\"created_at\":"
              + quote(time(Files.getLastModifiedTime(descriptionsFile).toMillis())) + "}");
        }
      }
      return NOT_FOUND;
    }
    return NOT_FOUND;
  }

  private Answer register(Map<String, String> f) {
    String id = f.get("device[device_id]");
    String password = f.get("device[password]");
    CRC32 crc = new CRC32();
    crc.update((id + "avsdk" + password).getBytes());
    if (id == null || password == null || devices.containsKey(id)
        || !password.equals(f.get("device[password_confirmation]"))
        || !Long.toString(crc.getValue()).equals(f.get("checksum"))) {
      return new Answer(422, "{\"error\":\"invalid device\"}");
    }
    Device device = new Device(nextId++, id, password);
    devices.put(id, device);
    return new Answer(201, "{\"id\":" + device.id + ",\"device_id\":" + quote(id) + "}");
  }

  private Device authenticate(String header) {
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    String[] pair = new String(Base64.getMimeDecoder().decode(header.substring(6)),
        StandardCharsets.UTF_8).split(":", 2);
    Device device = devices.get(pair[0]);
    return device != null && pair.length == 2 && device.password.equals(pair[1]) ? device : null;
  }

  private InstallLog findLog(Device device, String apkHash) {
    for (InstallLog log : logs) {
      if (log.device == device && log.apk.hash.equals(apkHash)) {
        return log;
      }
    }
    return null;
  }

  private String logJson(InstallLog log) {
    return "{\"id\":" + log.id + ",\"device_id\":" + log.device.id + ",\"apk_id\":" + log.apk.id
        + ",\"installed\":" + log.installed + ",\"created_at\":" + quote(time(log.created.getTime()))
        + ",\"updated_at\":" + quote(time(log.updated.getTime())) + ",\"apk\":" + apkJson(log.apk) + "}";
  }

  private String apkJson(Apk apk) {
    List<String> dnas = new ArrayList<>();
    for (Dna dna : apk.dnas) {
      dnas.add(dnaJson(dna));
    }
    List<String> threats = new ArrayList<>();
    for (int i = 0; i < threatRows.size(); i++) {
      String[] r = threatRows.get(i);
      boolean hit = r.length >= 2 && r[0].equalsIgnoreCase(apk.hash);
      for (Dna dna : apk.dnas) {
        hit |= r.length >= 2 && r[0].equalsIgnoreCase(dna.datahash);
      }
      if (hit) {
        threats.add("{\"id\":" + (i + 1) + ",\"name\":" + quote(r[1]) + ",\"digest\":" + quote(r[0])
            + ",\"hash_type_id\":1,\"created_at\":" + quote(threatsTime) + ",\"disabled\":false}");
      }
    }
    return "{\"id\":" + apk.id + ",\"apkhash\":" + quote(apk.hash) + ",\"name\":" + quote(apk.name)
        + ",\"package\":" + quote(apk.pkg) + ",\"version_name\":" + quote(apk.versionName)
        + ",\"version_code\":" + (apk.versionCode == null ? "0" : Integer.parseInt(apk.versionCode))
        + ",\"dnas\":[" + String.join(",", dnas) + "],\"threat_hashes\":["
        + String.join(",", threats) + "]}";
  }

  private static String dnaJson(Dna dna) {
    return "{\"id\":" + dna.id + ",\"name\":" + quote(dna.name) + ",\"dna_type_id\":"
        + Integer.parseInt(dna.type) + ",\"datahash\":" + quote(dna.datahash) + "}";
  }

  /** Rows of a tab-separated file; blank lines and lines starting with '#' are skipped. */
  private static List<String[]> readRows(Path file) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      rows.add(line.isBlank() || line.startsWith("#") ? new String[0] : line.split("\t"));
    }
    return rows;
  }

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static Map<String, String> query(String raw) {
    return form(raw == null ? "" : raw);
  }

  private static Map<String, String> form(String body) {
    Map<String, String> fields = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (!pair.isEmpty()) {
        String[] kv = pair.split("=", 2);
        fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return fields;
  }

  /** The text fields of a multipart/form-data body. */
  private static Map<String, String> multipart(String contentType, String body) {
    Map<String, String> fields = new LinkedHashMap<>();
    String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
    for (String part : body.split(Pattern.quote(boundary))) {
      int split = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
      if (split >= 0 && name.find() && name.start() < split) {
        fields.put(name.group(1), part.substring(split + 4).replaceAll("\r\n$", ""));
      }
    }
    return fields;
  }

  private static String time(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String quote(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') {
        b.append('\\').append(c);
      } else if (c < 0x20) {
        b.append(String.format("\\u%04x", (int) c));
      } else {
        b.append(c);
      }
    }
    return b.append('"').toString();
  }
}
