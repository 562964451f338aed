package jp.co.velnelix.Antivirus.apkscan;

/**
 * One row of the HISTORY table, in the column order that HistoryDbHelper.loadHistory reads.
 */
public class HistoryEntry {
	int id;
	String date;
	String time;
	int eventType;
	String threatName;
	String name;
	String path;
	String result;

	/**
	 * Parameters follow the column order that loadHistory reads; swapping two String arguments
	 * still compiles but misplaces the values.
	 */
	HistoryEntry(int id, String date, String time, int eventType,
			String threatName, String name, String path, String result) {
		this.id = id;
		this.date = date;
		this.time = time;
		this.eventType = eventType;
		this.threatName = threatName;
		this.name = name;
		this.path = path;
		this.result = result;
	}
}
