/*
 * Shows the stored scan history as a list. onCreate sets the layout and a title built from the
 * brand, app name and screen name, then loads all entries from the history database into a
 * HistoryListAdapter.
 */
package jp.co.velnelix.Antivirus;

import android.app.ListActivity;
import android.os.Bundle;

import java.util.List;

import jp.co.velnelix.Antivirus.apkscan.HistoryDbHelper;
import jp.co.velnelix.Antivirus.apkscan.HistoryEntry;
import jp.co.velnelix.Antivirus.apkscan.HistoryListAdapter;

public class HistoryListActivity extends ListActivity {
  private void loadHistory(){
    HistoryDbHelper db = new HistoryDbHelper(this);
    List<HistoryEntry> hl = db.loadHistory();
    // The database is closed right after loading, so the adapter works only on the returned list.
    db.close();
    this.setListAdapter(new HistoryListAdapter(this, hl));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.av_historylog_list);
    setTitle(getString(R.string.Brand) + " "
      + getString(R.string.app_name) + " - "
      + getString(R.string.AV_HistoryListActivityTitle));
    loadHistory();
  }
}
