package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeImageProp;

/**
 * An image field of the no-code designer: ImageFileType lists the allowed kinds (0 jpg, 1 jpeg,
 * 2 png, 3 gif), MaxImgSize the largest image in MB (0: no limit).
 */
public class NoCodeImageUploadField extends Field<NoCodeImageProp> {
    public String getImageFileType() {
        String types = getText("ImageFileType");
        return types == null ? "0,1,2,3" : types;
    }

    public int getMaxImgSize() {
        String size = getText("MaxImgSize");
        return size == null || size.isEmpty() ? 0 : Integer.parseInt(size);
    }

    @Override
    protected NoCodeImageProp createDynamicProperty() {
        return new NoCodeImageProp();
    }
}
