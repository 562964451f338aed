/*
 * Plain row model filled by ApkItemBuilder.bind and shown by ApkListAdapter, with recordId holding
 * the database _id.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.graphics.drawable.Drawable;

public class ApkListItem {
	public Drawable icon;
	public Drawable iconOverlay;
	public String label;
	public String name;
	public String result;
	public int recordId;
}
