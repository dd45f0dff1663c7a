/*
 * Turns a list of filter rows into one filter expression string, rendering each row as a condition
 * and joining the conditions with AND. The entity-aware buildFilter looks each row's field up
 * among the entity's direct filter fields, falling back to a property search. It then sends each
 * row to getFilterByValue, or, when the compare type names a processor class, to getFilterByClass.
 * Subclasses supply those two methods plus checkFilter, which sees the joined result. The overload
 * without an entity number skips metadata and uses the field-type variants, which build the string
 * themselves or reflectively call a workflow processor; failures surface as KDBizException.
 */
package kd.bos.nocode.restapi.filter;

import com.google.common.base.Joiner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.orm.util.CollectionUtils;

public abstract class AbstractFilterBuilder implements FilterBuilder {

    private final static Log LOG = LogFactory.getLog(AbstractFilterBuilder.class);

    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_TYPE = "fieldType";
    public static final String COMPARE_TYPE = "compareType";
    public static final String VALUE = "value";
    public static final String FIELD_VALUE = "fieldValue";
    //虚拟字段处理，挂载到上级组织上的parent字段
    public static final String STRUTURE_VIEWPARENT_NAME = "structure.viewparent.name";

    /**
     * An empty row list returns an empty string before any metadata is loaded. A row is dropped,
     * not failed, when its field cannot be resolved or its condition renders blank, so the result
     * can hold fewer conditions than rows, and checkFilter can receive an empty string when every
     * row is dropped.
     */
    @Override
    public String buildFilter(List<FilterItem> filterRows, String entityNumber) {
        try {
            if (CollectionUtils.isEmpty(filterRows)) {
                return "";
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

            // 增加对虚拟字段的处理
            handleVirtualField(dataEntityType, filterRows);

            // handleVirtualField has already renamed the caller's own FilterItem objects, so a
            // bos_adminorg row named parent is looked up under structure.viewparent.name, which
            // getFilterFields adds to this list.
            List<FilterField> filterFields = getFilterFields(dataEntityType);
            // Keyed by full field name; two filter fields sharing a full name make toMap throw
            // IllegalStateException, which the catch below rethrows as a KDBizException.
            Map<String, FilterField> fieldNameMap = filterFields.stream()
                    .collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));

            List<String> filters = new ArrayList<>(filterRows.size());
            for (FilterItem filterItem : filterRows) {
                // 字段名
                String fieldName = filterItem.getFieldName();
                String fieldType = filterItem.getFieldType();

                FilterField filterField = fieldNameMap.get(fieldName);
                if (Objects.isNull(filterField)) {
                    // 可能是流程变量,或者子单据字段
                    IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
                    if( fieldProp==null ){
                        continue;
                    }
                    if (fieldProp instanceof IFieldHandle) {
                        filterField = ((IFieldHandle) fieldProp).createFilterField(dataEntityType, fieldName);
                    }
                    if (Objects.isNull(filterField)) {
                        continue;
                    }
                }
                // 获取操作符对象
                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                // The class name decides the route in getFilter: blank means generic value
                // rendering, otherwise a dedicated processor class.
                String className = compareType.getClassName();
                // 条件的值
                List<FilterValue> filterValues = filterItem.getValue();
                String filter = getFilter(fieldName, fieldType, compareType, filterField, className, filterValues);
                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            // 过滤条件之间都是AND连接
            String filter = String.join(" AND ", filters);
            // Runs on the joined string, e.g. rows rendering A and B give "A AND B" here; any
            // exception it throws is wrapped by the catch below.
            checkFilter(entityNumber, filter);
            return filter;
        } catch (Exception e) {
            // Logged at debug with the rows serialized to JSON; the thrown KDBizException carries
            // the localized prefix plus the cause's message, not the cause itself.
            LOG.debug("构建filter串失败：{}，filterRows={}", e.getMessage(), SerializationUtils.toJsonString(filterRows), e);
            throw new KDBizException(ResManager.loadKDString("构建filter串失败，请检查参数是否正确：","AbstractFilterBuilder_1", "bos-nocode-service", new Object[0]) + e.getMessage());
        }
    }

