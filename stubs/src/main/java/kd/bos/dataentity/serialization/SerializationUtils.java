/* Stand-in for the hosting platform: JSON (de)serialisation of beans, maps and lists; objects keep their key order. */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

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
        return JSON.parseObject(json, type, Feature.OrderedField);
    }

    /** The list of a JSON array, its items of the type (the list's item type is the caller's). */
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return JSON.parseObject(json, new ParameterizedTypeImpl(new Type[]{type}, null, List.class), Feature.OrderedField);
    }
}
