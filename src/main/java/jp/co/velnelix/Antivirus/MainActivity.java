/*
 * Main screen of the scanner: a status summary plus a list of app records read through
 * ApkListManager, with the controls that start scans. onCreate clears stored data when the saved
 * version code is below 2000 and picks dev or production servers, then either hands off to
 * SetupActivity or shows the main layout and starts periodic work. onStart refreshes the summary,
 * posts an UpdateRunnable and registers the scan alarm. onResume registers a receiver for
 * "SCANPROGRESS" broadcasts, which refresh the summary and post a ProgressRunnable with the record
 * id; onPause unregisters it. Scan Now runs the cloud scan on a worker thread behind a progress
 * dialog.
 */
package jp.co.velnelix.Antivirus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.selberix.ApkScanner;
import jp.co.velnelix.Antivirus.apkscan.ApkItemBuilder;
import jp.co.velnelix.Antivirus.apkscan.ApkListAdapter;
import jp.co.velnelix.Antivirus.apkscan.ApkListItem;
import jp.co.velnelix.Antivirus.apkscan.ApkListManager;
import jp.co.velnelix.Antivirus.apkscan.ApkRecord;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

public class MainActivity extends ListActivity {

  /**
   * Set to this activity in onCreate; the summary and scan helpers read preferences and records
   * through it, so they cannot run before onCreate.
   */
  Context appContext;
  ApkListAdapter scanAdapter;
  /**
   * Backing list of the adapter; it stays null until updateList first runs, and onListItemClick
   * indexes it directly by position.
   */
  List<ApkListItem> scanEntries;

  private ScanProgressReceiver progressReceiver;
  /**
   * Replaced by a new engine on every refreshInstallLog call.
   */
  private ApkScanner avEngine = null;
  private Handler uiHandler = new ListRefreshHandler(this);

  /**
   * class ScanProgressReceiver
   * receive scan updates
   */
  class ScanProgressReceiver extends BroadcastReceiver {
    final MainActivity activity = MainActivity.this;

    private ScanProgressReceiver() {}

    /**
     * The receiver is registered without a handler, so onReceive runs on the main thread and
     * updateSummary can touch views directly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("MainActivity","receiver broadcast");
      int recordid = intent.getIntExtra("id", 0);

      MainActivity.this.updateSummary();
      MainActivity.this.uiHandler.post(new ProgressRunnable(this, recordid));
    }
  }

  /**
   * Method refreshInstallLog
   * Async Entry
   * Runs the cloud scan; falls back to the cached data when the cloud can't be reached.
   *
   * @see #startCloudScan()
   */
  void refreshInstallLog(Handler h){
    // A fresh engine is built each call. If the cloud scan throws, that same engine's
    // getInstallLog serves as the cached fallback. onResult(0, null) is recorded only after a
    // successful scan.
    avEngine = ScanUtils.createScanRequest(appContext);
    PrefStore prefs = new PrefStore(appContext);

    Log.d("MainActivity","Calling avEngine.getInstallLog....");
    try{
      ScanUtils.runScan(avEngine,appContext);
      prefs.onResult(0, null);
    }catch(Exception e){
      Log.i("MainActivity", "can't get from cloud. use cache data");
      avEngine.getInstallLog();
    }
    // Message 0 is sent on both the success and the fallback path, so the handler hears that the
    // attempt ended either way.
    h.sendEmptyMessage(0);
  }

  /**
   * update each list item based on DB ApkRecords
   */
  void updateList(Integer recordid){
    // Four cases. The first call (null list) creates the adapter and one row per record. An id of
    // null or 0 rebinds existing rows in record order, and a negative id clears and rebuilds every
    // row. A positive id refreshes only the rows with that record id.
    if(scanEntries == null){
      scanEntries = new ArrayList();
      scanAdapter = new ApkListAdapter(this, scanEntries);
      setListAdapter(scanAdapter);

      List<ApkRecord> recs = ApkListManager.getAllRecords(this);
      for(ApkRecord r:recs){
        ApkItemBuilder b = new ApkItemBuilder(this);
        ApkListItem i = new ApkListItem();
        b.bind(r, i);
        scanEntries.add(i);
      } // for r
    } else {
      if(recordid == null || recordid == 0){
        int index = 0;
        List<ApkRecord> recs = ApkListManager.getAllRecords(this);
        for(ApkRecord r:recs){
          // Rebinding is positional and adds no rows: with 5 rows and 7 records, rows 0 to 4 are
          // rebound and the last two records are ignored.
          if(scanEntries.size() > index){
            ApkItemBuilder b = new ApkItemBuilder(this);
            b.bind(r, scanEntries.get(index));
          }
          index++;
        }
      }else if(recordid < 0){
        scanEntries.clear();
        List<ApkRecord> recs = ApkListManager.getAllRecords(this);
        for(ApkRecord r:recs){
          ApkItemBuilder b = new ApkItemBuilder(this);
          ApkListItem i = new ApkListItem();
          b.bind(r, i);
          scanEntries.add(i);
        } // for r
      }else{
        for(ApkListItem i:scanEntries){
          if(i.recordId == recordid){
            ApkRecord r = ApkListManager.getRecord(this, i.recordId);
            // When getRecord returns null, the row keeps its old values.
            if(r != null){
              ApkItemBuilder b = new ApkItemBuilder(this);
              b.bind(r, i);
            }
          }
        }
      } // else
    }
    // The adapter exists on every path here, because the first branch creates it together with the
    // list.
    scanAdapter.notifyDataSetChanged();
  } // updateList()

