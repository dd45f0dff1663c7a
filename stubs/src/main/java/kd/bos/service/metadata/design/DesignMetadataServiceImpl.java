/* Stand-in for the hosting platform: serves the designer's palettes, kept as domainmodel/{modelType}.json resources. */
package kd.bos.service.metadata.design;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.exception.KDBizException;

public class DesignMetadataServiceImpl implements DesignMetadataService {

    /** The palette of the model type, after {@link #customMap}. */
    @Override
    @SuppressWarnings("unchecked")
    public String getDomainModel(String modelType) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("domainmodel/" + modelType + ".json")) {
            if (in == null) {
                throw new KDBizException(String.format("领域模型 %s 不存在", modelType));
            }
            Map<String, Object> map = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    LinkedHashMap.class, Feature.OrderedField);
            return JSON.toJSONString(customMap(map, modelType), SerializerFeature.DisableCircularReferenceDetect);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hook: adds what a kind of model needs to its palette. */
    protected Map<String, Object> customMap(Map<String, Object> map, String modelType) {
        return map;
    }

    /** Hook: the metadata-DAO plugin of a kind of model, or null. */
    public Object getCustomMetadataDaoPlugIn(String modelType) {
        return null;
    }
}
