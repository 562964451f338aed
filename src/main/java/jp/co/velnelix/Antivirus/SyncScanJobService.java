/*
 * A JobService that, while the need_sync setup flag is set, reports installed non-system apps and
 * previously recorded apps to the scan engine from a background AsyncTask. onStartJob creates the
 * settings store and launches ScanTask; without the flag it returns false and does nothing.
 * ScanTask cancels itself in onPreExecute when offline. Otherwise doInBackground fetches prior
 * results, uploads each collected package, uploads uninstall records for recorded hashes not found
 * on the device, and finally runs a scan. Each step reports 0 after success, or 1 with the
 * exception message after failure, through settings.onResult.
 */
package jp.co.velnelix.Antivirus;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import app.selberix.ApkFile;
import app.selberix.ApkScanner;
import app.selberix.model.InstallInfo;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

@TargetApi(21)
public class SyncScanJobService extends JobService {
	private PrefStore settings;
	private BroadcastReceiver receiver = null;
	/**
	 * A null active network means no connection; otherwise the connected flag of the active
	 * network decides the result.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		return connectivityManager.getActiveNetworkInfo().isConnected();
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Log.i("SyncScanJobService", "onStartJob");
		settings = new PrefStore(getApplicationContext());
		if (settings.isSetupDone("need_sync")) {
			Log.i("SyncScanJobService", "launch SyncScanTask");
			new ScanTask(getApplicationContext(), params).execute(params);
		} else {
			return false;
		}
		// Returning true keeps the job open while the AsyncTask works; jobFinished in
		// onPostExecute or onCancelled closes it.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.i("SyncScanJobService", "onStopJob");
		// Returning false asks the system not to reschedule a job it stops.
		return false;
	}
	
	class ScanTask extends AsyncTask<JobParameters, Void, Boolean> {
		private JobParameters jobParams;
		protected Context context;
		private ApkScanner scanEngine = null;
		/**
		 * Position in the parallel packagePaths and packageNames lists; both lists hold the same
		 * packages in the same order.
		 */
		private int index = 0;
		private ArrayList<String> packagePaths;
		private ArrayList<String> packageNames;


