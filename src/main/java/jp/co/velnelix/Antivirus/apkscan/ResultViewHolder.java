/*
 * Groups the icon, badge, title, summary and status views of one result row in package-visible
 * fields.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.widget.ImageView;
import android.widget.TextView;

class ResultViewHolder {
	ImageView iconView;
	ImageView badgeView;
	TextView titleView;
	TextView summaryView;
	TextView statusView;
}
