/*
 * A foreground service that, on Android O and later, takes over the periodic work that alarms do
 * on older versions. onCreate registers a notification channel and promotes the service with an
 * ongoing notification. onStartCommand registers a package add/remove receiver once and schedules
 * the periodic scan and polling jobs. Each start reschedules them with the current preference
 * intervals. onDestroy unregisters the receiver and removes the notification.
 */
package jp.co.velnelix.Antivirus;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import jp.co.velnelix.Antivirus.apkscan.PrefStore;

@TargetApi(Build.VERSION_CODES.O)
public class FgService extends Service {

  private RTScanReceiver scanReceiver;

  /**
   * Builds the channel from string resources and returns its id for the notification builder;
   * creating a channel whose id already exists does not add a duplicate.
   */
  private static String createChannel(Context context) {
    final String channelId = context.getString(R.string.NotificationChannelId);
    final String channelName = context.getString(R.string.NotificationChannelName);
    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

    channel.setLightColor(Color.BLUE);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(channel);

    return channelId;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("FgService", "FgService:ENTER onCreate");

    // NotificationChannel を登録
    final String CHANNEL_ID = FgService.createChannel(this);

    // NotificationChannel の Builder
    Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

    // builder からメッセージを作成
    builder
      .setContentTitle(getString(R.string.app_name))
      .setContentText("アプリケーションを監視しています。")
      .setSmallIcon(R.drawable.icon);
    Notification notification = builder.build();
    // Runs in onCreate, which precedes any start command, so the promotion follows
    // startForegroundService promptly; 10 is this service's notification id.
    startForeground(10, notification);
  }

  @Override
  public void onDestroy() {
    Log.d("FgService", "FgService:ENTER onDestroy");
    if(this.scanReceiver != null){
      this.unregisterReceiver(this.scanReceiver);
    }
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("FgService", "FgService:ENTER onStartCommand");

    PrefStore prefs = new PrefStore(this);

    // Register to observe packages
    if(this.scanReceiver == null){
      this.scanReceiver = new RTScanReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      // Package added and removed broadcasts carry a package: data URI, so the filter needs this
      // scheme to match them.
      intentFilter.addDataScheme("package");
      registerReceiver(this.scanReceiver, intentFilter);
    }

    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

    // Fixed job ids 1 and 2 mean each schedule call replaces the earlier job with that id instead
    // of adding another.
    JobInfo.Builder scan = new JobInfo.Builder(1, new ComponentName(this, SyncScanJobService.class));
    scan.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    // Minutes become milliseconds; the platform raises periods below its minimum of 15 minutes to
    // that minimum.
    scan.setPeriodic(prefs.getSyncInterval() * 60 * 1000);
    jobScheduler.schedule(scan.build());

    JobInfo.Builder polling = new JobInfo.Builder(2, new ComponentName(this, PollingJobService.class));
    polling.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    polling.setPeriodic(prefs.getPollingInterval() * 60 * 1000);
    jobScheduler.schedule(polling.build());

    return super.onStartCommand(intent, flags, startId);
  }
}
