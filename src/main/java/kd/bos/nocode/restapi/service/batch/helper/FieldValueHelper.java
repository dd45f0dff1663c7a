package kd.bos.nocode.restapi.service.batch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Reads the values of a batch edit as values of its field.
 */
public final class FieldValueHelper {

    private FieldValueHelper() {
    }

    /**
     * The field's values, blank ones left out: numbers as BigDecimal, dates as Date, the options of a
     * multi-select one each ("A,B" gives A and B), others as text.
     *
     * @throws RestApiException when a value does not fit the field
     */
    public static List<Object> getConvertedFieldValues(PendingField field) {
        IDataEntityProperty property = field.getProperty();
        List<Object> values = new ArrayList<>();
        for (PendingFieldValue value : field.getValue()) {
            Object raw = value.getFieldValue();
            String text = raw == null ? "" : raw.toString().trim();
            if (text.isEmpty()) {
                continue;
            }
            try {
                if (property instanceof DecimalProp) {
                    values.add(new BigDecimal(text));
                } else if (property instanceof DateTimeProp) {
                    values.add(raw instanceof Number ? new Date(((Number) raw).longValue()) : DateTimeUtils.loopParse(text));
                } else if (property instanceof MulComboProp) {
                    for (String option : text.split(",")) {
                        if (!option.trim().isEmpty() && !values.contains(option.trim())) {
                            values.add(option.trim());
                        }
                    }
                } else {
                    values.add(raw.toString());
                }
            } catch (IllegalArgumentException | java.text.ParseException e) {
                throw new RestApiException(ResManager.loadKDString("字段[%1$s]的值[%2$s]无效", "FieldValueHelper_0",
                        "bos-nocode-service", property.getDisplayName(), text));
            }
        }
        return values;
    }
}
