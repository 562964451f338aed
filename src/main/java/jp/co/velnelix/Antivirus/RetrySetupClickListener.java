package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

/**
 * Next on the initial-scan dialog: finishes setup, which starts the initial scan.
 */
class RetrySetupClickListener implements DialogInterface.OnClickListener {
	final SetupActivity activity;
	
	RetrySetupClickListener(SetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finishSetup();
	}
}
