/*
 * Continues setup after account registration: success marks the account step done, logs completion
 * and offers the initial scan, while failure closes the setup activity.
 */
package jp.co.velnelix.Antivirus;

import android.util.Log;

class AccountResultListener implements AccountRegisterer.ResultCallback {
	final SetupActivity activity;
	
	AccountResultListener(SetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResult(boolean status) {
		if (status) {
			activity.settings.setSetupDone("account", true);
			// initial setup complete
			activity.logSetupDone();
			activity.showInitScanDialog();
		} else {
			Log.d("SetupActivity", "AccountRegister failed.  Terminate setup.");
			activity.finish();
		}
	}
}
