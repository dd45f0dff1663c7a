package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * A no-code date field; its format type says whether it holds a date or a date and time.
 */
public class NoCodeDateTimeProp extends DateTimeProp implements NoCodeProp, IDateFormatSupport {
    private String formatType;

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
}
