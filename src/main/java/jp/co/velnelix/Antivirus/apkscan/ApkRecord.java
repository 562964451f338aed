package jp.co.velnelix.Antivirus.apkscan;

/**
 * One row of the APK table, filled by ApkDatabase.fromCursor.
 */
public class ApkRecord {
	public int id;
	public String packageName;
	public String label;
	public String version;
	public String path;
	public String hash;
	public String threatName;
	public long createdTime;
	public boolean install;
	public boolean updated;
	public boolean init;
	public long lookupDate;

	/**
	 * A non-empty threat name marks the APK as a threat.
	 */
	public boolean isThreat() {
		// Null and the empty string both mean no threat, so callers need not tell the two apart.
		return threatName != null && threatName.length() > 0;
	}
}
