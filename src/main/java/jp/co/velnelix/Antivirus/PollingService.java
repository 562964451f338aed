/*
 * A started service that, on each start, skips scanning while any initial-scan entries are still
 * pending and otherwise runs scanRunnable on a new thread, so onStart returns without waiting for
 * it.
 */
package jp.co.velnelix.Antivirus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.selberix.ApkScanner;
import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

public class PollingService extends Service
{
	private Context context = this;
	private Runnable scanRunnable = new InstallLogRunnable(this);

	/**
	 * Builds a scan request, runs it and records result code 0 on success; an exception is only
	 * logged, and no result is recorded for it.
	 */
	final void runScan() {
		ApkScanner scanner = ScanUtils.createScanRequest(this);

		PrefStore settings = new PrefStore(this);

		try {
			ScanUtils.runScan(scanner, this);
			settings.onResult(0, null);
		} catch (Exception e) {
			Log.e("PollingService", Log.getStackTraceString(e));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("PollingService", "PollingService onStart()");
		context = this;

		// If initscan is not yet completed, skip the polling scan
		if (ApkListManager.getPendingInitCount(context) > 0) {
			Log.i("PollingService", "initscan not yet completed. Canceled.");
			return;
		}

		(new Thread(scanRunnable)).start();

	}

}
