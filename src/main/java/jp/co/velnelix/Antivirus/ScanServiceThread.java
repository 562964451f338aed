/*
 * Thread that runs SyncScanService.processScanQueue outside the service's main thread.
 */
package jp.co.velnelix.Antivirus;

class ScanServiceThread extends Thread {
	final SyncScanService service;
	
	ScanServiceThread(SyncScanService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		service.processScanQueue();
	}
}