  private boolean isPackageInstalled(String pkgname){
    PackageManager pm = this.getPackageManager();
    try {
      // An absent package is reported by NameNotFoundException, which the catch turns into false.
      pm.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return false;
  }

  /**
   * This sets the prefs for cloud server SB Dev if dev key is installed
   */
  private void applyServerMode(){
    PrefStore ps = new PrefStore(this);
    String s;
    // Debug mode follows whether the package named by dev_key_app_name is installed; this runs on
    // create and on every resume, so a change takes effect at the next resume.
    if(isPackageInstalled(this.getResources().getString(R.string.dev_key_app_name))){
      ps.setServerDebugMode(true);
      s =  "Found dev key.  Using Development Cloud Servers";
    }else{
      ps.setServerDebugMode(false);
      s = "Using Production Cloud Servers";
    }
    Log.d("MainActivity", s);
  }

  /**
   * Method showScanErrorDialog
   * If Cloud Scan error or No Network on when running the Cloud Scan
   * inform user of possible No Network and Error messages
   */
  final void showScanErrorDialog() {
    new AlertDialog.Builder(this)
      .setTitle(R.string.AV_ScanNowErrorTitle)
      .setNegativeButton(R.string.Close, null)
      .setMessage(R.string.AV_ScanNowErrorNoNetwork)
      .show();
  }

  /**
   *   Shows Scan Now Completed dialog when the scan is completed
   */
  final void showScanResultDialog() {

    PrefStore prefs = new PrefStore(this);
    long synctime = prefs.getInstallLogTime();
    String timeString = "";

    // With no recorded sync time the stamp stays empty, and the dialog shows brackets with nothing
    // inside.
    if(synctime > 0){
      timeString = ScanUtils.formatTime(synctime);
    }

    int cleanInstall = 0, cleanUnInstall = 0, threatInstall = 0, threatUnInstall = 0;
    List<ApkRecord> recs = ApkListManager.getAllRecords(appContext);
    // Each record lands in exactly one of four buckets by threat and install flags; e.g. (threat,
    // installed), (clean, removed) and (clean, installed) give threat-installed 1, threat-removed
    // 0, clean-installed 1, clean-removed 1.
    for(ApkRecord r:recs){
      if(r.isThreat()){
          if(r.install){
            threatInstall ++;
          }else{
            threatUnInstall ++;
          }
      }else{
          if(r.install){
            cleanInstall ++;
          }else{
            cleanUnInstall ++;
          }
      }
    }

    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    TextView tvDatetime;
    View view = inflater.inflate(R.layout.av_scannow_result,
      (ViewGroup) findViewById(R.id.av_scannow_result_view));

    tvDatetime = (TextView) view.findViewById(R.id.textView_ScanNowDatetime);
    System.out.println(timeString);
    tvDatetime.setText("[ " + timeString + " ]");

    TextView tvSummary = (TextView) view.findViewById(R.id.textView_ScanNowResult_Summary);
    // Any threat, installed or not, makes the summary read infected.
    tvSummary.setText((threatInstall + threatUnInstall) == 0 ? R.string.AV_ScanNowResultSummaryClean : R.string.AV_ScanNowResultSummaryInfected);

    TextView tvTotal = (TextView) view.findViewById(R.id.textView_ScanNowTotalData);
    tvTotal.setText(Integer.toString(cleanInstall + threatInstall + cleanUnInstall + threatUnInstall));

    TextView tvCleanInstalled = (TextView) view.findViewById(R.id.tv_total_clean_installed_data);
    tvCleanInstalled.setText(Integer.toString(cleanInstall));

    TextView tvCleanUninstalled = (TextView) view.findViewById(R.id.tv_total_clean_uninstalled_data);
    tvCleanUninstalled.setText(Integer.toString(cleanUnInstall));

    TextView tvThreatInstalled = (TextView) view.findViewById(R.id.tv_total_infected_installed_data);
    tvThreatInstalled.setText(Integer.toString(threatInstall));

    TextView tvThreatUninstalled = (TextView) view.findViewById(R.id.tv_total_infected_uninstalled_data);
    tvThreatUninstalled.setText(Integer.toString(threatUnInstall));

    // Shows Scan Now Completed dialog when the scan is completed
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.icon);
    builder.setTitle(R.string.AV_ScanNowResultTitle);
    builder.setPositiveButton(R.string.Ok, null);
    builder.setView(view);
    builder.show();
  }

