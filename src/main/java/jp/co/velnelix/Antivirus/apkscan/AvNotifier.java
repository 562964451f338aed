/*
 * Posts the notifications for the initial scan and for real-time scan results. Initial-scan start,
 * progress and finish go through showNotification under id 1024, each replacing the last.
 * Real-time results go through notifyPair: id 1 for clean and id 2 for a threat, where a
 * "scanning" notification is posted and then replaced under the same id. On Android O and later
 * both paths create the low-importance channel on first use; older versions build without a
 * channel.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import jp.co.velnelix.Antivirus.MainActivity;
import jp.co.velnelix.Antivirus.R;
import jp.co.velnelix.Antivirus.RTScanDetectActivity;

/**
 * アプリケーションの通知関連処理をまとめたモジュール.
 *
 */
public class AvNotifier {

	private Context context;

	/**
	 * Fields of one notification; ticker is only applied below Android O.
	 */
	class NotificationContent {
		public int icon;
		public String ticker;
		public String title;
		public String text;
	}
	
	/**
	 * Both notifications are built before either is posted. The two are posted back to back under
	 * one id, so lhs is shown first and then replaced by rhs.
	 */
	private void notifyPair(
			int id,
			Intent intent,
			NotificationContent lhs,
			NotificationContent rhs,
			boolean autoCancel) {
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Calls with the same target share one PendingIntent; FLAG_UPDATE_CURRENT gives it the
		// extras of the latest intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification lhsNoti;
		Notification rhsNoti;

		// getNotificationChannel returns null only before the channel exists, so it is created
		// once and reused as it is afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.NotificationChannelId);
			String channelName = context.getString(R.string.NotificationChannelName);

			NotificationChannel channel = nm.getNotificationChannel(channelId);
			if (channel == null) {
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				nm.createNotificationChannel(channel);
			}

			lhsNoti = new Notification.Builder(context, channelId)
				.setContentTitle(lhs.title)
				.setContentText(lhs.text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(lhs.icon)
				.setAutoCancel(autoCancel)
				.build();

			rhsNoti = new Notification.Builder(context, channelId)
				.setContentTitle(rhs.title)
				.setContentText(rhs.text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(rhs.icon)
				.setAutoCancel(autoCancel)
				.build();

		} else {
			lhsNoti = new Notification.Builder(context)
				.setContentTitle(lhs.title)
				.setTicker(lhs.ticker)
				.setContentText(lhs.text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(lhs.icon)
				.setAutoCancel(autoCancel)
				.build();

			rhsNoti = new Notification.Builder(context)
				.setContentTitle(rhs.title)
				.setTicker(rhs.ticker)
				.setContentText(rhs.text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(rhs.icon)
				.setAutoCancel(autoCancel)
				.build();
		}
		
		
		nm.notify(id, lhsNoti);
		
		// 同じIDで、ペアのうち後ろ側を上書きする.
		nm.notify(id, rhsNoti);
	}
	
	/**
	 * message becomes the content text and ticker becomes the title. All calls share id 1024 and
	 * open MainActivity.
	 */
	private void showNotification(CharSequence message, CharSequence ticker, int flags) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(
				context.getApplicationContext(), MainActivity.class);
		
		PendingIntent pendingIntent
			= PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The same channel as notifyPair.
			String channelId = context.getString(R.string.NotificationChannelId);
			String channelName = context.getString(R.string.NotificationChannelName);

			NotificationChannel channel = nm.getNotificationChannel(channelId);
			if (channel == null) {
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				nm.createNotificationChannel(channel);
			}

			notification = new Notification.Builder(context, channelId)
				.setContentText(message)
				.setContentTitle(ticker)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.icon)
				.build();

		} else {
			notification = new Notification.Builder(context)
				.setContentText(message)
				.setContentTitle(ticker)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.icon)
				.build();
		}

		// Assigning flags replaces whatever the builder set. Progress and start pass ongoing,
		// no-clear flags, so the notification stays until the auto-cancel "finished" one replaces
		// it under the same id.
		notification.flags = flags;

		nm.notify(1024, notification);
	}

	public void notifyScanFinished() {
		Log.d("AvNotifications", "initScanFinish()");
		
		CharSequence text = context.getText(R.string.AV_InitialScan_Finished);
		showNotification(text, text,
				Notification.FLAG_AUTO_CANCEL);
	}

	/**
	 * Example: position 3 and numOfApp 10 give a title of "<running text> (3/10)...", while the
	 * text is the running string plus "...".
	 */
	public void notifyScanProgress(int position, int numOfApp) {
		Log.d("AvNotifications", "initScanProgress()");
		
		String text = (String) context.getText(R.string.AV_InitialScan_Running);
		CharSequence ticker = String.format("%s (%d/%d)...", text, position, numOfApp);
		text = text + "...";
		showNotification(text, ticker,
				Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR);
	}

	/**
	 * Clean results are auto-cancelled when tapped and open MainActivity.
	 */
	public void notifyRealtimeScanning(String packageLabel) {
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);

		NotificationContent lhs = new NotificationContent();
		
		lhs.icon = R.drawable.icon_gray;
		lhs.ticker = context.getString(R.string.NotificationRTScanStatusScanning) + " \"" + packageLabel + "\"...";
		lhs.title = context.getString(R.string.NotificationRTScanStatusScanning);
		lhs.text = lhs.ticker;

		NotificationContent rhs = new NotificationContent();

		rhs.icon = R.drawable.icon;
		rhs.ticker = packageLabel + " " + context.getString(R.string.NotificationRTScanStatusClean);
		rhs.title = context.getString(R.string.Safe);
		rhs.text = rhs.ticker;
		
		notifyPair(1, intent, lhs, rhs, true);
	}

	public void notifyScanStarted() {
		Log.d("AvNotifications", "initScanStart()");
		
		CharSequence ticker = context.getText(R.string.AV_InitialScan_Running) + "...";
		CharSequence text = ticker;
		showNotification(text, ticker,
				Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR);
	}

	/**
	 * The extras carry the package details to RTScanDetectActivity, and notification_id 2 matches
	 * the id passed to notifyPair. autoCancel is false, so the alert stays after it is tapped.
	 */
	public void notifyThreatDetected(String packageName, String packageLabel, String path, String threatName) {
		Intent intent = new Intent(context.getApplicationContext(), RTScanDetectActivity.class);
		intent.putExtra("pkg_label", packageLabel);
		intent.putExtra("pkg_name", packageName);
		intent.putExtra("pkg_dir", path);
		intent.putExtra("threat_name", threatName);
		intent.putExtra("notification_id", 2);
		intent.setType("gredav_rts_alert");
		
		NotificationContent lhs = new NotificationContent();
		
		lhs.icon = R.drawable.icon_gray;
		lhs.ticker = context.getString(R.string.NotificationRTScanStatusScanning) + " \"" + packageLabel + "\"...";
		lhs.title = context.getString(R.string.NotificationRTScanStatusScanning);
		lhs.text = lhs.ticker;

		NotificationContent rhs = new NotificationContent();

		rhs.icon = R.drawable.icon_red;
		rhs.ticker = context.getString(R.string.NotificationRTScanStatusInfected) + threatName;
		rhs.title = context.getString(R.string.NotificationRTScanTitle);
		rhs.text = context.getString(R.string.NotificationRTScanBody) + " " + packageLabel + ": " + threatName;
		
		// Threat alerts use id 2, so they do not replace a clean result posted under id 1.
		notifyPair(2, intent, lhs, rhs, false);
		
		Log.i("AvNotifications", "send IntentSender.DETECT");
	}

	public AvNotifier(Context context) {
		this.context = context;
	}
}
