package kd.bos.nocode.internalapi;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * Filter values read from a form's attachments and images ("att.fbasedataid.name", "img").
 */
public class FilterValueService {
    public static FilterValueService create() {
        return new FilterValueService();
    }

    /** True for a path into the rows of an attachment field. */
    public boolean isAttachmentSubProp(MainEntityType type, String path) {
        return path.contains(".") && NcEntityTypeUtil.findProperty(type, path.split("\\.")[0]) instanceof NoCodeAttachmentProp;
    }

    public boolean isPictureProp(MainEntityType type, String path) {
        return NcEntityTypeUtil.findProperty(type, path.split("\\.")[0]) instanceof NoCodeImageProp;
    }

    /** The last field of the path over the attachments of the model's record, comma-joined. */
    public Object getAttachmentPropValue(IDataModel model, String path, String compareTypeId) {
        String[] segments = path.split("\\.");
        Object rows = model.getValue(segments[0]);
        if (!(rows instanceof DynamicObjectCollection)) {
            return null;
        }
        return ((DynamicObjectCollection) rows).stream().map(r -> {
            DynamicObject file = r.containsProperty("fbasedataid") ? r.getDynamicObject("fbasedataid") : r;
            return file == null ? "" : String.valueOf(file.get(segments[segments.length - 1]));
        }).collect(Collectors.joining(","));
    }

    /** The image paths of the model's record. */
    public Object getImagePropValue(IDataModel model, String path, String compareTypeId) {
        return model.getValue(path.split("\\.")[0]);
    }
}
