/*
 * Wraps one private SharedPreferences file that holds device credentials, setup flags, server
 * mode, timestamps, intervals and proxy settings. The setters write through at once, with commit
 * or, in updateLastCommunicationTime, with apply. The getters return fixed defaults when a key is
 * absent. The proxy getters fall back to optional app resources that are looked up by name.
 * getServerUri picks the development or production endpoint string from the stored debug flag.
 */
package jp.co.velnelix.Antivirus.apkscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import jp.co.velnelix.Antivirus.R;

public class PrefStore {

	private SharedPreferences prefs;
	private Context context;
	public static final String PREFS_NAME = "Preference_Storage";

	public PrefStore(Context context) {
	    this.context = context;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * getIdentifier returns 0 when no integer resource with this name exists in the app package,
	 * so a missing resource yields defaultValue instead of an exception.
	 */
	private static Integer getIntegerResource(Context context, String name, Integer defaultValue) {
		int resId = context.getResources().getIdentifier(name, "integer", context.getApplicationInfo().packageName);
		if (resId == 0) return defaultValue;
		try {
			return context.getResources().getInteger(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Same name-based lookup for strings; args fill any format placeholders through
	 * getString(resId, args).
	 */
	private static String getStringResource(Context context, String name, String defaultValue, Object... args) {
		int resId = context.getResources().getIdentifier(name, "string", context.getApplicationInfo().packageName);
		if (resId == 0) return defaultValue;
		try {
			return context.getString(resId, args);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	public void clearCredentials() {
		SharedPreferences.Editor e = prefs.edit();
		// Putting null for a key removes it, so afterwards getDeviceId and getPassword return null
		// and hasCredentials returns false.
		e.putString("devid", null);
		e.putString("pass", null);
		e.commit();
	}

	/**
	 * Only status code 0 records a communication time; the result text is not used.
	 */
	public void onResult(int statusCode, String result) {
		if (statusCode == 0) {
			updateLastCommunicationTime();
		}
	}

	public void setLastRunVersionCode(long versionCode) {
		prefs.edit().putLong("lastRunVersionCode", versionCode).commit();
	}
	
	public void setServerDebugMode(Boolean serverDebugMode) {
		Log.d("PrefStore",String.format("Set Server mode to %s Server.", serverDebugMode?"Development":"Production"));
		prefs.edit().putBoolean("serverdebugmode", serverDebugMode).commit();
	}
	
	public void setCredentials(String deviceId, String password) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("devid", deviceId);
		e.putString("pass", password);
		e.commit();
	}

	public void setSetupDone(String key, boolean done) {
		// Each key is prefixed, so setSetupDone("x", true) writes "setup_x", which is the key that
		// isSetupDone("x") reads with a default of false.
		prefs.edit().putBoolean("setup_" + key, done).commit();
	}
	
	public boolean isSetupDone(String key) {
		return prefs.getBoolean("setup_" + key, false);
	}
	
	public String getDeviceId() {
		return prefs.getString("devid", null);
	}
	
	public String getPassword() {
		return prefs.getString("pass", null);
	}
	
	/**
	 * Returns null when the chosen resource string is not a valid URI; ScanUtils.createScanRequest
	 * receives that null.
	 */
	public URI getServerUri() {
		URI uri = null;
		try {
			int resId = (isServerDebugMode()) ? R.string.cloudserver_api_dev : R.string.cloudserver_api;
			uri = new URI(context.getResources().getString(resId));
		} catch (URISyntaxException e) {
			Log.e("PrefStore", "failed to initialize uri: " + e.getMessage());
		}
		return uri;
	}

	public long getInstallLogTime() {
		return prefs.getLong("get_install_log", 0);
	}

	public long getInstallLogTryTime() {
		return prefs.getLong("get_install_log_try", 0);
	}

	public long getLastRunVersionCode() {
		return prefs.getLong("lastRunVersionCode", 0);
	}

	public int getPollingInterval() {
		return prefs.getInt("polling_interval", 360);
	}

	public String getProxyHost() {
		// A stored value wins, and the resource default is only used when the key is absent; the
		// fallback lookup still runs on every call.
		return prefs.getString("proxy_host", getStringResource(context, "proxy_host", null));
	}

	public String getProxyPassword() {
		return prefs.getString("proxy_pass", getStringResource(context, "proxy_pass", null));
	}
	
	public int getProxyPort() {
		// Falls back to the integer resource proxy_port, and then to 0 when that resource does not
		// exist either.
		return prefs.getInt("proxy_port", getIntegerResource(context, "proxy_port", 0));
	}
	
	public String getProxyUser() {
		return prefs.getString("proxy_user", getStringResource(context, "proxy_user", null));
	}
	
	public Boolean isServerDebugMode() {
		return prefs.getBoolean("serverdebugmode", false);
	}

	public int getSyncInterval() {
		return prefs.getInt("sync_interval", 15);
	}

	public boolean hasCredentials() {
		return getDeviceId() != null && getPassword() != null;
	}

    public void updateLastCommunicationTime() {
        long currentTime = System.currentTimeMillis();
        // Writes the same key that getInstallLogTime reads. apply saves asynchronously, unlike the
        // commit calls in the other setters.
        prefs.edit().putLong("get_install_log", currentTime).apply();
    }
}
