/*
 * On EULA acceptance, records the eula step as done and then moves setup on to creating the cloud
 * account.
 */
package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

class EulaAcceptClickListener implements DialogInterface.OnClickListener {
	final SetupActivity activity;
	
	EulaAcceptClickListener(SetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.settings.setSetupDone("eula", true);
		activity.setupCloudAccount();
	}
}
