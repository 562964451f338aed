/*
 * Holds one DNA entry of an APK: its id, name, type id and data hash, each read from a required
 * JSON key.
 */
package app.selberix.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DnaInfo implements Serializable {

    static private boolean equalsNullable(Object o1, Object o2) {

        if ( o1==null && o2==null) return true;
        if ( o1==null || o2==null) return false;
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {

        DnaInfo r = (DnaInfo) o;

        if (id != r.id) return false;
        if (! equalsNullable(name,     r.name)  ) return false;
        if ( dnaTypeId != r.dnaTypeId) return false;
        if (! equalsNullable(dataHash,    r.dataHash) ) return false;

        return true;
    }

    public int id = -1;
    public String name = null;
    public int dnaTypeId = -1;
    public String dataHash = null;

    /**
     * Leaves the sentinel defaults: id and dnaTypeId at -1 and both strings null.
     */
    public DnaInfo() {}
    /**
     * A missing or mistyped key throws JSONException; ApkInfo catches it and skips just this
     * entry.
     */
    public DnaInfo(JSONObject json) throws JSONException {

        id = json.getInt("id");
        name = json.getString("name");
        dnaTypeId = json.getInt("dna_type_id");
        dataHash = json.getString("datahash");
     }

     @Override
     public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DNAInfo[");
        sb.append(String.format("id:%d, name:%s, dna type:%d hash:%s", id, name, dnaTypeId, dataHash));
        return sb.toString();
    }

}
