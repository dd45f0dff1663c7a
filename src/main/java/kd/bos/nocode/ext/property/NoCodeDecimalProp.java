package kd.bos.nocode.ext.property;

import java.math.BigDecimal;

import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;
import kd.bos.nocode.metadata.IDecimalFormatSupport;

/**
 * A no-code number field.
 */
@PropInfo(name = "数字")
public class NoCodeDecimalProp extends DecimalProp implements NoCodeProp, IDecimalFormatSupport {

    /** The number as plain text without trailing zeros; other values as they are. */
    @Override
    public Object getFormattedValue(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
    }
}
