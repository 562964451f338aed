/*
 * Exercises the cloud client against the stub CloudServer that the TestSupport rule runs. The
 * tests cover account registration, APK lookup, install-log upload and sync, requests through a
 * proxy, HTTPS trust, and how often DNA and APK info are posted. Each test builds its APKs and
 * installed packages through the rule, registers an account, and drives ApkScanner. It then checks
 * either what the scanner returns or the calls the stub recorded, counted by method, path prefix
 * and status.
 */
package app.selberix;

import static org.junit.Assert.*;

import app.selberix.model.DnaInfo;
import app.selberix.model.InstallInfo;
import app.selberix.model.ThreatInfo;

import cloud.CloudServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import jp.co.velnelix.Antivirus.TestSupport;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {
  @Rule public final TestSupport app = new TestSupport();

  @Test
  public void registerLookUpUploadAndSync() throws Exception {
    // The threat is keyed to the SHA-1 of the dex bytes that TestSupport.dex builds for this
    // package, so the lookup below finds it through the dex content, not through the hash of the
    // APK file.
    String path = app.apk("com.example.bad");
    app.install("com.example.bad", "Bad", path);
    app.threat(TestSupport.sha1(TestSupport.dex("com.example.bad")), "Android.Trojan.FakeInst");
    app.register();

    ApkScanner scanner = ScanUtils.createScanRequest(app.context);
    ApkFile file = new ApkFile(path, "com.example.bad");
    List<ThreatInfo> threats = scanner.lookupApk(file);
    assertEquals("Android.Trojan.FakeInst", threats.get(0).name);
    // The true argument reports the APK as installed; the third argument is left null here, and
    // the sync below is what reads the log back.
    scanner.uploadInstalledLog(file, true, null);

    List<InstallInfo> logs = scanner.syncInstallLog();
    assertEquals(1, logs.size());
    InstallInfo log = logs.get(0);
    assertTrue(log.installed);
    assertEquals(file.getSha1(), log.apk.apkHash);
    assertEquals("Android.Trojan.FakeInst", log.threatHashes.get(0).name);
    // A TreeSet sorts and dedups the DNA type ids, so the string comparison checks the exact set 1
    // through 6, whatever order the cloud returned them in.
    TreeSet<Integer> types = new TreeSet<>();
    for (DnaInfo dna : log.apk.dnas) {
      types.add(dna.dnaTypeId);
    }
    assertEquals("[1, 2, 3, 4, 5, 6]", types.toString());
  }

  @Test
  public void everyRequestGoesThroughTheConfiguredProxy() throws Exception {
    // The proxy settings are written straight into the shared preferences, and the proxy host and
    // port are the stub's own, so the stub receives each request in proxy form.
    app.context.getSharedPreferences(PrefStore.PREFS_NAME, 0).edit()
        .putString("proxy_host", "localhost").putInt("proxy_port", CloudServer.PORT)
        .putString("proxy_user", "user").putString("proxy_pass", "secret").commit();
    app.register();
    app.scanner().syncInstallLog();
    // Two calls are expected, registration and the install-log sync, and both must carry the
    // Proxy-Authorization value built from the stored user and password.
    assertEquals(2, app.cloud.calls.size());
    for (CloudServer.Call call : app.cloud.calls) {
      assertTrue("proxy form", call.uri().startsWith("http://localhost:" + CloudServer.PORT + "/api/"));
      assertEquals("Basic dXNlcjpzZWNyZXQ=", call.headers().getFirst("Proxy-Authorization"));
    }
  }

  @Test
  public void httpsTrustsOnlyTheGivenKeyStore() throws Exception {
    // The server key comes from a PKCS12 store under the alias cloud; port 0 lets the HTTPS server
    // pick a free port, and the CloudServer handler is mounted on it before start.
    KeyStore serverKeys = TestSupport.keyStore(app.dir.resolve("server.p12"));
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(serverKeys, "password".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    new CloudServer(https, app.threats, app.descriptions);
    https.start();
    try {
      URI uri = URI.create("https://localhost:" + https.getAddress().getPort() + "/api/");
      // A trust store that holds only the server's own certificate lets the TLS handshake, and
      // with it registration, succeed.
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(null);
      trusted.setCertificateEntry("cloud", serverKeys.getCertificate("cloud"));
      assertNotNull(new ApkScanner(uri, app.context, trusted).registerAccount().get("account"));

      // A store that holds only an unrelated certificate must make the handshake fail with
      // SSLException, so the client accepts only certificates from the store it was given, not the
      // platform defaults.
      KeyStore other = KeyStore.getInstance("PKCS12");
      other.load(null);
      other.setCertificateEntry("other", CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(TestSupport.certificate())));
      assertThrows(SSLException.class, () -> new ApkScanner(uri, app.context, other).registerAccount());
    } finally {
      https.stop(0);
    }
  }

  @Test
  public void dnaIsUploadedOncePerTypeAndApkInfoOnce() throws Exception {
    String path = app.dir.resolve("two-elf.apk").toString();
    // The APK has one dex and two ELF entries; the res/raw entry is ELF only by its leading bytes
    // 0x7f E L F, since its name has no .so suffix.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
      TestSupport.entry(zip, "classes.dex", TestSupport.dex("com.example.elf"));
      TestSupport.entry(zip, "assets/a.so", TestSupport.ELF);
      TestSupport.entry(zip, "res/raw/b", new byte[] {0x7f, 'E', 'L', 'F', 9});
    }
    app.install("com.example.elf", "Elf", path);
    app.register();
    ApkScanner scanner = app.scanner();
    scanner.lookupApk(new ApkFile(path, "com.example.elf"));
    // Three DNA posts answered 201: one for the dex and one for each ELF entry.
    assertEquals("dex and both ELF entries", 3, app.calls("POST", "apks/", 201));
    scanner.lookupApk(new ApkFile(path, "com.example.elf"));
    // The second lookup of the same APK adds no DNA posts, and APK info is posted once with 201
    // and never again with 200.
    assertEquals("types the cloud has are skipped", 3, app.calls("POST", "apks/", 201));
    assertEquals(1, app.calls("POST", "apks.json", 201));
    assertEquals(0, app.calls("POST", "apks.json", 200));
  }
}
