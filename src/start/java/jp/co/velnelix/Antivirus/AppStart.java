package jp.co.velnelix.Antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudServer;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as its host does it: the stub cloud server is started, the launcher activity is
 * launched under Robolectric and each activity that it starts is followed. What is on the screen is
 * shown: titles and texts printed, a PNG of each shown window written under target/. Nothing is
 * pressed. Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private int screens;

  @Test
  public void start() throws Exception {
    CloudServer cloud = CloudServer.start(Path.of("stubs/cloud/threats.tsv"),
        Path.of("stubs/cloud/descriptions.tsv"));
    try {
      Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      // The latest dialog stays the latest across activities, so remembering it keeps one dialog
      // from being shown again for every later activity.
      Dialog shown = null;
      while (intent != null) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
            .create();
        // Android stops at an activity that finished in onCreate; Robolectric's setup() would not.
        if (!controller.get().isFinishing()) {
          controller.start().postCreate(null).resume().visible();
        }
        // Runs work posted to the main looper, such as what onResume posts, before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName()
            + (activity.isFinishing() ? " (finished)" : " \"" + activity.getTitle() + "\""));
        if (!activity.isFinishing()) {
          show(activity.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shown && dialog.isShowing()) {
          System.out.println("== dialog");
          show(dialog.getWindow().getDecorView());
          shown = dialog;
        }
        // Null when the activity started nothing, which ends the walk.
        intent = shadowOf(activity).getNextStartedActivity();
      }
    } finally {
      // Stops the stub server even when a launch or a draw throws.
      cloud.stop();
    }
  }

  private void show(View root) throws Exception {
    print(root);
    // createBitmap rejects a width or height of 0, so the window must already be laid out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Files are numbered from 1 in the order shown; target/ must already exist or the stream fails
    // to open.
    String file = "target/screen-" + (++screens) + ".png";
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   [" + file + "]");
  }

  private static void print(View view) {
    // A view that is not visible hides its whole subtree, so its children are skipped too.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
