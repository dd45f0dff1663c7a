package kd.bos.nocode.restapi.handle;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Gives the handle that shows a field's values.
 */
public final class PropertyHandleFactory {

    private PropertyHandleFactory() {
    }

    /** The handle of the field, for rows at the JSON path root ("$"). */
    public static PropertyHandle getPropertyHandle(String root, IDataEntityProperty property) {
        return new PropertyHandle(root, property);
    }
}
