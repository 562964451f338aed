/*
 * Dialog button handler that closes the setup activity without recording any setup step as done.
 */
package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

class CancelSetupClickListener implements DialogInterface.OnClickListener {
	final SetupActivity activity;
	
	CancelSetupClickListener(SetupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
