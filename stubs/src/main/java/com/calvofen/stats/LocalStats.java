// Stand-in for the maker's LocalStats: the WebRTC style statistics report (an array of stats objects, each with a
// "type" and an "id") of one user's peer connection.
package com.calvofen.stats;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class LocalStats {
    public final String userId;
    private final JSONArray rawJson;

    public LocalStats(String userId, JSONArray rawJson) {
        this.userId = userId;
        this.rawJson = rawJson;
    }

    public String getUserId() {
        return userId;
    }

    public JSONArray getRawJson() {
        return rawJson;
    }

    /**
     * @return a copy of the report, which the caller may change
     */
    public JSONArray toJson() {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < rawJson.length(); i++) copy.put(rawJson.opt(i));
        return copy;
    }

    /**
     * @return the stats objects of the report whose "type" is one of the given types
     */
    public static JSONArray filterStatsArray(JSONArray stats, List<String> types) {
        JSONArray filtered = new JSONArray();
        if (null == stats) return filtered;
        for (int i = 0; i < stats.length(); i++) {
            JSONObject object = stats.optJSONObject(i);
            if (null != object && types.contains(object.optString("type"))) filtered.put(object);
        }
        return filtered;
    }
}
