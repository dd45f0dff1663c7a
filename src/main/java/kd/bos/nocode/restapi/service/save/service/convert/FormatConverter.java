package kd.bos.nocode.restapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Adapts a web-API row to the data converter: each value of a field of the form is replaced by what
 * its converter (FormatConverterFactory) makes of it. A value that cannot be converted is kept as
 * given and its message gathered.
 */
public class FormatConverter {
    private String formId;
    private final List<String> errorInfos = new ArrayList<>();

    /** Converts the values of the row in place; keys that name no field of the entity are left alone. */
    public void replaceParamData(Map<String, Object> row, String entityNumber) {
        this.formId = entityNumber;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            IDataEntityProperty prop = type.getProperty(entry.getKey());
            if (prop == null || entry.getValue() == null) {
                continue;
            }
            BaseConvert converter = FormatConverterFactory.getFormatConverter(prop, entry.getValue());
            converter.setContext(this);
            try {
                entry.setValue(converter.Convert());
            } catch (RuntimeException e) {
                addErrorInfo(e.getMessage());
            }
        }
    }

    /** The messages of the values that could not be converted. */
    public List<String> geterrorInfos() {
        return errorInfos;
    }

    /** The form the row belongs to. */
    public String getFormId() {
        return formId;
    }

    public void addErrorInfo(String message) {
        errorInfos.add(message);
    }
}
