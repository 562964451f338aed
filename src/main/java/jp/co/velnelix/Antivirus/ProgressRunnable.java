/*
 * Runnable that calls updateList with its stored index on the activity held by a
 * ScanProgressReceiver.
 */
package jp.co.velnelix.Antivirus;

class ProgressRunnable implements Runnable {
	final MainActivity.ScanProgressReceiver task;
	final int index;
	
	ProgressRunnable(MainActivity.ScanProgressReceiver task, int index) {
		this.task = task;
		this.index = index;
	}
	
	@Override
	public void run() {
		task.activity.updateList(index);
	}
}
