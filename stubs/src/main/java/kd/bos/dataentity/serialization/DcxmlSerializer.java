/* Stand-in for the hosting platform: the serializer of deployable metadata; the stand-in's metadata text is JSON. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Reads and writes metadata of the binder's class as JSON text. With collection keys ignored, a collection
 * element's "pkId" is dropped when the text is read, so that the rows get new keys when they are stored.
 */
public class DcxmlSerializer {
    private final Class<?> binder;
    private boolean ignorePk;

    public DcxmlSerializer(Class<?> binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
        this.ignorePk = ignore;
    }

    public Object deserializeFromString(String text, Object base) {
        return JSON.parseObject(ignorePk ? text.replaceAll("\"pkId\":\"[^\"]*\",?", "") : text, binder);
    }

    public String serializeToString(Object value, Object base) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }
}
