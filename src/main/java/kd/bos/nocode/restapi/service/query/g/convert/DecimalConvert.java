/*
 * Converts a filter value to BigDecimal after removing commas, so 1,234.50 becomes 1234.50. Text
 * that is not a number makes the constructor throw NumberFormatException.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

class DecimalConvert extends BaseConvert {

    DecimalConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        String val = String.valueOf(getValue());
        val = val.replace(",", "");
        return new BigDecimal(val);
    }
}
