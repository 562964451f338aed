/*
 * Holds one installation record that links a device to an APK, parsed from JSON with the APK
 * nested under apk. Parsing is stricter than in ApkInfo: id, device_id, apk_id, installed and apk
 * are required. Threat entries are read again from the nested APK object without per-entry error
 * handling, so one malformed threat fails the whole record.
 */
package app.selberix.model;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallInfo implements Serializable {

    static private boolean equalsNullable(Object o1, Object o2) {

        if ( o1==null && o2==null) return true;
        if ( o1==null || o2==null) return false;
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {

        InstallInfo r = (InstallInfo) o;

        if (id != r.id) return false;
        if (deviceId != r.deviceId) return false;
        if (apkId != r.apkId) return false;
        if (installed != r.installed) return false;
        // Dates, the nested ApkInfo and the threat lists use their own equals; ArrayList.equals
        // compares the ThreatInfo elements in order.
        if (!equalsNullable(createdAt, r.createdAt) ) return false;
        if (!equalsNullable(updatedAt, r.updatedAt) ) return false;
        if (!equalsNullable(apk, r.apk)  ) return false;
        if (!equalsNullable(threatHashes, r.threatHashes)) return false;

        return true;
     }

    public int id;
    public int deviceId;
    public int apkId;
    public boolean installed;
    public Date createdAt =  null;
    public Date updatedAt =  null;
    public ApkInfo apk;
    public ArrayList<ThreatInfo> threatHashes;

    public InstallInfo(JSONObject json) throws JSONException {

        this.id = json.getInt("id");
        this.deviceId = json.getInt("device_id");
        this.apkId = json.getInt("apk_id");
        this.installed = json.getBoolean("installed");

        SimpleDateFormat dateFmT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFmT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Catching Exception also covers a missing key, so an absent created_at and an unparsable
        // one both become the epoch, Date(0), unlike Description, where an absent date stays null.
        try {
            this.createdAt = dateFmT.parse(json.getString("created_at"));
        } catch(Exception e) {
            Log.e("InstallInfo", "date parse error.");
            this.createdAt = new Date(0); // Date parsing failed
        }

        try {
            this.updatedAt = dateFmT.parse(json.getString("updated_at"));
        } catch(Exception e) {
            Log.e("InstallInfo", "date parse error.");
            this.updatedAt = new Date(0); // Date parsing failed
        }

        JSONObject apkJson = json.getJSONObject("apk");
        apk = new ApkInfo(apkJson);

        threatHashes = new ArrayList<ThreatInfo>();
        // threat_hashes is required here although ApkInfo treats it as optional, so an apk object
        // without it throws JSONException after apk has already been built.
        JSONArray threatsJson = apkJson.getJSONArray("threat_hashes");
        for (int i=0; i< threatsJson.length(); ++i) {
            JSONObject threatJson = threatsJson.getJSONObject(i);
            ThreatInfo threat = new ThreatInfo(threatJson);
            if (!threat.disabled) { threatHashes.add(threat); }
        }

    }

}
