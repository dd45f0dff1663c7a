/*
 * Applies batch field-value changes to records of a no-code entity, loading each record once and
 * reusing it for both validation and processing. init loads the records by primary key with only
 * the requested fields plus id, lock status and, when the entity defines it, the bill-number
 * field, and stores them in id2DynObj. validate and doProcess both read that map, so init must run
 * before either. validate gathers per-record errors and drops each failed id before the next
 * check, while checkFields throws and fails the whole batch on a bad field. doProcess writes every
 * pending field through a FieldUpdater and saves the changed records in one "save" operation,
 * turning its failures into ErrorInfo entries.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FieldValueUpdateBatchProcessor extends AbstractListDataBatchProcessor {
    private final static String ID = "id";
    /**
     * Pending field changes, applied in list order to every record in doProcess.
     */
    private final List<PendingField> fields;
    /**
     * Filled by init; a requested id whose record was not loaded has no entry, which checkIdList
     * relies on to report missing records.
     */
    private Map<Object, DynamicObject> id2DynObj; // id => dynamicObject
    /**
     * Sent to the save operation as the "ignoreAssociation" option; stays false when the
     * one-argument constructor is used.
     */
    private boolean ignoreAssociation = false;

    public FieldValueUpdateBatchProcessor(List<PendingField> fields) {
        this.fields = fields;
    }

    public FieldValueUpdateBatchProcessor(List<PendingField> fields, boolean ignoreAssociation) {
        this.fields = fields;
        this.ignoreAssociation = ignoreAssociation;
    }

    @Override
    protected void init(String appId, String entityNumber, List<Object> idList) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String selectProperties = getSelectProperties(dataEntityType, fields);
        // The key name comes from the entity metadata, so the filter matches whatever the entity's
        // primary key property is called.
        QFilter idListFilter = new QFilter(dataEntityType.getPrimaryKey().getName(), "in", idList);
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(entityNumber, selectProperties, idListFilter.toArray());
        // Keys are the loaded pk values, so later lookups by id only hit when the caller's ids are
        // equal objects of the same type as these values.
        this.id2DynObj = Arrays.stream(dynObjs).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    @Override
    protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
        // Copied so the removeIf calls below never change the caller's list.
        List<Object> validateIds = Lists.newArrayList(idList.iterator());
        List<ErrorInfo> errorInfos = new ArrayList<>(validateIds.size());
        // 1、校验字段是否可以批量处理
        checkFields();

        // 2、根据传过来的ID比对单据是否都存在
        List<ErrorInfo> idErrorInfos = checkIdList(validateIds);
        // Ids that failed a step are removed before the next step, so each failing id is reported
        // by the first check it fails; e.g. ids [1,2,3] with 2 missing leaves only 1 and 3 for the
        // permission check.
        if (CollectionUtils.isNotEmpty(idErrorInfos)) {
            List<Object> errorIds = idErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(idErrorInfos);
        }

        // 3、校验有没有编辑权限
        List<ErrorInfo> notEditPermErrorInfos = checkEditPerm(entityNumber, validateIds);
        if (CollectionUtils.isNotEmpty(notEditPermErrorInfos)) {
            List<Object> errorIds = notEditPermErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(notEditPermErrorInfos);
        }

        // 4、校验修改的字段值是否为空
        List<ErrorInfo> fieldRequiredErrorInfos = checkFieldRequired(validateIds);
        if (CollectionUtils.isNotEmpty(fieldRequiredErrorInfos)) {
            List<Object> errorIds = fieldRequiredErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(fieldRequiredErrorInfos);
        }

        //5 校验流程锁定状态
        List<ErrorInfo> lockStatusErrorInfos = checkLockStatus(validateIds);
        if (CollectionUtils.isNotEmpty(lockStatusErrorInfos)) {
            List<Object> errorIds = lockStatusErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(lockStatusErrorInfos);
        }

        return errorInfos;
    }

    /**
     * Makes one permission call per remaining id and reports each id that lacks edit permission.
     */
    private List<ErrorInfo> checkEditPerm(String entityNumber, List<Object> validateIds) {
        List<ErrorInfo> errorInfos = Lists.newArrayList();
        for (Object validateId : validateIds) {
            if (!NoCodePermHelper.checkDataEditPermInNoCode(entityNumber, validateId)) {
                errorInfos.add(new ErrorInfo(validateId, ResManager.loadKDString("没有编辑权限，不可编辑", "FieldValueUpdateBatchProcessor_0", "bos-nocode-service", new Object[0])));
            }
        }
        return errorInfos;
    }

    @Override
    protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
        // Only loaded records whose pk is in idList are processed; ids with no loaded record are
        // skipped here.
        DynamicObject[] dynObjs = getToProcessDynObjs(idList);
        for (DynamicObject dynObj : dynObjs) {
            for (PendingField field : fields) {
                IDataEntityProperty property = field.getProperty();
                // The updater is chosen from the property type, so each field kind applies its own
                // update mode to the record.
                FieldUpdater fieldUpdater = FieldUpdaterFactory.getFieldUpdater(property);
                fieldUpdater.execute(dynObj, field);
            }
        }
        // All records go through one save call, so one operation result covers the whole batch.
        OperationResult operationResult = doUpdateDynObjs(appId, entityNumber, dynObjs, ignoreAssociation);
        List<ErrorInfo> errorInfos = buildErrorInfo(operationResult);
        // If the save failed but gave no per-record validation errors, every record gets the
        // operation's overall message; e.g. three records and a failure with no validate errors
        // yield three entries with the same text.
        if (errorInfos.isEmpty() && !(operationResult.isSuccess() && operationResult.getValidateResult().isSuccess())) {
            for (DynamicObject dynObj : dynObjs) {
                errorInfos.add(new ErrorInfo(dynObj.getPkValue(), operationResult.getMessage()));
            }
        }
        return errorInfos;
    }

    private DynamicObject[] getToProcessDynObjs(List<Object> idList) {
        Collection<DynamicObject> values = id2DynObj.values();
        // Runs a linear contains on idList for each loaded record.
        return values.stream().filter(e -> idList.contains(e.getPkValue())).toArray(DynamicObject[]::new);
    }

    /**
     * Throws at the first unusable field, so a bad field stops validation for every record instead
     * of producing per-record errors.
     */
    private void checkFields() {
        for (PendingField field : fields) {
            IDataEntityProperty property = field.getProperty();
            if (Objects.isNull(property)) {
                throw new RestApiException(ResManager.loadKDString("参数异常，字段[%s]属性为空", "FieldValueUpdateBatchProcessor_1", "bos-nocode-service", new Object[]{field.getField()}));
            }
            if (notSupportBatchEdit(property)) {
                throw new RestApiException(ResManager.loadKDString("字段[%s]不支持批量编辑", "FieldValueUpdateBatchProcessor_2", "bos-nocode-service", new Object[]{property.getDisplayName()}));
            }
            // The add mode is accepted only for multi-select combo and multi-reference fields; any
            // other field with add mode is rejected.
            if (notSupportUseAddMode(property, field.getUpdateMode())) {
                throw new RestApiException(ResManager.loadKDString("字段[%s]不支持该更新模式", "FieldValueUpdateBatchProcessor_3", "bos-nocode-service", new Object[]{property.getDisplayName()}));
            }
        }
    }

    /**
     * In update mode the new value is the same for every record, so an empty value on a required
     * field fails all remaining ids; in replace mode the check depends on each record's current
     * value.
     */
    private List<ErrorInfo> checkFieldRequired(List<Object> validateIds) {
        List<ErrorInfo> allFieldErrorInfos = Lists.newArrayList();
        for (PendingField field : fields) {
            if (field.getUpdateMode() == FieldUpdateModeEnum.update && isRequiredField(field) && isEmptyValue(field)) {
                allFieldErrorInfos.addAll(buildErrorInfo(field.getProperty().getDisplayName().toString(), validateIds));
            } else if (field.getUpdateMode() == FieldUpdateModeEnum.replace && isRequiredField(field)) {// 替换
                allFieldErrorInfos.addAll(buildReplaceErrorInfo(field.getProperty().getDisplayName().toString(), validateIds, field));
            }
        }
        return allFieldErrorInfos;
    }

    /**
     * A record is reported only when its current string value equals the search text and the
     * replacement is empty; e.g. search "A" with replacement "" fails a record holding "A" but not
     * one holding "B". An empty value list or empty search produces no errors.
     */
    private List<? extends ErrorInfo> buildReplaceErrorInfo(String fieldName, List<Object> validateIds, PendingField field) {
        List<PendingFieldValue> value = field.getValue();
        if (CollectionUtils.isEmpty(value)) {
            return new ArrayList<>(0);
        }
        PendingFieldValue pendingFieldValue = value.get(0);
        String search = pendingFieldValue.getSearch();
        String fieldValue = (String) pendingFieldValue.getFieldValue();
        if (StringUtils.isEmpty(search)) {
            return new ArrayList<>(0);
        }
        // get(id) finds a record here because ids with no loaded record were already removed by
        // checkIdList.
        return validateIds.stream()
                .filter(id -> search.equals(id2DynObj.get(id).getString(field.getField())) && StringUtils.isEmpty(fieldValue))
                .map(id -> new ErrorInfo(id, ResManager.loadKDString("“%s”不能为空", "FieldValueUpdateBatchProcessor_4", "bos-nocode-service", new Object[]{fieldName})))
                .collect(Collectors.toList());
    }

    /**
     * Gives every id the same "cannot be empty" message for the given field.
     */
    private List<ErrorInfo> buildErrorInfo(String fieldName, List<Object> validateIds) {
        return validateIds.stream()
                .map(id -> new ErrorInfo(id, ResManager.loadKDString("“%s”不能为空", "FieldValueUpdateBatchProcessor_4", "bos-nocode-service", new Object[]{fieldName})))
                .collect(Collectors.toList());
    }

    /**
     * Nulls are dropped before joining, so [null, null] joins to "" and counts as empty, while
     * [null, 0] joins to "0" and does not.
     */
    private boolean isEmptyValue(PendingField field) {
        List<Object> fieldValues = FieldValueHelper.getConvertedFieldValues(field);
        String valueStr = fieldValues.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
        return StringUtils.isEmpty(valueStr);
    }

    /**
     * A field counts as required when its FieldRequired custom property is "2" or "3"; any other
     * value, a missing value, or a property that is not a DynamicProperty counts as not required.
     */
    private boolean isRequiredField(PendingField field) {
        IDataEntityProperty property = field.getProperty();
        boolean required = false;
        if (property instanceof DynamicProperty) {
            String fieldRequired = (String) ((DynamicProperty) property).getCustomProperty("FieldRequired");
            required = Objects.equals("2", fieldRequired) || Objects.equals("3", fieldRequired);
            // For a reference field with a ref table key, the requirement is also read from that key's
            // property on the parent entity.
            if (!required && property instanceof INoCodeRefBillProp && StringUtils.isNotEmpty(((INoCodeRefBillProp) property).getRefTableKey())) {
                DynamicProperty p = (DynamicProperty) ((MainEntityType) property.getParent()).findProperty(((INoCodeRefBillProp) property).getRefTableKey());
                fieldRequired = (String) p.getCustomProperty("FieldRequired");
                required = Objects.equals("2", fieldRequired) || Objects.equals("3", fieldRequired);
            }
        }
        return required;
    }

    private boolean notSupportUseAddMode(IDataEntityProperty property, FieldUpdateModeEnum updateMode) {
        return !supportAddMode(property) && updateMode == FieldUpdateModeEnum.add;
    }

    private boolean supportAddMode(IDataEntityProperty property) {
        return property instanceof NoCodeMulComboProp || property instanceof NoCodeMulRefBillProp;
    }


    private boolean notSupportBatchEdit(IDataEntityProperty property) {
        return !supportBatchEdit(property);
    }

    /**
     * Only text, decimal, combo, date-time and no-code reference properties pass; any other type
     * makes checkFields throw.
     */
    private boolean supportBatchEdit(IDataEntityProperty property) {
        return property instanceof TextProp
                || property instanceof DecimalProp
                || property instanceof ComboProp
                || property instanceof DateTimeProp
                || property instanceof INoCodeRefBillProp;
    }

    /**
     * When the map holds as many records as ids were passed, no id is reported. Otherwise the
     * requested ids go into a set, so an id passed twice is reported only once.
     */
    private List<ErrorInfo> checkIdList(List<Object> idList) {
        if (id2DynObj.size() == idList.size()) {
            return new ArrayList<>();
        }
        Set<Object> existIdList = id2DynObj.keySet();
        Set<Object> notExistIdList = Sets.newHashSet(idList);
        notExistIdList.removeAll(existIdList);
        return notExistIdList.stream()
                .map(id -> new ErrorInfo(id, ResManager.loadKDString("可能已经被删除", "FieldValueUpdateBatchProcessor_5", "bos-nocode-service", new Object[0])))
                .collect(Collectors.toList());
    }

    /**
     * 流程锁定状态
     */
    private List<ErrorInfo> checkLockStatus(List<Object> idList) {
        // A record counts as locked only if it was loaded with the lock status property and that
        // value equals the LOCKED code; records without the property are let through.
        return idList.stream().filter(id -> {
            final DynamicObject dynObj = id2DynObj.get(id);
            return Objects.nonNull(dynObj)
                    && dynObj.containsProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY)
                    && Objects.equals(dynObj.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode());
        }).map(id -> new ErrorInfo(id, ResManager.loadKDString("流程锁定中，不可编辑", "FieldValueUpdateBatchProcessor_6", "bos-nocode-service", new Object[0]))).collect(Collectors.toList());
    }

    /**
     * Option values are passed as strings; only ignoreAssociation and the app id come from the
     * caller, and the other options are fixed for every batch.
     */
    private static OperationResult doUpdateDynObjs(String appId, String entityNumber, DynamicObject[] dynObjs, boolean ignoreAssociation) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("autogeneratebillno", String.valueOf(false));
        option.setVariableValue("currbizappid", appId);
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(false));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", Boolean.TRUE.toString());
        option.setVariableValue("ignoreAssociation", String.valueOf(ignoreAssociation));
        return NoCodeOperationServiceHelper.executeOperate("save", entityNumber, dynObjs, option);
    }

    /**
     * A set merges duplicate field names, so the joined select list has no fixed order.
     */
    private String getSelectProperties(MainEntityType dataEntityType, List<PendingField> fields) {
        Set<String> fieldSet = fields.stream().map(PendingField::getField).collect(Collectors.toSet());
        fieldSet.add(ID);
        fieldSet.add(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        // The bill-number field is selected only when the entity defines it, so entities without
        // it never get an unknown field name in the select list.
        if (Objects.nonNull(dataEntityType.getProperty("nocodebillnofield"))) {
            fieldSet.add("nocodebillnofield");
        }
        return String.join(",", fieldSet);
    }

    /**
     * Returns an empty list both on success and when a failure carries no validation errors,
     * leaving doProcess to add the generic message. Otherwise there is one entry per
     * OperateErrorInfo, so a record with several errors appears several times.
     */
    private List<ErrorInfo> buildErrorInfo(OperationResult operationResult) {
        List<ErrorInfo> resultList = Lists.newArrayList();
        if (operationResult.isSuccess() && operationResult.getValidateResult().isSuccess()) {
            return resultList;
        }
        // 校验错误
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        if (CollectionUtils.isEmpty(validateErrors)) {
            return resultList;
        }
        List<OperateErrorInfo> errorMessages = validateErrors.stream().flatMap(e -> e.getAllErrorInfo().stream()).collect(Collectors.toList());
        List<ErrorInfo> list = Lists.newArrayListWithCapacity(errorMessages.size());
        errorMessages.forEach(e -> {
            ErrorInfo errorInfo = new ErrorInfo(e.getPkValue(), e.getMessage());
            list.add(errorInfo);
        });
        return list;
    }
}
