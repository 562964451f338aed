/*
 * Sends APK data to a cloud service through one HttpAgent and keeps a local copy of the install
 * log. In lookupApk, collectApkInfo first reads package metadata from PackageManager and checks
 * whether the cloud knows the APK's SHA-1. If not, it uploads the metadata. findUploadTargets then
 * sends chosen entries, each tagged with a type id, and lookupApk returns the threat list stored
 * for that hash. syncInstallLog fetches the install log and saveInstallLog stores the agent's
 * response body and server date in the "Cloud_Storage" preferences, which getInstallLog later
 * parses without any network call. Credentials and proxy settings are passed straight to the
 * shared agent.
 */
package app.selberix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.selberix.model.ApkInfo;
import app.selberix.model.Description;
import app.selberix.model.DnaInfo;
import app.selberix.model.InstallInfo;
import app.selberix.model.ThreatInfo;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Wrapper of cloud service.
 * 
 */
public class ApkScanner
{
	/**
	 * Shared by every remote call; saveInstallLog reads its response body and server date.
	 */
	private HttpAgent cloud = null;
	private PackageManager packageManager = null;
	private Context context = null;

	public ApkScanner(URI cloudEndpoint, Context context)
	{
		this(cloudEndpoint, context, null);
	}

	public ApkScanner(URI cloudEndpoint, Context context, KeyStore trustedKeyStore)
	{
		cloud = new HttpAgent(cloudEndpoint, trustedKeyStore);
		packageManager = context.getPackageManager();
		this.context = context;
	}

	/**
	 * Tries entry kinds in a fixed order: AndroidManifest.xml, classes.dex, META-INF/MANIFEST.MF,
	 * the first .RSA under META-INF, every DER certificate, then every ELF under res/raw or
	 * assets. It returns the names actually uploaded. An IOException from readEntryContent
	 * propagates and stops the later kinds, while upload failures are only logged.
	 */
	private ArrayList<String> findUploadTargets(ApkFile apkFile, ArrayList<DnaInfo> alreadyUploadedDnaList)
		throws IOException
	{
		// These ids go with each upload and are compared with dnaTypeId in the cloud record, so
		// changing one changes which uploads get skipped.
		final int TYPE_DEX = 1;
		final int TYPE_MANIFEST_AND = 2;
		final int TYPE_RSA = 3;
		final int TYPE_MANIFEST_MF = 4;
		final int TYPE_ELF = 5;
		final int TYPE_CERT = 6;

		ArrayList<String> uploadedNames = new ArrayList<String>();
		
		String entryName = "AndroidManifest.xml";
		if (apkFile.hasEntry(entryName))
		{
			if (uploadFile(apkFile, entryName, TYPE_MANIFEST_AND, 
				apkFile.readEntryContent(entryName), alreadyUploadedDnaList))
			{
				uploadedNames.add(entryName);
			}
		}
		else
		{
			Log.i("AVEngine", "AndroidManifest.xml is not contained in apk.");
		}
		
		entryName = "classes.dex";
		if (apkFile.hasEntry(entryName))
		{
			if (uploadFile(apkFile, entryName, TYPE_DEX, 
				apkFile.readEntryContent(entryName), alreadyUploadedDnaList))
			{
				uploadedNames.add(entryName);
			}
		}
		else
		{
			Log.i("AVEngine", "classes.dex is not contained in apk.");
		}
		
		entryName = "META-INF/MANIFEST.MF";
		if (apkFile.hasEntry(entryName))
		{
			if (uploadFile(apkFile, entryName, TYPE_MANIFEST_MF, 
				apkFile.readEntryContent(entryName), alreadyUploadedDnaList))
			{
				uploadedNames.add(entryName);
			}
		}
		else
		{
			Log.i("AVEngine", "META-INF/MANIFEST.MF is not contained in apk.");
		}		
		
		// Only the first .RSA match in entry order is sent.
		String rsaFile = apkFile.findFirstMatch("META-INF/.*\\.RSA");
		if (rsaFile != null)
		{
			if (uploadFile(apkFile, rsaFile, TYPE_RSA, 
				apkFile.readEntryContent(rsaFile), alreadyUploadedDnaList))
			{
				uploadedNames.add(rsaFile);
			}
		}
		else
		{
			Log.i("AVEngine", "META-INF/***.rsa is not contained in apk.");
		}
		
		ArrayList<String> entries = apkFile.findCertFiles();
		for (String aFile : entries)
		{
			Log.v("AVEngine", "x509 found: " + aFile);
			// extractCertificate may return null, which is passed on as the content. Because
			// skipping is decided by type id alone, one TYPE_CERT entry already in the cloud skips
			// every certificate, and the same holds for TYPE_ELF.
			if (uploadFile(apkFile, aFile, TYPE_CERT, 
				apkFile.extractCertificate(aFile), alreadyUploadedDnaList))
			{
				uploadedNames.add(aFile);
			}
		}

		entries = apkFile.findElfFiles();
		for (String aFile : entries)
		{
			Log.v("AVEngine", "ELF found: " + aFile);
			if (uploadFile(apkFile, aFile, TYPE_ELF, 
				apkFile.readEntryContent(aFile), alreadyUploadedDnaList))
			{
				uploadedNames.add(aFile);
			}
		}

		return uploadedNames;
	}
	
