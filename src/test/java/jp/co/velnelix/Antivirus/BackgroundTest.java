/*
 * Drives the app's background work under Robolectric against the TestSupport stub cloud. It covers
 * the sync scan service, package install and removal broadcasts, and the boot, alarm and
 * connectivity receivers. It also covers the foreground service and its scheduled jobs, the
 * polling and full-sync jobs, and the recall of apps that later became threats. Tests seed
 * installed packages and threats through the rule, start a service or send a broadcast, and wait
 * for background threads to end. They then check the stub's recorded calls, the APK and history
 * databases, notifications, and the next started service or activity.
 */
package jp.co.velnelix.Antivirus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  @Rule public final TestSupport app = new TestSupport();

  private void runSyncScan() throws Exception {
    // Two start commands, ids 1 and 2, check that a second start during a scan does not run a
    // second scan; the wait holds until the service stopped itself and no ScanServiceThread is
    // alive, so every upload is done.
    SyncScanService service = Robolectric.buildService(SyncScanService.class).create()
        .startCommand(0, 1).startCommand(0, 2).get();
    TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf()
        && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ScanServiceThread));
  }

  /** How many of this test's APK files the process holds open. */
  private long openApks() throws Exception {
    // The real path is needed because the links under /proc/self/fd point at resolved paths; each
    // fd there is a symlink to its open file, and one closed during the listing is skipped. This
    // only works where /proc exists.
    Path dir = app.dir.toRealPath();
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).startsWith(dir);
        } catch (IOException gone) {
          return false;
        }
      }).count();
    }
  }

  @Test
  public void syncScanLooksUpPendingApps() throws Exception {
    app.setUp();
    app.install("com.example.clean", "Clean", app.apk("com.example.clean"));
    app.install("com.example.bad", "Bad", app.apk("com.example.bad"));
    app.threat(TestSupport.sha1(TestSupport.dex("com.example.bad")), "Android.Trojan.FakeInst");
    // Both installed apps are put in the list before the scan, so the sync scan has two pending
    // lookups.
    ApkListManager.initializePackageList(app.context);

    runSyncScan();

    ApkRecord clean = ApkListManager.getRecordByPackage(app.context, "com.example.clean");
    ApkRecord bad = ApkListManager.getRecordByPackage(app.context, "com.example.bad");
    assertTrue(clean.lookupDate > 0);
    assertFalse(clean.isThreat());
    assertEquals("Android.Trojan.FakeInst", bad.threatName);
    // Two APK info posts, one per app; twelve DNA posts, six types for each APK; and one install
    // log for each app.
    assertEquals(2, app.calls("POST", "apks.json", 201));
    assertEquals(12, app.calls("POST", "apks/", 201));
    assertEquals(2, app.calls("POST", "install_logs.json", 201));

    ShadowNotificationManager notifications = shadowOf((NotificationManager)
        app.context.getSystemService(Context.NOTIFICATION_SERVICE));
    // Notification 1024 reports the initial scan, 1 the scan summary and 2 the threat alert, all
    // on a single channel.
    assertEquals("Initial scan finished", notifications.getNotification(1024).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Safe", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("one channel", 1, notifications.getNotificationChannels().size());
    Notification alert = notifications.getNotification(2);
    assertEquals("Threat found in Bad: Android.Trojan.FakeInst", alert.extras.getString(Notification.EXTRA_TEXT));
    // The alert's content intent opens RTScanDetectActivity with the threat's package in the
    // pkg_name extra.
    Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
    assertEquals(RTScanDetectActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals("com.example.bad", opens.getStringExtra("pkg_name"));
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    // A single history entry although the service got two start commands.
    assertEquals("a second start makes no second scan", 1, history.loadHistory().size());
    history.close();
    // Every APK file the scan opened must be closed again by now.
    assertEquals("no APK left open", 0, openApks());
    // The polling service is the next service started after the scan.
    assertEquals(PollingService.class.getName(),
        shadowOf(app.context).getNextStartedService().getComponent().getClassName());

    // a removed app's log is reported as not installed
    ApkListManager.markUninstalled(app.context, "com.example.clean");
    runSyncScan();
    // The removed app's existing log is changed with one PUT instead of a new POST.
    assertEquals(1, app.calls("PUT", "install_logs/", 200));
  }

  private String nextServiceName() {
    Intent intent = shadowOf(app.context).getNextStartedService();
    // Null once no more started services are queued, so assertNull checks that nothing was
    // started; the short class name is relative to the package, hence the leading dot.
    return intent == null ? null : intent.getComponent().getShortClassName();
  }

  private void broadcast(Intent intent) {
    // The idle after sending runs the queued receivers before any check.
    app.context.sendBroadcast(intent);
    TestSupport.idle();
  }

  @Test
  public void packageWatchRecordsInstallAndRemoval() throws Exception {
    // Starting FgService registers the package receiver that handles the added and removed
    // broadcasts below.
    Robolectric.buildService(FgService.class).create().startCommand(0, 1);
    Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.app"));
    app.install("com.example.app", "App", app.apk("com.example.app"));
    broadcast(added);
    // Before setUp there are no credentials, so the install is not recorded at all.
    assertNull("nothing without credentials", ApkListManager.getRecordByPackage(app.context, "com.example.app"));

    app.setUp();
    broadcast(added);
    ApkRecord record = ApkListManager.getRecordByPackage(app.context, "com.example.app");
    // A package added after setup is stored as installed but not part of the initial list, so init
    // is false, and a sync scan is started for it.
    assertTrue(record.install);
    assertFalse(record.init);
    assertEquals(".SyncScanService", nextServiceName());

    // Removal keeps the record with install set to false and adds a second history entry, and the
    // last broadcast sent carries the record's id in its id extra.
    broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.example.app")));
    assertFalse(ApkListManager.getRecordByPackage(app.context, "com.example.app").install);
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    List<jp.co.velnelix.Antivirus.apkscan.HistoryEntry> entries = history.loadHistory();
    history.close();
    assertEquals(2, entries.size());
    List<Intent> sent = shadowOf(app.context).getBroadcastIntents();
    assertEquals(record.id, sent.get(sent.size() - 1).getIntExtra("id", 0));
  }

  @Test
  public void alarmsStartTheirServices() throws Exception {
    app.setUp();
    // Boot starts the foreground service.
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(".FgService", nextServiceName());

    app.install("com.example.app", "App", app.apk("com.example.app"));
    // The expired alarm first stores the installed app in the list, then starts the sync scan.
    broadcast(new Intent("jp.co.velnelix.Antivirus.ACTION_ALARM_EXPIRED"));
    assertNotNull(ApkListManager.getRecordByPackage(app.context, "com.example.app"));
    assertEquals(".SyncScanService", nextServiceName());

    // The polling alarm, with its own action string, starts the polling service.
    broadcast(new Intent("jp.co.velnelix.Avtivirus.ACTION_ALARM_POLLING"));
    assertEquals(".PollingService", nextServiceName());
  }

  @Test
  public void pollingSyncsUnlessInitialScanIsPending() throws Exception {
    PrefStore prefs = app.setUp();
    app.install("com.example.app", "App", app.apk("com.example.app"));
    ApkListManager.initializePackageList(app.context);
    // While the app's lookup is still pending, polling does no install-log sync; the fixed sleep
    // gives its thread time to run before the count is taken.
    Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
    Thread.sleep(300);
    assertEquals(0, app.calls("GET", "install_logs.json", 200));

    // Once the lookup result is stored, polling syncs once, stops itself and records the sync
    // time.
    ApkListManager.setLookupResult(app.context, "com.example.app", 1);
    PollingService service = Robolectric.buildService(PollingService.class).create().startCommand(0, 1).get();
    TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    assertEquals(1, app.calls("GET", "install_logs.json", 200));
    assertTrue(prefs.getInstallLogTime() > 0);
  }

  @Test
  public void connectivityStartsWhatIsDue() throws Exception {
    // The receiver decides by state: with no account nothing starts, with the initial scan
    // unfinished the sync scan starts, without connectivity nothing starts, with an old last sync
    // polling starts, and after a fresh sync nothing starts.
    Intent up = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    broadcast(up);
    assertNull("no account yet", nextServiceName());

    PrefStore prefs = app.setUp();
    broadcast(up);
    assertEquals("initial scan unfinished", ".SyncScanService", nextServiceName());

    // initfinished marks the initial scan done, so from here only the network and last-sync rules
    // apply.
    prefs.setSetupDone("initfinished", true);
    broadcast(new Intent(up).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    assertNull("network down", nextServiceName());
    broadcast(up);
    assertEquals("last sync too old", ".PollingService", nextServiceName());

    // onResult(0, null) records a sync at the current time, which is recent enough that nothing
    // more is started.
    prefs.onResult(0, null);
    broadcast(up);
    assertNull("synced just now", nextServiceName());
  }

  @Test
  public void foregroundServiceWatchesPackagesAndSchedulesJobs() throws Exception {
    // The start shows the foreground notification, registers RTScanReceiver for package-scheme
    // broadcasts, and schedules job 1, the sync scan every 15 minutes, and job 2, polling every
    // 360 minutes.
    FgService service = Robolectric.buildService(FgService.class).create().startCommand(0, 1).get();
    assertEquals("Security", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    assertTrue(shadowOf(app.context).getRegisteredReceivers().stream()
        .anyMatch(w -> w.broadcastReceiver instanceof RTScanReceiver && w.intentFilter.hasDataScheme("package")));
    android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertEquals(SyncScanJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
    assertEquals(15 * 60 * 1000, jobs.getPendingJob(1).getIntervalMillis());
    assertEquals(PollingJobService.class.getName(), jobs.getPendingJob(2).getService().getClassName());
    assertEquals(360 * 60 * 1000, jobs.getPendingJob(2).getIntervalMillis());
  }

  @Test
  public void fullSyncJobUploadsEveryAppAndReportsRemovedOnes() throws Exception {
    PrefStore prefs = app.setUp();
    app.install("com.example.gone", "Gone", app.apk("com.example.gone"));
    SyncScanJobService job = Robolectric.buildService(SyncScanJobService.class).create().get();
    // Without the need_sync flag the job returns false, so it does no work and needs no
    // jobFinished.
    assertFalse("nothing needed", job.onStartJob(TestSupport.jobParameters(1)));

    prefs.setSetupDone("need_sync", true);
    // True means the job goes on in the background and must call jobFinished, which the wait below
    // watches for.
    assertTrue(job.onStartJob(TestSupport.jobParameters(1)));
    TestSupport.waitUntil(() -> shadowOf(job).getIsJobFinished());
    assertEquals(1, app.calls("POST", "install_logs.json", 201));

    // Second run: gone is deleted, broken points at an APK file that does not exist, and app is
    // new; the deleted app's log gets a PUT, the unreadable one is skipped without ending the
    // loop, and app gets its own log and APK info, so each count reaches two.
    shadowOf(app.context.getPackageManager()).deletePackage("com.example.gone");
    app.install("com.example.broken", "Broken", app.dir.resolve("missing.apk").toString());
    app.install("com.example.app", "App", app.apk("com.example.app"));
    prefs.setSetupDone("need_sync", true);
    SyncScanJobService again = Robolectric.buildService(SyncScanJobService.class).create().get();
    assertTrue(again.onStartJob(TestSupport.jobParameters(1)));
    TestSupport.waitUntil(() -> shadowOf(again).getIsJobFinished());
    assertEquals(2, app.calls("POST", "install_logs.json", 201));
    assertEquals("gone reported uninstalled, the app after the unreadable one uploaded",
        1, app.calls("PUT", "install_logs/", 200));
    assertEquals(2, app.calls("POST", "apks.json", 201));
    // The flag is cleared once the full sync ends.
    assertFalse(prefs.isSetupDone("need_sync"));
  }

  @Test
  public void pollingJobSyncsAndRecordsTheTime() throws Exception {
    PrefStore prefs = app.setUp();
    PollingJobService job = Robolectric.buildService(PollingJobService.class).create().get();
    // Job 2 is the polling job; a good run does one GET of install logs and records its time.
    assertTrue(job.onStartJob(TestSupport.jobParameters(2)));
    TestSupport.waitUntil(() -> shadowOf(job).getIsJobFinished());
    assertEquals(1, app.calls("GET", "install_logs.json", 200));
    long synced = prefs.getInstallLogTime();
    assertTrue(synced > 0);

    // With the stub stopped the poll fails, and the recorded sync time must stay as it was.
    app.cloud.stop();
    PollingJobService failing = Robolectric.buildService(PollingJobService.class).create().get();
    failing.onStartJob(TestSupport.jobParameters(2));
    TestSupport.waitUntil(() -> shadowOf(failing).getIsJobFinished());
    assertEquals("a failed poll is no sync", synced, prefs.getInstallLogTime());
  }

  /** The clock of apkscan is held still, so two recalls in one sync come in the same millisecond. */
  @Test
  @Config(instrumentedPackages = "jp.co.velnelix.Antivirus.apkscan")
  public void recallNotifiesAnAppThatTurnedIntoAThreat() throws Exception {
    app.setUp();
    // Each app is looked up and logged as installed, so the first runScan knows them as clean and
    // posts nothing; substring(12) drops the com.example. prefix to make the label.
    for (String pkg : new String[] {"com.example.app", "com.example.other"}) {
      String path = app.apk(pkg);
      app.install(pkg, pkg.substring(12), path);
      app.selberix.ApkFile file = new app.selberix.ApkFile(path, pkg);
      app.scanner().lookupApk(file);
      app.scanner().uploadInstalledLog(file, true, null);
    }
    jp.co.velnelix.Antivirus.apkscan.ScanUtils.runScan(app.scanner(), app.context);
    ShadowNotificationManager notifications = shadowOf((NotificationManager)
        app.context.getSystemService(Context.NOTIFICATION_SERVICE));
    assertEquals(0, notifications.size());

    // The new threat is keyed to the SHA-1 of TestSupport.ELF, which both apps' APKs carry, so the
    // next runScan turns both into threats.
    app.threat(TestSupport.sha1(TestSupport.ELF), "Android.Spyware.SmsSpy");
    jp.co.velnelix.Antivirus.apkscan.ScanUtils.runScan(app.scanner(), app.context);
    List<Notification> recalls = notifications.getAllNotifications();
    // Two separate notifications remain, one per app, and neither one's content intent is
    // cancelled by the other.
    assertEquals(2, recalls.size());
    for (Notification recall : recalls) {
      assertEquals("A scanned app is now a threat", recall.extras.getString(Notification.EXTRA_TITLE));
      assertFalse("still opens its app", shadowOf(recall.contentIntent).isCanceled());
    }
    assertEquals(java.util.Set.of("com.example.app", "com.example.other"), recalls.stream()
        .map(n -> shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pkg_name")).collect(Collectors.toSet()));
    assertTrue(shadowOf(app.context).getBroadcastIntents().stream()
        .anyMatch(i -> "jp.co.velnelix.Antivirus.ACTION_AV_NOTIFY".equals(i.getAction())));

    // A third run finds both apps already flagged and notifies nothing more.
    jp.co.velnelix.Antivirus.apkscan.ScanUtils.runScan(app.scanner(), app.context);
    assertEquals("already threats", 2, notifications.size());
  }
}
