/*
 * Turns one stored package record into the label, name, result text and icons of a list row. bind
 * calls build, which writes into the builder's own fields, then copies them into an ApkListItem.
 * Each call overwrites those fields, so they must be copied before the next build. The threat name
 * overrides the status text and overlay, and otherwise the install, lookup and init flags pick
 * them.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import jp.co.velnelix.Antivirus.R;

public class ApkItemBuilder {
	private Context context;
	private Drawable icon;
	private Drawable iconOverlay;
	private String label;
	private String name;
	private String result;
	
	public ApkItemBuilder(Context context) {
		this.context = context;
	}
	
	/**
	 * A null or empty threatName counts as clean. A package that is neither infected nor looked
	 * up has no overlay.
	 */
	void build(String threatName,
			String packageName, String packageLabel,
			String versionName,boolean install, boolean webLookup, boolean init) {
		boolean infected = false;
		if (threatName!=null && threatName.length()!=0) infected = true;
		int lresultId;
		
		Resources resources = context.getResources();
		
		label = packageLabel + " (" + versionName + ")";
		name = context.getString(R.string.PkgName) + " " + packageName;
		
		if (infected) {
			iconOverlay = resources.getDrawable(R.drawable.icon_bad);
		} else if (webLookup) {
			iconOverlay = resources.getDrawable(R.drawable.icon_safe);
		} else {
			iconOverlay = null;
		}
		
		// An installed package gets its own icon, falling back to the delete icon when the package
		// manager no longer knows the name.
		if (install) {
			try	{
				icon = context.getPackageManager().getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				icon = resources.getDrawable(android.R.drawable.ic_menu_delete);
			}
			// Worked case: installed, no lookup yet, init true gives Initializing; the same with
			// init false gives Checking.
			if (webLookup) {
				lresultId = R.string.AV_ScanNowApkSafeAppInstalled;
			} else {
				if (init) {
					lresultId = R.string.Initializing;
				} else {
					lresultId = R.string.Checking;
				}
			}
		} else {
			icon = resources.getDrawable(android.R.drawable.ic_menu_delete);
			if (webLookup) {
				lresultId = R.string.AV_ScanNowApkSafeAppUninstalled;
			} else {
				lresultId = R.string.Uncheck;
			}
		}
		
		// An infected result ignores lresultId and shows the threat name on a second line.
		if (infected) {
			result = String.format("%s *** %s *** \n%s", context.getString(R.string.Result),
				context.getString(R.string.Infected), threatName);
		} else {
			result = String.format("%s %s", context.getString(R.string.Result),
					context.getString(lresultId));
		}
	}

	/**
	 * A lookupDate of 0 is passed as "not looked up". The record id is kept so the row can be
	 * traced back to the database.
	 */
	public void bind(ApkRecord src, ApkListItem dest) {
		build(src.threatName, src.packageName, src.label, src.version,
				src.install, (src.lookupDate!=0), src.init);
		
		dest.recordId = src.id;
		dest.label = label;
		dest.name = name;
		dest.icon = icon;
		dest.iconOverlay = iconOverlay;
		dest.result = result;
	}
}
