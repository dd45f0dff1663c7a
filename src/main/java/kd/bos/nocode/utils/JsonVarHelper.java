package kd.bos.nocode.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The variables of a JSON text that a workflow node fills in: a JSON object of placeholder to value;
 * the values are escaped as JSON before they replace their placeholders.
 */
public final class JsonVarHelper {
    private JsonVarHelper() {
    }

    /** The placeholders and their values; blank gives an empty map. */
    public static Map<String, String> parseJsonVar(String jsonVar) {
        Map<String, String> ret = new LinkedHashMap<>();
        if (jsonVar != null && !jsonVar.trim().isEmpty()) {
            JSONObject vars = JSON.parseObject(jsonVar);
            vars.forEach((k, v) -> ret.put(k, v == null ? "" : v.toString()));
        }
        return ret;
    }
}
