/*
 * Singleton builder that writes filter conditions as expression text for formula evaluation.
 * getFilterByClass moves the compare type's processor class name from the default processor
 * package into the formula processor package, then calls that class's process method through
 * reflection. getFilterByValue writes the expression itself. Attachment size or type fields become
 * helper-function calls. IN and NI on combo or ref-bill fields become containsAll or
 * notAllContains. Decimal fields are written unquoted, and every other value is single-quoted with
 * embedded quotes doubled. checkFilter does nothing, so this builder adds no validation step.
 */
package kd.bos.nocode.restapi.filter.impl;

import com.google.common.base.Splitter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;

import org.apache.commons.lang3.StringUtils;

public class FormulaFilterBuilder extends AbstractFilterBuilder {

    private static final Log LOG = LogFactory.getLog(FormulaFilterBuilder.class);
    /**
     * This prefix is replaced by TARGET_PROCESSOR in processor class names, sending the call to
     * the formula variant of the same processor.
     */
    private static final String DEFAULT_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.processor";
    private static final String TARGET_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.formula.processor";
    private static final String PROCESS = "process";
    /**
     * Eager singleton: the constructor is private, so getInstance is the only way to obtain the
     * builder.
     */
    private static final FormulaFilterBuilder INSTANCE = new FormulaFilterBuilder();

    public static FormulaFilterBuilder getInstance() {
        return INSTANCE;
    }

    private FormulaFilterBuilder() {
    }

    @Override
    protected void checkFilter(String entityNumber, String filter) {

    }

    @Override
    public String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            // For example, a class named "kd.bos.nocode.ext.metadata.entity.filter.processor.X"
            // becomes "kd.bos.nocode.ext.metadata.entity.filter.formula.processor.X". A name
            // without the prefix is left unchanged.
            className = className.replace(DEFAULT_PROCESSOR, TARGET_PROCESSOR);
            Class<?> cls = Class.forName(className);
            // The processor needs a public process(String, FilterField, CompareType, List) method
            // and a no-arg constructor; a new instance is created for every call.
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

    }

    @Override
    public String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(filterField.getFieldProp(), valueList);

        // The size test comes before the type test, so a field whose name contains both words
        // takes the size branch. The output looks like (attachmentFieldSizeFunc(f, "<mapped
        // operator>", "10")), and the value text is not escaped here.
        if (filterField.getSrcFieldProp() instanceof NoCodeAttachmentProp &&
                filterField.getFieldProp().getName().contains("size")) {
            return String.format("(%s)", "attachmentFieldSizeFunc(" + fieldName + ", \""
                    + FilterVisitor.operators.get(compareType.getOperate()) + "\""
                    + ", \"" + valueStr + "\")");
        } else if (filterField.getSrcFieldProp() instanceof NoCodeAttachmentProp &&
                filterField.getFieldProp().getName().contains("type")) {
            return String.format("(%s)", "attachmentFieldTypeFunc(" + fieldName + ", \""
                    + FilterVisitor.operators.get(compareType.getOperate()) + "\""
                    + ", \"" + valueStr + "\")");
        }

        String originOperate = compareType.getOperate();
        // IN and NI on combo or ref-bill properties are handled before the decimal and generic
        // branches, so those fields never get an SQL-style IN list.
        if ("IN".equals(originOperate) &&
                (filterField.getFieldProp() instanceof INoCodeComboProp
                        || filterField.getFieldProp() instanceof INoCodeRefBillProp)) {
            return parseInMultiContents(fieldName, valueList, filterField.getFieldProp());
        } else if ("NI".equals(originOperate) &&
                (filterField.getFieldProp() instanceof INoCodeComboProp
                        || filterField.getFieldProp() instanceof INoCodeRefBillProp)) {
            return parseNotInMultiContents(fieldName, valueList, filterField.getFieldProp());
        }

        boolean isNumber = filterField.getFieldProp() instanceof DecimalProp;
        String operate = FilterVisitor.operators.get(compareType.getOperate());
        // Decimal values are inlined without quotes; a blank value compares the field with null,
        // for example (f = null) with whatever operator the mapping gives.
        if (isNumber) {
            if (StringUtils.isBlank(valueStr)) {
                return String.format("(%s %s null)", fieldName, operate);
            }
            return String.format("(%s %s (%s))", fieldName, operate, valueStr);
        }

        // IN and NI on any other field type become a quoted, parenthesized value list.
        if (Arrays.asList("IN", "NI").contains(compareType.getOperate())) {
            return getFilterForBelong(fieldName, operate, valueStr);
        }
        // With a blank value, EQ becomes an OR of null, '' and ' ', so any of the three matches.
        // Every other operator joins the same three tests with AND, so the field must differ from
        // all of them.
        if (StringUtils.isBlank(valueStr)) {
            if (Objects.equals("EQ", compareType.getOperate())) {
                return String.format("(%s %s null OR %s %s '' OR %s %s ' ')", fieldName, operate, fieldName, operate, fieldName, operate);
            }
            return String.format("(%s %s null AND %s %s '' AND %s %s ' ')", fieldName, operate, fieldName, operate, fieldName, operate);
        }
        // Single quotes are doubled so the value stays one literal: O'Neil becomes ('O''Neil').
        return String.format("(%s %s ('%s'))", fieldName, operate, valueStr.replace("'", "''"));
    }

    private String parseInMultiContents(String fieldName, List<FilterValue> valueList, IDataEntityProperty fieldProp) {

        String valueStr = FilterBuilderUtils.valueList2String(fieldProp, valueList);
        // Splitting on commas and joining again with "," and no prefix or suffix rebuilds the same
        // text. "a,b" therefore yields containsAll("a,b", f), with the values neither quoted nor
        // escaped.
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "", "");
        for (String value : values) {
            sj.add(String.format("%s", value));
        }
        return String.format("containsAll(\"%s\", %s)", sj, fieldName);
    }

    private String parseNotInMultiContents(String fieldName, List<FilterValue> valueList, IDataEntityProperty fieldProp) {

        // Mirrors parseInMultiContents but emits notAllContains, for example notAllContains("a,b",
        // f).
        String valueStr = FilterBuilderUtils.valueList2String(fieldProp, valueList);
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "", "");
        for (String value : values) {
            sj.add(String.format("%s", value));
        }
        return String.format("notAllContains(\"%s\", %s)", sj, fieldName);
    }

    private String getFilterForBelong(String fieldName, String operate, String valueStr) {
        // Each comma-separated piece is quoted and has its quotes doubled, without trimming.
        // Values a,b with operator OP give (f OP ('a','b')), and " b" keeps its leading space.
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "(", ")");
        for (String value : values) {
            sj.add(String.format("'%s'", value.replace("'", "''")));
        }
        return String.format("(%s %s %s)", fieldName, operate, sj);
    }
}
