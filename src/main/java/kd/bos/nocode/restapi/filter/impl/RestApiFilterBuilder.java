/*
 * Singleton builder for REST API filter strings. checkFilter validates the finished filter by
 * parsing it for the entity with FilterUtil.getQFilters. getFilterByClass invokes the processor
 * class named by the compare type exactly as given. getFilterByValue writes the compare type's raw
 * operator code followed by a single-quoted value.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.util.FilterUtil;

public class RestApiFilterBuilder extends AbstractFilterBuilder {

    private static final Log LOG = LogFactory.getLog(RestApiFilterBuilder.class);

    private static final RestApiFilterBuilder INSTANCE = new RestApiFilterBuilder();

    public static RestApiFilterBuilder getInstance() {
        return INSTANCE;
    }

    private RestApiFilterBuilder() {
    }

    @Override
    protected void checkFilter(String entityNumber, String filter) {
        // The parsed filters are not used; the call is made only for its effect while parsing.
        FilterUtil.getQFilters(entityNumber, filter);
    }

    @Override
    public String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            // Unlike the formula and workflow builders, the processor class name is not rewritten
            // to another package.
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod("process", String.class, FilterField.class, CompareType.class, List.class);
            // A new processor instance is created for every call; any reflection or processing
            // failure is logged at debug level and rethrown as a KDBizException.
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

    }

    @Override
    public String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(filterField.getFieldProp(), valueList);
        // An empty value produces text with nothing after the operator, such as "(f EQ )".
        if (StringUtils.isEmpty(valueStr)) {
            return String.format("(%s %s )", fieldName, compareType.getOperate());
        }
        // The operator code goes into the text as is, not through FilterVisitor.operators, and
        // single quotes in the value are doubled.
        return String.format("(%s %s '%s')", fieldName, compareType.getOperate(), valueStr.replace("'", "''"));
    }
}
