/*
 * Dialog button handler that ends setup by finishing SetupActivity; unlike
 * RetrySetupClickListener, it does not call finishSetup.
 */
package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

class FinishSetupClickListener implements DialogInterface.OnClickListener {
	final SetupActivity activity;
	
	FinishSetupClickListener(SetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
