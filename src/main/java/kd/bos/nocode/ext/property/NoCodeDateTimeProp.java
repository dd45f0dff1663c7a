package kd.bos.nocode.ext.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.ext.constant.DateFormatEnum;
import kd.bos.nocode.ext.property.annotations.PropInfo;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * A no-code date field; its format type says whether it holds a date or a date and time.
 */
@PropInfo(name = "日期")
public class NoCodeDateTimeProp extends DateTimeProp implements NoCodeProp, IDateFormatSupport {
    private String formatType;

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    /** A date field's values show their day, others their date and time. */
    @Override
    public DateFormat getDateFormat() {
        boolean date = DateFormatEnum.DATE.getCode().equals(formatType);
        return date ? new SimpleDateFormat(DateFormatEnum.DATE.getPattern()) : super.getDateFormat();
    }
}
