/*
 * Holds one threat hash parsed from JSON: its id, name, digest, hash type, creation time and
 * disabled flag. Only id and name are required, and the other keys fall back to defaults. ApkInfo
 * and InstallInfo read disabled to leave the threat out of their lists.
 */
package app.selberix.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatInfo implements Serializable {

    static private boolean equalsNullable(Object o1, Object o2) {

        if ( o1==null && o2==null) return true;
        if ( o1==null || o2==null) return false;
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {

        ThreatInfo r = (ThreatInfo) o;

        if (id != r.id) return false;
        if (! equalsNullable(name,     r.name)  ) return false;
        if (! equalsNullable(digest,    r.digest)  ) return false;
        if ( hashTypeId != r.hashTypeId) return false;
        if (! equalsNullable(createdAt,    r.createdAt) ) return false;
        // disabled is boxed to Boolean for this call, so the flags are compared by value.
        if (! equalsNullable(disabled,     r.disabled)  ) return false;

        return true;
    }

    public int id;
    public String name;
    public String digest;
    public int hashTypeId;
    public Date createdAt;	//created_at
    public boolean disabled = false;

     public ThreatInfo(JSONObject json) throws JSONException {

        this.id = json.getInt("id");
        this.name = json.getString("name");
        // An absent digest becomes the empty string rather than null, and an absent hash_type_id
        // leaves hashTypeId at 0.
        this.digest = json.has("digest") ? json.getString("digest")  : "";

        if (json.has("hash_type_id")) {
          this.hashTypeId = json.getInt("hash_type_id");
        }
        SimpleDateFormat dateFmT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFmT.setTimeZone(TimeZone.getTimeZone("UTC"));

        // An absent created_at leaves createdAt null; a value that fails to parse is logged and
        // set to the epoch, Date(0).
        if(json.has("created_at")) {
            try {
                this.createdAt = dateFmT.parse(json.getString("created_at"));
            } catch(ParseException e) {
                Log.e("ThreatInfo", "date parse error.");
                this.createdAt = new Date(0); // Date parsing failed
            }
        }

        if (json.has("disabled")) {
            disabled = json.getBoolean("disabled");
        }
    }

}
