/*
 * Shows one stored scan record, chosen by the Integer id extra of the starting intent, each time
 * the activity resumes: install state and icon, name, package and version, the scan verdict, the
 * first-scan time and, for a record with a threat name, a threat description requested from the
 * scanner on a worker thread. The shown record's package name is kept so the Remove button can
 * open the system uninstall screen for it. Without extras, an information-not-available dialog is
 * shown instead.
 */
package jp.co.velnelix.Antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.selberix.ApkScanner;
import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScanNowDetailActivity extends Activity {

	/**
	 * Set by showDetail and read by onClick_RemoveButton; it stays null until a record has been
	 * shown.
	 */
	private String packageName;

	/**
	 * Asks for the description in Japanese only when the default locale equals Locale.JAPAN
	 * (language ja, country JP), so a plain ja locale gets English; any exception yields null,
	 * which the caller treats as no description. It is called from the worker thread started in
	 * showDetail.
	 */
	private String fetchThreatInfo(String threatName) {
		String info = null;
		String locale = (Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en");
		ApkScanner scanner = ScanUtils.createScanRequest(this);
		try {
			info = scanner.getThreatDescription(threatName, locale);
		} catch (Exception e) {
			// Ignore
		}
		return info;
	}

	private void showDetail(ApkRecord record) {

		// A null threat name and an empty one both count as no threat.
		boolean hasthreat = (record.threatName != null && record.threatName.length() > 0);
		packageName = record.packageName;

		// Installed records get the icon and an enabled Remove button; the verdict below can still
		// hide the button again.
		if(record.install == true){
			//show icon
			try {
				Drawable dw = this.getPackageManager().getApplicationIcon(record.packageName);
				((ImageView)this.findViewById(R.id.imageView1)).setImageDrawable(dw);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("ScanNowDetailActivity", "application icon does not found.");
			}

			//set Remove btn clickable
			Button btn = (Button)this.findViewById(R.id.button_Remove);
			btn.setEnabled(true);
			// The button is made visible again here because an earlier showDetail call may have
			// set it to GONE.
			btn.setVisibility(View.VISIBLE);

			TextView tv = ((TextView) this.findViewById(R.id.textView_status));
			tv.setText(this.getString(R.string.AV_ScanNowDetailInstallState) + " " + this.getString(R.string.AV_ScanNowDetailInstallStateInstalled));
		}else{
			//set Remove btn disable
			Button btn = (Button)this.findViewById(R.id.button_Remove);
			btn.setEnabled(false);
			btn.setVisibility(View.VISIBLE);

            TextView tv = ((TextView) this.findViewById(R.id.textView_status));
            tv.setText(this.getString(R.string.AV_ScanNowDetailInstallState) + " " + this.getString(R.string.AV_ScanNowDetailInstallStateUninstalled));
		}

		//레코드 정보를 Text로 설정
		((TextView)this.findViewById(R.id.textView_name)).setText(String.format("%s", record.label));
		((TextView)this.findViewById(R.id.textView_package)).setText(String.format(this.getString(R.string.PkgName) + " %s", record.packageName));
		((TextView)this.findViewById(R.id.textView_version)).setText(String.format(this.getString(R.string.Version) + " %s", record.version));

		((TextView)this.findViewById(R.id.tv_title_threatdescription)).setText(this.getString(R.string.AV_ScanNowDetailDescription));

		TextView tvScanResult = (TextView)this.findViewById(R.id.textView_category);
		ImageView bigIcon = (ImageView)this.findViewById(R.id.imageView1_overlay);
		Resources res = this.getResources();

		// A lookupDate above 0 means a verdict exists. With a threat, the button keeps its
		// install-based state; a clean verdict or a pending lookup hides and disables it whatever
		// the install state.
		if(record.lookupDate > 0){
			if(hasthreat == true){
				tvScanResult.setText(String.format("%s *** %s ***\n%s %s", getString(R.string.Result), getString(R.string.AV_ScanNowDetailInfectedApp), getString(R.string.ThreatName), record.threatName));
				bigIcon.setImageDrawable(res.getDrawable(R.drawable.icon_bad));
				tvScanResult.setTextColor(Color.RED);
				tvScanResult.setTypeface(null, Typeface.BOLD);
			}else{
				tvScanResult.setText(this.getString(R.string.Result) + " " + this.getString(R.string.AV_ScanNowDetailSafeApp) );
				bigIcon.setImageDrawable(res.getDrawable(R.drawable.icon_safe));
				tvScanResult.setTextColor(Color.GREEN);
				Button btn = (Button)this.findViewById(R.id.button_Remove);
				btn.setEnabled(false);
				btn.setVisibility(View.GONE);
			}
		}else{
			tvScanResult.setText(this.getString(R.string.Result) + " Now checking..." );
			bigIcon.setImageDrawable(null);
			Button btn = (Button)this.findViewById(R.id.button_Remove);
			btn.setEnabled(false);
			btn.setVisibility(View.GONE);
		}
		// createdTime is formatted as epoch milliseconds in the default time zone; a value of 0 or
		// less hides the line but keeps its space, since INVISIBLE is used rather than GONE.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());

		TextView tvScanDate = (TextView)this.findViewById(R.id.textView_firstinspect);

		if(record.createdTime>0){
			tvScanDate.setText(String.format("%s %s", this.getString(R.string.AV_ScanNowDetailFirstScan), sdf.format(new Date(record.createdTime))));
			tvScanDate.setVisibility(View.VISIBLE);
		}else{
			tvScanDate.setVisibility(View.INVISIBLE);
		}

		TextView tvTitleThreatDescription = (TextView)this.findViewById(R.id.tv_title_threatdescription);
		final TextView tvThreatDescription = (TextView) this.findViewById(R.id.textView_threatinfo);
		tvTitleThreatDescription.setVisibility(View.VISIBLE);
		tvThreatDescription.setVisibility(View.VISIBLE);

		if (hasthreat) {
			// The cloud is asked off the UI thread; the description is shown when it arrives.
			final String threatName = record.threatName;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String description = fetchThreatInfo(threatName);
					// A null description leaves the text view as laid out, with its title still
					// visible.
					if (description != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tvThreatDescription.setText(description);
							}
						});
					}
				}
			}).start();
		}else{
			tvTitleThreatDescription.setVisibility(View.INVISIBLE);
			tvThreatDescription.setVisibility(View.INVISIBLE);
		}
		Log.d("****DEBUG****", "Set Text complete");

	}


    public void onClick_RemoveButton(View view) {
        Uri uri = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        startActivity(intent);
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.av_scannow_list_detail);
		this.setTitle(getString(R.string.Brand) + " " + getString(R.string.app_name) + " - " + getString(R.string.AV_ScanNowDetailActivityTitle));
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			Log.d("ScanNowDetailActivity", "Calling setContent");
			// The id extra must be an Integer stored as a Serializable; the record is read again
			// on every resume, so returning from the uninstall screen shows the record as it is
			// currently stored.
			showDetail(ApkListManager.getRecord(this, ((Integer) bundle.getSerializable("id")).intValue()));
		} else {
			(new AlertDialog.Builder(this))
				.setTitle(R.string.AV_ScanNowDetailTitle)
				.setMessage(R.string.AV_ScanNowDetailInfomationNotAvailable)
				.setNeutralButton(R.string.Close, null)
				.show();
		}
	}

}
