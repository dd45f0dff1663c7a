/*
 * Computes a field's default value from a JSON default-value setting: a fixed value, a formula
 * evaluated against the current row, or a query-form rule that loads records from another form and
 * copies their fields into target fields. getValue stores the model, row entity, field property
 * and row index in instance fields, and dealWithFormula and dealWithQueryForm read them, so those
 * fields must be set before either helper runs. For query forms, getQueryFormRecord first rewrites
 * "${model.…}" placeholders in the filter rows to current model values, then builds QFilters,
 * loads the records and maps source fields to target fields. Because per-call state lives in
 * fields, overlapping calls on one instance would overwrite each other's state.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.internalapi.FilterValueService;
import kd.bos.nocode.metadata.IDecimalFormatSupport;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormulaFilterUtils;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The instance fields hold per-call state: getValue sets all four, and getQueryFormRecord resets
 * model.
 */
public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {
    protected IDataModel model;
    protected DynamicObject dataEntity;
    protected DynamicProperty fieldProp;
    private static final String FIELD_NAME = "fieldName";
    private static final String FBASEDATAID = "fbasedataid";
    private static final Log logger = LogFactory.getLog(NoCodeDefValueCalculatorServiceImpl.class);
    /**
     * Package-private row index, passed to the formula parameter so expressions run against the
     * right entry row.
     */
    int rowIndex;

    /**
     * Reads defVal as a JSON map keyed by "valueType". 0 returns "value" as is, 1 evaluates
     * "value" as a formula, 2 runs the query-form rule for this field, and any other type returns
     * defVal unchanged. For example, {"valueType":0,"value":"abc"} yields "abc", while a null
     * defVal yields null.
     */
    public Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getValue")) {
            // These must be assigned before the branches below, because dealWithFormula and
            // dealWithQueryForm read them rather than taking parameters.
            this.model = model;
            this.dataEntity = dataEntity;
            this.fieldProp = property;
            this.rowIndex = rowIndex;
            if (defVal == null) {
                return null;
            } else {
                Map<String, Object> valMap = null;
                try {
                    // A defVal that is not JSON is treated as a plain literal default and returned
                    // unchanged by the catch.
                    valMap = SerializationUtils.fromJsonString(defVal.toString(), Map.class);
                } catch (Exception e) {
                    return defVal;
                }

                if (!valMap.containsKey("valueType")) {
                    return defVal;
                } else {
                    span.addLocaleTag("valMap", valMap);
                    // valueType must deserialize as an Integer for this cast.
                    int valueType = (Integer)valMap.get("valueType");
                    if (valueType == 0) {
                        return valMap.get("value");
                    } else {
                        String expression;
                        if (valueType == 1) {
                            expression = (String)valMap.get("value");
                            if (StringUtils.isBlank(expression)) {
                                return defVal;
                            } else {
                                // The stored expression is converted to its runtime form before
                                // evaluation; a blank formula falls back to defVal.
                                String result = NcEntityTypeUtil.getRuntimeExpression(expression);
                                return this.dealWithFormula(result);
                            }
                        } else {
                            return valueType == 2 ? this.dealWithQueryForm() : defVal;
                        }
                    }
                }
            }
        }
    }

    /**
     * Both overloads hand filter-string building to FormulaFilterUtils, with or without the form
     * id.
     */
    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows, String formId) {
        return FormulaFilterUtils.buildFilter(filterRows, formId);
    }

    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows) {
        return FormulaFilterUtils.buildFilter(filterRows);
    }

    /**
     * Public entry with no event source, so every placeholder is read from the model's current
     * values.
     */
    public void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model) {
        this.parseExpression(filterInfos, model, null);
    }

    /**
     * Uses the model field, which is why getQueryFormRecord assigns this.model before calling this
     * overload.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos, RaiseEventSource arg) {
        this.parseExpression(filterInfos, model, arg);
    }

    /**
     * Mutates filterInfos in place: each row's "value" is replaced by the list from getValueList,
     * and each String fieldValue containing "${model" is replaced by the real value. For example,
     * "${model.customer.name}" becomes "customer.name" after stripping, and the first segment
     * "customer" is used to read the property and the value.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos, IDataModel dataModel, RaiseEventSource arg) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
            span.addLocaleTag("filterInfos", filterInfos);
            for (Map<String, Object> map : filterInfos) {
                Object value = map.get("value");
                String compareTypeId = (String) map.get("compareType");
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);

                boolean isDateRangeCompare = DataRangeCompareUtil.isDateRangeCompare(map);
                map.put("value", valueList);
                for (Map<String, Object> obj : valueList) {
                    Object valueObj = obj.get("fieldValue");
                    if (valueObj instanceof String) {
                        String fieldValue = (String) valueObj;
                        if (fieldValue.indexOf("${model") != -1) {
                            fieldValue = fieldValue.replace("${model.", "");
                            fieldValue = fieldValue.replace("}", "");
                            String firstFieldName = fieldValue.split("\\.")[0];
                            IDataEntityProperty property = dataModel.getProperty(firstFieldName);
                            Object realValue = null;
                            // With an event source whose first entity is a ChangeData, the changed
                            // field takes the event's new value instead of the model's value; all
                            // other fields still come from the model.
                            if (arg == null) {
                                realValue = dataModel.getValue(firstFieldName);
                            } else {
                                if (!arg.getDataEntities().isEmpty() && arg.getDataEntities().get(0) instanceof ChangeData) {
                                    ChangeData data = (ChangeData) arg.getDataEntities().get(0);
                                    if (firstFieldName.equals(arg.getProperty().getName())) {
                                        realValue = data.getNewValue();
                                    } else {
                                        realValue = dataModel.getValue(firstFieldName);
                                    }
                                } else {
                                    realValue = dataModel.getValue(firstFieldName);
                                }
                            }
                            // Attachment sub-properties and picture properties take their value
                            // from FilterValueService, using the full dotted path and the compare
                            // type; decimal properties are formatted instead.
                            if (FilterValueService.create().isAttachmentSubProp(dataModel.getDataEntityType(), fieldValue)){
                                realValue = FilterValueService.create().getAttachmentPropValue(dataModel, fieldValue, compareTypeId);
                            }  else if (FilterValueService.create().isPictureProp(dataModel.getDataEntityType(), fieldValue)){
                                realValue = FilterValueService.create().getImagePropValue(dataModel, fieldValue, compareTypeId);
                            } else if (property instanceof IDecimalFormatSupport){
                                realValue = ((IDecimalFormatSupport) property).getFormattedValue(realValue);
                            }
                            // Every resolved value goes through getOriginalValue; date-range
                            // comparisons then may substitute a default from the row's value list.
                            realValue = NcEntityTypeUtil.getOriginalValue(property, realValue);
                            if (isDateRangeCompare) {
                                realValue = DataRangeCompareUtil.getFieldValueWithDefault(valueList, obj, realValue);
                            }
                            obj.put("fieldValue", realValue);
                        }
                    }
                }
            }
        } catch(Exception e){
            // Any failure is reported through a new trace span tagged with the filter rows.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
                span.addLocaleTag("filterInfos", filterInfos);
                span.throwException(e);
            }
        }
    }

    /**
     * expression is JSON whose "value" holds filterInfos, relationFormId, result
     * (sourceField/targetField pairs), sortInfos and an optional top. The result maps target field
     * keys to values from the first loaded record, or to joined primary keys for "currentRecord".
     * A blank expression or an unknown form gives an empty map, and no matching record gives null.
     */
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model) {
        // 返回结果
        Map<String, Object> resultMap = new LinkedHashMap<>(16);
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
            // Must be set before parseExpression, whose two-argument overload reads this.model.
            this.model = model;
            if (StringUtils.isBlank(expression)) {
                return new HashMap<>();
            }
            // 解析配置文件
            Map<String, Object> valMap = SerializationUtils.fromJsonString(expression, Map.class);
            Map<String, Object> configs = (Map<String, Object>)valMap.get("value");
            // 1 获取过滤条件
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>)configs.get("filterInfos");
            // 先解析过滤条件
            this.parseExpression(filterInfos, arg);
            span.addLocaleTag("filterInfos", filterInfos);
            // 2 根据配置，动态拼接查询字段
            String formId = (String)configs.get("relationFormId");
            // The configured form id is normalized to the real bill entity number before the
            // existence check, filtering and loading.
            formId = NcEntityTypeUtil.getRealBillEntityNumber(formId);
            if (!NcEntityTypeUtil.isFormExist(formId)) {
                return new HashMap<>();
            } else {
                // 根据过滤条件配置生成过滤条件对象
                QFilter[] qFilters = getFilters(filterInfos, formId);
                List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
                StringBuilder selectField = new StringBuilder("id,");
                Map<String, Set<String>> fieldMapping = new LinkedHashMap<>(result.size());
                List<String> refBillFieldKeys = new ArrayList<>(result.size());
                for (Map<String, Object> map : result) {
                    String sourceField = (String)map.get("sourceField");
                    String targetField = (String)map.get("targetField");
                    // A dotted target such as "entryentity.amount" keeps only its second segment,
                    // "amount".
                    if (StringUtils.isNotBlank(targetField) && targetField.indexOf(".") != -1) {
                        targetField = targetField.split("\\.")[1];
                    }
                    // 这里的子表字段是字段key,这里需要判断下，是否是零码的
                    Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                    if (tuple.item1) {
                        if (!refBillFieldKeys.contains(tuple.item2)) {
                            selectField.append(tuple.item2).append(",");
                            refBillFieldKeys.add(tuple.item2);
                        }
                    } else {
                        selectField.append(sourceField).append(",");
                    }
                    // One source field may feed several target fields, so targets are gathered
                    // into a set per source.
                    Set<String> targetFields = new HashSet<>();
                    if (fieldMapping.containsKey(sourceField)) {
                        targetFields = fieldMapping.get(sourceField);
                    }
                    targetFields.add(targetField);
                    fieldMapping.put(sourceField, targetFields);
                }
                span.addTag("selectField", selectField.toString());
                // Drops the trailing comma; the builder always has at least the one after "id".
                selectField = new StringBuilder(selectField.substring(0, selectField.length() - 1));
                // 3 根据排序字段配置拼接orderby
                List<Map<String, Object>> sortInfos = (List<Map<String, Object>>)configs.get("sortInfos");
                String orderBy = "";
                // Only entries with both "number" and "isAsc" count, and isAsc must be a Boolean.
                // For example, number "createtime" with isAsc false adds "createtime desc". With
                // none valid, the order is "id desc".
                for (Map<String, Object> map : sortInfos) {
                    if (StringUtils.isNotBlank(map.get("number")) && StringUtils.isNotBlank(map.get("isAsc"))) {
                        String sortType = (Boolean)map.get("isAsc") ? "asc" : "desc";
                        orderBy = orderBy + map.get("number") + " " + sortType + ",";
                    }
                }
                if (StringUtils.isBlank(orderBy)) {
                    orderBy = "id desc";
                } else {
                    orderBy = orderBy.substring(0, orderBy.length() - 1);
                }
                // 4、设置条数
                String top = (String)configs.getOrDefault("top", "1");
                int t = Integer.parseInt(top);
                DynamicObject[] cols = BusinessDataServiceHelper.load(formId, selectField.toString(), qFilters, orderBy, t);
                span.addTag("cols.size()", cols.length + "");
                // An empty load returns null rather than an empty map; dealWithQueryForm handles
                // this case.
                if (cols.length == 0) {
                    return null;
                } else {
                    span.addLocaleTag("recordMap", cols);
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
                    for (Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()) {
                        String sourceField = entry.getKey();
                        Set<String> targetFields = entry.getValue();
                        Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                        // Multi-reference source "ref.field…": fields[0] is the reference field on
                        // the loaded form, and fields[1] is a field of the referenced form. Only
                        // the first loaded record, cols[0], is used.
                        if (tuple.item1) {
                            //这个是零码的引用字段
                            String[] fields = sourceField.split("\\.");
                            INoCodeRefBillProp refBillProp = (INoCodeRefBillProp)mainEntityType.getProperty(fields[0]);
                            if (refBillProp instanceof NoCodeMulRefBillProp) {
                                // The reference value is its stored id text, and a blank value
                                // skips this source. Only the first referenced object loaded from
                                // those ids is used.
                                Object sPks = cols[0].get(fields[0]);
                                if (!StringUtils.isNotBlank(sPks)) {
                                    continue;
                                }
                                DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(), fields[1]);
                                if (refDynObjs.length == 0) {
                                    continue;
                                }
                                DynamicObject refDynObj = refDynObjs[0];
                                for (String targetField : targetFields) {
                                    // Attachment sources take the shape
                                    // "ref.att.fbasedataid.prop": the attachments are sorted, and
                                    // fields[3] is read from the first one's base data. An empty
                                    // collection sets the target to null here, whereas the
                                    // single-reference branch below leaves it unset.
                                    if (sourceField.indexOf("fbasedataid") != -1) {
                                        DynamicObjectCollection attObjs = refDynObj.getDynamicObjectCollection(fields[1]);
                                        if (attObjs.isEmpty()) {
                                            resultMap.put(targetField, null);
                                            continue;
                                        }
                                        List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                        DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                        resultMap.put(targetField, obj.get(fields[3]));
                                    } else {
                                        resultMap.put(targetField, NoCodeProp.getDisplayValue(refDynObj, fields[1], model.getProperty(targetField)));
                                    }
                                }
                            } else if (refBillProp instanceof RefBillProp) {
                                // Single-reference source: the referenced object is read directly
                                // from the loaded record, and a null reference leaves all its
                                // targets unset.
                                DynamicObject refBill = (DynamicObject) cols[0].get(fields[0]);
                                for (String targetField : targetFields) {
                                    if (refBill == null) {
                                        continue;
                                    }
                                    if (sourceField.indexOf("fbasedataid") != -1) {
                                        DynamicObjectCollection attObjs = refBill.getDynamicObjectCollection(fields[1]);
                                        if (attObjs.isEmpty()) {
                                            continue;
                                        }
                                        List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                        DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                        resultMap.put(targetField, obj.get(fields[3]));
                                    } else {
                                        resultMap.put(targetField, NoCodeProp.getDisplayValue(refBill, fields[1], model.getProperty(targetField)));
                                    }
                                }
                            }
                            continue;
                        }
                        // "currentRecord" maps the loaded records themselves. A multi-reference
                        // target on this form gets all primary keys comma-joined (for example,
                        // "101,102"), and a single-reference target on this form gets the first
                        // key. A reference-table target gets all keys with no form check.
                        if ("currentRecord".equals(sourceField)) {
                            for (String targetField : targetFields) {
                                IDataEntityProperty p = model.getProperty(targetField);
                                if (p instanceof NoCodeMulRefBillProp) {
                                    if (((NoCodeMulRefBillProp)p).getBillEntityId().equals(formId)) {
                                        List<String> collect = Arrays.<DynamicObject>stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                        resultMap.put(targetField, String.join(",", collect));
                                    }
                                } else if (p instanceof NoCodeRefBillProp) {
                                    if (((NoCodeRefBillProp)p).getBillEntityId().equals(formId)) {
                                        resultMap.put(targetField, cols[0].getPkValue());
                                    }
                                } else if (p instanceof NoCodeRefBillTableProp) {
                                    List<String> collect = Arrays.<DynamicObject>stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                    resultMap.put(targetField, String.join(",", collect));
                                }
                            }
                            continue;
                        }
                        for (String targetField : targetFields) {
                            IDataEntityProperty sourceProp = mainEntityType.getProperty(sourceField);
                            IDataEntityProperty targetProp = model.getProperty(targetField);
                            // When both sides are no-code reference fields, the raw "_id" value is
                            // copied so the target keeps the reference id rather than a display
                            // value.
                            if (targetProp instanceof NoCodeRefBillProp && sourceProp instanceof NoCodeRefBillProp) {
                                resultMap.put(targetField, cols[0].get(sourceField + "_id"));
                                continue;
                            }
                            // A three-part attachment path "att.fbasedataid.prop" reads from the
                            // loaded record, and a four-part path "ref.att.fbasedataid.prop" goes
                            // through the referenced object first. Other lengths are skipped, and
                            // every case uses the first attachment after sorting.
                            if (sourceField.indexOf("fbasedataid") != -1) {
                                String[] fields = sourceField.split("\\.");
                                if (fields.length == 3) {
                                    DynamicObjectCollection attObjs = cols[0].getDynamicObjectCollection(fields[0]);
                                    if (attObjs.isEmpty()) {
                                        continue;
                                    }
                                    List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                    DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                    resultMap.put(targetField, NoCodeProp.getDisplayValue(obj, fields[2], model.getProperty(targetField)));
                                } else if (fields.length == 4) {
                                    DynamicObject dobj = cols[0].getDynamicObject(fields[0]);
                                    if (dobj == null) {
                                        continue;
                                    }
                                    DynamicObjectCollection attObjs = dobj.getDynamicObjectCollection(fields[1]);
                                    if (attObjs.isEmpty()) {
                                        continue;
                                    }
                                    List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                    DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                    resultMap.put(targetField, NoCodeProp.getDisplayValue(obj, fields[3], model.getProperty(targetField)));
                                }
                                continue;
                            }
                            // Plain fields are converted to the display form expected by the
                            // target property.
                            resultMap.put(targetField, NoCodeProp.getDisplayValue(cols[0], sourceField, model.getProperty(targetField)));
                        }
                    }
                    return resultMap;
                }
            }
        } catch(Exception e){
            // The failure is reported with the expression tagged; if the span does not rethrow,
            // the possibly partly filled resultMap is returned below.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
                span.addLocaleTag("expression", expression);
                span.throwException(e);
            }
        }
        return resultMap;
    }

    /**
     * Expects filterInfos already resolved by parseExpression; builds a filter string for formId
     * and converts it to QFilters, logging the string at debug level.
     */
    public QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId) {
        String filters = ListFilterConfigUtils.buildFilter(filterInfos, formId);
        logger.debug("filterStr: {}", filters);
        return FilterUtil.getQFilters(formId, filters);
    }

    /**
     * Returns (true, first segment) only when the key is dotted and its first segment is a
     * NoCodeMulRefBillProp on formId; otherwise it returns (false, null). For example,
     * "orders.amount" on a multi-reference "orders" yields (true, "orders").
     */
    private Tuple<Boolean, String> isNoCodeRefBillField(String fieldKey, String formId) {
        if (fieldKey.contains(".")) {
            String[] fields = fieldKey.split("\\.");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType, fields[0]);
            if (prop instanceof NoCodeMulRefBillProp) {
                return Tuple.create(true, fields[0]);
            }
        }
        return Tuple.create(false, null);
    }

    /**
     * Evaluates the formula against a row model over the current data model, with the active row
     * and row index set by getValue.
     */
    private Object dealWithFormula(String expression) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithFormula")) {
            RowDataModel rowModel = new RowDataModel(this.model.getDataEntityType().getName(), this.model);
            ExpressionParameter parameter = new ExpressionParameter(expression, rowModel);
            parameter.setActiveRow(dataEntity);
            parameter.setRowIndex(this.rowIndex);
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter);
            span.addTag("expression", expression);
            span.addTag("val", val == null ? null : val.toString());
            span.addLocaleTag("dataEntity", dataEntity);
            return val;
        }
    }

    /**
     * Finds a rule of type "1" for this field's parent entity whose affected-field keys contain
     * this field's name, runs it as a query form and returns the value mapped to this field. A
     * missing rule gives a null expression, then an empty map, then null.
     */
    private Object dealWithQueryForm() {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithQueryForm")) {
            //根据规则去找配置信息
            QFilter[] qfilters = new QFilter[]{new QFilter("formid", "=", this.fieldProp.getParent().getName()),
                    QFilter.like("affectfldkeys", this.fieldProp.getName()), new QFilter("ruletype", "=", "1")};
            span.addLocaleTag("qfilters", qfilters);
            String expression = this.getDependencyRules(qfilters);
            span.addTag("expression", expression);
            Map<String, Object> resultMap = this.getQueryFormRecord(expression, null, model);
            if (resultMap == null) {
                return null;
            } else {
                return resultMap.get(this.fieldProp.getName());
            }
        }
    }

    /**
     * Returns the expression of the first matching rule row, or null if none matches.
     */
    private String getDependencyRules(QFilter[] filters) {
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", "expression", filters);
        return collection.isEmpty() ? null : collection.iterator().next().getString("expression");
    }
}
