/*
 * Runs one scan as a scheduled job: onStartJob hands the job parameters to an AsyncTask whose
 * background step builds a scan request, runs it and records the outcome in PrefStore, and whose
 * completion step on the main thread reports the job finished. The task keeps the parameters in a
 * field because onPostExecute needs them for jobFinished.
 */
package jp.co.velnelix.Antivirus;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.util.Log;

import app.selberix.ApkScanner;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;
import jp.co.velnelix.Antivirus.apkscan.ScanUtils;

@TargetApi(21)
public class PollingJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("PollingJobService", "onStartJob");
        new PollingTask().execute(params);
        // Returning true tells the scheduler that work continues on another thread, so the job
        // stays open until jobFinished is called in onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("PollingJobService", "onStopJob");
        // Returning false asks the scheduler not to reschedule a job that was stopped early.
        return false;
    }

    private class PollingTask extends AsyncTask<JobParameters, Void, String> {
        private JobParameters jobParams;

        @Override
        protected String doInBackground(JobParameters... params) {
            jobParams = params[0];

            Log.d("PollingJobService", "doInBackground" + jobParams.getJobId());

            Log.d("PollingJobService", "pollingJobService run");
            ApkScanner scanner = ScanUtils.createScanRequest(PollingJobService.this);
            PrefStore settings = new PrefStore(PollingJobService.this);
            try {
                ScanUtils.runScan(scanner, PollingJobService.this);
                settings.onResult(0, null);
            } catch (Exception e) {
                Log.e("PollingJobService", Log.getStackTraceString(e));
                settings.onResult(1, e.getMessage());
            }


            return String.valueOf(jobParams.getJobId());
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("PollingJobService", "onPostExecute");
            jobFinished(jobParams, false);
        }
    }
}
