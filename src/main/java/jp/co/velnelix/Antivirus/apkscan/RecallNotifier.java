/*
 * Turns newly appearing threat detections into system notifications. reportNewDetections compares
 * two scan result lists keyed by APK hash. For each selected entry, showRecallNotification builds
 * a notification whose tap opens RTScanDetectActivity, with the package label, package name,
 * install path, first threat name and notification id as extras. When at least one notification
 * was shown, it sends a single broadcast with action ACTION_AV_NOTIFY and type 1.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.selberix.model.ApkInfo;
import app.selberix.model.InstallInfo;
import jp.co.velnelix.Antivirus.R;
import jp.co.velnelix.Antivirus.RTScanDetectActivity;

public class RecallNotifier {

    private Context context;

    public RecallNotifier(Context context) {
        this.context = context;
    }

    @TargetApi(16)
    private void showRecallNotification(InstallInfo info) {
        ApkInfo apkInfo = info.apk;
        String threatName = info.threatHashes.get(0).name;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(apkInfo.packageName, PackageManager.GET_META_DATA);
            String pkgDir = packageInfo.applicationInfo.publicSourceDir;
            String notificationTag =   "gredav_rts_alert";
            // A random value from 0 to Integer.MAX_VALUE - 1 serves as both the notification id
            // and the request code, and it is passed as an extra so the opened activity knows
            // which notification it came from.
            int notifyId = (new Random()).nextInt(Integer.MAX_VALUE);
            Intent detectIntent = new Intent(context, RTScanDetectActivity.class);

            detectIntent.putExtra("pkg_label", apkInfo.name);
            detectIntent.putExtra("pkg_name", apkInfo.packageName);
            detectIntent.putExtra("pkg_dir", pkgDir);
            detectIntent.putExtra("threat_name", threatName);
            detectIntent.putExtra("notification_id", notifyId);

            detectIntent.setType(notificationTag);
            // A unique action and the alert's own id as request code keep each PendingIntent
            // distinct, so FLAG_CANCEL_CURRENT does not cancel another alert's.
            detectIntent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, detectIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            String contextTitle = context.getResources().getString(R.string.NotificationRecallTitle);
            String contextText = context.getResources().getString(R.string.NotificationRTScanBody) + " " + apkInfo.name + ": " + threatName;

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // On Android 8.0 and later a notification needs a channel, which is created with low
            // importance only if it does not exist yet and is reused afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getString(R.string.NotificationChannelId);
                String channelName = context.getString(R.string.NotificationChannelName);

                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }
                builder = new Notification.Builder(context, channelId).setContentTitle(contextTitle).setContentText(contextText);
            } else {
                builder =  new Notification.Builder(context).setContentText(contextText).setContentTitle(contextTitle);
            }

            // Auto-cancel removes the notification from the shade when it is tapped.
            Notification n = builder
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_red)
                    .setAutoCancel(true)
                    .build();

            notificationManager.notify(notifyId, n);

        } catch (PackageManager.NameNotFoundException e) {
            // Package no longer installed: nothing to notify.
        }
    }

    private void notifyRecall(InstallInfo info){
        showRecallNotification(info);
    }

    // Notifies threats in the current result that were not already detected in the previous one.
    public void reportNewDetections(ArrayList<InstallInfo> previousResult, ArrayList<InstallInfo> currentResult) {
        // A null or empty previous list leaves previousMap null, and then every current entry that
        // has threats is notified.
        if (currentResult == null) return;
        Map<String, InstallInfo> previousMap = null;
        if (previousResult != null && previousResult.size() > 0){
            previousMap = new HashMap<String, InstallInfo>();
            for (InstallInfo installInfo: previousResult) {
                // If two entries share an APK hash, the later one overwrites the earlier one in
                // the map.
                previousMap.put(installInfo.apk.apkHash, installInfo);
             }
         }

        boolean detectFlg = false;
        for (InstallInfo currentInstallInfo: currentResult) {
            if (currentInstallInfo.threatHashes == null || currentInstallInfo.threatHashes.size() <= 0) continue;

            // Example: previous {A without threats, B with threats} and current {A, B, C, all with
            // threats} notifies only A; B already had threats, and C is skipped because its hash
            // is absent from the previous list.
            if (previousMap != null) {
                if (!previousMap.containsKey(currentInstallInfo.apk.apkHash)) {
                    continue;
                }
                InstallInfo previousInstallInfo = previousMap.get(currentInstallInfo.apk.apkHash);
                if (previousInstallInfo.threatHashes != null && previousInstallInfo.threatHashes.size() != 0) {
                    continue;
                }
            }
            notifyRecall(currentInstallInfo);
            detectFlg = true;
        }


        // The broadcast goes out once per call, however many notifications were shown.
        if(detectFlg){
            Intent intSender = new Intent();
            intSender.setAction("jp.co.velnelix.Antivirus.ACTION_AV_NOTIFY");
            intSender.putExtra("type", 1);
            context.sendBroadcast(intSender);
            Log.i("RecallManager", "send IntentSender.DETECT");
        }
    }


}
