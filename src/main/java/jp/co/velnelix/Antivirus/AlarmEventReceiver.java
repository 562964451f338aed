/*
 * Receives boot broadcasts and its own repeating alarms, and turns them into background work. On
 * boot it starts FgService on Android O and later. On older versions it registers the scan and
 * polling alarms itself through the two static schedulers. A scan alarm refreshes the
 * installed-package list and starts SyncScanService when any package still needs a lookup, and a
 * polling alarm starts PollingService. The action strings matched in onReceive must stay identical
 * to the ones the schedulers set.
 */
package jp.co.velnelix.Antivirus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

public class AlarmEventReceiver extends BroadcastReceiver {

  /**
   * 定期実行アラームを作成して AlarmManager に登録・開始する
   * @param c Context
   * @param interval 実行間隔（ミリ秒）
   */
  public static void scheduleScanAlarm(Context c, long interval){
    AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
    long now = SystemClock.elapsedRealtime();        // now
    Intent i = new Intent(c, AlarmEventReceiver.class);
    i.setAction("jp.co.velnelix.Antivirus.ACTION_ALARM_EXPIRED");
    // Both schedulers use request code 0, but their intents carry different actions, so each gets
    // its own PendingIntent; setRepeating with an equal PendingIntent cancels the earlier alarm
    // instead of adding a second one.
    PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    // The first trigger is the current elapsed time, so a scan check fires at once, then every
    // interval, waking the device if needed.
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now, interval, pi);
    Log.i("AlarmEventReceiver", "registered timer to AlarmManager");
  }

  /**
  * ユーザの端末ログを取得する定期アラームを作成して AlarmManager に登録・開始する
  * @param c Context
  * @param interval 実行間隔（ミリ秒）
  */
  public static void schedulePollingAlarm(Context c, long interval){
    AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
    long now = SystemClock.elapsedRealtime();        // now
    Intent i = new Intent(c, AlarmEventReceiver.class);
    i.setAction("jp.co.velnelix.Avtivirus.ACTION_ALARM_POLLING");
    PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    // Unlike the scan alarm, the first polling fires one full interval from now; a 60-minute
    // setting gives 3,600,000 ms.
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now+interval, interval, pi);
    Log.i("AlarmEventReceiver", "registered polling timer to AlarmManager");
  }

  @Override
  public void onReceive(Context c, Intent i) {
    String action= i.getAction();
    PrefStore prefs = new PrefStore(c);

    Log.i("AlarmEventReceiver","onReceive:"+action);
    if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
      Log.i("AlarmEventReceiver","ACTION_BOOT_COMPLETED");
      // alarm登録
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent fgs = new Intent(c, FgService.class);
        c.startForegroundService(fgs);
      } else {
        // Preference intervals are minutes, converted to milliseconds here, e.g. 30 becomes
        // 1,800,000.
        AlarmEventReceiver.scheduleScanAlarm(c, prefs.getSyncInterval() * 60 * 1000);
        AlarmEventReceiver.schedulePollingAlarm(c, prefs.getPollingInterval() * 60 * 1000);
      }
    }else if("jp.co.velnelix.Antivirus.ACTION_ALARM_EXPIRED".equals(action)) {
      // 解析必要なアプリがある場合に解析サービスを上げる
      Log.i("AlarmEventReceiver","ACTION_ALARM_EXPIRED");

      ApkListManager.updateInstalledPackageList(c);
      int ntstat = ApkListManager.getNotLookedUpCount(c);
      // The running check keeps a second SyncScanService start from being requested while one is
      // already active.
      if(ntstat > 0 && !SyncScanService.isServiceRunning(c)){
        Intent is = new Intent(c, SyncScanService.class);
        c.startService(is);
      }

    }else if("jp.co.velnelix.Avtivirus.ACTION_ALARM_POLLING".equals(action)) {
      // ユーザのデータ送信
      Log.i("AlarmEventReceiver","ACTION_ALARM_POLLING");
      Intent ir = new Intent(c, PollingService.class);
      c.startService(ir);
    }
  }
}
