/* Stand-in for the hosting platform: JSON of plain objects (fastjson). */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The object of a JSON text; a blank text gives an empty map when a map is asked for, else null. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return Map.class.isAssignableFrom(type) ? (T) new LinkedHashMap<String, Object>() : null;
        }
        return JSON.parseObject(json, type);
    }
}
