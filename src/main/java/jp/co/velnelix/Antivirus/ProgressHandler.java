/*
 * Closes the scan progress dialog when a message arrives, then branches on msg.what. A value of 1
 * shows the scan error dialog; any other value shows the result dialog and refreshes the summary.
 */
package jp.co.velnelix.Antivirus;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
	final MainActivity activity;
	final ProgressDialog dialog;
	
	ProgressHandler(MainActivity activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void handleMessage(Message msg) {
		dialog.dismiss();
		if (msg.what == 1) {
			activity.showScanErrorDialog();
		} else {
			activity.showScanResultDialog();
			activity.updateSummary();
		}
	}
}
