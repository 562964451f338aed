/*
 * On any message, tells MainActivity's scan adapter that its data changed, so the list redraws on
 * this handler's thread.
 */
package jp.co.velnelix.Antivirus;

import android.os.Handler;
import android.os.Message;

class ListRefreshHandler extends Handler {
	final MainActivity activity;
	
	ListRefreshHandler(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		activity.scanAdapter.notifyDataSetChanged();
	}
}
