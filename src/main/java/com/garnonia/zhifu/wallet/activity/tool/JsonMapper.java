package com.garnonia.zhifu.wallet.activity.tool;

import org.json.JSONObject;

/**
 * Writes request bodies and stored records as JSON text. Maps and lists become JSON objects and
 * arrays, numbers and booleans stay as they are, and strings are written as quoted JSON strings.
 */
public class JsonMapper {

    public String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            return JSONObject.quote((String) wrapped);
        }
        return String.valueOf(wrapped);
    }
}
