/*
 * Holds one name read from a JSON object's "barang" key, or empty if absent.
 */
package net.garvoto.aiisreturdelete.model;

import org.json.JSONObject;

public class Barang {

    public String       mBarang;

    public void parse(JSONObject json) throws Exception {
        mBarang = json.optString("barang", "");
    }
}
