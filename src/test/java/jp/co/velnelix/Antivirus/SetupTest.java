/*
 * Drives the first-run flow under Robolectric, from the launcher MainActivity through
 * SetupActivity's license, registration and initial-scan dialogs. Each test moves forward by
 * clicking a button on the latest alert dialog and then running the main looper. It then checks
 * what the step left behind: preferences, the history database, stored package records and the
 * components that were started. The TestSupport rule gives every test a fresh database singleton
 * and a running stub cloud, and stopping that cloud makes registration fail.
 */
package jp.co.velnelix.Antivirus;

import static org.junit.Assert.*;
import static jp.co.velnelix.Antivirus.TestSupport.dialog;
import static jp.co.velnelix.Antivirus.TestSupport.idle;
import static jp.co.velnelix.Antivirus.TestSupport.message;
import static jp.co.velnelix.Antivirus.TestSupport.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import java.util.List;

import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
  /**
   * Its before() and after() wrap every test, and the tests reach its context, cloud and helpers
   * through this public field.
   */
  @Rule public final TestSupport app = new TestSupport();

  /** The launcher on a fresh install: MainActivity finishes and opens setup, as Android runs it. */
  private SetupActivity firstStart() {
    // Only create() is run, so the assertions require MainActivity to finish and queue
    // SetupActivity from onCreate alone.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
    assertTrue(main.isFinishing());
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    // The captured intent is replayed through setup(), which runs the lifecycle up to visible so
    // the first dialog is already shown.
    return Robolectric.buildActivity(SetupActivity.class, next).setup().get();
  }

  /**
   * The looper is idled after the click so that dismissal and any posted follow-up dialog are in
   * place before the caller reads dialog() again.
   */
  private static void press(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  /** Agree on the EULA, then wait for the registration's result dialog. */
  private AlertDialog agree() throws Exception {
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Account registration", title(dialog()));
    // The result arrives from background work, so the main looper keeps being pumped, for at most
    // 20 seconds, until the latest dialog is no longer a progress dialog.
    TestSupport.waitUntil(() -> !(dialog() instanceof android.app.ProgressDialog));
    return dialog();
  }

  @Test
  public void firstStartShowsTheEulaAndExitEndsSetup() {
    SetupActivity setup = firstStart();
    assertEquals("License agreement", title(dialog()));
    String eula = ((TextView) dialog().findViewById(R.id.eula_content_body)).getText().toString();
    assertTrue(eula.startsWith("End User License Agreement"));
    // The negative button is Exit, which finishes setup.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(setup.isFinishing());

    // The second launch goes through setup again, and with the ja qualifier the license body comes
    // from the Japanese resources.
    RuntimeEnvironment.setQualifiers("ja");
    firstStart();
    eula = ((TextView) dialog().findViewById(R.id.eula_content_body)).getText().toString();
    assertTrue(eula.startsWith("使用許諾契約書"));
  }

  @Test
  public void agreeRegistersTheDevice() throws Exception {
    firstStart();
    AlertDialog result = agree();
    assertEquals("This device is registered.", message(result));
    PrefStore prefs = new PrefStore(app.context);
    assertTrue(prefs.hasCredentials());
    // Exactly one device POST must have been answered with 201, so registration neither retried
    // nor repeated.
    assertEquals(1, app.calls("POST", "devices.json", 201));
    // The history check comes after Next; the failure test below expects no entry at all.
    press(DialogInterface.BUTTON_POSITIVE);
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    assertEquals(1, history.loadHistory().size());
    history.close();
  }

  @Test
  public void unreachableCloudFailsRegistrationAndNextEndsSetup() throws Exception {
    // The stub is stopped before launch, so every registration request fails.
    app.cloud.stop();
    SetupActivity setup = firstStart();
    assertEquals("Registration failed. Setup ends; start the app again to retry.", message(agree()));
    assertFalse(new PrefStore(app.context).hasCredentials());
    HistoryDbHelper history = new HistoryDbHelper(app.context);
    assertEquals("no setup entry", 0, history.loadHistory().size());
    history.close();
    // On failure, Next ends setup instead of going on to the scan prompt.
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(setup.isFinishing());
  }

  @Test
  public void nextStoresTheInstalledAppsAndOpensTheMainScreen() throws Exception {
    app.install("com.example.app", "App", app.apk("com.example.app"));
    // The second package is flagged as a system app, and the record assertions below expect it to
    // be left out.
    app.install("com.example.system", "System", app.apk("com.example.system")).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    SetupActivity exited = firstStart();
    agree();
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Initial scan", title(dialog()));
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue("Exit closes", exited.isFinishing());

    // Because Exit was chosen at the scan prompt, the relaunch skips the license and registration
    // and offers the scan again.
    SetupActivity setup = firstStart();
    assertEquals("the next launch offers the initial scan again", "Initial scan", title(dialog()));
    press(DialogInterface.BUTTON_POSITIVE);

    // Only the non-system package is stored, and it is marked with the init flag.
    List<ApkRecord> records = ApkListManager.getAllRecords(app.context);
    assertEquals(1, records.size());
    assertEquals("com.example.app", records.get(0).packageName);
    assertTrue(records.get(0).init);
    PrefStore prefs = new PrefStore(app.context);
    assertTrue(prefs.isSetupDone("startscan"));
    assertTrue(prefs.isSetupDone("need_sync"));
    // Accepting the scan starts the sync service, opens the main screen and finishes setup.
    assertEquals(SyncScanService.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
    assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    assertTrue(setup.isFinishing());
  }
}
