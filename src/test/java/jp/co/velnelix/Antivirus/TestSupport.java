/*
 * Provides a JUnit rule plus static helpers shared by the app's Robolectric tests. before() clears
 * the database singleton by reflection, creates a temp directory holding two empty TSV files and
 * starts the stub cloud on them; threat() and description() append to those same files, and
 * after() stops the cloud. The helpers build APK zips, hand PackageInfo objects to Robolectric's
 * package manager shadow and step through dialogs on the main looper. The signing certificate is
 * made once per JVM and reused by every APK.
 */
package jp.co.velnelix.Antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velnelix.Antivirus.apkscan.PrefStore;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Per test: a fresh APK database singleton and the stub cloud of stubs/cloud started in-process on
 * empty threat files. Makes APK files, installs packages and registers the device as the app does.
 */
public class TestSupport extends ExternalResource {
  /**
   * Used as the content of assets/native.so in every APK built by apk().
   */
  public static final byte[] ELF = {0x7f, 'E', 'L', 'F', 2, 1, 1, 0};
  /**
   * Holds the DER bytes cached by certificate(); it is static, so a single keytool run serves all
   * tests in the JVM.
   */
  private static byte[] certificate;

  public Application context;
  public CloudServer cloud;
  public Path dir;
  public Path threats;
  public Path descriptions;

  @Override
  protected void before() throws Throwable {
    context = RuntimeEnvironment.getApplication();
    // Setting ApkDatabase's static instance field to null keeps a singleton built for an earlier
    // test's application from leaking into this one.
    Field instance = Class.forName("jp.co.velnelix.Antivirus.apkscan.ApkDatabase")
        .getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    dir = Files.createTempDirectory("av-test");
    // Both files start empty and belong to this test's directory; their paths stay in fields so
    // threat() and description() can append to them.
    threats = Files.writeString(dir.resolve("threats.tsv"), "");
    descriptions = Files.writeString(dir.resolve("descriptions.tsv"), "");
    cloud = CloudServer.start(threats, descriptions);
  }

  @Override
  protected void after() {
    cloud.stop();
  }

  /** How many requests of this method to a path starting so the stub answered with the status. */
  public long calls(String method, String path, int status) {
    // The path is matched as a substring of the URI, not as a prefix, so "devices.json" also
    // counts a request to "/api/devices.json?x=1".
    return cloud.calls.stream().filter(c -> c.method().equals(method)
        && c.uri().contains("/api/" + path) && c.status() == status).count();
  }

  public void threat(String digest, String name) throws IOException {
    // Each call appends one line holding the digest, a tab and the name, and earlier lines are
    // kept.
    Files.writeString(threats, digest + "\t" + name + "\n", StandardOpenOption.APPEND);
  }

  public void description(String name, String lang, String text) throws IOException {
    // A tab or newline inside text would break this one-line, three-field record.
    Files.writeString(descriptions, name + "\t" + lang + "\t" + text + "\n", StandardOpenOption.APPEND);
  }

  public static byte[] dex(String pkg) {
    // The package name is appended to a fixed prefix, so each package gets distinct dex bytes and
    // therefore a distinct APK hash.
    return ("dex\n035\0" + pkg).getBytes(StandardCharsets.UTF_8);
  }

  public static String sha1(byte[] data) throws Exception {
    // Each digest byte becomes two lowercase hex digits, for 40 characters in all; for example,
    // byte -1 gives "ff" and byte 10 gives "0a".
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /** An APK with a manifest, classes.dex, MANIFEST.MF, a DER certificate as CERT.RSA and an ELF. */
  public String apk(String pkg) throws Exception {
    // The APK is named after the package inside this test's directory, and its path is what
    // install() takes.
    File file = dir.resolve(pkg + ".apk").toFile();
    // Closing the stream in try-with-resources writes the zip's central directory before the path
    // is returned.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      entry(zip, "AndroidManifest.xml", ("manifest " + pkg).getBytes(StandardCharsets.UTF_8));
      entry(zip, "classes.dex", dex(pkg));
      entry(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
      // Every APK carries the same certificate bytes, so the certificate never tells two test APKs
      // apart.
      entry(zip, "META-INF/CERT.RSA", certificate());
      entry(zip, "assets/native.so", ELF);
    }
    return file.getPath();
  }

  public static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  /** A key store for localhost made by the JDK's keytool. */
  public static KeyStore keyStore(Path file) throws Exception {
    // keytool is run from the running JDK's home with its output passed into the test log, and the
    // store password here must match the one used by load() below.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", file.toString(),
        "-storepass", "password").inheritIO().start();
    // A nonzero exit stops the run before an empty or missing file is loaded.
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (var in = Files.newInputStream(file)) {
      store.load(in, "password".toCharArray());
    }
    return store;
  }

