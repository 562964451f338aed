/*
 * Reacts to package-added and package-removed broadcasts once PrefStore has credentials. An
 * install hashes the new APK, registers it and starts SyncScanService if it is not running; a
 * removal marks the stored record uninstalled. Both notify listeners through a SCANPROGRESS
 * broadcast and add a history entry when a label is known.
 */
package jp.co.velnelix.Antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.selberix.ApkFile;
import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

public class RTScanReceiver extends BroadcastReceiver
{
	/**
	 * Opens the history database just for this one entry and closes it right after.
	 */
	static void recordEvent(Context context, int eventCode, String packageName, String label, String version) {
		HistoryDbHelper db = new HistoryDbHelper(context);
		db.addEntry(eventCode, packageName, label, version);
		db.close();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String data = intent.getDataString();

		// android.intent.action.PACKAGE_ADDED : when installing new application
		// android.intent.action.PACKAGE_REMOVED : when replacing or removing application
		if((Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) == false){
			return;
		}

		PrefStore settings = new PrefStore(context);
		if(!settings.hasCredentials()) {
			return;
		}

		PackageManager pm = context.getPackageManager();
		String label = null;
		String version = null;
		boolean isInstall = Intent.ACTION_PACKAGE_ADDED.equals(action);

		// strip the "package:" prefix
		String pkgname = data.substring(8);
		if(isInstall){
			try {
				PackageInfo pi = pm.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
				String srcdir = pi.applicationInfo.publicSourceDir;
				ApkFile apkFile = new ApkFile(srcdir, pkgname);
				String sha1 = apkFile.getSha1();
				apkFile.close();

				ApkListManager.registerInstalledPackage(context, pi, sha1);

				label = pi.applicationInfo.loadLabel(pm).toString();
				version = pi.versionName;

				if(!SyncScanService.isServiceRunning(context)){
					context.startService(new Intent(context,SyncScanService.class));
				}
				Intent broadCastIntent = new Intent("SCANPROGRESS");
				// Installs send an id of -1 because no record id is read on this path; removals
				// send the stored record's id.
				broadCastIntent.putExtra("id",-1);
				context.sendBroadcast(broadCastIntent);
			} catch (PackageManager.NameNotFoundException e) {
				// ignore and proceed
			}
		} else {
			ApkListManager.markUninstalled(context, pkgname);
			ApkRecord rec = ApkListManager.getRecordByPackage(context, pkgname);
			if(rec != null){
				label = rec.label;
				version = rec.version;
				Intent broadCastIntent = new Intent("SCANPROGRESS");
				broadCastIntent.putExtra("id",rec.id);
				context.sendBroadcast(broadCastIntent);
			}
		}

		// label stays null when the installed package could not be resolved or no stored record
		// exists, so no history entry is written then; installs are logged with code 4 and
		// removals with code 5.
		if (label != null) {
			recordEvent(context, (isInstall ? 4 : 5), pkgname, label, version);
		}

	}
}
