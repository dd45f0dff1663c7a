/*
 * The shared flow that turns one comparison into a QFilter. parse maps the operator code and
 * strips quotes. It turns blank values into null or not-null tests, then offers the case to the
 * preParse hook that subclasses override. If the hook returns null, defaultParse converts the
 * value through FilterValueConvertHelper. Negative operators there also match rows whose field is
 * null.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPropParserStrategy implements PropParserStrategy {

    static final String EQ = "EQ";
    static final String NQ = "NQ";
    static final String NC = "NC";
    static final String CS = "CS";
    static final String IN = "IN";
    static final String NI = "NI";
    static final String LQ = "LQ";
    static final String BQ = "BQ";
    static final String LT = "LT";
    static final String BT = "BT";
    static final String ID = "id";

    @Override
    public QFilter parse(IDataEntityProperty property, String field, String op, String value) {
        // Upper-casing lets eq and EQ map alike; an unknown code yields null here.
        String qcp = FilterVisitor.operators.get(op.toUpperCase());
        value = FilterVisitor.replaceQuotes(value);

        // Example: op EQ with value '' strips to an empty string, so the result is a null test
        // rather than a comparison with an empty value.
        if (StringUtils.isBlank(value) && (EQ.equalsIgnoreCase(op) || CS.equalsIgnoreCase(op) || IN.equalsIgnoreCase(op))) {
            return buildNull(field, property);
        }

        if (StringUtils.isBlank(value) && (NQ.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op))) {
            return buildNotNull(field, property);
        }

        // A non-null filter from the hook wins; null hands the case to defaultParse.
        QFilter filter = preParse(property, field, qcp, op, value);
        if (Objects.nonNull(filter)) return filter;

        return defaultParse(property, field, qcp, op, value);
    }

    private QFilter defaultParse(IDataEntityProperty property, String field, String qcp, String op, String value) {

        Object convertResult;
        // For IN and NI the value becomes a list with each item converted on its own, which
        // QFilter uses for in and not in.
        if (isContainOp(op)) {
            String[] itemValues = getItemValues(value);
            convertResult = Arrays.stream(itemValues).map(e -> FilterValueConvertHelper.getConvertResult(property, e)).collect(Collectors.toList());
        } else {
            convertResult = FilterValueConvertHelper.getConvertResult(property, value);
        }

        QFilter filter = new QFilter(field, qcp, convertResult);

        // NQ, NI, NC, LT and LQ also keep rows where the field or any path prefix is null, since a
        // comparison does not match a null value.
        if (isNegativeOp(op)) return filter.or(FilterVisitor.buildNull(field));

        return filter;
    }

    protected boolean isNegativeOp(String op) {
        return NQ.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op)
                || LT.equalsIgnoreCase(op) || LQ.equalsIgnoreCase(op);
    }

    protected boolean isContainOp(String op) {
        return IN.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op);
    }

    /**
     * Strips every outer bracket pair, then splits on commas: ((1,2)) gives 1 and 2. Items keep
     * any spaces and quotes, so in (1, 2) the second item keeps its leading space.
     */
    protected String[] getItemValues(String value) {
        while (value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.split(",");
    }

    /**
     * The default hook; a subclass returns a filter to take over, or null to fall back to
     * defaultParse.
     */
    protected QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        return null;
    }


    /**
     * Attachment and numeric fields get a null test along the path; other fields use
     * QFilter.emptyOrNotExists.
     */
    protected QFilter buildNull(String field, IDataEntityProperty property) {
        if ("bd_attachment".equalsIgnoreCase(property.getParent().getName())) {
            return FilterVisitor.buildNull(field);
        }
        if (isNumberPropertyType(property)) {
            return FilterVisitor.buildNull(field);
        }
        return QFilter.emptyOrNotExists(field);
    }

    /**
     * Mirrors buildNull: not-null tests along the path for attachment and numeric fields, and an
     * exists test along the path for the rest.
     */
    protected QFilter buildNotNull(String field, IDataEntityProperty property) {
        if ("bd_attachment".equalsIgnoreCase(property.getParent().getName())) {
            return FilterVisitor.buildNotNull(field);
        }
        if (isNumberPropertyType(property)) {
            return FilterVisitor.buildNotNull(field);
        }
        return FilterVisitor.buildExists(field);
    }

    /**
     * Primitive classes are not subclasses of Number, so int, byte, short, long and double are
     * listed by hand. Every boxed type and BigDecimal is also caught by the isAssignableFrom test,
     * but a primitive float matches neither.
     */
    private boolean isNumberPropertyType(IDataEntityProperty type) {
        Class<?> cls = type.getPropertyType();
        return (Objects.equals(int.class, cls) || Objects.equals(Integer.class, cls) || Objects.equals(byte.class, cls)
                || Objects.equals(Byte.class, cls) || Objects.equals(short.class, cls) || Objects.equals(Short.class, cls)
                || Objects.equals(long.class, cls) || Objects.equals(Long.class, cls) || Objects.equals(BigDecimal.class, cls)
                || Objects.equals(Number.class, cls) || Objects.equals(double.class, cls) || Objects.equals(Double.class, cls))
                || (Number.class.isAssignableFrom(cls));
    }


}
