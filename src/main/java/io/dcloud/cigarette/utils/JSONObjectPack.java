/*
 * Builds a JSONObject through chained putValue calls, each of which returns the same builder.
 * getJSONObject returns the held object itself, so later puts still change it.
 */
package io.dcloud.cigarette.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** 链式构造JSONObject */
public class JSONObjectPack {
    private final JSONObject mJSONObject = new JSONObject();

    public static JSONObject getJsonObject(String key, Object value) {
        return new JSONObjectPack().putValue(key, value).getJSONObject();
    }

    public JSONObjectPack putValue(String key, Object value) {
        // A value that org.json rejects, such as a NaN double, is printed and skipped, so the
        // chain goes on.
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
