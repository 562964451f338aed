/*
 * Steps a first-time user through setup, picking the step in onCreate from PrefStore flags: the
 * EULA dialog until eula is done, then cloud account registration until account is done, then the
 * initial-scan dialog. Dialog buttons are wired to listener classes that receive this activity.
 * finishSetup builds the package list, sets the flags that request the initial scan and a sync,
 * starts SyncScanService and moves on to MainActivity.
 */
package jp.co.velnelix.Antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

public class SetupActivity extends Activity
{
	/**
	 * Assigned in onCreate; finishSetup reads it, so it must not run before onCreate.
	 */
	PrefStore settings;

	final void logSetupDone() {
		HistoryDbHelper db = new HistoryDbHelper(this);
		// Records a history entry with code 1 and no package details.
		db.addEntry(1, null, null, null);
		db.close();
	}

	final void setupCloudAccount() {
		Log.d("SetupActivity", "setup_CloudAccount");
		AccountResultListener listener = new AccountResultListener(this);
		AccountRegisterer registerer = new AccountRegisterer(this, listener);

		registerer.showProgress();
	}

	private void showEulaDialog() throws IOException
	{
		// EULA agreement
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setup_eula_dialog, (ViewGroup)findViewById(R.id.setup_eula_view));

		InputStream eulastream;
		// Only the language ja selects the Japanese license text; every other language gets the
		// English one.
		if (getResources().getConfiguration().locale.getLanguage().contentEquals("ja")) {
			eulastream = getAssets().open("license-jp.txt");
		} else {
			eulastream = getAssets().open("license-en.txt");
		}
		byte[] buffer;
		try {
			// The buffer is sized from available() and filled by a single read, and the bytes are
			// then decoded with the platform default charset.
			buffer = new byte[eulastream.available()];
			eulastream.read(buffer);
		} finally {
			eulastream.close();
		}
		String EULA = new String(buffer);

		((TextView)view.findViewById(R.id.eula_content_body)).setText(EULA);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.EULA_title);
		dialog.setView(view);
		dialog.setPositiveButton(getResources().getString(R.string.EULA_button_Agree), new EulaAcceptClickListener(this));
		dialog.setNegativeButton(getResources().getString(R.string.EULA_button_Exit), new CancelSetupClickListener(this));
		dialog.show();
	}

    final void showInitScanDialog() {
	Log.d("SetupActivity", "setup_InitScan");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.InitScan_title);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.setup_initscan_dialog, null);

		builder.setView(view);
		builder.setPositiveButton(getResources().getString(R.string.InitScan_button_next), new RetrySetupClickListener(this));
		builder.setNegativeButton(getResources().getString(R.string.Exit), new FinishSetupClickListener(this));
		builder.show();
    }


	final void finishSetup() {

		// The list is initialized on this thread before the flags are set and the service start
		// request is sent.
		ApkListManager.initializePackageList(this);

		// once we are done, start the init scan
		settings.setSetupDone("startscan", true);
		settings.setSetupDone("need_sync", true);
		startService(new Intent(this, SyncScanService.class));

		// finish is requested before MainActivity starts; this activity is still removed, so Back
		// from the main screen does not return to setup.
		finish();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SetupActivity", "onCreate");
		this.setContentView(R.layout.av_initialscan);
		this.setTitle(getString(R.string.Brand) + " " + getString(R.string.app_name) + " - " + getString(R.string.InitScan_Title));

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		settings = new PrefStore(this);

		if(settings.isSetupDone("eula") == false)
		{
			try {
				showEulaDialog();
			} catch (IOException ex) {
				Log.e("SetupActivity", Log.getStackTraceString(ex));
			}
			return;
		} else if(settings.isSetupDone("account") == false) {
			setupCloudAccount();
		} else {
			showInitScanDialog();
		}
	}

}
