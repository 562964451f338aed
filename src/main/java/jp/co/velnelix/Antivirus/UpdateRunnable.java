/*
 * Runnable that calls updateList with null, unlike ProgressRunnable, which passes an index.
 */
package jp.co.velnelix.Antivirus;

class UpdateRunnable implements Runnable {
	final MainActivity activity;
	
	UpdateRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.updateList(null);
	}
}
