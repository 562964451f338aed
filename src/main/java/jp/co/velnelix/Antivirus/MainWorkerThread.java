/*
 * Thread that runs MainActivity.refreshInstallLog outside the UI thread, passing along the handler
 * it was given.
 */
package jp.co.velnelix.Antivirus;

import android.os.Handler;

class MainWorkerThread extends Thread {
	final MainActivity activity;
	final Handler handler;
	
	MainWorkerThread(MainActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		activity.refreshInstallLog(handler);
	}
}