  /**
   * Method startCloudScan
   * Shows a progress dialog and runs the cloud scan on a worker thread
   * @see #startScan()
   */
  private void startCloudScan(){
    ProgressDialog pd = new ProgressDialog(this);
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.setTitle(R.string.ConnectingToCloud);
    pd.setMessage(getString(R.string.AV_ScanNowCloudScanStart));
    pd.setCancelable(true);
    pd.show();
    // The handler receives the dialog and the worker receives the handler, so the dialog is
    // reached through the handler once this method returns.
    ProgressHandler ph = new ProgressHandler(this, pd);
    MainWorkerThread wt = new MainWorkerThread(this, ph);
    wt.start();
  }

  /**
   * Method updateSummary
   * Update the security status and last scan times in the UI
   */
  final void updateSummary(){
    TextView t = (TextView)findViewById(R.id.textView1);

    PrefStore prefs = new PrefStore(appContext);
    long synctime = prefs.getInstallLogTime();
    Resources r = getResources();
    String ut = getString(R.string.last_update_time) + ": ";

    // A zero sync time means none is recorded, so only the label is shown.
    if(synctime > 0){
      ut += ScanUtils.formatTime(synctime);
    }

    t.setText(ut);

    int alldata = ApkListManager.getNotLookedUpCount(appContext);
    int safeInstall = ApkListManager.getLookupCount(appContext, true);
    int safe = ApkListManager.getInstalledCount(appContext, true);
    // Uninstalled counts come from subtraction: a lookup count of 10 and an installed count of 7
    // give 3 uninstalled safe; 2 threats with 1 installed give 1 uninstalled threat, clamped to 0
    // if the difference is negative.
    int safeUninstall = safeInstall - safe;

    int scanred = ApkListManager.getThreatCount(appContext);
    int scanredinstall = ApkListManager.getInstalledThreatCount(appContext);
    int scanredUninstall = scanred - scanredinstall;
    if(scanredUninstall < 0){
      scanredUninstall = 0;
    }

    // Threats are then taken out of the safe figures: continuing the example, installed safe shows
    // 7 - 1 = 6 and uninstalled safe shows 3 - 1 = 2.
    int safeInstallCloud  = safe - scanredinstall;
    int safeUninstallCloud = safeUninstall - scanredUninstall;

    TextView viewSafeInstallCloud = (TextView) findViewById(R.id.install_safe);
    viewSafeInstallCloud.setText(Integer.toString(safeInstallCloud));

    TextView viewRedInstallCloud = (TextView) findViewById(R.id.install_red);
    viewRedInstallCloud.setText(Integer.toString(scanredinstall));

    TextView viewSafeUninstallCloud = (TextView) findViewById(R.id.uninstall_safe);
    viewSafeUninstallCloud.setText(Integer.toString(safeUninstallCloud));

    TextView viewRedUninstallCloud = (TextView) findViewById(R.id.uninstall_red);
    viewRedUninstallCloud.setText(Integer.toString(scanredUninstall));

    int icon;
    int statusTextId;
    // Priority order: an installed threat shows the warning and red icon. Otherwise, no pending
    // lookups shows secure. Otherwise the icon is gray, showing Initializing while initial lookups
    // remain and Checking after that.
    if(scanredinstall > 0){
      statusTextId = R.string.result_warning;
      icon =  R.drawable.icon_red;
    }else if(alldata == 0){
      statusTextId = R.string.result_secure;
      icon =  R.drawable.icon;
    }else{
      icon = R.drawable.icon_gray;
      if(ApkListManager.getPendingInitCount(appContext) > 0){
        statusTextId = R.string.Initializing;
      }else{
        statusTextId = R.string.Checking;
      }
    }

    TextView statusText = (TextView) findViewById(R.id.textView2);
    statusText.setText(getString(statusTextId));

    ImageView statusIcon = (ImageView) findViewById(R.id.imageView1);
    statusIcon.setImageDrawable(r.getDrawable(icon));
    return;
  }