    /**
     * Mutates the passed rows in place, and only for the bos_adminorg entity: each row whose field
     * name is parent, in any letter case, is renamed to STRUTURE_VIEWPARENT_NAME.
     */
    private void handleVirtualField(MainEntityType dataEntityType, List<FilterItem> filterRows) {
        String name = dataEntityType.getName();
        if("bos_adminorg".equalsIgnoreCase(name)){
            filterRows.stream().filter(e->"parent".equalsIgnoreCase(e.getFieldName()))
                    .forEach(e->e.setFieldName(STRUTURE_VIEWPARENT_NAME));
        }
    }

    /**
     * 获取过滤条件字段信息
     *
     * @param dataEntityType 元数据
     * @return 过滤字段信息
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType) {
        // 获取所有子字段
        List<FilterField> filterFieldList = new ArrayList<>(32);
        // Fields are read from ListConfigUtils by entity name; the cast holds for the
        // MainEntityType that buildFilter passes in.
        MainEntityType mainType = (MainEntityType) dataEntityType;
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(dataEntityType.getName());
        for (IDataEntityProperty fieldProp : fields.values()) {
            // 获取过滤条件字段
            if (fieldProp instanceof IFieldHandle) {
                IDataEntityType parentType = fieldProp.getParent();
                // 过滤掉 子单据字段
                if (parentType instanceof EntryType) {
                    continue;
                }
                List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);
                // One field handle may yield several filter fields; those with an empty property
                // alias are dropped before merging.
                list.removeIf(FilterField::isFieldPropAliasEmpty);
                filterFieldList.addAll(list);
            }
        }
        // Adds the synthetic parent field last, so bos_adminorg rows renamed by handleVirtualField
        // find a match.
        handleOrgParentField(dataEntityType, filterFieldList);
        return filterFieldList;
    }

    private void handleOrgParentField(IDataEntityType dataEntityType, List<FilterField> filterFieldList) {
        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg")) {
            // Its full field name is set to the same virtual name because the lookup map in
            // buildFilter is keyed by full field name.
            FilterField filterField = new FilterField(new LocaleString(ResManager.loadKDString("上级组织","AbstractFilterBuilder_0", "bos-nocode-service", new Object[0])), STRUTURE_VIEWPARENT_NAME, "", "", 0);
            filterField.setFullFieldName(STRUTURE_VIEWPARENT_NAME);
            filterFieldList.add(filterField);
        }
    }

    /**
     * Chooses between generic and class-based rendering; a result that is empty, or that
     * StringUtil.isNotEmptyBrackets rejects, becomes an empty string, which buildFilter then
     * drops.
     */
    private String getFilter(String fieldName, String fieldType, CompareType compareType, FilterField filterField, String className, List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        // 当对应的className(即实现类)不存在时，走通用的条件过滤实现方法
        if (StringUtils.isBlank(className)) {

            // With no values only EQ, NQ and NC still produce a condition; any other operator with
            // an empty value list is skipped. The class-based branch has no such check and
            // receives the empty list.
            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                // 过滤掉值为空
                return "";
            }
            // 通用条件
            String filter = getFilterByValue(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && StringUtil.isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = getFilterByClass(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && StringUtil.isNotEmptyBrackets(filter)) {
                return filter;
            }
        }
        return "";
    }

    /**
     * 不同接口需要实现不同的逻辑
     * @param entityNumber
     * @param filter
     */
    protected abstract void checkFilter(String entityNumber, String filter);

