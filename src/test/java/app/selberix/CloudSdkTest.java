package app.selberix;

import static org.junit.Assert.*;

import app.selberix.model.DnaInfo;
import app.selberix.model.InstallInfo;
import app.selberix.model.ThreatInfo;

import java.util.List;
import java.util.TreeSet;

import jp.co.velnelix.Antivirus.TestSupport;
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
    String path = app.apk("com.example.bad");
    app.install("com.example.bad", "Bad", path);
    app.threat(TestSupport.sha1(TestSupport.dex("com.example.bad")), "Android.Trojan.FakeInst");
    app.register();

    ApkScanner scanner = ScanUtils.createScanRequest(app.context);
    ApkFile file = new ApkFile(path, "com.example.bad");
    List<ThreatInfo> threats = scanner.lookupApk2(file);
    assertEquals("Android.Trojan.FakeInst", threats.get(0).name);
    scanner.uploadInstalledLog2(file, true, null);

    List<InstallInfo> logs = scanner.syncInstallLog();
    assertEquals(1, logs.size());
    InstallInfo log = logs.get(0);
    assertTrue(log.installed);
    assertEquals(file.getSha1(), log.apk.apkHash);
    assertEquals("Android.Trojan.FakeInst", log.threatHashes.get(0).name);
    TreeSet<Integer> types = new TreeSet<>();
    for (DnaInfo dna : log.apk.dnas) {
      types.add(dna.dnaTypeId);
    }
    assertEquals("[1, 2, 3, 4, 5, 6]", types.toString());
  }
}
