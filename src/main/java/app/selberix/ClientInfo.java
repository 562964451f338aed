/*
 * Captures this app's own package name, version code and name, and the OS release from the Context
 * and Build at construction. If the package lookup fails, the error is printed and the version
 * code stays 0 and the version name null.
 */
package app.selberix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

class ClientInfo
{
	private String packageName = null;
	private int 	versionCode;
	private String  versionName = null;
	private String  osRelease = null;
	
	ClientInfo(Context context)
	{
		packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		osRelease = Build.VERSION.RELEASE;
	}
	
	public String getOsRelease()
	{
		return osRelease;
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	public int getVersionCode()
	{
		return versionCode;
	}
	
	public String getVersionName()
	{
		return versionName;
	}
}
