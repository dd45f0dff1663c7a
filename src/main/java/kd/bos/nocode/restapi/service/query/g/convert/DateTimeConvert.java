/*
 * Converts a filter value string to a Date for a date-time field. It throws KDException naming the
 * field and the raw value when no parse succeeds.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.utils.DateTimeUtils;

class DateTimeConvert extends BaseConvert {

    DateTimeConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        String value = (String) getValue();
        DataConvertResult convertResult = new DataConvertResult();
        // A value that contains a quote is first tried with its first and last characters removed,
        // and the raw value is then tried too. dataParse sets date only on success and never
        // resets success, so the result keeps the last parse that worked.
        if (value.contains("'")) {
            dataParse(value.substring(1, value.length() - 1), convertResult);
        }
        dataParse(value, convertResult);
        if (!convertResult.success) {
            throw new KDException(
                new ErrorCode("DateTimeConvertException",
                    String.format("field:%s value:%s convert fail", getName(), getValue())),
                new Object[]{convertResult.ex});
        }
        return convertResult.date;
    }
    public static void dataParse(String strDate,DataConvertResult convertResult) {
        try {
            convertResult.date = DateTimeUtils.loopParse(strDate);
            convertResult.success = Boolean.TRUE;
        } catch (Exception e) {
           convertResult.ex = e;
        }
    }

    /**
     * Holds the outcome across dataParse calls; ex keeps the exception of the latest failure.
     */
    static class DataConvertResult {

        boolean success = false;
        Date date = null;
        Exception ex;
    }


}
