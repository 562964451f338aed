/*
 * Shows HistoryEntry rows, reusing inflated av_historylog_item views through a ResultViewHolder
 * kept in the view tag. Each row shows date and time, then a title, summary and icon chosen by
 * eventType. The badge is hidden for every known event type. An unknown type returns early with
 * the badge visible and the title, summary and icon left from the recycled view.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.velnelix.Antivirus.R;

public class HistoryListAdapter extends ArrayAdapter<HistoryEntry> {
	
	private LayoutInflater inflater;
	
	public HistoryListAdapter(Context context, List<HistoryEntry> items) {
		super(context, 0, items);
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResultViewHolder holder;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.av_historylog_item, parent, false);

            holder = new ResultViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.textView_event_type);
            holder.statusView = (TextView) convertView.findViewById(R.id.textView_datetime);
            holder.summaryView = (TextView) convertView.findViewById(R.id.textView_path);
            holder.iconView = (ImageView) convertView.findViewById(R.id.imageView_history_icon);
            holder.badgeView = (ImageView) convertView.findViewById(R.id.imageView_history_overlay);

            convertView.setTag(holder);
        } else {
            holder = (ResultViewHolder) convertView.getTag();
        }
		
		HistoryEntry item = this.getItem(position);
		// Date and time are joined with two spaces.
		String str_datetime = item.date + "  " + item.time;
		
		holder.statusView.setText(str_datetime);
		// Set visible first, so it stays visible only when the default branch returns early.
		holder.badgeView.setVisibility(View.VISIBLE);
		
		Resources resources = convertView.getContext().getResources();
		
		// 1: 初期設定, 2/3: 検出, 4: インストール, 5: アンインストール
		switch (item.eventType) {
		case 1:
            holder.titleView.setText(resources.getString(R.string.AV_HistoryList_ApplicationSetup));
            holder.summaryView.setText(resources.getString(R.string.AV_HistoryList_CloudSetupSuccess));
            holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.icon_setup));
        	break;
		// Types 2 and 3 are shown the same way, with the threat name in the title and the path as
		// the summary.
		case 2:
		case 3:
	        holder.titleView.setText(
        		resources.getString(R.string.AV_HistoryList_detected)
        		+ ": " + item.threatName
        	);
	        holder.summaryView.setText(item.path);
	        holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.icon_red));
        	break;
		case 4:
			holder.titleView.setText(resources.getString(R.string.AV_HistoryList_install));
    		// Path and threat name are joined with a space; a null threatName prints as "null".
    		holder.summaryView.setText(item.path + " " + item.threatName);
    		holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.import1));
			break;
		case 5:
			holder.titleView.setText(resources.getString(R.string.AV_HistoryList_uninstall));
    		holder.summaryView.setText(item.path + " " + item.threatName);
    		holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.element_delete));
			break;
		default:
			return convertView;
        }
        
        holder.badgeView.setVisibility(View.INVISIBLE);
        
        return convertView;
	}
}
