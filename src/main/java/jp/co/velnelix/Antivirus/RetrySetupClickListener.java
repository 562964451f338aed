package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

/**
 * Retry here calls finishSetup.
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
