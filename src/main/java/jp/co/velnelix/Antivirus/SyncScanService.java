/*
 * A started service that drains the pending APK list on a ScanServiceThread, looking up threats in
 * installed apps and uploading install or uninstall records. onStart starts a worker only when
 * none is alive. processScanQueue holds a partial wake lock and takes records one at a time from
 * ApkListManager. For each record it stores the result, notifies the user and broadcasts
 * SCANPROGRESS with the record id. It stops the service once the queue is empty or an exception
 * occurs, and onDestroy then releases the wake lock.
 */
package jp.co.velnelix.Antivirus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import app.selberix.ApkFile;
import app.selberix.ApkScanner;
import app.selberix.CloudException;
import app.selberix.model.ThreatInfo;
import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.AvNotifier;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

import java.io.IOException;
import java.util.List;

public class SyncScanService extends Service {
	private BroadcastReceiver receiver = null;
	PowerManager.WakeLock wakeLock = null;
	private Thread scanThread = null;
	private Context context;
	/**
	 * Compares this class's canonical name with each running service that ActivityManager reports,
	 * and returns true at the first match.
	 */
	public static boolean isServiceRunning(Context context) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		String serviceName = SyncScanService.class.getCanonicalName();
		for (ActivityManager.RunningServiceInfo service : serviceList) {
			if (serviceName.equals(service.service.getClassName())) {
				isRunning = true;
				Log.d("SyncScanService", "service exist");
				break;
			}
		}
		if (!isRunning)
			Log.d("SyncScanService", "service not exist");
		return (isRunning);
	}
	void processScanQueue() {
		Log.d("SyncScanService", "SyncScanSerivce:process()");
		try {
			AvNotifier notifier = new AvNotifier(context);
			int count = ApkListManager.getLookupCount(this.context, false);
			int countInit = ApkListManager.getPendingInitCount(this.context);
			boolean doProgress = false;
			// count is the number of pending lookups and countInit the number of pending
			// initial-scan entries. Progress is shown only when both are non-zero, and the start
			// notice only when every pending lookup is an initial one.
			if (count > 0 && countInit > 0) {
				doProgress = true;
				if (count == countInit)
					notifier.notifyScanStarted();
			}
			// With no initial entries left, the initial scan counts as finished, so the flag is
			// set before scanning begins.
			if (countInit == 0) {
				PrefStore settings = new PrefStore(context);
				settings.setSetupDone("initfinished", true);
			}
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncScanService");
			// Held without a timeout; onDestroy releases it, and onDestroy follows the stopSelf
			// call at the end of this method.
			wakeLock.acquire();
			// The engine may be null; scanEntry then returns without doing anything, but records
			// are still marked as looked up below.
			ApkScanner engine = ScanUtils.createScanRequest(this);
			while (true) {
				// The loop ends only when getNextPending returns null or something throws; each
				// record's lookup result is written below before the next fetch.
				ApkRecord record = ApkListManager.getNextPending(this.context);
				if (record == null) {
					break;
				}
				Log.d("SyncScanService", "SyncScanSerivce: " + record.label);
				if (doProgress) {
					countInit = ApkListManager.getPendingInitCount(this.context);
					// With count 10 and countInit 7, this shows step 4 of 10 (10 - 7 + 1), so the
					// number counts the record now being scanned.
					if (countInit > 0)
						notifier.notifyScanProgress(count - countInit +1, count);
				}
				Log.d("SyncScanService", "apkData: " + record.packageName);
				scanEntry(record, engine);
				// Lookup time in seconds since the epoch.
				long now = System.currentTimeMillis() / 1000;
				// Installed records store the threat name, which stays null when no threat was
				// found; other records store only the time.
				if (record.install)
					ApkListManager.setThreatLookupResult(this, record.packageName, record.threatName, now);
				else
					ApkListManager.setLookupResult(this, record.packageName, now);
				boolean malign = false;
				if (record.threatName != null && record.threatName.length() > 0)
					malign = true;
				// Only installed records without the updated flag produce a notification, and only
				// malign ones also get a history entry.
				if (!record.updated && record.install) {
					if (malign) {
						notifier.notifyThreatDetected(record.packageName, record.label, record.path, record.threatName);
						HistoryDbHelper histdb = new HistoryDbHelper(this.context);
						histdb.addEntry(2, record.packageName, record.label, record.threatName);
						histdb.close();
					} else {
						notifier.notifyRealtimeScanning(record.label);
					}
				}

				Intent intent = new Intent("SCANPROGRESS");
				intent.putExtra("id", record.id);
				context.sendBroadcast(intent);
				// During an initial scan, PollingService starts once countInit reaches zero,
				// together with the finished notice; outside an initial scan it starts after every
				// record.
				if (doProgress) {
					countInit = ApkListManager.getPendingInitCount(this.context);
					if (countInit == 0) {
						PrefStore settings = new PrefStore(context);
						settings.setSetupDone("initfinished", true);
						notifier.notifyScanFinished();
						context.startService(new Intent(this.context, PollingService.class));
					}
				} else {
					// second scan .. keep scanning ..
					context.startService(new Intent(this.context, PollingService.class));
				}
			}
		} catch (Exception e) {
			Log.e("SyncScanService", Log.getStackTraceString(e));
		}
		// Reached both after the queue empties and after a caught exception.
		stopSelf();
	}
	/**
	 * For an installed record, this hashes the APK, looks it up, uploads an install record and
	 * keeps the first threat's name in apkData.threatName. For any other record, it uploads an
	 * uninstall record built from the stored hash. A null engine, a null APK hash or an empty
	 * stored hash makes it return without changes. A CloudException or IOException propagates and
	 * ends the loop in processScanQueue.
	 */
	void scanEntry(ApkRecord apkData, ApkScanner engine) 
			throws CloudException, IOException {
		if (engine == null)
			return;
		if (apkData.install) {
			ApkFile file = new ApkFile(apkData.path, apkData.packageName);
			String hash = file.getSha1();
			if (hash == null) {
				return;
			}
			List<ThreatInfo> threats = engine.lookupApk(file);
			engine.uploadInstalledLog(file, true, null);		// no installinfo
			file.close();
			// When several threats come back, only the first one's name is kept.
			if (threats.size() > 0)
				apkData.threatName = threats.get(0).name;
		} else {
			String hash = apkData.hash;
			if (hash == null || hash.length() <= 0) {
				return;
			}
			ApkFile file = new ApkFile(null, apkData.packageName, hash);
			engine.uploadInstalledLog(file, false);		// no installinfo
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Start-only service; it returns no binder to clients.
		return (null);
	}

	@Override
	public void onDestroy() {
		Log.i("SyncScanService", "onDestroy");
		if (receiver != null)
			unregisterReceiver(receiver);
		if(wakeLock != null) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("SyncScanService", "onStart");
		// Set here, before the worker starts, because processScanQueue reads it.
		context = this;
		// A running scan takes the entries that are pending when it reaches them, so a start
		// while it runs makes no second scan.
		if (scanThread == null || !scanThread.isAlive()) {
			scanThread = new ScanServiceThread(this);
			scanThread.start();
		}
	}

}
