/*
 * Static entry point to the shared ApkDatabase, which is always obtained through the application
 * context. initializePackageList fills the table on first use with INIT 1 rows.
 * updateInstalledPackageList adds packages missing by name. registerInstalledPackage reuses a row
 * with the same hash or inserts one. Lookup results written through setLookupResult and
 * setThreatLookupResult mark rows as done, and markUninstalled and reset clear the installed state
 * or the whole table.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * APKの一覧を管理するクラス.
 * すべてのメソッドは static である.
 *
 */
public class ApkListManager {

	/**
	 * Passing the application context keeps the static helper from holding a shorter-lived
	 * context.
	 */
	private static ApkDatabase getDatabase(Context context) {
		return ApkDatabase.getInstance(context.getApplicationContext());		
	}

	public static int getInstalledThreatCount(Context context) {
		return getDatabase(context).countInstalledThreats();
	}
	
	public static int getLookupCount(Context context, boolean hasLookup) {
		return getDatabase(context).countLookedUp(hasLookup);
	}
	
	public static ApkRecord getRecord(Context context, int id) {
		return getDatabase(context).findById(id);
	}
	
	public static ApkRecord getRecordByPackage(Context context, String packageName) {
		return getDatabase(context).findByPackage(packageName);
	}
	
	/**
	 * Packages rejected by ScanUtils.isExternalApp are skipped. When the hash is already stored,
	 * the row is marked installed with the current path and requeued; otherwise a new row with
	 * INIT 0 is inserted.
	 */
	public static void registerInstalledPackage(Context context, PackageInfo packageInfo, String sha1) {
		Log.i("ApkListManager", "ENTER registerInstalledPackage");

		if (ScanUtils.isExternalApp(packageInfo)) {
			PackageManager pm = context.getPackageManager();
			ApkDatabase db = getDatabase(context);
			
			ApkRecord existing = db.findByHash(sha1);
			if (existing != null) {
				db.updateInstallPath(sha1, true,
					packageInfo.applicationInfo.publicSourceDir);
			} else {
				db.insertRecord(packageInfo.packageName,
					packageInfo.applicationInfo.loadLabel(pm).toString(),
					packageInfo.applicationInfo.publicSourceDir,
					packageInfo.versionName, true, false);
			}
		}
		
		// Pauses 20 ms on every call, including skipped packages; an interrupt is swallowed.
		try {
			Thread.sleep(20);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Null threat name, so any threat name already stored is kept.
	 */
	public static void setLookupResult(Context context, String packageName, long lookupDate) {
		getDatabase(context).updateLookup(packageName, null, lookupDate);
	}
	
	public static void setThreatLookupResult(Context context, String packageName, String threatName, long lookupDate) {
		getDatabase(context).updateLookup(packageName, threatName, lookupDate);
	}	

	/**
	 * インストール済アプリケーション一覧のうち、特定の条件のものの件数を返します.
	 */
	public static int getInstalledCount(Context context, boolean lookupDoneOnly) {
		return getDatabase(context).countInstalled(lookupDoneOnly);
	}
	
	public static List<ApkRecord> getAllRecords(Context context) {
		return getDatabase(context).getAllRecords(0);
	}
	
	public static void markUninstalled(Context context, String packageName) {
		// The row is changed only when ScanUtils.isOtherPackage accepts the name.
		if (ScanUtils.isOtherPackage(packageName)) {
			getDatabase(context).markUninstalled(packageName);
		}
	}

	public static int getThreatCount(Context context) {
		return getDatabase(context).countThreats();
	}

	public static int getPendingInitCount(Context context) {
		return getDatabase(context).countPendingInit();
	}

	public static ApkRecord getNextPending(Context context) {
		return getDatabase(context).findNextPending();
	}

	public static int getNotLookedUpCount(Context context) {
		return getDatabase(context).countNotLookedUp();
	}

	/**
	 * インストール済みパッケージを初期化中の状態でDBに登録する
	 */
	public static void initializePackageList(Context context) {
		Log.d("ApkListManager", "ENTER registerInitializePackageList");
		PackageManager pm = context.getPackageManager();
		ApkDatabase db = getDatabase(context);
		
		// GET_UNINSTALLED_PACKAGES also lists packages removed but with data kept. Each accepted
		// package is inserted without a duplicate check, so running this twice without reset
		// doubles the rows.
		for(PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES)) {
			if (ScanUtils.isExternalApp(packageInfo)) {
				Log.d("ApkListManager", packageInfo.packageName);
			db.insertRecord(packageInfo.packageName, 
					packageInfo.applicationInfo.loadLabel(pm).toString(),
					packageInfo.applicationInfo.publicSourceDir,
					packageInfo.versionName, true, true);
			}
		}
	}
	
	/**
	 * ApkListManagerの状態をリセットする
	 */
	public static void reset(Context context) {
		Log.d("ApkListManager", "ENTER reset()");
		getDatabase(context).clear();
	}

	
	/**
	 * DBに未登録のインストール済みパッケージを登録するためのメソッド
	 */
	public static boolean updateInstalledPackageList(Context context) {
		Log.d("ApkListManager", "ENTER updateInstalledPackageList");
		PackageManager pm = context.getPackageManager();
		ApkDatabase db = getDatabase(context);
		
		for(PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES)) {
			if (ScanUtils.isExternalApp(packageInfo)) {
				// Presence is tested by package name, not hash, so a changed APK of a known
				// package is not added here.
				if (db.findByPackage(packageInfo.packageName)==null) {
				Log.d("ApkListManager", "package is not database. put_apk: " + packageInfo.packageName);
				//パッケージが存在しなかった場合パッケージ情報をDBに格納する
				db.insertRecord(packageInfo.packageName, 
						packageInfo.applicationInfo.loadLabel(pm).toString(),
						packageInfo.applicationInfo.publicSourceDir,
						packageInfo.versionName, true, false);
				}
			}
		}
		return false;
	}

}
