package com.garnonia.zhifu.wallet.activity.tool;

import org.json.JSONObject;

/**
 * Writes request bodies and stored records as JSON text. Maps and lists become JSON objects and
 * arrays, numbers, booleans and strings stay as they are.
 */
public class JsonMapper {

    public String toJson(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