    /**
     * Subclass hook for compare types that name a processor class; it receives the FilterField
     * resolved from entity metadata.
     */
    public abstract String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);

    /**
     * Subclass hook for compare types without a processor class, given the resolved FilterField.
     */
    public abstract String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);


    /**
     * Metadata-free variant: field names and types are used as the rows give them, with no field
     * resolution, no virtual-field renaming and no checkFilter call. An empty list yields an empty
     * string.
     */
    public String buildFilter(List<FilterItem> filterRows) {
        try {
            List<String> filters = new ArrayList<>(16);
            for (FilterItem filterItem : filterRows) {
                // 字段名
                String fieldName = filterItem.getFieldName();
                // 字段类型
                String fieldType = filterItem.getFieldType();
                // 获取操作符对象
                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                String className = compareType.getClassName();
                // 条件的值
                List<FilterValue> filterValues = filterItem.getValue();
                String filter = getFilter(fieldName, fieldType, compareType, className, filterValues);
                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            // 过滤条件之间都是AND连接
            return String.join(" AND ", filters);
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("构建filter串失败，请检查参数是否正确：","AbstractFilterBuilder_1", "bos-nocode-service", new Object[0]) + e.getMessage());
        }
    }

    /**
     * Same routing and skip rules as the field-aware getFilter, but dispatches to the concrete
     * field-type overloads defined in this class.
     */
    private String getFilter(String fieldName, String fieldType, CompareType compareType, String className, List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        // 当对应的className(即实现类)不存在时，走通用的条件过滤实现方法
        if (StringUtils.isBlank(className)) {

            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            // 非空判断、非相等操作，值为空,跳过此过滤条件
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                return "";
            }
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


    /**
     * 表达式格式为：tempfilter="(合同编号 = ('HT20230431020'))"
     * 子查询的filter格式为：containsAll(合同ID, sub)，sub=('1583107800640144384', '1583107800640144384')
     * 父查询的filter格式为：containsAll(合同ID, par)，par=('1575693687909921792')
     *
     * @param fieldName
     * @param fieldType
     * @param compareType
     * @param valueList
     * @return
     */
    public String getFilterByValue(String fieldName, String fieldType, CompareType compareType, List<FilterValue> valueList) {
        // Each value is converted by getFilterValue and the raw results are joined with commas, so
        // values 1 and 2 give valueStr 1,2 before any quoting.
        List<Object> targetList = valueList.stream()
                .map(v -> getFilterValue(fieldType, v))
                .collect(Collectors.toList());
        String valueStr = Joiner.on(",").join(targetList);
        // Because && binds tighter than ||, a reference-bill type is quoted only when the joined
        // value does not match WfConsts.varModelPattern. With no field type, quoting depends only
        // on whether the first value is a String, and an empty list means no quotes.
        boolean isNeedQuote = fieldType == null ?
                !targetList.isEmpty() && targetList.get(0) instanceof String
                        : "text".equals(fieldType)
                        || "date".equals(fieldType)
                        || "combo".equals(fieldType)
                        || fieldType.startsWith("combo-")
                        || NcEntityTypeUtil.isRefBill(fieldType) && !WfConsts.varModelPattern.matcher(valueStr).matches();
        if (isNeedQuote) {
            // Reference-bill and combo values are quoted as one literal, so a and b become 'a,b';
            // other quoted types quote each value, giving 'a','b'. Embedded single quotes are
            // doubled, e.g. O'Neil becomes 'O''Neil'.
            if (NcEntityTypeUtil.isRefBill(fieldType) || "combo".equals(fieldType)) {
                valueStr = "'" + valueStr.replace("'", "''") + "'";
            } else {
                valueStr = targetList.stream()
                        .map(e -> "'" + String.valueOf(e).replace("'", "''") + "'")
                        .collect(Collectors.joining(","));
            }
            // When values are quoted, a field name matching WfConsts.varProcPattern is quoted as
            // well.
            if (WfConsts.varProcPattern.matcher(fieldName).matches()) {
                fieldName = "'" + fieldName + "'";
            }
        }
        // Operator text comes from FilterVisitor.operators by the compare type's operate code; IN
        // and NI bypass it below.
        String operate = FilterVisitor.operators.get(compareType.getOperate());
        if(StringUtils.isEmpty(valueStr)){
            // 自定义模型如果取值为空，此处设置为空字符串作为一个变量传递进filter，否则filter中会出现原匹配串，导致om解析错误
            // e.g. filter = "(数字_15 = ('${个人_17_id}'))" 如果${个人_17_ID}为空，filter依然为"(数字_15 = ('${个人_17_id}'))"，此处传''，正常解析“(数字_15 = (0))”
            valueStr="''";
        }
        // 流程相关的处理
        if (WfFieldTypeUtils.isRefBill(fieldType)) {
            // Workflow reference-bill types pass both field name and value string through
            // WfUtils.appendId; for primary-key types the value is quoted if not already and then
            // passed through appendId.
            fieldName = WfUtils.appendId(fieldName);
            valueStr = WfUtils.appendId(valueStr);
        } else if (WfFieldTypeUtils.isPk(fieldType)) {
            // id类型需要特殊处理,详见CompareConstant对应的话术.
            // "key.id" as 'id' #{id} the case , cannot add quotes, e.g. $varJson_id
            // otherwise send right value as 'f7a499bb-a680-4ef8-a321-4e016f859bae'
            if (WfConsts.varProcPattern.matcher(fieldName).matches()) {
                fieldName = "'" + fieldName + "'";
            }
            valueStr = WfUtils.wrapQuoteIfNotExist(valueStr);
            valueStr = WfUtils.appendId(valueStr);
        }
        // IN and NI put the values first and the field second, e.g. values 'a','b' on field f give
        // containsAll('a','b', f); any other operator yields (f op ('a','b')).
        if ("IN".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("containsAll(%s, %s)", valueStr, fieldName);
        }
        // 单个不包含和多个不包含时，一个字段对应多个value，一个只需要包含一个value就不满足条件
        if ("NI".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("notAllContains(%s, %s)", valueStr, fieldName);
        }
        return String.format("(%s %s (%s))", fieldName, operate, valueStr);
    }

    /**
     * Only combo values are changed: a non-blank string that does not match varProcPattern goes
     * through URLCodecUtils.decode, while blanks and variable references are kept as sent. A combo
     * value must be a String for the cast.
     */
    private Object getFilterValue(String fieldType, FilterValue v) {
        Object fieldValue = v.getFieldValue();
        if ("combo".equals(fieldType)) {
            String comboValue = (String) fieldValue;
            if (StringUtils.isNotBlank(comboValue) && !WfConsts.varProcPattern.matcher(comboValue).matches()) {
                fieldValue = URLCodecUtils.decode(comboValue);
            }
        }
        return fieldValue;
    }

    /**
     * 不同业务场景,需要的通用filter处理逻辑不同
     * @param fieldName
     * @param wfFieldType
     * @param compareType
     * @param valueList
     * @return
     */
    public String getFilterByClass(String fieldName, String wfFieldType, CompareType compareType, List<FilterValue> valueList) {
        // Swaps the default processor package for the workflow one, so a class under
        // ...filter.processor is loaded from ...filter.wf.processor; names outside that package
        // stay as they are. The wf field type is set on the compareType object before the
        // processor runs.
        String defaultProcessor = "kd.bos.nocode.ext.metadata.entity.filter.processor";
        String targetProcessor = "kd.bos.nocode.ext.metadata.entity.filter.wf.processor";
        try {
            compareType.setWfFieldType(wfFieldType);
            String className = compareType.getClassName();
            // 通过不同业务场景替换处理类
            className = className.replace(defaultProcessor, targetProcessor);
            Class<?> cls = Class.forName(className);
            // Looks up a public process(String, FilterField, CompareType, List) method by the
            // PROCESS name. It creates a new instance with the no-arg constructor on every call
            // and passes null for the FilterField, since this path has no entity metadata.
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, null, compareType, valueList);
        } catch (Exception e) {
            // Any reflection or processor failure becomes a KDBizException with the original
            // message; inside buildFilter(List) it is wrapped once more with the localized prefix.
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }
}
