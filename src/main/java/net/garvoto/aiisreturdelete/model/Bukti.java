/*
 * Holds an id and a label read from a JSON object's "idx" and "bukti" keys, each empty if absent.
 */
package net.garvoto.aiisreturdelete.model;

import org.json.JSONObject;

public class Bukti {

    public String       mIdx;
    public String       mBukti;

    public void parse(JSONObject json) throws Exception {
        mIdx = json.optString("idx", "");
        mBukti = json.optString("bukti", "");
    }

}
