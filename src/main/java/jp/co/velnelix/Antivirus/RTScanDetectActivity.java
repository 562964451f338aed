/*
 * Shows the details of one detected package taken from the starting intent's extras (label,
 * package name, source directory, threat name) and lets the user open the system uninstall flow
 * for it. onResume re-reads the extras and re-checks installation each time the screen returns, so
 * after the uninstall dialog closes, the description text, the Remove button's enabled state and
 * the icon match the current state. The other lifecycle methods only log.
 */
package jp.co.velnelix.Antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RTScanDetectActivity extends Activity {

	private final String tag = "RTScanDetectActivity";

	/**
	 * Decides installation by whether the package manager can resolve the name; a
	 * NameNotFoundException means not installed.
	 */
	private boolean isInstalled(String pkgname){
		final PackageManager pm = this.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

    /**
     * Reads the package name again from the intent rather than from a field and opens the system
     * uninstall screen with a package: URI; the outcome is picked up when onResume runs again.
     */
    public void onClick_RemoveButton_rt(View view) {
        Log.d(tag, "onClick_RemoveButton_rt");

        final String pkgname = this.getIntent().getStringExtra("pkg_name");
        Uri uri = Uri.fromParts("package", pkgname, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(tag, "onConfigurationChanged");
        // Only logs the new orientation; nothing is rebuilt here.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d(tag, "Landscape mode");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d(tag, "Portrait mode");
                break;
            default:
                // do nothing.
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_rtscandetect);
        setTitle(getString(R.string.Brand) + " " + getString(R.string.app_name) + " - " + getString(R.string.AV_RTScanDetectActivityTitle));

        Log.d(tag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestory");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(tag, "onResume");

        PackageManager pm = getPackageManager();
        Intent intent = getIntent();
        String pkg_label = intent.getStringExtra("pkg_label");
        String pkg_name = intent.getStringExtra("pkg_name");
        String pkg_dir = intent.getStringExtra("pkg_dir");
        String threat_name = intent.getStringExtra("threat_name");
        // The notification id defaults to 0 when the extra is absent and is used only for logging
        // here.
        int n_id = intent.getIntExtra("notification_id", 0);

        Log.d(tag + "label: ",pkg_label);
        Log.d(tag + "n_id:",Integer.toString(n_id));

        ((TextView) this.findViewById(R.id.textView_pkglabel)).setText(pkg_label);
        ((TextView) this.findViewById(R.id.textView_pkgname)).setText(pkg_name);
        ((TextView) this.findViewById(R.id.textView_pkgdir)).setText(pkg_dir);
        ((TextView) this.findViewById(R.id.textView_threatname)).setText(threat_name);

        // The Remove button is enabled only while the package is installed, so removal cannot be
        // requested for a package that is already gone.
        if(isInstalled(pkg_name)){
            ((TextView) this.findViewById(R.id.textView_label_description2)).setText(this.getString(R.string.AV_RTScanDetectDescriptionStateInstalled));
            ((Button) this.findViewById(R.id.button_remove_rt)).setEnabled(true);

            ApplicationInfo app;
            // The package can disappear between isInstalled and this lookup; in that case the
            // trace is printed and the icon is left as it was.
            try {
                app = pm.getApplicationInfo(pkg_name, 0);
                Drawable icon = app.loadIcon(pm);
                ((ImageView) this.findViewById(R.id.pkg_icon)).setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            ((TextView) this.findViewById(R.id.textView_label_description2)).setText(this.getString(R.string.AV_RTScanDetectDescriptionStateUninstalled));
            ((Button) this.findViewById(R.id.button_remove_rt)).setEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop");
    }
}