  /**
   * synchronized guards the lazy initialisation; only the encoded certificate is kept from the new
   * key store, and the store itself goes into a new temp directory.
   */
  public static synchronized byte[] certificate() throws Exception {
    if (certificate == null) {
      Path file = Files.createTempDirectory("av-cert").resolve("cert.p12");
      certificate = keyStore(file).getCertificate("cloud").getEncoded();
    }
    return certificate;
  }

  public PackageInfo install(String pkg, String label, String path) {
    // Version name and code are fixed at 1.0 and 1.
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionName = "1.0";
    info.versionCode = 1;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    // Both source paths point at the same file.
    info.applicationInfo.sourceDir = path;
    info.applicationInfo.publicSourceDir = path;
    shadowOf(context.getPackageManager()).installPackage(info);
    // The same object is returned, so callers can change flags or paths afterwards, as the tests
    // do.
    return info;
  }

  /** Registers the device the way SetupActivity does, through AccountRegisterer. */
  public void register() {
    // The second argument is null, and the handler is bound to the main looper, whose messages
    // Robolectric runs only when the looper is idled.
    new AccountRegisterer(context, null).registerAccount(new Handler(Looper.getMainLooper()));
  }

  public app.selberix.ApkScanner scanner() {
    // This returns null while no credentials are stored, which AppRulesTest checks.
    return jp.co.velnelix.Antivirus.apkscan.ScanUtils.createScanRequest(context);
  }

  /** The state that setup leaves: credentials, setup done and the version check passed. */
  public PrefStore setUp() {
    // Registration runs first, and the setup flags and version code are written into preferences
    // after it.
    register();
    PrefStore prefs = new PrefStore(context);
    prefs.setLastRunVersionCode(2000);
    prefs.setSetupDone("eula", true);
    prefs.setSetupDone("account", true);
    prefs.setSetupDone("startscan", true);
    return prefs;
  }

  public static AlertDialog dialog() {
    // This is Robolectric's most recently shown alert dialog, or null if none has been shown.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  public static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  public static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, while background threads work. */
  public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // The deadline is 20 seconds; each round idles the looper before testing the condition so that
    // posted work is seen, then sleeps 20 ms so background threads can progress.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** JobParameters for a job id, through its hidden constructor. */
  public static android.app.job.JobParameters jobParameters(int jobId) throws Exception {
    // The constructor with the most parameters is chosen; the first int gets jobId, later ints get
    // 0, booleans false, longs 0L, and every other type stays null. For parameter types (int,
    // String, int, boolean) the arguments are [jobId, null, 0, false].
    Constructor<?> c = java.util.Arrays.stream(android.app.job.JobParameters.class.getDeclaredConstructors())
        .max(java.util.Comparator.comparingInt(Constructor::getParameterCount)).get();
    Object[] args = new Object[c.getParameterCount()];
    Class<?>[] types = c.getParameterTypes();
    boolean idSet = false;
    for (int i = 0; i < args.length; i++) {
      if (types[i] == int.class) {
        args[i] = idSet ? 0 : jobId;
        idSet = true;
      } else if (types[i] == boolean.class) {
        args[i] = false;
      } else if (types[i] == long.class) {
        args[i] = 0L;
      }
    }
    c.setAccessible(true);
    return (android.app.job.JobParameters) c.newInstance(args);
  }
}