	/**
	 * Returns true only when an upload was attempted and did not throw. An already-present type or
	 * a failed upload gives false. Exceptions are caught here so one failure does not stop the
	 * remaining uploads.
	 */
	private boolean uploadFile(
		ApkFile parent, String entryName, final int typeId, 
		byte[] content, ArrayList<DnaInfo> alreadyDnaList)
	{
		boolean fileUploaded = true;
		if (isAlreadyUploaded(alreadyDnaList, typeId) == false)
		{
			try
			{
				cloud.uploadDnaData(parent.getSha1(), entryName, 
					typeId, content);
			}
			catch (Exception e)
			{
				Log.e("AVEngine", Log.getStackTraceString(e));
				fileUploaded = false;
			}
			Log.i("AVEngine", 
				String.format(fileUploaded ? "%s is uploaded." : "failed to upload %s", entryName));
		}
		else
		{
			fileUploaded = false;
		}

		return fileUploaded;
	}
		
	/**
	 * Matches on type id only, never on entry name; a null list means nothing has been uploaded
	 * yet.
	 */
	private boolean isAlreadyUploaded(ArrayList<DnaInfo> alreadyDnaList, int typeId)
	{
		if (alreadyDnaList != null)
		{
			for (DnaInfo info : alreadyDnaList)
			{
				if (info.dnaTypeId == typeId)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Falls back to "[]" when nothing has been cached, which is then parsed by
	 * HttpAgent.parseInstallLogs.
	 */
	public ScanResultList getInstallLog()
	{
		SharedPreferences preferences = 
			context.getSharedPreferences("Cloud_Storage", Context.MODE_PRIVATE);
		String json = preferences.getString("CacheInstallLog", "[]");
		
		return HttpAgent.parseInstallLogs(json);
	}
	
	public String getThreatDescription(String threatName, String lang) throws CloudException
	{
		Description desc = cloud.getThreatDescription(threatName, lang);
		if (desc != null)
		{
			return desc.description;
		}
		return null;
	}

	/**
	 * Register account with vcode.
	 * 
	 * @param vcode
	 * @throws CloudException
	 * @throws IOException
	 * @return registered account and password if success which is stored as Map items.
	 */
	public Map<String, String> registerAccount(String vcode) 
		throws CloudException, IOException
	{		
		// Both are fresh random UUID strings made on the device and sent along with this client's
		// package and OS details.
		String account = UUID.randomUUID().toString();
		String password = UUID.randomUUID().toString();
		ClientInfo clientInfo = new ClientInfo(context);
		cloud.registerAccount(vcode, account, password, clientInfo);

		Map<String, String> credential = new HashMap<String, String>();
		credential.put("account", account);
		credential.put("password", password);
		
		return credential;
	}

	/**
	 * Collect APK meta information and upload it to cloud.
	 * 
	 * @param apkFile
	 * @throws CloudException
	 */
	public void collectApkInfo(ApkFile apkFile) 
		throws CloudException, PackageManager.NameNotFoundException, IOException 
	{
		Log.d("AVEngine", "enter collectApkInfo()");
		
		String packageName = apkFile.getPackageName();
		// With no package name there is nothing to look up in PackageManager, so no cloud call is
		// made.
		if (packageName == null)
		{
			return;
		}
		
		// Throws NameNotFoundException when the package is not installed; lookupApk ignores it.
		PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 
				PackageManager.GET_META_DATA);
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		String sourceDir = appInfo.publicSourceDir;
		String label = String.valueOf(appInfo.loadLabel(packageManager));
		String versionCode = String.valueOf(packageInfo.versionCode);
		String versionName = packageInfo.versionName;
		// A null source dir or version name skips both the metadata and the entry uploads.
		if (sourceDir != null && label != null && versionName != null)
		{
			String sha1 = apkFile.getSha1();
			ApkInfo apkStat = cloud.getApkData(sha1);
			ArrayList<DnaInfo> alreadyUploadedInfo = null;

			// When the cloud already has this hash, the metadata upload is skipped and its dna
			// list decides which entry types to skip. Otherwise every type is tried.
			if (apkStat != null)
			{
				Log.i("AVEngine", 
					String.format("%s already exists in cloud.", packageName));
				alreadyUploadedInfo = apkStat.dnas;
			}
			else
			{
				cloud.uploadApkInfo(sourceDir, packageName, label, 
					versionCode, versionName, sha1);
			}
			// The list of uploaded names is not used here.
			findUploadTargets(apkFile, alreadyUploadedInfo);
		}
	}

	public void uploadInstalledLog(ApkFile apkFile, boolean installed)
		throws CloudException, IOException
	{
		uploadInstalledLog(apkFile, installed, null);
	}

	public void uploadInstalledLog(ApkFile apkFile, boolean installed, 
		HashMap<String, InstallInfo> installIndex)
		throws CloudException, IOException
	{
		Log.i("AVEngine", "enter uploadInstalledLog()");
		
		String sha1 = apkFile.getSha1();
		cloud.uploadInstallLog(sha1, installed, installIndex);
	}

	public void setProxy(String host, int port, String user, 
		String password)
	{
		cloud.setProxy(host, port, user, password);
	}
	
	/**
	 * Retrieve install log from cloud.
	 * 
	 * @return
	 * @throws CloudException
	 */
	public ScanResultList syncInstallLog() throws CloudException
	{
		// The raw response is cached right after the fetch so getInstallLog can serve it later.
		ClientInfo clientInfo = new ClientInfo(context);
		ScanResultList installLog = cloud.getInstallLogs(clientInfo);
		saveInstallLog();
		return installLog;
	}
	
	public void setCredentials(String account, String password)
	{
		cloud.setCredentials(account, password);		
	}
	
	/**
	 * A missing package or an AuthException during collection is ignored so the lookup still runs;
	 * other CloudException or IOException cases propagate. If the cloud has no record, an empty
	 * list is returned.
	 */
	public ArrayList<ThreatInfo> lookupApk(ApkFile apkFile)
		throws CloudException, IOException
	{
		Log.d("AVEngine", String.format("enter lookupApk() %s", 
			apkFile.getPackageName()));
		
		try
		{
			collectApkInfo(apkFile);
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}
		catch (AuthException e) 
		{

		}
		
		ApkInfo apkStat = cloud.getApkData(apkFile.getSha1());
		return (apkStat != null ? apkStat.threatHashes : new ArrayList<ThreatInfo>());
	}

	/**
	 * Retrieved install log and build index with APK hash as key.
	 * 
	 * @throws CloudException
	 */
	public HashMap<String, InstallInfo> indexInstallLog() throws CloudException
	{		
		// Keys each record by its apk hash, so a later record with the same hash replaces an
		// earlier one. Returns null when the sync returned null.
		ArrayList<InstallInfo> installLogs = syncInstallLog();
		HashMap<String, InstallInfo> apkStats = null;
		if (installLogs != null)
		{
			apkStats = new HashMap<String, InstallInfo>();
			for (InstallInfo apkStat : installLogs)
			{
				apkStats.put(apkStat.apk.apkHash, apkStat);
			}
		}
		return apkStats;
	}


	public Map<String, String> registerAccount() throws CloudException, IOException
	{
		return registerAccount(null);
	}

	/**
	 * Stores the server date as epoch milliseconds; commit writes synchronously.
	 */
	public void saveInstallLog()
	{
		SharedPreferences preferences = 
			context.getSharedPreferences("Cloud_Storage", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CacheInstallLog", cloud.getResponseBody());
		editor.putLong("CacheDate", cloud.getServerDate().getTime());
		editor.commit();
	}
}
