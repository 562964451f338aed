/*
 * Runs on the thread that created it, closing the registration progress dialog and handing the
 * Boolean in msg.obj to showResult.
 */
package jp.co.velnelix.Antivirus;

import android.os.Handler;
import android.os.Message;

class DismissHandler extends Handler {
	final AccountRegisterer owner;
	
	DismissHandler(AccountRegisterer owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		owner.progressDialog.dismiss();
		boolean result = (Boolean)msg.obj;
		owner.showResult(result);
	}
}
