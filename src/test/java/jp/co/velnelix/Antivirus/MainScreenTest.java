package jp.co.velnelix.Antivirus;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import jp.co.velnelix.Antivirus.apkscan.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Test
  public void mainScreenAfterSetup() {
    PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
    prefs.setLastRunVersionCode(2000);
    prefs.setSetupDone("startscan", true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(a.findViewById(android.R.id.list));
    assertTrue(((TextView) a.findViewById(R.id.textView1)).getText().toString().startsWith("Last update"));
    assertEquals("Your device is secure.", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
  }
}
