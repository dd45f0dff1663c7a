/*
 * Handles date-time fields. A value that DateTimeUtils.isLongDate accepts is compared as one
 * instant. Any other value becomes a range from the start of its day to the end time that
 * DateTimeUtils.getMaxLocalDateTime derives from the value.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;

public class DateTimePropParserStrategy extends AbstractPropParserStrategy {

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {

        // An IN / NI list is left to defaultParse, which converts each item. Any other value that
        // cannot be converted throws here.
        if (isContainOp(op)) return null;
        // The helper returns an Object, which must be a Date for this property or the cast fails.
        Date date = (Date) FilterValueConvertHelper.getConvertResult(property, value);

        if (DateTimeUtils.isLongDate(value)) {
            QFilter filter = new QFilter(field, qcp, date);
            if (NQ.equalsIgnoreCase(op)) {
                filter.or(QFilter.isNull(field));
            }
            return filter;
        }

        // startDate is midnight of the parsed day and endDate the upper bound derived from the
        // value, so the operators below test against that whole range.
        LocalDate localDate = DateUtil.toLocalDate(date);
        LocalDateTime endDateTime = DateTimeUtils.getMaxLocalDateTime(date, value);
        LocalDateTime startDateTime = localDate.atStartOfDay();
        Date startDate = DateUtil.toDate(startDateTime);
        Date endDate = DateUtil.toDate(endDateTime);

        if (EQ.equalsIgnoreCase(op)) {
            return new QFilter(field, ">=", startDate).and(new QFilter(field, "<=", endDate));
        } else if (NQ.equalsIgnoreCase(op)) {
            // Matches a value outside the range on either side, or a null value.
            return new QFilter(field, "<", startDate).or(new QFilter(field, ">", endDate)).or(QFilter.isNull(field));
        } else if (LQ.equalsIgnoreCase(op)) {
            // LQ and BT compare with the end and BQ and LT with the start, so the whole range
            // counts as equal: both LT and BT leave out every instant inside it.
            return new QFilter(field, "<=", endDate);
        } else if (BQ.equalsIgnoreCase(op)) {
            return new QFilter(field, ">=", startDate);
        } else if (LT.equalsIgnoreCase(op)) {
            return new QFilter(field, "<", startDate);
        } else if (BT.equalsIgnoreCase(op)) {
            return new QFilter(field, ">", endDate);
        }
        // Other operators, such as CS, fall through to defaultParse.
        return null;
    }
}
