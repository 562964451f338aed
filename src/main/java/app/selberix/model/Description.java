/*
 * Holds one text description parsed from JSON: its id, name, language, text, creation time and
 * disabled flag. The id and the three text keys are required, so a missing one throws
 * JSONException, while created_at and disabled are optional.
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

public class Description implements Serializable {

    static private boolean equalsNullable(Object o1, Object o2) {

        if ( o1==null && o2==null) return true;
        if ( o1==null || o2==null) return false;
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {

        Description r = (Description)o;

        if ( id != r.id) return false;
        if (! equalsNullable(name,    r.name)  ) return false;
        if (! equalsNullable(lang,    r.lang)) return false;
        if (! equalsNullable(description,    r.description) ) return false;
        if (! equalsNullable(createdAt,    r.createdAt) ) return false;
        // disabled is autoboxed to Boolean for this call, so the two flags are compared by value.
        if (! equalsNullable(disabled,    r.disabled) ) return false;
        return true;
    }

    public int id;
    public String name;
    public String lang;
    public String description;
    public Date createdAt;
    public boolean disabled = false;

    public Description(JSONObject json) throws JSONException {

        this.id = json.getInt("id");
        this.name = json.getString("name");
        this.lang = json.getString("lang");
		this.description = json.getString("description");
        // Timestamps are read as UTC and must end with a literal Z.
        SimpleDateFormat dateFmT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFmT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A missing created_at leaves createdAt null, while one that fails to parse is logged and
        // replaced by the epoch, Date(0), so the two cases stay distinguishable.
        if (json.has("created_at")) {
            try {
                createdAt = dateFmT.parse(json.getString("created_at"));
            } catch (ParseException e) {
                Log.e("Description", "date parse error.");
                createdAt = new Date(0);
            }
        }

        if (json.has("disabled")) {
            disabled = json.getBoolean("disabled");
        }

    }


}
