package com.tortarix.mobile.asset_cache;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native page asset (name, source text, md5) as the server lists it for a session. The server
 * sends "source" only when it differs from what the device reported; otherwise the source the
 * device already holds for that name is kept.
 */
public class Asset {
    String name;
    String source;
    String md5;

    public Asset(String name, String source, String md5) {
        this.name = name;
        this.source = source;
        this.md5 = md5;
    }

    public static Asset decodeFromJSON(JSONObject object, HashMap<String, String> nameAndSource) throws JSONException {
        String name = object.getString("name");
        String source = object.has("source") ? object.getString("source") : nameAndSource.get(name);
        return new Asset(name, source, object.getString("md5"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", this.name);
        object.put("source", this.source);
        object.put("md5", this.md5);
        return object;
    }

    public String getName() {
        return this.name;
    }

    public String getSource() {
        return this.source;
    }

    public String getMd5() {
        return this.md5;
    }
}
