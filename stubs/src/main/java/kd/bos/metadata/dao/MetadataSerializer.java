/* Stand-in for the hosting platform: the text of a design; the stand-in's text is JSON. */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.metadata.devportal.AppMetadata;

public class MetadataSerializer {
    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    /** The design of the text; "AppModel" texts are app designs. */
    public Object deserializeFromXml(String text, Object base) {
        if (!"AppModel".equals(modelType)) {
            throw new IllegalArgumentException("不支持的模型类型：" + modelType);
        }
        return JSON.parseObject(text, AppMetadata.class);
    }

    /** The whole text of the design (the stand-in keeps no base to diff against). */
    public String buildDiffXml(Object meta, Object base) {
        return JSON.toJSONString(meta, SerializerFeature.DisableCircularReferenceDetect);
    }
}