		ScanTask(Context c, JobParameters params) {
			context = c;
			jobParams = params;
		}
		/**
		 * Rebuilds both lists from PackageManager's installed packages, queried with
		 * GET_UNINSTALLED_PACKAGES, keeping only scan targets so that index i in both lists refers
		 * to the same package.
		 */
		private void collectPackages() {
			packagePaths = new ArrayList<String>();
			packageNames = new ArrayList<String>();

			PackageManager pm = SyncScanJobService.this.getPackageManager();
			List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

			for(int i=0; i<packageInfos.size(); i++) {
				PackageInfo pi = packageInfos.get(i);
				if(this.isScanTarget(pi)) {
					packagePaths.add(pi.applicationInfo.publicSourceDir);
					packageNames.add(pi.packageName);
				}
			}
		}
		/**
		 * A package is a target only if a fresh getPackageInfo lookup succeeds, it is not this
		 * app, and it lacks FLAG_SYSTEM; any exception from the lookup returns false with a
		 * warning.
		 */
		private boolean isScanTarget(PackageInfo pi) {
			String pkg = pi.packageName;
			PackageManager pm = SyncScanJobService.this.getPackageManager();
			try {
				pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			}
			catch(Exception e) {
				Log.w("SyncScanJobService", "is not upload target package");
				return false;
			}

			String myPkg = SyncScanJobService.this.getApplicationInfo().packageName;
			if(pkg.equals(myPkg)) {
				return false;
			}

			// システムアプリを除外
			if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) > 0) {
				return false;
			}

			return true;
		}
		@Override
		protected Boolean doInBackground(JobParameters... params) {
			scanEngine = ScanUtils.createScanRequest(context);
			// Without an engine nothing can be uploaded, so the task ends with false and need_sync
			// stays set for a later run.
			if (scanEngine == null) {
				Log.e("SyncScanJobService", "cannot get AVEngine");
				return false;
			}
			collectPackages();

			PowerManager pm = (PowerManager) SyncScanJobService.this.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Antivirus:SyncScanJobService");
			// The partial wake lock keeps the CPU running during the uploads; its 10-minute
			// timeout (600000 ms) releases it if the release below has not happened by then.
			wl.acquire(10*60*1000L /*10 minutes*/);

			HashMap<String, InstallInfo> installInfo = null;
			try {
				// Prior results are keyed by SHA-1. If the fetch fails, installInfo stays null,
				// the uploads below receive null, and the uninstall pass is skipped.
				installInfo = ScanUtils.getScanResults(scanEngine, context);
				settings.onResult(0, null);
			} catch (Exception e) {
				settings.onResult(1, e.getMessage());
			}
			// Hashes of the packages handled in this run, used afterwards to find recorded apps
			// that are no longer on the device.
			ArrayList<String> detectedHashes = new ArrayList<>();
			index = 0;
			// Cancellation is checked before and after each package, so a cancel between uploads
			// ends the task with false.
			while (index < packagePaths.size()) {
				if(this.isCancelled()) {
					Log.d("SyncScanJobService", "isCancelled called. breaking out of loop");
					return false;
				}
				String pkg = packageNames.get(index);
				String path = packagePaths.get(index);
				Log.i("SyncScanJobService", String.format("pkg: %s (%s)", pkg, path));
				try {
					ApkFile file = new ApkFile(path, pkg);
					String sha1 = file.getSha1();
					// A missing hash skips only this package.
					if (sha1 == null) {
						Log.e("SyncScanJobService", "hash is null");
						index++;
						continue;
					}
					// Added before the uploads, so a package whose upload throws still counts as
					// present and gets no uninstall record.
					detectedHashes.add(sha1);
					scanEngine.collectApkInfo(file);
					// The true argument marks this upload as an installed package; the exception
					// handler below records a failure and moves on to the next package.
					scanEngine.uploadInstalledLog(file, true, installInfo);
					file.close();
					settings.onResult(0, null);
				} catch (Exception e) {
					settings.onResult(1, e.getMessage());
					Log.e("SyncScanJobService", Log.getStackTraceString(e));
				}
				if (this.isCancelled()) {
					Log.d("SyncScanJobService", "isCancelled called. breaking out of loop");
					return false;
				}
				index++;
			}
			// Any recorded hash not seen in the loop, for example that of an app removed since the
			// last sync, is uploaded with false as a record built from the stored package name and
			// hash.
			if (installInfo != null) {
				for (String sha1 : installInfo.keySet()) {
					if (!detectedHashes.contains(sha1)) {
						try {
							InstallInfo ii = installInfo.get(sha1);
							ApkFile file = new ApkFile(null, Objects.requireNonNull(ii).apk.packageName, ii.apk.apkHash);
							Log.v("SyncScanJobService", "update uninstall info: " + ii.apk.packageName);
							detectedHashes.add(file.getSha1());
							scanEngine.uploadInstalledLog(file, false, installInfo);
							settings.onResult(0, null);
						} catch (SocketTimeoutException timeout) {
							Log.w("SyncScanJobService", "SocketTimeoutException");
						} catch (Exception e) {
							Log.e("SyncScanJobService", Log.getStackTraceString(e));
							settings.onResult(1, e.getMessage());
						}
					}
				}
			}
			// Released before the final scan, so that call runs without this wake lock.
			wl.release();
			try {
				ScanUtils.runScan(scanEngine, context);
				settings.onResult(0, null);
			} catch (SocketTimeoutException e) {
				Log.w("SyncScanJobService", e.getMessage());
				settings.onResult(1, e.getMessage());
			} catch (Exception e) {
				Log.w("SyncScanJobService", "failed to getInstallLog");
				settings.onResult(1, e.getMessage());
			}
			// Reached even when steps above failed; returning true lets onPostExecute clear
			// need_sync.
			return true;
		}
		
		@Override
		protected void onPostExecute (Boolean result) {
			Log.d("SyncScanJobService", "onPostExecute");
			// Only a completed pass clears need_sync; a false result leaves it set, so the next
			// job run tries again.
			if (result.equals(true)) {
				settings.setSetupDone("need_sync", false);
			}
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			// The job is done and asks for no reschedule.
			jobFinished(jobParams, false);
		}
		
		@Override
		protected void onCancelled () {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			jobFinished(jobParams, false);
		}
		
		@Override
		protected void onPreExecute() {
			if(!isNetworkAvailable(context))
				cancel(true);
		}
	}
}
