package kd.bos.nocode.restapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Turns the value a web-API row gives for a field into the form the data converter takes. This
 * one keeps the value; subclasses handle reference fields.
 */
public class BaseConvert {
    private final IDataEntityProperty type;
    private final Object source;
    private FormatConverter context;

    public BaseConvert(IDataEntityProperty type, Object source) {
        this.type = type;
        this.source = source;
    }

    /** The field. */
    public IDataEntityProperty getType() {
        return type;
    }

    /** The value as the row gave it. */
    public Object getSource() {
        return source;
    }

    /** The row's converter: the form and the errors gathered. */
    public FormatConverter getContext() {
        return context;
    }

    void setContext(FormatConverter context) {
        this.context = context;
    }

    /** The converted value. */
    Object Convert() {
        return source;
    }
}
