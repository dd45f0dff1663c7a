/* Stand-in for the hosting platform: the form designer's save of designer JSON into the metadata store. */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.QueryServiceHelper;

public class DesignerData {

    /** The form design of designer JSON {id, formmeta, entitymeta}. */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        FormMetadata form = FormMetadata.fromContent(content);
        if (form.getModelType() == null) {
            form.setModelType(modelType);
        }
        return form;
    }

    /**
     * Saves designer JSON: {success, errors (ErrorInfo list), message}. Keys must be set and unique within the form.
     * A new form's design (isNew) is inserted: a number another form holds is refused by the store.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        if (Boolean.TRUE.equals(content.get("isNew")) && QueryServiceHelper.exists("bos_formmeta", content.get("id"))) {
            throw new KDException(new ErrorCode("duplicate", "Duplicate entry '%s' for key 'PRIMARY'"), content.get("id"));
        }
        Map<String, Object> result = new HashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        try {
            FormMetadata form = (FormMetadata) convertTo(content, null);
            if (form.getId() == null || form.getId().isEmpty()) {
                errors.add(new ErrorInfo("表单标识不能为空"));
            }
            if (form.getEntityMetadata() != null) {
                Set<String> keys = new HashSet<>();
                for (EntityItem<?> item : form.getEntityMetadata().getItems()) {
                    if (item.getKey() == null || item.getKey().isEmpty() || !keys.add(item.getKey().toLowerCase())) {
                        errors.add(new ErrorInfo(String.format("字段标识 %s 为空或重复", item.getKey())));
                    }
                }
            }
            if (errors.isEmpty()) {
                beforeSave(form);
                MetadataDao.save(form);
            }
        } catch (RuntimeException e) {
            errors.add(new ErrorInfo(String.valueOf(e.getMessage())));
        }
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        result.put("message", errors.isEmpty() ? "" : errors.get(0).getError());
        return result;
    }

    /** Hook for designers that adjust a form before it is stored. */
    protected void beforeSave(FormMetadata form) {
    }
}
