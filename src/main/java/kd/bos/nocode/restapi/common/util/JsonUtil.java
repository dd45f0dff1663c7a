package kd.bos.nocode.restapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON helpers built on fastjson.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * The value as indented JSON; null entries of maps are kept so that sample documents show
     * every key.
     */
    public static String prettyPrint(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }
}
