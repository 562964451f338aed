/*
 * Next button on the registration result alert; it forwards the registered flag that showResult
 * set to the registerer's callback.
 */
package jp.co.velnelix.Antivirus;

import android.content.DialogInterface;

class RegisterOkClickListener implements DialogInterface.OnClickListener {
	final AccountRegisterer owner;
	
	RegisterOkClickListener(AccountRegisterer owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.callback.onResult(owner.registered);
	}
}
