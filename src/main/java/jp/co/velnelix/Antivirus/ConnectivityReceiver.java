/*
 * Reacts to connectivity broadcasts only after account setup is done. On a reconnect it either
 * resumes the initial scan through SyncScanService or, once initial setup has finished, starts
 * PollingService when a data send is overdue.
 */
package jp.co.velnelix.Antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Date;

import jp.co.velnelix.Antivirus.apkscan.PrefStore;

public class ConnectivityReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent i) {
    Log.d("ConnectivityReceiver","ConnectivityReceiver.onReceive");
    PrefStore prefs = new PrefStore(context);
    if(!prefs.isSetupDone("account")){
      return;
    }

    // A missing extra counts as connected.
    boolean disconnected = i.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    if(!disconnected){
      Log.d("ConnectivityReceiver","get connectivity");

      // 接続完了。データ送信時間を待ちつつ解析要データの解析を進める
      if(false == prefs.isSetupDone("initfinished")){
        // 初期スキャンが未完了なら解析サービスを起動する
        if(SyncScanService.isServiceRunning(context)){
          return;
        }
        Intent is = new Intent(context, SyncScanService.class);
        context.startService(is);
      }else{
        int pollingtime = prefs.getPollingInterval();

        // 定期データ送信時間を過ぎているか確認
        long cur = (new Date()).getTime();

        // Both gaps must hold: the last log time is older than the polling interval (60 minutes
        // gives 3,600,000 ms) and the last attempt is over one hour old, so retries happen at most
        // hourly.
        if(cur - prefs.getInstallLogTime() > pollingtime * 60 * 1000
              && cur - prefs.getInstallLogTryTime() > 60 * 60 * 1000){
          Intent next = new Intent(context, PollingService.class);
          context.startService(next);
        }
      }
    }
  }
}
