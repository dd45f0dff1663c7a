/* Stand-in for the hosting platform: JSON of typed data entities (beans), with PascalCase keys; the first known type is the root. */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;
    private final Binder binder = new Binder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Binder getBinder() {
        return binder;
    }

    /** The root entity of a JSON text. */
    public Object deserializeFromString(String json, Object baseObject) {
        return JSON.parseObject(json, ((DataEntityType) types.get(0)).getBeanClass());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object entity, Object baseObject) {
        String json = JSON.toJSONString(entity, SerializerFeature.DisableCircularReferenceDetect);
        return JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
    }

    /** Settings of the serializer: the locale its texts are read in. */
    public static class Binder {
        private String lcId;

        public void setLCId(String lcId) {
            this.lcId = lcId;
        }
    }
}