  /**
   * Method startScan
   * This is the starting point to Scan Now running cloud scan
   * @see #showScanErrorDialog()
   */
  void startScan(){
    // The Scan Now button and the menu entry both reach startCloudScan through here.
    startCloudScan();
  }

  /**
   * showAboutDialog() shows the app name, version,
   * cloud server and the account id
   */
  void showAboutDialog() {
    //アプリの名前とバージョンを表示する
    //when dev key is installed use dev server otherwise use production servers
    String cloudServer = getString(R.string.cloudserver_set_name_sbproduction);
    PrefStore prefs = new PrefStore(this);
    String deviceId = prefs.getDeviceId();
    // The production name is the default and is swapped only when debug mode is on.
    if(prefs.isServerDebugMode()){
      cloudServer = getString(R.string.cloudserver_set_name_sbdevelopment);
    }
    new AlertDialog.Builder(this)
      .setTitle(getString(R.string.Av_mainAbout))
      .setMessage(
                  getString(R.string.Brand)
                  + " " + getString(R.string.app_name)
                  + "\n" + getString(R.string.Version)
                  + ": " + getString(R.string.VersionNum)
                  + "\n\n" + getString(R.string.About_CloudServer)
                  + " " + cloudServer
                  + "\n\n" + getString(R.string.About_MyAccountID)
                  + " " + deviceId
                  + "\n\n" + getString(R.string.Copyright)
                  + "\n" + getString(R.string.VelneLixURL))
      .setIcon(android.R.drawable.ic_menu_info_details)
      .setNegativeButton(R.string.Close, null)
      .show();
  }

  /**
   * Method showHelpDialog
   */
  void showHelpDialog(){
    //アプリの説明を表示する
    AlertDialog.Builder helpMessage = new AlertDialog.Builder(this);
    helpMessage.setTitle(R.string.Help);
    helpMessage.setIcon(android.R.drawable.ic_menu_help);
    helpMessage.setMessage(R.string.HelpMessage);
    helpMessage.setNegativeButton(R.string.Close, null);
    helpMessage.show();
  }

  /**
   * Method openHistory
   * Open the History List Activity
   * @see HistoryListActivity
   */
  void openHistory(){
    Intent i = new Intent(this, HistoryListActivity.class);
    startActivity(i);
  }

