/*
 * Worker thread that runs AccountRegisterer.registerAccount, keeping the network call off the UI
 * thread.
 */
package jp.co.velnelix.Antivirus;

import android.os.Handler;

class RegisterThread extends Thread {
	final AccountRegisterer owner;
	final Handler handler;
	
	RegisterThread(AccountRegisterer owner, Handler handler) {
		this.owner = owner;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		owner.registerAccount(handler);
	}
}
