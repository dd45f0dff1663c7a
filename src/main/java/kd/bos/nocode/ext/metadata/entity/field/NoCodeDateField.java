package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;

/**
 * A date field of the no-code designer; the format type tells a date from a date and time.
 */
public class NoCodeDateField extends Field<NoCodeDateTimeProp> {

    public String getFormatType() {
        return getText("FormatType");
    }

    public void setFormatType(String formatType) {
        put("FormatType", formatType);
    }

    @Override
    protected NoCodeDateTimeProp createDynamicProperty() {
        return new NoCodeDateTimeProp();
    }

    @Override
    protected void setupDynamicProperty(NoCodeDateTimeProp prop) {
        prop.setFormatType(getFormatType());
    }
}
