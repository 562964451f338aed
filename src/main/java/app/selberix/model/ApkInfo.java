/*
 * Holds one APK record parsed from a JSON object, with its DNA entries and its enabled threat
 * hashes. Every top-level key is optional. Nested entries are parsed one at a time, so a bad entry
 * is logged and skipped instead of failing the whole record. equals compares the fields one by one
 * and treats two nulls as equal.
 */
package app.selberix.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfo implements Serializable {

    static private boolean equalsNullable(Object o1, Object o2) {

        if ( o1==null && o2==null) return true;
        if ( o1==null || o2==null) return false;
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {

        ApkInfo r = (ApkInfo) o;

        if ( id != r.id) return false;
        if (! equalsNullable(apkHash,     r.apkHash)    ) return false;
        if (! equalsNullable(name,        r.name)    ) return false;
        if (! equalsNullable(packageName, r.packageName)    ) return false;
        if (! equalsNullable(versionName, r.versionName)    ) return false;
        if ( versionCode != r.versionCode) return false;
        if (!equalsNullable(dnas, r.dnas)) return false;
        if (!equalsNullable(threatHashes, r.threatHashes)) return false;

        return true;
    }

    public int id = -1;
    public String apkHash = null;
    public String name = null;
    public String packageName  = null;
    public String versionName = null;
    public int versionCode = 0;

    public ArrayList<DnaInfo> dnas = null;
    public ArrayList<ThreatInfo> threatHashes = null;

    /**
     * Absent keys keep the field defaults: id -1, strings null and versionCode 0.
     */
    public ApkInfo(JSONObject json) throws JSONException {

        if (json.has("id")) {
            this.id = json.getInt("id");
        }
        if (json.has("name")) {
            this.name = json.getString("name");
        }
        if (json.has("package")) {
            this.packageName = json.getString("package");
        }
        if (json.has("apkhash")) {
            this.apkHash = json.getString("apkhash");
        }
        if (json.has("version_name")) {
            this.versionName = json.getString("version_name");
        }
        if (json.has("version_code")) {
            this.versionCode = json.getInt("version_code");
        }


        // Both lists are created before their keys are checked, so after construction dnas and
        // threatHashes are never null, only possibly empty.
        dnas = new ArrayList<DnaInfo>();
        if (json.has("dnas")) {
            JSONArray dnasJson = json.getJSONArray("dnas");
            for (int i=0; i< dnasJson.length(); ++i) {
                // This lookup sits outside the try, so an array element that is not an object
                // throws JSONException out of the constructor instead of being skipped.
                JSONObject dnaJson = dnasJson.getJSONObject(i);
                try {
                    DnaInfo dna = new DnaInfo(dnaJson);
                    dnas.add(dna);
                } catch(Exception e) {
                    Log.i("ApkInfo", Log.getStackTraceString(e));
                }
            }
        }

        threatHashes = new ArrayList<ThreatInfo>();
        if (json.has("threat_hashes")) {
            JSONArray threatsJson = json.getJSONArray("threat_hashes");
            for (int i=0; i< threatsJson.length(); ++i) {
                JSONObject threatJson = threatsJson.getJSONObject(i);
                try {
                    ThreatInfo threat = new ThreatInfo(threatJson);
                    // Disabled threats are dropped: an array of three threats whose second has
                    // disabled true leaves two in the list.
                    if (!threat.disabled) { threatHashes.add(threat); }
                } catch(Exception e) {
                    Log.i("ApkInfo", Log.getStackTraceString(e));
                }
            }
        }
    }

}