  /**
   * Method confirmReset
   * Asks the user to confirm the reset
   */
  void confirmReset(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.reset_dialog_title));
    builder.setMessage(getString(R.string.reset_dialog_message));
    builder.setPositiveButton("OK", new ExitAppClickListener(this));
    builder.setNegativeButton("Cancel", null);
    builder.show();
  }

  public void onClickHistory(View view){
    openHistory();
  }

  public void onClickScanNow(View view){
    startScan();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("MainActivity", "onCreate");

    // アプリが旧バージョンになっている場合はデータをクリアする
    SharedPreferences syspref = getSharedPreferences(PrefStore.PREFS_NAME, Context.MODE_PRIVATE);
    // Read straight from the shared preferences before anything else; with no stored value the
    // default 0 is below 2000, so a first launch clears app data too.
    long lastcode = syspref.getLong("lastRunVersionCode", 0);
    long lastversion_pkgappstore = 2000;
    if(lastcode < lastversion_pkgappstore){
      ScanUtils.clearAppData(this);
    }

    appContext = this;
    applyServerMode();
    PrefStore prefs = new PrefStore(this);


    // 最終バージョンコードの更新
    long versioncode = 2000;
    try{
      PackageInfo pi;
      pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
      versioncode = pi.versionCode;
    }catch(PackageManager.NameNotFoundException e){}
    // The stored version only moves forward; a lower installed version code leaves it unchanged.
    if(prefs.getLastRunVersionCode() < versioncode){
      prefs.setLastRunVersionCode(versioncode);
    }

    //  Setups up the default preference values, attaches processing actions, and Start Scan Button.
    if(prefs.isSetupDone("startscan") == false){
      // Calling finish inside onCreate skips onStart, onResume and onPause, so this path never
      // looks up the summary views it never inflated.
      finish();
      Intent setupIntent = new Intent(this, SetupActivity.class);
      startActivity(setupIntent);
    }else{
      setTitle(getString(R.string.Brand)
        + " " + getString(R.string.app_name)
        + " (" + getString(R.string.Beta) + ")");

      setContentView(R.layout.av_main);

      // 定期実行アラームを作成し登録する
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // On O and later, FgService schedules both jobs. Older versions register only the
          // polling alarm here, because onStart registers the scan alarm.
          startForegroundService(new Intent(this, FgService.class));
        } else {
          AlarmEventReceiver.schedulePollingAlarm(getApplicationContext(), prefs.getPollingInterval() * 60 * 1000);
        }
    }
  }

  /**
   * Creates the menu items in create options menu
   * @see #startScan()
   * @see #openHistory()
   * @see #showHelpDialog()
   * @see #showAboutDialog()
   * @see #confirmReset()
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item ids 2 to 6 must match the cases in onOptionsItemSelected.
    menu.add(0, 2, 0, R.string.Av_mainScanNow);
    menu.add(0, 3, 0, R.string.Av_mainHistory);
    menu.add(0, 4, 0, R.string.Av_mainHelp).setIcon(android.R.drawable.ic_menu_help);
    menu.add(0, 5, 0, R.string.Av_mainAbout).setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, 6, 0, R.string.Av_mainReset).setIcon(android.R.drawable.ic_menu_revert);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Opens the scan detail activity for the selected entry
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Intent i = new Intent(this, ScanNowDetailActivity.class);

    // Positions line up with scanEntries because that list backs the adapter; the record id goes
    // to the detail screen as the "id" extra.
    ApkListItem item = scanEntries.get(position);
    i.putExtra("id", item.recordId);
    startActivity(i);
  }

  /**
   * Handles Scan Now, Scan History, Help, About, and Reset in the Options Menu.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case 2:
        // Scan Now
        startScan();
        break;
      case 3:
        // Scan History
        openHistory();
        break;
      case 4:
        // Help
        showHelpDialog();
        break;
      case 5:
        // About
        showAboutDialog();
        break;
      case 6:
        // Reset
        confirmReset();
        break;
      default:
        return super.onOptionsItemSelected(item);
     }
     return true;
  }

  @Override
  protected void onPause(){
    Log.d("MainActivity","onPause()");

    // Paired with the registration in onResume; the same receiver object is kept and registered
    // again on the next resume.
    if(this.progressReceiver != null){
      this.unregisterReceiver(this.progressReceiver);
    }
    super.onPause();
  }


  /**
   * Registers the scan progress receiver and starts the scan service
   * when there are apps that still need a lookup.
   */
  @Override
  public void onResume(){
    super.onResume();
    Log.d("MainActivity","onResume()");

    applyServerMode();
    IntentFilter filter = new IntentFilter("SCANPROGRESS");
    // Created once and reused, so onPause unregisters the same object that was registered.
    if(progressReceiver == null){
      progressReceiver = new ScanProgressReceiver();
    }

    this.registerReceiver(progressReceiver, filter);

    // 解析必要なアプリがある場合に解析サービスを上げる
    int ntstat = ApkListManager.getNotLookedUpCount(appContext);
    // The running check keeps a resume from requesting a second scan service while one is active.
    if(ntstat > 0 && !SyncScanService.isServiceRunning(appContext)){
      Context c = appContext;
      Intent is = new Intent(c, SyncScanService.class);
      c.startService(is);
    }
  }

  @Override
  protected void onStart(){
    super.onStart();
    Log.d("MainActivity","onStart()");

    updateSummary();
    uiHandler.post(new UpdateRunnable(this));

    // 初期スキャンが必要ならユーザに通知
    if(ApkListManager.getPendingInitCount(this) > 0){
      Toast.makeText(this, R.string.MainActivity_InitScan, Toast.LENGTH_LONG).show();
    }

    // 定期実行アラームを作成し登録する
    PrefStore prefs = new PrefStore(this);
    // Registered on every start. The PendingIntent equals the earlier one, so the alarm is
    // replaced rather than duplicated. Its first trigger is immediate, which starts a scan when
    // lookups are pending.
    AlarmEventReceiver.scheduleScanAlarm(getApplicationContext(), prefs.getSyncInterval() * 60 * 1000);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(ev.getAction() == MotionEvent.ACTION_UP){
      Log.d("MainActivity", "onTouchEvent(up)"+ev.getX()+":"+ev.getY());
      // A tap released within the leftmost 100 pixels jumps the list back to its first row.
      if(ev.getX() < 100){
        getListView().setSelection(0);
      }
    }
    return super.onTouchEvent(ev);
  }
}
