/*
 * Tests the apkscan storage and rules. It covers ApkDatabase counters and lookup order, reuse of a
 * row on reinstall, HistoryDbHelper's size cap, and RecallNotifier comparing two lists of cloud
 * results. It also checks which packages ScanUtils treats as scannable. No test registers the
 * device, so every test runs without credentials.
 */
package jp.co.velnelix.Antivirus.apkscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import app.selberix.model.InstallInfo;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velnelix.Antivirus.TestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
  @Rule public final TestSupport app = new TestSupport();

  @Test
  public void databaseCountsAndPendingOrder() {
    ApkDatabase db = ApkDatabase.getInstance(app.context);
    // The last argument is true for the two init rows, which is why countPendingInit is 2 before
    // any lookup.
    db.insertRecord("init.old", "L", null, "1", true, true);
    db.insertRecord("init.new", "L", null, "1", true, true);
    db.insertRecord("new.old", "L", null, "1", true, false);
    db.insertRecord("new.new", "L", null, "1", true, false);
    assertEquals(4, db.countNotLookedUp());
    assertEquals(2, db.countPendingInit());
    assertEquals(0, db.countLookedUp(true));

    // Non-init rows come before init rows, and within each group the later insert comes first.
    // Each updateLookup removes that row from pending, and only init.old gets a threat name, so
    // countThreats ends at 1.
    for (String expected : Arrays.asList("new.new", "new.old", "init.new", "init.old")) {
      assertEquals(expected, db.findNextPending().packageName);
      db.updateLookup(expected, expected.equals("init.old") ? "T" : null, 5);
    }
    assertNull(db.findNextPending());
    assertEquals(4, db.countLookedUp(true));
    assertEquals(0, db.countPendingInit());
    assertEquals(1, db.countThreats());
    assertEquals(1, db.countInstalledThreats());

    // Uninstalling the threat removes it from the installed counts and makes it the next pending
    // row again.
    db.markUninstalled("init.old");
    assertEquals(0, db.countInstalledThreats());
    assertEquals(3, db.countInstalled(true));
    assertEquals("init.old", db.findNextPending().packageName);
  }

  @Test
  public void reinstallOfTheSameApkReusesItsRow() throws Exception {
    String path = app.apk("com.example.app");
    // The hash comes from the scanning library's ApkFile, the same way the app computes it.
    String sha1 = new app.selberix.ApkFile(path, "com.example.app").getSha1();
    PackageInfo info = app.install("com.example.app", "App", path);
    ApkListManager.registerInstalledPackage(app.context, info, sha1);
    ApkListManager.markUninstalled(app.context, "com.example.app");
    // The second registration has a new path but the same hash after uninstalling, so the existing
    // row is updated instead of a second row being added.
    info.applicationInfo.publicSourceDir = "/data/app/new.apk";
    ApkListManager.registerInstalledPackage(app.context, info, sha1);
    assertEquals(1, ApkListManager.getAllRecords(app.context).size());
    ApkRecord record = ApkListManager.getRecordByPackage(app.context, "com.example.app");
    assertEquals("/data/app/new.apk", record.path);
    assertTrue(record.install);
  }

  @Test
  public void historyKeepsTheNewestTenThousand() {
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    SQLiteDatabase db = history.getWritableDatabase();
    db.beginTransaction();
    // 9999 raw rows of event type 4 go in within one transaction. The two addEntry calls bring the
    // total to 10001 with ids 1 to 10001. The cap drops id 1, so newest-first order puts event 5
    // at index 0 and id 2 at index 9999.
    for (int i = 0; i < 9999; i++) {
      db.execSQL("INSERT INTO HISTORY (EVENT_TYPE) VALUES (4)");
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    history.addEntry(1, null, null, null);
    history.addEntry(5, "p", "n", "v");
    assertEquals(10000, history.loadHistory().size());
    assertEquals(5, history.loadHistory().get(0).eventType);
    assertEquals(2, history.loadHistory().get(9999).id);
    history.close();
  }

  private static InstallInfo log(String hash, String pkg, boolean threat) throws Exception {
    // threat_hashes holds one entry for a threat and is empty otherwise.
    return new InstallInfo(new JSONObject("{\"id\":1,\"device_id\":1,\"apk_id\":1,\"installed\":true,\"apk\":"
        + "{\"apkhash\":\"" + hash + "\",\"package\":\"" + pkg + "\",\"name\":\"" + pkg + "\",\"threat_hashes\":"
        + (threat ? "[{\"id\":1,\"name\":\"T\"}]" : "[]") + "}}"));
  }

  @Test
  public void recallNotifiesOnlyAppsThatTurnedFromCleanToThreat() throws Exception {
    for (String pkg : Arrays.asList("a", "b", "c")) {
      app.install(pkg, pkg, "/data/app/" + pkg + ".apk");
    }
    NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
    RecallNotifier notifier = new RecallNotifier(app.context);
    // Previously a was clean and b a threat; now a, b and c are threats. Only a turned from clean
    // to threat, and c, which is absent from the earlier list, is not notified here, giving one
    // notification and one broadcast.
    notifier.reportNewDetections(new ArrayList<>(Arrays.asList(log("ha", "a", false), log("hb", "b", true))),
        new ArrayList<>(Arrays.asList(log("ha", "a", true), log("hb", "b", true), log("hc", "c", true))));
    assertEquals(1, shadowOf(manager).size());
    assertEquals("a", shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
        .getSavedIntent().getStringExtra("pkg_name"));
    assertEquals(1, shadowOf(app.context).getBroadcastIntents().size());

    // With no previous list, each threat counts as new, while a clean result adds nothing.
    notifier.reportNewDetections(null, new ArrayList<>(Arrays.asList(log("hc", "c", true))));
    assertEquals("no previous result: every detection", 2, shadowOf(manager).size());
    notifier.reportNewDetections(null, new ArrayList<>(Arrays.asList(log("ha", "a", false))));
    assertEquals(2, shadowOf(manager).size());
  }

  @Test
  public void onlyOtherNonSystemAppsAreScannedAndNoCredentialsNoScanner() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.app";
    info.applicationInfo = new ApplicationInfo();
    // An app with no flags and a package other than the app's own is external; the system flag or
    // the app's own package name excludes it.
    assertTrue(ScanUtils.isExternalApp(info));
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    assertFalse(ScanUtils.isExternalApp(info));
    info.packageName = "jp.co.velnelix.Antivirus";
    info.applicationInfo.flags = 0;
    assertFalse(ScanUtils.isExternalApp(info));

    // The device was never registered, so there are no credentials and no scanner.
    assertNull(ScanUtils.createScanRequest(app.context));
  }
}
