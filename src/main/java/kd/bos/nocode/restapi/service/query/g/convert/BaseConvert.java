package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Turns the text of a filter value into the value the field is compared with.
 */
abstract class BaseConvert {

    private final IDataEntityProperty property;
    private final Object value;

    BaseConvert(IDataEntityProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    /** The value as the filter gave it. */
    public Object getValue() {
        return value;
    }

    /** The name of the field compared. */
    public String getName() {
        return property.getName();
    }

    public abstract Object getConvertValue();
}
