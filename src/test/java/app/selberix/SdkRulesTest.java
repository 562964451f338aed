/*
 * Pins the SDK's lower-level rules without the shared stub cloud. It checks the Base64 encoder
 * against java.util.Base64, the account checksum, and which entries ApkFile takes as ELF files or
 * certificates. It also covers the HTTP statuses HttpAgent accepts for each call, its retry count,
 * and how the JSON models parse dates, disabled entries and missing keys. The HttpAgent tests use
 * a scripted local server that answers each request with the next queued status and body and logs
 * its method and path. Every answer must be queued before the call it serves.
 */
package app.selberix;

import static org.junit.Assert.*;

import app.selberix.model.ApkInfo;
import app.selberix.model.InstallInfo;
import app.selberix.model.ThreatInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipOutputStream;

import jp.co.velnelix.Antivirus.TestSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
  @Test
  public void base64MatchesTheStandardWithAndWithoutLineBreaks() {
    // A fixed seed gives the same inputs on every run; lengths 0 to 199 cover each remainder
    // modulo 3, and so every padding case, and several MIME line wraps.
    Random random = new Random(7);
    for (int n = 0; n < 200; n++) {
      byte[] data = new byte[n];
      random.nextBytes(data);
      assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(Base64.encode(data)));
      // With line breaks on, the output must equal the MIME encoding plus a trailing CRLF; empty
      // input gets no CRLF and stays empty.
      String mime = java.util.Base64.getMimeEncoder().encodeToString(data) + (n > 0 ? "\r\n" : "");
      assertEquals(mime, new String(Base64.encode(data, true)));
    }
  }

  @Test
  public void checksumIsCrc32OfIdAvsdkPassword() throws Exception {
    // The expected value pins the checksum for this id and password pair, so any change to what
    // goes into the CRC or in what order shows up here.
    assertEquals(3486985781L, SdkChecksum.computeCrc("device-1", "secret"));
  }

  @Test
  public void apkFileFindsElfUnderAssetsAndRawAndDerCertificatesUnderMetaInf() throws Exception {
    String path = java.nio.file.Files.createTempDirectory("apk").resolve("x.apk").toString();
    // These bytes open like a DER SEQUENCE with length 0x10 but carry only two more bytes, so they
    // cannot parse as a certificate.
    byte[] notDer = {0x30, 0x10, 0, 0};
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
      TestSupport.entry(zip, "assets/a.so", TestSupport.ELF);
      TestSupport.entry(zip, "assets/readme.txt", "text".getBytes(StandardCharsets.UTF_8));
      TestSupport.entry(zip, "res/raw/b", TestSupport.ELF);
      TestSupport.entry(zip, "lib/arm64/c.so", TestSupport.ELF);
      TestSupport.entry(zip, "META-INF/CERT.RSA", TestSupport.certificate());
      TestSupport.entry(zip, "META-INF/OTHER.RSA", notDer);
      TestSupport.entry(zip, "META-INF/MANIFEST.MF", TestSupport.ELF);
    }
    ApkFile apk = new ApkFile(path, "x");
    // Only entries under assets/ and res/raw/ with ELF content count: readme.txt is skipped for
    // its content, and lib/arm64/c.so and MANIFEST.MF are skipped for their place although both
    // hold ELF bytes.
    assertEquals(Arrays.asList("assets/a.so", "res/raw/b"), apk.findElfFiles());
    // Only the .RSA entry that parses as a DER certificate is listed; OTHER.RSA is left out.
    assertEquals(Arrays.asList("META-INF/CERT.RSA"), apk.findCertFiles());
    // findFirstMatch takes a regular expression over entry names; both RSA entries match it, and
    // CERT.RSA, written first, is the one returned.
    assertEquals("META-INF/CERT.RSA", apk.findFirstMatch("META-INF/.*\\.RSA"));
    assertArrayEquals(TestSupport.certificate(), apk.extractCertificate("META-INF/CERT.RSA"));
    // Bytes that do not parse as a certificate give null rather than an exception.
    assertNull(apk.extractCertificate("META-INF/OTHER.RSA"));
  }

  /** A server that answers each request with the next scripted status and body. */
  private static HttpServer scripted(ArrayDeque<Object[]> answers, List<String> requests) throws Exception {
    // Port 0 picks a free port. An empty body is sent with length -1, which HttpServer takes as no
    // response body; any other body is sent with its exact UTF-8 length.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      Object[] answer = answers.poll();
      byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static Object[] answer(int status, String body) {
    return new Object[] {status, body};
  }

  @Test
  public void agentAcceptsOnlyTheStatusesOfEachCall() throws Exception {
    ArrayDeque<Object[]> answers = new ArrayDeque<>();
    List<String> requests = new ArrayList<>();
    HttpServer server = scripted(answers, requests);
    try {
      // The base URI ends in /api/, so request paths come out as /api/..., as the PUT check
      // further down shows.
      HttpAgent agent = new HttpAgent(URI.create("http://localhost:" + server.getAddress().getPort() + "/api/"), null);
      // A 404 on an APK lookup means the cloud has no such APK and yields null, while 500 and 503
      // throw, even when the error has no body.
      answers.add(answer(404, "{}"));
      assertNull(agent.getApkData("h"));
      answers.add(answer(500, "{}"));
      assertThrows(CloudException.class, () -> agent.getApkData("h"));
      answers.add(answer(503, ""));
      assertThrows("an error without a body", CloudException.class, () -> agent.getApkData("h"));
      // A threat hash marked disabled is dropped while parsing, so this lookup returns no threats.
      answers.add(answer(200, "{\"id\":1,\"apkhash\":\"h\",\"threat_hashes\":[{\"id\":1,\"name\":\"T\",\"disabled\":true}]}"));
      assertTrue(agent.getApkData("h").threatHashes.isEmpty());

      // APK info upload accepts both 200 and 201 and throws on 422.
      answers.add(answer(200, "{}"));
      agent.uploadApkInfo("/p", "pkg", "L", "1", "1.0", "h");
      answers.add(answer(201, "{}"));
      agent.uploadApkInfo("/p", "pkg", "L", "1", "1.0", "h");
      answers.add(answer(422, "{}"));
      assertThrows(CloudException.class, () -> agent.uploadApkInfo("/p", "pkg", "L", "1", "1.0", "h"));

      // A 200 answer is not accepted for an install-log upload or for account registration; both
      // throw.
      answers.add(answer(200, "{}"));
      assertThrows(CloudException.class, () -> agent.uploadInstallLog("h", true, new HashMap<>()));
      answers.add(answer(200, "{}"));
      assertThrows(CloudException.class, () -> agent.registerAccount(null, "d", "p", new ClientInfo(org.robolectric.RuntimeEnvironment.getApplication())));

      // The synced logs are keyed by APK hash, giving log id 7 with installed true for hash h.
      HashMap<String, InstallInfo> logs = HttpAgent.parseInstallLogs(
          "[{\"id\":7,\"device_id\":1,\"apk_id\":2,\"installed\":true,\"apk\":{\"apkhash\":\"h\",\"threat_hashes\":[]}}]")
          .stream().collect(HashMap::new, (m, i) -> m.put(i.apk.apkHash, i), HashMap::putAll);
      // The request log is cleared so the checks below see only what these two uploads send.
      requests.clear();
      agent.uploadInstallLog("h", true, logs);
      // When the synced log already shows the same installed state, the upload sends nothing at
      // all.
      assertTrue("same state sends nothing", requests.isEmpty());
      answers.add(answer(200, "{}"));
      agent.uploadInstallLog("h", false, logs);
      // A changed state updates the existing log by its id with a PUT, not a new POST.
      assertEquals(Arrays.asList("PUT /api/install_logs/7.json"), requests);

      // A 404 for a description yields null, and so does a description marked disabled.
      answers.add(answer(404, "{}"));
      assertNull(agent.getThreatDescription("T", "en"));
      answers.add(answer(200, "{\"id\":1,\"name\":\"T\",\"lang\":\"en\",\"description\":\"d\",\"disabled\":true}"));
      assertNull(agent.getThreatDescription("T", "en"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void agentRetriesIoFailuresUpToMaxRetriesThenThrows() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
    // This socket accepts connections but never answers, so each read times out; the acceptor
    // counts connections and keeps each socket referenced until the try block closes the server
    // socket, which ends the loop with an exception.
    try (ServerSocket silent = new ServerSocket(0)) {
      Thread acceptor = new Thread(() -> {
        List<java.net.Socket> open = new ArrayList<>();
        try {
          while (true) {
            open.add(silent.accept());
            attempts.incrementAndGet();
          }
        } catch (Exception closed) {
          // the test is over
        }
      });
      acceptor.start();
      HttpAgent agent = new HttpAgent(URI.create("http://localhost:" + silent.getLocalPort() + "/"), null);
      // A 200 ms read timeout keeps the test short.
      agent.readTimeout = 200;
      assertThrows(SocketTimeoutException.class, () -> agent.getApkData("h"));
      // Two connections mean the first attempt plus one retry, after which the
      // SocketTimeoutException is thrown to the caller.
      assertEquals(2, attempts.get());
    }
  }

  @Test
  public void modelsParseUtcDatesAndRequireThreatHashesInInstallLogs() throws Exception {
    // created_at is read as UTC, so the expected epoch milliseconds hold whatever the default time
    // zone; a missing digest reads as an empty string.
    ThreatInfo threat = new ThreatInfo(new JSONObject("{\"id\":1,\"name\":\"T\",\"created_at\":\"2020-01-02T03:04:05Z\"}"));
    assertEquals(1577934245000L, threat.createdAt.getTime());
    assertEquals("", threat.digest);
    // An unparsable date falls back to Date(0) instead of throwing.
    assertEquals(new Date(0), new ThreatInfo(new JSONObject("{\"id\":1,\"name\":\"T\",\"created_at\":\"bad\"}")).createdAt);
    // The disabled hash B is dropped, so the log and its APK each keep one threat hash, and the
    // bad created_at again gives Date(0).
    InstallInfo log = new InstallInfo(new JSONObject("{\"id\":1,\"device_id\":1,\"apk_id\":2,\"installed\":false,"
        + "\"created_at\":\"x\",\"apk\":{\"threat_hashes\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\",\"disabled\":true}]}}"));
    assertEquals(new Date(0), log.createdAt);
    assertEquals(1, log.threatHashes.size());
    assertEquals(1, log.apk.threatHashes.size());
    // An install log whose apk has no threat_hashes key is rejected with JSONException, whereas an
    // ApkInfo without dnas just gets an empty list.
    assertThrows(JSONException.class, () -> new InstallInfo(new JSONObject(
        "{\"id\":1,\"device_id\":1,\"apk_id\":2,\"installed\":false,\"apk\":{}}")));
    assertTrue(new ApkInfo(new JSONObject("{}")).dnas.isEmpty());
  }
}
