package com.elbefen.imstarrtc.helper;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * Orders JSON objects by one text field, from high to low like {@link UserComparator}; the picker
 * copies the sorted list back to front, which gives A to Z.
 */
public class JsonComparator implements Comparator<JSONObject> {
    private final String key;

    public JsonComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(JSONObject o1, JSONObject o2) {
        return o2.optString(key).compareTo(o1.optString(key));
    }
}
