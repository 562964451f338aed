/*
 * Static helpers that tie the scanner, preferences, history database and recall notifier together.
 * createScanRequest builds an ApkScanner from PrefStore settings. runScan and getScanResults read
 * the cached install log, fetch fresh data, read the cache again and pass both lists to
 * RecallNotifier so that only changed detections are notified. clearAppData removes the history
 * database, the APK list state and every preference.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import app.selberix.ApkScanner;
import app.selberix.CloudException;
import app.selberix.ScanResultList;
import app.selberix.model.InstallInfo;

public class ScanUtils {

	/**
	 * The cached results are read before syncInstallLog and again after, so the notifier compares
	 * the state before and after this fetch.
	 */
	public static ScanResultList runScan(ApkScanner apkScanner, Context c) throws CloudException, IOException {
        ScanResultList installResults = apkScanner.getInstallLog();
        ScanResultList webResults = apkScanner.syncInstallLog();

        ScanUtils.reportResults(c, installResults, apkScanner.getInstallLog());
        return webResults;
    }
	
	public static String formatTime(long time) {
		// A time of 0 is PrefStore's default for a value that was never recorded, so it gives null
		// instead of the epoch date.
		if (time == 0) return null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getDefault());
        // The long is boxed to a Long, which DateFormat.format accepts as milliseconds since the
        // epoch.
        return format.format(time);
    }

	public static void clearAppData(Context context) {
		String[] dbNames = {
				HistoryDbHelper.DATABASE_NAME,
		};
		for (String dbName:dbNames) {
			File dbPath = context.getDatabasePath(dbName);
			dbPath.delete();
		}

		ApkListManager.reset(context);

		// Clears every key in the PrefStore file, including the credentials, so hasCredentials
		// returns false afterwards.
		context.getSharedPreferences(PrefStore.PREFS_NAME, Context.MODE_PRIVATE)
				.edit()
				.clear()
				.commit();
	}
	
	/**
	 * ScanResultList is passed where RecallNotifier expects ArrayList<InstallInfo>, so it must be
	 * a list of that type.
	 */
	private static void reportResults(Context c, ScanResultList oldResult, ScanResultList newResult) {
        RecallNotifier manager = new RecallNotifier(c);
        manager.reportNewDetections(oldResult, newResult);
    }

	static boolean isExternalApp(PackageInfo installedPackage) {
        String packageName = installedPackage.packageName;
        if("jp.co.velnelix.Antivirus".equals(packageName)) return false;
        
        ApplicationInfo appInfo = installedPackage.applicationInfo;
        // A set FLAG_SYSTEM bit marks a preinstalled system app, which is excluded; a
        // user-installed package other than this app returns true.
        if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0){
        	return false;
        }
        
        return true;
    }

	static boolean isOtherPackage(String packageName) {
        // A null package name counts as another package.
        return packageName == null || !packageName.equals("jp.co.velnelix.Antivirus");
    }

	public static ApkScanner createScanRequest(Context context) {
        PrefStore prefs = new PrefStore(context);
        URI uri = prefs.getServerUri();
		// Returns null only when the credentials are missing and a URI was resolved; with a null
		// URI the scanner is still built, using whatever credentials are stored.
		if(!prefs.hasCredentials() && uri != null){
			return null;
		}
        ApkScanner request = new ApkScanner( uri, context );
        request.setCredentials(prefs.getDeviceId(), prefs.getPassword());
        request.setProxy(prefs.getProxyHost(), prefs.getProxyPort(), prefs.getProxyUser(), prefs.getProxyPassword());
        return request;
    }

	public static HashMap<String, InstallInfo> getScanResults(ApkScanner apkScanner, Context c) throws CloudException {
        ScanResultList installResults = apkScanner.getInstallLog();
        HashMap<String, InstallInfo> webResults = apkScanner.indexInstallLog();

        // Uses the same before-and-after comparison of the cached install log as runScan.
        ScanUtils.reportResults(c, installResults,  apkScanner.getInstallLog());
        return webResults;
    }
}
