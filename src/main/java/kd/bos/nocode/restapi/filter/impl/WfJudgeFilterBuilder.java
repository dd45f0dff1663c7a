/*
 * Builds workflow judgement condition strings from FilterItems and joins the non-blank ones with "
 * AND ". Each item's compare type is looked up by id in NoCodeFilterMetadata. A blank processor
 * class name sends the item to getFilterByValue, which writes the text itself. Otherwise the
 * processor is taken from the workflow v2 processor package and called through reflection. In the
 * value path the field name is treated as a literal operand: it is quoted, parsed as a date or
 * normalized as a number, just like the right-hand value.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.filter.FilterBuilder;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.utils.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WfJudgeFilterBuilder implements FilterBuilder {

    private static final Log logger = LogFactory.getLog(WfJudgeFilterBuilder.class);
    private static final WfJudgeFilterBuilder INSTANCE = new WfJudgeFilterBuilder();

    /**
     * Upper limit on a number's length after dots are removed; longer numbers are treated as
     * invalid and become null.
     */
    private static final int DECIMAL_MAX_VALID_COUNT = 38;
    private static final String SINGLE_FILTER_DELIMITER = " AND ";

    public static WfJudgeFilterBuilder getInstance() {
        return INSTANCE;
    }

    @Override
    public String buildFilter(List<FilterItem> filterRows, String entityNumber) {
        // Only the overload without an entity number is supported here.
        throw new UnsupportedOperationException();
    }

    @Override
    public String buildFilter(List<FilterItem> filterRows) {
        // Items that yield blank text are dropped before joining, so an empty list gives "". Any
        // exception from any item aborts the whole build and is rethrown with a localized prefix
        // plus the original message.
        try {
            return filterRows.stream()
                    .map(this::buildSingleFilter)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining(SINGLE_FILTER_DELIMITER));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("构建filter串失败，请检查参数是否正确：",
                    "WfJudgeFilterBuilder_0", "bos-nocode-service", new Object[0]) + e.getMessage());
        }
    }

    private String buildSingleFilter(FilterItem filterItem) {
        String fieldName = filterItem.getFieldName();
        String fieldType = filterItem.getFieldType();
        CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
        String className = compareType.getClassName();
        List<FilterValue> filterValues = filterItem.getValue();
        return getFilter(fieldName, fieldType, compareType, className, filterValues);
    }

    /**
     * A result is kept only if it is non-empty and passes StringUtil.isNotEmptyBrackets; otherwise
     * "" is returned, and buildFilter discards it.
     */
    private String getFilter(String fieldName, String fieldType, CompareType compareType, String className, List<FilterValue> valueList) {
        if (StringUtils.isBlank(className)) {
            String filter = getFilterByValue(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && StringUtil.isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = getFilterByClass(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && StringUtil.isNotEmptyBrackets(filter)) {
                return filter;
            }
        }
        return "";
    }


    public String getFilterByValue(String fieldName, String fieldType, CompareType compareType, List<FilterValue> valueList) {
        String operate = FilterVisitor.operators.get(compareType.getOperate());
        // The workflow field type derived from the raw type and compare type decides how the
        // values are turned into text.
        String wfFieldType = WfFieldTypeUtils.getWfFieldType(fieldType, compareType);
        String valueStr = FilterBuilderUtils.valueList2String(wfFieldType, valueList);

        // IN and NI are matched case-insensitively and checked before the field type. Both the
        // joined values and the field name are single-quoted without escaping.
        if ("IN".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("containsAll('%s', '%s')", valueStr, fieldName);
        } else if ("NI".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("notAllContains('%s', '%s')", valueStr, fieldName);
        } else if ("number".equals(fieldType)) {
            return handleNumberCompareExpression(fieldName, operate, valueStr);
        } else if ("date".equals(fieldType)) {
            return handleDateCompareExpression(fieldName, operate, valueStr);
        }
        return String.format("('%s' %s '%s')", fieldName, operate, valueStr);
    }

    private static String handleDateCompareExpression(String fieldName, String operate, String valueStr) {
        // Unparsable dates silently become empty strings. The fixed-width yyyyMMddHHmmss digits
        // make string comparison order follow time order.
        Date leftDate = DateTimeUtils.loopParseSilent(fieldName);
        Date rightDate = DateTimeUtils.loopParseSilent(valueStr);
        String leftDateTime = "";
        String rightDateTime = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        if (leftDate != null) {
            leftDateTime = sdf.format(leftDate);
        }
        if (rightDate != null) {
            rightDateTime = sdf.format(rightDate);
        }
        return String.format("('%s' %s '%s')", leftDateTime, operate, rightDateTime);
    }

    private String handleNumberCompareExpression(String fieldName, String operate, @NotNull String valueStr) {
        // Invalid numbers come back as null, which String.format writes as "null". For example,
        // "1,234" compared with "abc" gives (1234.0 <op> null).
        fieldName = getValidNumber(fieldName);
        valueStr = getValidNumber(valueStr);
        return String.format("(%s %s %s)", fieldName, operate, valueStr);
    }

    /**
     * 不规范的数字描述返回 null
     */
    @Nullable
    private String getValidNumber(@Nullable String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // Thousands separators are removed, so "1,234" becomes "1234".
        number = number.replace(",", "");
        if (countValidDigital(number) > DECIMAL_MAX_VALID_COUNT) {
            return null;
        }
        // Integers get ".0" appended before parsing, so "1234" becomes "1234.0". An exponent form
        // such as "1e5" then becomes "1e5.0", which BigDecimal rejects, so it returns null.
        if (!number.contains(".")) {
            number += ".0";
        }
        try {
            return new BigDecimal(number).toPlainString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return 有效数字位数
     */
    private int countValidDigital(String valueStr) {
        // Counts every character except dots, including any sign: "-12.5" counts 4.
        return valueStr.replace(".", "").length();
    }

    /**
     * getFilter passes the raw field type into the wfFieldType parameter. It is stored on the
     * compare type before the processor class name is read. The class name is then moved from the
     * default processor package to the wf v2 package, and null is passed for the FilterField
     * argument.
     */
    public String getFilterByClass(String fieldName, String wfFieldType, CompareType compareType, List<FilterValue> valueList) {
        String defaultProcessor = "kd.bos.nocode.ext.metadata.entity.filter.processor";
        String targetProcessor = "kd.bos.nocode.ext.metadata.entity.filter.wf.processor.v2";
        try {
            compareType.setWfFieldType(wfFieldType);
            String className = compareType.getClassName();
            className = className.replace(defaultProcessor, targetProcessor);
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod("process", String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, null, compareType, valueList);
        } catch (Exception e) {
            // Reflection or processing failures are logged at debug level and rethrown as
            // KDBizException; buildFilter then wraps them again with its own prefix.
            logger.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }
}
