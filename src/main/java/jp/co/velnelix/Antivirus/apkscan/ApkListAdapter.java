/*
 * Shows ApkListItem entries in a list, inflating av_scannow_list_item only when no recycled view
 * is offered. The child views are cached in a ViewHolder stored as the view's tag. Every call
 * resets all five views from the item, so recycled rows carry nothing over.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.velnelix.Antivirus.R;

public class ApkListAdapter extends ArrayAdapter<ApkListItem> {

	/**
	 * Cached child views of one row, so findViewById runs once per inflated view.
	 */
	private class ViewHolder {
		TextView label;
		TextView name;
		TextView result;
		ImageView icon;
		ImageView iconOverlay;
	}

	private LayoutInflater inflater;

	public ApkListAdapter(Context context, List<ApkListItem> packages) {
		super(context, 0, packages);
		
		// Layout id 0 is passed to super because getView inflates its own layout.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new view is inflated and tagged with its holder; a recycled view reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.av_scannow_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.textView_label);
			holder.name  = (TextView) convertView.findViewById(R.id.textView_name);
			holder.result = (TextView) convertView.findViewById(R.id.textView_result);
			holder.icon   = (ImageView) convertView.findViewById(R.id.imageView_icon);
			holder.iconOverlay = (ImageView) convertView.findViewById(R.id.imageView_icon_overlay);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ApkListItem item = this.getItem(position);
		
		holder.name.setText(item.name);
		holder.result.setText(item.result);
		holder.label.setText(item.label);
		holder.icon.setImageDrawable(item.icon);
		// A null overlay clears the image, so a recycled row does not keep the previous item's
		// badge.
		holder.iconOverlay.setImageDrawable(item.iconOverlay);
		
		return convertView;
	}

}
