/*
 * Reads one field from a JSON string, returning -1 for a missing or unparsable int and "" for a
 * string; EvalSession treats -1 as a failure code.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonUtil {

    static int getIntField(String jsonStr, String field) {
        try {
            return new JSONObject(jsonStr).getInt(field);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    static String getStringField(String jsonStr, String field) {
        try {
            return new JSONObject(jsonStr).getString(field);
        } catch (JSONException e) {
            return "";
        }
    }
}
