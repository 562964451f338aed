/*
 * Background body for PollingService: it runs the service's scan, logs any exception instead of
 * rethrowing it, and stops the service either way.
 */
package jp.co.velnelix.Antivirus;

import android.util.Log;

class InstallLogRunnable implements Runnable {
	final PollingService service;
	
	InstallLogRunnable(PollingService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			service.runScan();
		} catch (Exception e) {
			Log.e("PollingService", "getInstallLog failed");
		}
		service.stopSelf();
	}
}
