/*
 * Exit button handler: calls ScanUtils.clearAppData with the application context, then sends the
 * task to the back and finishes MainActivity.
 */
package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

class ExitAppClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	ExitAppClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ScanUtils.clearAppData(activity.appContext);
		activity.moveTaskToBack(true);
		activity.finish();				
	}
}
