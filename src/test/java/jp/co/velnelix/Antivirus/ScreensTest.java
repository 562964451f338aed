/*
 * Checks the app's screens under Robolectric against the TestSupport stub cloud and its seeded
 * data. It covers the main list with its status, counts and rows, and Scan Now with its progress
 * and result dialogs. It also covers the threat detail and real-time alert screens, the history
 * list, and the help, about and reset menu items. Helpers read view text by id, build list rows
 * straight from the adapter, and seed APK records as if the package watch and a lookup had run.
 * Menu items are clicked by id through the shadow activity and dialogs read from the latest shown,
 * so each check must follow the action that opens it.
 */
package jp.co.velnelix.Antivirus;

import static org.junit.Assert.*;
import static jp.co.velnelix.Antivirus.TestSupport.dialog;
import static jp.co.velnelix.Antivirus.TestSupport.idle;
import static jp.co.velnelix.Antivirus.TestSupport.message;
import static jp.co.velnelix.Antivirus.TestSupport.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.AvNotifier;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Rule public final TestSupport app = new TestSupport();

  /**
   * Both overloads cast to TextView, so the id must name a TextView or the cast fails.
   */
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Waits for the description that the detail screen fetches in the background. */
  private static void description(Activity detail, String expected) throws InterruptedException {
    TestSupport.waitUntil(() -> text(detail, R.id.textView_threatinfo).equals(expected));
  }

  private static View row(ListView list, int position) {
    // The adapter builds a fresh row with no view to recycle, so rows can be read without any list
    // layout.
    return list.getAdapter().getView(position, null, list);
  }

  private MainActivity main() {
    // setup() runs create, start, postCreate, resume and visible, so the screen is filled as on
    // its first display.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** An installed app that the package watch stored and the scan looked up, with a threat or none. */
  private ApkRecord scanned(String pkg, String threat) throws Exception {
    // Registers the package with its APK's SHA-1 and then stores the lookup result, where a null
    // threat marks the app clean.
    String path = app.apk(pkg);
    ApkListManager.registerInstalledPackage(app.context, app.install(pkg, pkg.substring(12), path),
        new app.selberix.ApkFile(path, pkg).getSha1());
    ApkListManager.setThreatLookupResult(app.context, pkg, threat, 100);
    return ApkListManager.getRecordByPackage(app.context, pkg);
  }

  @Test
  public void mainScreenShowsStatusCountsAndRows() throws Exception {
    PrefStore prefs = app.setUp();
    // Records a sync, so the last-update line has a time to show.
    prefs.onResult(0, null);
    app.install("com.example.a", "A", app.apk("com.example.a"));
    app.install("com.example.b", "B", app.apk("com.example.b"));
    // Putting the apps in the list leaves the initial scan pending: the status reads Initializing,
    // a toast shows, and FgService and then SyncScanService are started.
    ApkListManager.initializePackageList(app.context);
    MainActivity main = main();
    idle();

    assertEquals("Velnelix Security (Beta)", main.getTitle().toString());
    assertEquals("Initializing", text(main, R.id.textView2));
    assertEquals("Last update: " + ScanUtils.formatTime(prefs.getInstallLogTime()), text(main, R.id.textView1));
    assertEquals("The initial scan is running.", ShadowToast.getTextOfLatestToast());
    assertEquals(".FgService", shadowOf(main).getNextStartedService().getComponent().getShortClassName());
    assertEquals(".SyncScanService", shadowOf(main).getNextStartedService().getComponent().getShortClassName());
    ListView list = main.getListView();
    assertEquals(2, list.getAdapter().getCount());
    // Row 0 is B although A was installed first.
    assertEquals("B (1.0)", text(row(list, 0), R.id.textView_label));
    assertEquals("Package: com.example.b", text(row(list, 0), R.id.textView_name));
    assertEquals("Result: Initializing", text(row(list, 0), R.id.textView_result));

    ApkRecord b = ApkListManager.getRecordByPackage(app.context, "com.example.b");
    ApkListManager.setThreatLookupResult(app.context, "com.example.b", "Android.Trojan.FakeInst", 100);
    ApkListManager.setLookupResult(app.context, "com.example.a", 100);
    // The SCANPROGRESS broadcast with the record's id makes the screen refresh; with B infected
    // and A clean the status turns to a found threat and the counts to one infected installed, one
    // safe installed and no safe uninstalled.
    main.sendBroadcast(new Intent("SCANPROGRESS").putExtra("id", b.id));
    idle();
    // The list row has a space before the newline, unlike the detail screen's result text.
    assertEquals("Result: *** Infected *** \nAndroid.Trojan.FakeInst", text(row(list, 0), R.id.textView_result));
    assertEquals("A threat was found on your device.", text(main, R.id.textView2));
    assertEquals("1", text(main, R.id.install_red));
    assertEquals("1", text(main, R.id.install_safe));
    assertEquals("0", text(main, R.id.uninstall_safe));
  }

  @Test
  public void statusIsSecureWithNothingPendingAndCheckingWithNewApps() throws Exception {
    app.setUp();
    // With no record pending the status is secure; a newly registered app that has no lookup yet
    // turns it to Checking.
    assertEquals("Your device is secure.", text(main(), R.id.textView2));
    ApkListManager.registerInstalledPackage(app.context,
        app.install("com.example.new", "New", app.apk("com.example.new")), "hash");
    assertEquals("Checking", text(main(), R.id.textView2));
  }

  @Test
  public void scanNowSyncsAndShowsTheResult() throws Exception {
    PrefStore prefs = app.setUp();
    scanned("com.example.clean", null);
    scanned("com.example.bad", "Android.Trojan.FakeInst");
    ApkListManager.markUninstalled(app.context, "com.example.bad");
    MainActivity main = main();
    // Menu item 2 is Scan Now: a progress dialog appears, and the result dialog replaces it once
    // the background sync ends.
    shadowOf(main).clickMenuItem(2);
    AlertDialog progress = dialog();
    assertEquals("Connecting to the cloud", title(progress));
    TestSupport.waitUntil(() -> dialog() != progress);
    AlertDialog result = dialog();
    assertEquals("Scan Now completed", title(result));
    assertEquals("[ " + ScanUtils.formatTime(prefs.getInstallLogTime()) + " ]", text(result.getWindow().getDecorView(), R.id.textView_ScanNowDatetime));
    assertEquals("Threats found.", text(result.getWindow().getDecorView(), R.id.textView_ScanNowResult_Summary));
    // The total of 2 counts both records, including the removed threat, split as one clean
    // installed and one infected uninstalled.
    assertEquals("2", text(result.getWindow().getDecorView(), R.id.textView_ScanNowTotalData));
    assertEquals("1", text(result.getWindow().getDecorView(), R.id.tv_total_clean_installed_data));
    assertEquals("1", text(result.getWindow().getDecorView(), R.id.tv_total_infected_uninstalled_data));
    // Scan Now caches the synced install logs in the Cloud_Storage preferences; after this sync
    // the cached JSON is an empty array.
    assertEquals("[]", app.context.getSharedPreferences("Cloud_Storage", 0).getString("CacheInstallLog", null).trim());

    long synced = prefs.getInstallLogTime();
    // With the cloud stopped Scan Now still ends in its result dialog, and the recorded sync time
    // is left unchanged.
    app.cloud.stop();
    shadowOf(main).clickMenuItem(2);
    AlertDialog again = dialog();
    TestSupport.waitUntil(() -> dialog() != again);
    assertEquals("Scan Now completed", title(dialog()));
    assertEquals("the cache stands", synced, prefs.getInstallLogTime());
  }

  @Test
  public void detailShowsTheThreatAndItsDescription() throws Exception {
    app.setUp();
    ApkRecord bad = scanned("com.example.bad", "Android.Trojan.FakeInst");
    // Descriptions are stored per language; the screen asks for the default locale's language, so
    // the Japanese locale below gets the ja text.
    app.description("Android.Trojan.FakeInst", "en", "Sends premium SMS.");
    app.description("Android.Trojan.FakeInst", "ja", "有料SMSを送信します。");
    Intent intent = new Intent().putExtra("id", bad.id);
    Activity detail = Robolectric.buildActivity(ScanNowDetailActivity.class, intent).setup().get();
    assertEquals("bad", text(detail, R.id.textView_name));
    assertEquals("Package: com.example.bad", text(detail, R.id.textView_package));
    assertEquals("Version 1.0", text(detail, R.id.textView_version));
    assertEquals("State: Installed", text(detail, R.id.textView_status));
    assertEquals("Result: *** Infected ***\nThreat name: Android.Trojan.FakeInst", text(detail, R.id.textView_category));
    assertTrue(text(detail, R.id.textView_firstinspect).matches("First scan: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    description(detail, "Sends premium SMS.");
    // Remove starts ACTION_DELETE with the package URI, the platform's uninstall request.
    detail.findViewById(R.id.button_Remove).performClick();
    Intent remove = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_DELETE, remove.getAction());
    assertEquals("package:com.example.bad", remove.getDataString());

    // The default locale is restored in finally, so a failure cannot leave later tests in
    // Japanese.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.JAPAN);
    try {
      detail = Robolectric.buildActivity(ScanNowDetailActivity.class, intent).setup().get();
      description(detail, "有料SMSを送信します。");
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void detailBranches() throws Exception {
    app.setUp();
    ApkRecord clean = scanned("com.example.clean", null);
    // A clean app shows Safe, and the Remove button is gone from the layout.
    Activity detail = Robolectric.buildActivity(ScanNowDetailActivity.class, new Intent().putExtra("id", clean.id)).setup().get();
    assertEquals("Result: Safe", text(detail, R.id.textView_category));
    assertEquals(View.GONE, detail.findViewById(R.id.button_Remove).getVisibility());

    // An uninstalled threat with no stored description: Remove is disabled, the fetch ends in a
    // 404, and once the main looper runs the text stays empty.
    ApkRecord unknown = scanned("com.example.odd", "Unknown.Threat");
    ApkListManager.markUninstalled(app.context, "com.example.odd");
    detail = Robolectric.buildActivity(ScanNowDetailActivity.class, new Intent().putExtra("id", unknown.id)).setup().get();
    assertEquals("State: Uninstalled", text(detail, R.id.textView_status));
    assertFalse(detail.findViewById(R.id.button_Remove).isEnabled());
    TestSupport.waitUntil(() -> app.calls("GET", "descriptions/", 404) == 1);
    TestSupport.idle();
    assertEquals("no description", "", text(detail, R.id.textView_threatinfo));

    // A threat name with a space still finds its description.
    ApkRecord spaced = scanned("com.example.spaced", "Adware Generic");
    app.description("Adware Generic", "en", "Shows ads.");
    description(Robolectric.buildActivity(ScanNowDetailActivity.class,
        new Intent().putExtra("id", spaced.id)).setup().get(), "Shows ads.");

    // A record that has no lookup result yet shows the checking text.
    ApkListManager.registerInstalledPackage(app.context,
        app.install("com.example.new", "New", app.apk("com.example.new")), "hash");
    ApkRecord pending = ApkListManager.getRecordByPackage(app.context, "com.example.new");
    detail = Robolectric.buildActivity(ScanNowDetailActivity.class, new Intent().putExtra("id", pending.id)).setup().get();
    assertEquals("Result: Now checking...", text(detail, R.id.textView_category));

    // Without an id extra the screen shows the not-available dialog instead of details.
    Robolectric.buildActivity(ScanNowDetailActivity.class).setup();
    assertEquals("Information is not available.", message(dialog()));
  }

  @Test
  public void threatAlertOffersRemovalOnlyWhileInstalled() throws Exception {
    String path = app.apk("com.example.bad");
    app.install("com.example.bad", "Bad", path);
    AvNotifier notifier = new AvNotifier(app.context);
    // Two alerts are posted; notification 2 read below is the one for com.example.bad, posted
    // second.
    notifier.notifyThreatDetected("com.example.first", "First", app.apk("com.example.first"), "Android.Spyware.SmsSpy");
    notifier.notifyThreatDetected("com.example.bad", "Bad", path, "Android.Trojan.FakeInst");
    NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
    Activity alert = Robolectric.buildActivity(RTScanDetectActivity.class, intent).setup().get();
    assertEquals("Bad", text(alert, R.id.textView_pkglabel));
    assertEquals("com.example.bad", text(alert, R.id.textView_pkgname));
    assertEquals(path, text(alert, R.id.textView_pkgdir));
    assertEquals("Android.Trojan.FakeInst", text(alert, R.id.textView_threatname));
    // Removal is offered while the package manager still lists the package; after deletePackage
    // the same intent shows the not-installed text and a disabled button.
    assertEquals("This app is installed. Remove it now.", text(alert, R.id.textView_label_description2));
    alert.findViewById(R.id.button_remove_rt).performClick();
    assertEquals("package:com.example.bad", shadowOf(alert).getNextStartedActivity().getDataString());

    shadowOf(app.context.getPackageManager()).deletePackage("com.example.bad");
    alert = Robolectric.buildActivity(RTScanDetectActivity.class, intent).setup().get();
    assertEquals("This app is no longer installed.", text(alert, R.id.textView_label_description2));
    assertFalse(alert.findViewById(R.id.button_remove_rt).isEnabled());
  }

  @Test
  public void historyListsEventsNewestFirst() throws Exception {
    app.setUp();
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    // Event types 1, 2, 4 and 5 show as Setup, Detected with the threat name, Installed and
    // Uninstalled; the list is newest first, so the last one added is row 0.
    history.addEntry(1, null, null, null);
    history.addEntry(2, "com.example.bad", "Bad", "Android.Trojan.FakeInst");
    history.addEntry(4, "com.example.app", "App", "1.0");
    history.addEntry(5, "com.example.app", "App", "1.0");
    history.close();
    MainActivity main = main();
    // Menu item 3 starts the history list, and the started intent is used to build that activity.
    shadowOf(main).clickMenuItem(3);
    Intent opened = shadowOf(main).getNextStartedActivity();
    ListView list = Robolectric.buildActivity(HistoryListActivity.class, opened).setup().get().getListView();
    assertEquals(4, list.getAdapter().getCount());
    assertEquals("Uninstalled", text(row(list, 0), R.id.textView_event_type));
    assertEquals("com.example.app 1.0", text(row(list, 0), R.id.textView_path));
    assertEquals("Installed", text(row(list, 1), R.id.textView_event_type));
    assertEquals("Detected: Android.Trojan.FakeInst", text(row(list, 2), R.id.textView_event_type));
    assertEquals("com.example.bad", text(row(list, 2), R.id.textView_path));
    assertEquals("Setup", text(row(list, 3), R.id.textView_event_type));
    // Date and time are separated by two spaces.
    assertTrue(text(row(list, 3), R.id.textView_datetime).matches("\\d{4}/\\d\\d/\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  public void helpDialog() {
    app.setUp();
    // Menu item 4 is Help and item 5 About.
    shadowOf(main()).clickMenuItem(4);
    assertEquals("Help", title(dialog()));
    assertTrue(message(dialog()).startsWith("Security checks the apps"));
  }

  @Test
  public void aboutNamesTheServerAndAccount() throws Exception {
    PrefStore prefs = app.setUp();
    shadowOf(main()).clickMenuItem(5);
    String about = message(dialog());
    assertTrue(about.startsWith("Velnelix Security\nVersion: 2.0"));
    assertTrue(about.contains("Cloud server: Production"));
    assertTrue(about.contains("Account ID: " + prefs.getDeviceId()));

    // Installing the package named by dev_key_app_name switches the about text to the development
    // server and the stored server URI to one ending in /dev/api/.
    app.install(app.context.getString(R.string.dev_key_app_name), "Dev key", app.apk("devkey"));
    MainActivity dev = main();
    shadowOf(dev).clickMenuItem(5);
    assertTrue(message(dialog()).contains("Cloud server: Development"));
    assertTrue(prefs.getServerUri().toString().endsWith("/dev/api/"));
  }

  @Test
  public void resetClearsEverythingAndCancelKeepsIt() throws Exception {
    PrefStore prefs = app.setUp();
    scanned("com.example.app", null);
    MainActivity main = main();
    // Menu item 6 asks before a reset: the negative button keeps credentials and records, while
    // the positive one clears credentials, APK records and history and finishes the main screen.
    shadowOf(main).clickMenuItem(6);
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(prefs.hasCredentials());
    assertEquals(1, ApkListManager.getAllRecords(app.context).size());

    shadowOf(main).clickMenuItem(6);
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(prefs.hasCredentials());
    assertEquals(0, ApkListManager.getAllRecords(app.context).size());
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    assertEquals(0, history.loadHistory().size());
    history.close();
    assertTrue(main.isFinishing());
  }
}
