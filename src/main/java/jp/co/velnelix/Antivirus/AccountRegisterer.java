/*
 * Registers a cloud account while a spinner dialog blocks the UI, then reports the outcome.
 * showProgress opens a non-cancelable dialog and starts a RegisterThread that runs registerAccount
 * off the UI thread. registerAccount posts a Message whose obj is a Boolean to a DismissHandler,
 * which closes the dialog and calls showResult. showResult stores the outcome in registered and
 * shows an alert whose Next button passes that flag to the ResultCallback. showProgress needs a
 * thread with a Looper, since the no-argument Handler constructor binds DismissHandler to the
 * calling thread.
 */
package jp.co.velnelix.Antivirus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.selberix.ApkScanner;
import jp.co.velnelix.Antivirus.apkscan.PrefStore;

import java.net.URI;
import java.util.Map;

public class AccountRegisterer {
	private Context context;
	private PrefStore settings;
	ResultCallback callback;
	ProgressDialog progressDialog;
	/**
	 * Written by showResult and read by RegisterOkClickListener when Next is pressed; it stays
	 * false until a result arrives.
	 */
	boolean registered = false;
	
	public AccountRegisterer(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
		this.settings = new PrefStore(context);
	}

	public interface ResultCallback {
		void onResult(boolean result);
	}

	/**
	 * クラウドサーバにアカウント登録する処理。
	 * 
	 * 注意: この処理は時間がかかるので、別スレッドから呼び出すこと。
	 */
	void registerAccount(Handler handler) {
		Message msg = new Message();
		// Starts as false so that any caught exception below still reports failure; DismissHandler
		// unboxes obj, so it must never be left null.
		msg.obj = false;
		try {
			// Server URI and proxy settings come from a fresh PrefStore, while the credentials are
			// written through the field built in the constructor.
			PrefStore settings = new PrefStore(context);
			URI uri = settings.getServerUri();
			ApkScanner engine = new ApkScanner(uri, context);
			engine.setProxy(settings.getProxyHost(), settings.getProxyPort(),
					settings.getProxyUser(), settings.getProxyPassword());
			Map<String, String> res = engine.registerAccount();
			String account = res.get("account");
			String password = res.get("password");
			Log.i("AccountRegisterer", String.format("register account: %s", account));
			this.settings.setCredentials(account, password);
			msg.obj = true;
		} catch (Exception e) {
			// On any failure the stored credentials are cleared instead of saved.
			settings.clearCredentials();
			Log.e("AccountRegisterer", Log.getStackTraceString(e));
		}
		// Sent on success and after a caught exception alike, so the progress dialog gets
		// dismissed either way.
		handler.sendMessage(msg);
	}

	void showResult(boolean result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		this.registered = result;
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.RegisterAccount_title);
		builder.setMessage((result) ? R.string.RegisterAccount_success
			: R.string.RegisterAccount_failed);
		builder.setPositiveButton(context.getString(R.string.Next),
			new RegisterOkClickListener(this));
		builder.show();
	}

	public void showProgress() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.RegisterAccount_title);
		progressDialog.setMessage(context.getText(R.string.RegisterAccount_progress));
		// The dialog cannot be closed by the user; only DismissHandler closes it, once
		// registerAccount has finished.
		progressDialog.setCancelable(false);
		progressDialog.show();
		DismissHandler handler = new DismissHandler(this);
		RegisterThread thread = new RegisterThread(this, handler);
		thread.start();
	}
}
