/*
 * Converts a batch of REST save rows into form data entities through a webapi form view, saves
 * them in one operation and reports a result item per row. initialize must run first to build the
 * view, and preExecute must tag every row with its position before executeSave, because both
 * executeSave and handleException parse that tag. executeSave checks permissions and passes each
 * row through resolve, where the subclass's prepareDataEntity and a shared conversion supplier
 * fill the model. It then submits all converted entities together, maps the operation's success
 * keys and errors back onto the row items, and may start workflow for saved rows. The view,
 * blank-entity template, data converter and permission result are built once and reused for every
 * row this instance handles.
 */
package kd.bos.nocode.restapi.service.save.service.upper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.service.save.service.convert.FormatConverter;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 抽象保存服务。
 * resolve(...), 负责数据转模型，受子类控制。
 */
public abstract class AbstractSaveService {

    private static final Log log = LogFactory.getLog(AbstractSaveService.class);

    /**
     * Key under which preExecute stores each row's position; later steps use it to attach
     * conversion errors to the right row.
     */
    private final String INDEX = "_index_";

    /**
     * Context variable set on the model while it is used for webapi conversion; getBlankDataEntity
     * removes it during blank-data creation and restores it afterwards.
     */
    private final String MODEL_INIT_BY_WEBAPI = "MODEL_INIT_BY_WEBAPI";

    protected RestApiSaveParam param;

    /**
     * Handed to the init, before-import and after-import event args, so plugins may fill it;
     * isFirePropChanged, isFireAfterImportData and getOperationNumber read their switches from
     * here.
     */
    private Map<String, Object> options = new HashMap<>();

    public Map<String, Object> getUserOptions() {
        return userOptions;
    }

    private Map<String, Object> userOptions = new HashMap<>();

    private IFormView view;

    private String formId;

    /**
     * Template entity cached per instance and in RestApiServiceLocalCache; callers only ever
     * receive clones of it.
     */
    private DynamicObject blankDataEntity;

    /**
     * Created on the first row and then reused, with beginNewBill resetting it for each later row.
     */
    private OperateDataConverter dataConverter;

    private HasPermDimObjResult hasPermOrgResult;

    /**
     * 服务入口初始化
     */
    public void initialize(RestApiSaveParam param) {
        // The form id must be set before getView, because createShowParameter builds the view
        // parameters from it.
        this.formId = param.getFormId();
        this.param = param;
        getView();
    }

    /**
     * 预处理：为每条数据记录序号
     */
    public void preExecute() {
        // Positions run 0, 1, 2… in list order; with three rows the maps receive 0, 1 and 2 under
        // INDEX.
        int i = 0;
        for (Map<String, Object> objectMap : this.param.getDataList()) {
            objectMap.put(INDEX, i++);
        }
    }

    /**
     * 执行Service
     */
    public abstract RestApiSaveResult execute();

    /**
     * 懒加载创建表单视图
     */
    protected IFormView getView() {
        // Lazy, so the view is created once per service instance and shared by all rows.
        if (this.view == null) {
            createView();
        }
        return this.view;
    }

    private void createView() {
        FormShowParameter parameter = createShowParameter();
        this.view = parameter.createViewForWebApi();
        this.view.initialize(parameter);
    }

    private FormShowParameter createShowParameter() {
        Map<String, Object> mapParam = new HashMap<>(10);
        mapParam.put("formId", this.formId);
        return FormShowParameter.createFormShowParameter(mapParam);
    }

    protected Object getBlankDataEntity(IDataModel model) {
        // The cache is keyed by entity name, current org id and user id, so each user and org gets
        // its own template.
        if (blankDataEntity == null) {
            blankDataEntity = RestApiServiceLocalCache.getBlankDataEntity(model.getDataEntityType().getName(), String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId());
        }
        // 实体元数据版本变化时丢弃缓存
        if (blankDataEntity != null && !StringUtils.equals(blankDataEntity.getDataEntityType().getVersion(), model.getDataEntityType().getVersion())) {
            blankDataEntity = null;
        }
        // A cached template keeps the create date from when it was built, so the first
        // CreateDateProp found is reset to the current time before cloning.
        if (blankDataEntity != null) {
            IDataEntityType dt = blankDataEntity.getDataEntityType();
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    property.setValue(blankDataEntity, new Date());
                    break;
                }
            }
        } else {
            // The webapi marker is removed during init and put back afterwards, so createNewData
            // runs its normal new-data initialisation.
            model.removeContextVariable(MODEL_INIT_BY_WEBAPI);

            model.beginInit();
            // create new Data to entityType, it must firstly invoke.
            model.createNewData();
            model.endInit();
            // 放入到缓存
            blankDataEntity = model.getDataEntity();
            model.putContextVariable(MODEL_INIT_BY_WEBAPI, Boolean.TRUE);
            RestApiServiceLocalCache.putBlankDataEntity(model.getDataEntityType().getName(), String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId(), blankDataEntity);
        }
        // 返回克隆值
        return OrmUtils.clone(blankDataEntity, false, true);
    }

    protected OperateDataConverter getDataConverter(IDataModel model) {
        // On the first call the converter receives the shared base-data key and object caches for
        // this entity, so lookups resolved for earlier rows can be reused.
        if (dataConverter == null) {
            String entityNumber = model.getDataEntityType().getName();
            Map<BasedataItem, Object> cacheBasePKs = RestApiServiceLocalCache.getBasePKs(entityNumber);
            Map<String, Map<Object, DynamicObject>> cacheBaseObjs = RestApiServiceLocalCache.getBaseOBJs(entityNumber);
            dataConverter = new OperateDataConverter(model, cacheBasePKs, cacheBaseObjs);
            dataConverter.setHasPermResult(getHasPermOrgResult());
        } else {
            dataConverter.beginNewBill(3);
        }
        return dataConverter;
    }

    public HasPermDimObjResult getHasPermOrgResult() {
        // Computed once per instance from the current user and form id, then attached to the data
        // converter created in getDataConverter.
        if (hasPermOrgResult == null) {
            PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            hasPermOrgResult = permService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()), "", formId, "47150e89000000ac");
        }
        return hasPermOrgResult;
    }

    /**
     * 数据转模型实现
     */
    protected abstract void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean isInsert, Supplier<OperationResult> local);

    /**
     * Filled or reordered only by whatever the InitImportData event adds; passed on unchanged to
     * every row's converter.
     */
    private List<String> dataConvertOrder = new ArrayList<>();

    /**
     * 统一保存函数,负责数据设置到数据中心和流程的触发
     */
    protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
        IDataModel model = getView().getModel();
        String entityNumber = model.getDataEntityType().getName();
        //  新增权限校验
        if (isInsert) {
            boolean canInput = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, entityNumber);
            if (!canInput) {
                throw new RestApiException(ResManager.loadKDString("没有新增表单记录权限", "AbstractSaveService_0", "bos-nocode-service", new Object[0]));
            }
        }

        // 根据别名称转为fieldKey
        sourceDatas = OpenApiAliasHelper.replaceAlias2Field(entityNumber, sourceDatas);
        // 记录需要触发工作流的数据pk
        Set<String> triggerRows = new HashSet<>(sourceDatas.size());
        List<DynamicObject> billObjs = new ArrayList<>();
        // Set before any row is converted, so model logic and plugins can tell this load comes
        // from the webapi path.
        model.putContextVariable(MODEL_INIT_BY_WEBAPI, Boolean.TRUE);
        ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
        if (eventProxy != null) {
            eventProxy.fireInitImportData(new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder));
        }
        // Keyed by primary-key string; two rows with the same key share one slot, so only the
        // later row's item is returned.
        Map<String, RestApiSaveItemData> results = new HashMap<>(sourceDatas.size());
        // One result object is shared by all rows; success is reset to true before each row and
        // handleException may set it false.
        SaveDataConvertResult convertResult = SaveDataConvertResult.of(System.currentTimeMillis());
        for (int i = 0, len = sourceDatas.size(); i < len; i++) {
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            String pkValue = sourceDatas.get(i).getOrDefault("id", "").toString();
            if (model.getDataEntityType() instanceof BillEntityType) {
                // For bills the item starts with the incoming id, which setBillNo may overwrite
                // with the saved key.
                apiSaveData.setId(pkValue);
            }
            convertResult.setSuccess(true);
            // resolve may generate a key and write it into the row map, which is why the id is
            // read again afterwards.
            resolve(model, sourceDatas.get(i), isInsert, convertResult);
            pkValue = sourceDatas.get(i).getOrDefault("id", new Object()).toString();
            int index = Integer.parseInt(sourceDatas.get(i).get(INDEX).toString());
            // Rows that end up without a key are left out of results and so produce no result
            // item.
            if (!pkValue.equals("")) {
                apiSaveData.setBillIndex(index);
            }
            if (!pkValue.equals("")) {
                results.put(pkValue, apiSaveData);
            }
            // For updates with a known key the edit-permission check wins: the row is marked
            // failed and its entity is not added to the batch, even if conversion worked.
            if (!isInsert && StringUtils.isNotBlank(pkValue) && !NoCodePermHelper.checkDataEditPermInNoCode(entityNumber, pkValue)) {
                apiSaveData.setBillStatus(false);
                Set<String> errorMessage = Sets.newHashSet(ResManager.loadKDString("没有修改该表单记录[", "AbstractSaveService_1", "bos-nocode-service", new Object[0]) + pkValue + ResManager.loadKDString("]的权限", "AbstractSaveService_2", "bos-nocode-service", new Object[0]));
                apiSaveData.getErrors().add(new RestApiSaveRowErrorData(entityNumber, new HashMap(), errorMessage));
            } else if (convertResult.isSuccess()) {
                apiSaveData.setBillStatus(true);
                // The model's current data entity for this row is collected; all collected
                // entities are saved together after the loop.
                billObjs.add(model.getDataEntity(true));
                Boolean triggerWf = (Boolean) sourceDatas.get(i).get("triggerWf");
                // Workflow triggering is on by default; only an explicit false under triggerWf
                // turns it off for the row.
                if (triggerWf == null || triggerWf) {
                    triggerRows.add(pkValue);
                }
            } else {
                apiSaveData.setBillStatus(false);
                // handleException stored this row's error under the row position read from INDEX,
                // so the same position fetches it here.
                apiSaveData.getErrors().add(convertResult.getErrorInfos().get(index));
            }
        }
        convertResult.setEndTime(System.currentTimeMillis());
        // When every row failed conversion or permission, no save operation runs and items keep
        // the status set in the loop.
        if (!billObjs.isEmpty()) {
            OperationResult result = NoCodeOperationServiceHelper.executeOperate(getOperationNumber(), entityNumber, billObjs.toArray(new DynamicObject[billObjs.size()]), getOperateOption());
            for (Map.Entry<String, RestApiSaveItemData> stringApiSaveDataEntry : results.entrySet()) {
                // All items are first marked failed; setBillNo then flips to true only those whose
                // key appears in the operation's success keys.
                stringApiSaveDataEntry.getValue().setBillStatus(false);
            }

            setBillNo(model, results, result);

            // Each error is attached to the item whose key matches the error's primary key value,
            // so several errors can pile up on one row.
            for (IOperateInfo operateErrorInfoitem : result.getAllErrorOrValidateInfo()) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) operateErrorInfoitem;
                RestApiSaveRowErrorData saveErrorData = new RestApiSaveRowErrorData();
                saveErrorData.setEntityKey(operateErrorInfo.getEntityKey());
                saveErrorData.getRowMsg().add(operateErrorInfo.getMessage());
                results.get(operateErrorInfo.getPkValue().toString()).getErrors().add(saveErrorData);
            }
        }
        // Workflow starts only for items that ended successful and were marked for triggering,
        // matched by id.
        results.values().stream()
                .filter(RestApiSaveItemData::isBillStatus)
                .map(RestApiSaveItemData::getId)
                .filter(triggerRows::contains)
                .forEach(e -> triggerProcess(entityNumber, e, isInsert));
        // 返回单据结果
        return results.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private void triggerProcess(String entityNumber, Object billPk, boolean isInsert) {
        // A blank entity number or null key skips triggering quietly.
        if (StringUtils.isBlank(entityNumber) || billPk == null) {
            return;
        }
        String triggerMode = getTriggerMode(isInsert);
        // The workflow call runs on a pool thread, so the save response does not wait for it;
        // failures there are only logged as warnings and never reach the result.
        ThreadPools.executeOnce("nocode_triggerProcess", () -> {
            try {
                NoCodeWorkflowServiceHelper.tryTriggerProcessByTriggerMode(entityNumber, billPk.toString(), triggerMode);
            } catch (Exception e) {
                log.warn(e);
            }
        });
    }

    private String getTriggerMode(boolean isInsert) {
        // Inserts use the new-submit trigger mode and updates the edit-submit mode.
        return isInsert ? WfConsts.FireTypeEnum.NEWSUBMIT.getCode() : WfConsts.FireTypeEnum.EDITSUBMIT.getCode();
    }

    private Object getSourceBaseDataValue(Map value, String key) {
        String basefieldKey = key.substring(0, key.indexOf('.'));
        String basefieldRefKey = key.substring(key.indexOf('.') + 1);
        if (value.get(basefieldKey) instanceof Map) {
            Object baseRefValue = ((Map) value.get(basefieldKey)).get(basefieldRefKey);
            if (baseRefValue instanceof Map) {
                return getSourceBaseDataValue((Map) baseRefValue, basefieldRefKey);
            }
            return baseRefValue;
        }
        return "";
    }

    /**
     * 子类提供保存操作的OperateOption
     */
    protected abstract OperateOption getOperateOption();

    private void setBillNo(IDataModel model, Map<String, RestApiSaveItemData> results, OperationResult result) {
        // The cast requires the entity type to be a BillEntityType; getBillNo gives the
        // bill-number field name, which may be empty.
        String billNo = ((BillEntityType) model.getDataEntityType()).getBillNo();
        if (StringUtils.isNotEmpty(billNo)) {
            // For a bill-number field named billno the query selects "id,billno" for all
            // successful keys in one round trip.
            String selectFields = "id".concat(",").concat(billNo);
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, selectFields, new QFilter[]{new QFilter("id", "in", result.getSuccessPkIds())});
            for (Object successPkId : result.getSuccessPkIds()) {
                String sPkId = successPkId.toString();
                RestApiSaveItemData apiSaveData = results.get(sPkId);
                if (apiSaveData != null) {
                    apiSaveData.setBillStatus(true);
                    // Each success key is matched against the query rows by equality of the id
                    // value; a key with no matching row keeps its success status but gets no
                    // number.
                    Optional<DynamicObject> first = returnFields.stream().filter(i -> i.get("id").equals(successPkId)).findFirst();
                    first.ifPresent(e -> {
                        apiSaveData.setNumber(e.getString(billNo));
                        apiSaveData.setId(sPkId);
                    });
                }
            }
        } else {
            // Without a bill-number field only status and id are set for each successful key.
            result.getSuccessPkIds().forEach(successPkId -> {
                String sPkId = successPkId.toString();
                Optional.ofNullable(results.get(sPkId)).ifPresent(apiSaveData -> {
                    apiSaveData.setBillStatus(true);
                    apiSaveData.setId(sPkId);
                });
            });
        }
    }

    /**
     * 转模型和脏数据处理
     */
    private void resolve(IDataModel model, Map<String, Object> sourceData, boolean insert, SaveDataConvertResult result) {
        //  转换时抛出的业务异常记录为该行的错误
        try {
            // The supplier holds the shared conversion steps; the subclass's prepareDataEntity
            // decides when to call it and what to do with the OperationResult it returns.
            prepareDataEntity(model, sourceData, insert, () -> {
                //  webapi的数据格式适配
                FormatConverter formatConverter = new FormatConverter();
                formatConverter.replaceParamData(sourceData, model.getDataEntityType().getName());
                List<String> errorInfos = formatConverter.geterrorInfos();
                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    // Errors are wrapped as a JSON map under key 0, so handleException's JSON
                    // branch flattens them into row messages.
                    throw new KDBizException(JSON.toJSONString(Collections.singletonMap(0, errorInfos)));
                }
                OperateDataConverter convert = getDataConverter(model);
                PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
                Object pkValue = model.getDataEntity().getPkValue();

                //  主键已有值时按修改处理，否则按新增处理并生成主键
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    convert.setModify(true);
                } else {
                    convert.setModify(false);
                    // Only a new record gets a generated key, and only when the row carries no id.
                    handleSourceData(model, sourceData, pkProp);
                }
                convert.setDataConvertOrder(dataConvertOrder);
                // Set for the length of the conversion and removed again at the end of the normal
                // path.
                model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                // Errors gathered by the converter and plugin cancel messages share this map;
                // buildInitResult turns it into the returned result.
                Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
                boolean fireAfterImportData = isFireAfterImportData();
                ModelEventProxy eventProxy = convert.getModelEventProxy();
                if (eventProxy != null) {
                    BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventArgs.setCheckImportable(false);// 默认不校验
                    eventProxy.fireBeforeImportData(eventArgs);
                    // Whether importability is checked is left to the plugin, which may switch it
                    // back on.
                    convert.setCheckImportable(eventArgs.isCheckImportable());
                    // After-import runs only if both the options and the before-import plugin
                    // allow it.
                    fireAfterImportData = fireAfterImportData && eventArgs.isFireAfterImportData();

                    //  处理插件事件
                    if (eventArgs.isCancel()) {
                        mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }

                // Entry rows are matched by primary key, and base-data references are filtered and
                // their keys cached before complex properties are converted.
                convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
                convert.filterBasedatas(sourceData, model.getDataEntity(), 0);
                convert.cacheBasedataPKIds();

                //  数据转换处理基础资料、关联单据、附件等 （此处要转换sourceData数据)
                convert.convertComplexProperty(sourceData, model.getDataEntity(), 0);

                // The converter marks a failed row by putting _ERROR_DATA_ into the source map;
                // such rows skip after-import and return an unsuccessful result.
                boolean errorOccurred = sourceData.get("_ERROR_DATA_") != null;

                //  AfterImportData事件，插件可以处理一些数据的赋值
                if (!errorOccurred && eventProxy != null && fireAfterImportData) {
                    ImportDataEventArgs eventArgs = new ImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventProxy.fireAfterImportData(eventArgs);

                    if (eventArgs.isCancel()) {
                        mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }
                // Empty entry rows are dropped before the result is built, so they are not saved.
                model.clearNoDataRow();
                model.removeContextVariable("IGNORE_RELOADDATAMODEL");
                OperationResult initResult = buildInitResult(contextErrorMap);
                if (errorOccurred) {
                    initResult.setSuccess(false);
                }
                return initResult;
            });
        } catch (KDBizException e) {
            handleException(model, sourceData, result, e);
        }
    }

    /**
     * 异常处理，记录为该行的错误信息
     */
    private void handleException(IDataModel model, Map<String, Object> sourceData, SaveDataConvertResult result, KDBizException e) {
        result.setSuccess(false);
        RestApiSaveRowErrorData ed = new RestApiSaveRowErrorData();
        ed.setEntityKey(model.getDataEntityType().getName());
        String eMessage = e.getMessage();
        // Messages that are valid JSON are read as a map of row number to message lists and
        // flattened, so a message like {"0":["a","b"]} yields the two row messages a and b.
        if (JSON.isValid(e.getMessage())) {
            Map<Integer, List<String>> rowErrors = JSON.parseObject(eMessage, Map.class);
            for (Map.Entry<Integer, List<String>> listEntry : rowErrors.entrySet()) {
                for (String s : listEntry.getValue()) {
                    ed.getRowMsg().add(s);
                }
            }
        } else {
            ed.getRowMsg().add(eMessage);
        }
        // The error is stored under the row's INDEX position, which executeSave uses to look it
        // up.
        int index = Integer.parseInt(sourceData.get(INDEX).toString());
        result.getErrorInfos().put(index, ed);
    }

    /**
     * 源数据未传id时，按主键类型生成新主键
     */
    private void handleSourceData(IDataModel model, Map<String, Object> sourceData, PKFieldProp pkProp) {
        // Key types other than long and varchar get no generated key here.
        if (sourceData.get("id") == null) {
            if (pkProp instanceof LongProp) {
                model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
                // The new key is copied back into the row under the key property's name; when that
                // name is id, this is the value executeSave reads after resolve.
                sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
            } else if (pkProp instanceof VarcharProp) {
                model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
                sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
            }
        }
    }


    protected boolean isFirePropChanged() {
        boolean firePropChanged = false;
        if (options != null) {
            Object paramValue = options.get("firePropChanged");
            if (paramValue != null) {
                // A blank value counts as false, and any other text is true only when it reads
                // "true" regardless of case.
                if (StringUtils.isBlank(paramValue)) {
                    firePropChanged = false;
                } else {
                    firePropChanged = Boolean.parseBoolean(paramValue.toString());
                }
            }
        }
        return firePropChanged;
    }

    protected boolean isFireAfterImportData() {
        boolean fireAfterImportData = true;
        if (options != null) {
            Object paramValue = options.get("fireAfterImportData");
            // Absent or blank means true; otherwise only "true" in any case gives true, so "false"
            // or "yes" both give false.
            fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
            // null空的情况，fireAfterImportData也是true
        }
        return fireAfterImportData;
    }

    private void mergeCancelMessages(Map<Integer, List<String>> cancelMessages, Map<Integer, List<String>> contextErrorMap) {
        // Messages are appended to any list already held for the same key rather than replacing
        // it.
        if (!cancelMessages.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
                if (errlist == null) {
                    errlist = new ArrayList<>();
                    contextErrorMap.put(entry.getKey(), errlist);
                }
                errlist.addAll(entry.getValue());
            }
        } else {
            // 插件取消导入本单
            contextErrorMap.put(0, Collections.singletonList(ResManager.loadKDString("插件取消导入本单", "AbstractSaveService_3", "bos-nocode-service", new Object[0])));
        }
    }

    public String getOperationNumber() {
        // forcedSubmit names the operation to run; null or an empty string falls back to save,
        // while "submit" would run submit.
        if (options != null && options.get("forcedSubmit") != null) {
            String submit = options.get("forcedSubmit").toString();
            if (StringUtils.isEmpty(submit)) {
                return "save";
            }
            return submit;
        }
        return "save";
    }

    private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
        OperationResult initResult = new OperationResult();
        // An empty map leaves the result at its default, while any entry fails it with the map
        // serialized as JSON in the message.
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSON.toJSONString(contextErrorMap));
        }
        return initResult;
    }

    // 是否同时存在创建组织和控制策略字段
    protected boolean isHashCtrlStrategy(BillEntityType dt) {
        return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
    }

    // 获取单据状态名称
    protected Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        // The key must name a BillStatusProp on the entity; the combo item whose value equals the
        // status enum's name supplies the caption.
        BillStatusProp statusProp = (BillStatusProp) dt.getProperty(billStatusKey);
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.name().equals(item.getValue())) {
                return item.getName();
            }
        }
        // Without a matching combo item the status's own value is returned.
        return status.getValue();
    }

    // 按id查找已存在的单据，区分新增数据和修改数据
    protected void classifyByKey(RestApiSaveParam param,
                                 List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
        // The form id is mapped to its real bill entity before metadata is loaded.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId()));
        for (Map<String, Object> dataMap : param.getDataList()) {
            // 查询对应的单据主键
            Object id = queryId(entityType, dataMap);
            if (id == null) {
                insertList.add(dataMap);
            } else {
                // The matched key replaces whatever id the row carried, so later steps see the
                // stored form of the key.
                dataMap.put("id", id);
                updateList.add(dataMap);
            }
        }
    }

    private Object queryId(MainEntityType entityType, Map<String, Object> dataMap) {
        DynamicProperty pkProperty = getProperty(entityType, "id");
        Object pkValue = null;
        Object pkId = null;
        // Any exception while reading or casting the id, a missing id included, lands in the
        // catch, which removes id from the row and leaves the row classed as an insert.
        try {
            Object sourceId = dataMap.get("id");
            log.debug("webapi_log_new sourceId:".concat(sourceId.toString()));
            pkValue = castSingleValue(pkProperty, "id", sourceId);
            log.debug("webapi_log_new castSingleValue:".concat(pkValue.toString()));
        } catch (Exception e) {
            // 传入的主键参数id的类型非法
            log.debug("id:" + dataMap.remove("id") + "，类型非法，将通过候选键找目标单ID");
        }
        if (pkValue != null) {
            QFilter filter = new QFilter("id", "=", pkValue);
            // Queries by the cast key; a key that matches no stored record returns null, so the
            // row is treated as new.
            Object id = innerGetPk(entityType.getName(), new QFilter[]{filter}, Collections.singletonList("id"), dataMap);
            if (id != null) {
                // The found key is also kept under _pkid_ in the row map.
                dataMap.put("_pkid_", id);
                log.debug("webapi_log_new pkValue innerGetPk:".concat(id.toString()));
                pkId = id;
            }
        }
        return pkId;
    }

    public static DynamicProperty getProperty(EntityType entityType, String field) {
        // A dotted path is followed through base-data references; for org.number the property org
        // must be a BasedataProp, and number is then looked up on its referenced entity type.
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp) property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        // "只支持引用类型属性过滤, 不支持"
        throw new RestApiException(ResManager.loadKDString("只支持引用类型属性过滤, 不支持", "AbstractSaveService_4", "bos-nocode-service", new Object[0]) + entityType.getName() + ResManager.loadKDString("的属性", "AbstractSaveService_5", "bos-nocode-service", new Object[0]) + property.getName() + ResManager.loadKDString("作为过滤条件", "AbstractSaveService_6", "bos-nocode-service", new Object[0]));
    }

    private static Object castSingleValue(DynamicProperty property, String field, Object oldValue) {
        Object s = null;
        try {
            // A null input gives null without type checks.
            if (oldValue == null) {
                return null;
            }
            // 判断是否多语文本
            if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                // A multi-language map is reduced to the entry for the current language name.
                return ((Map<String, String>) oldValue).get(Lang.get().name());
            }
            if (property instanceof DateTimeProp) {
                return DataUtil.t(oldValue);
            }
            if (property instanceof LongProp) {
                return DataUtil.l(oldValue);
            }
            if (property instanceof IntegerProp) {
                return DataUtil.i(oldValue);
            }
            if (property instanceof BooleanProp) {
                return DataUtil.x(oldValue);
            } else if (property instanceof VarcharProp && (s = DataUtil.s(oldValue)) != null) {
                return s;
            } else if (property instanceof BasedataProp) {
                // For base-data properties the conversion follows the type of the referenced id
                // property, long or otherwise.
                return ((BasedataProp) property).getRefIdProp() instanceof LongProp ? DataUtil.l(oldValue) : DataUtil.s(oldValue);
            } else {
                if (property instanceof TextProp) {
                    // pk 查询传入数字强转
                    return oldValue.toString();
                }
                // Types not handled above pass through unchanged.
                return oldValue;
            }
        } catch (Exception e) {
            // 无法将属性
            throw new RestApiException(ResManager.loadKDString("无法将属性", "AbstractSaveService_7", "bos-nocode-service", new Object[0]) + field + ResManager.loadKDString("的值", "AbstractSaveService_8", "bos-nocode-service", new Object[0]) + s + ResManager.loadKDString("转换为", "AbstractSaveService_9", "bos-nocode-service", new Object[0]) + property.getClass() + ResManager.loadKDString("类型", "AbstractSaveService_10", "bos-nocode-service", new Object[0]), e);
        }
    }

    private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {
        // id is always queried, and the set keeps it from being selected twice when fields also
        // contains id.
        HashSet<String> requires = new HashSet<>();
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, String.join(",", requires), filters);
        // 仅按编码字段查询时，按编码匹配主键
        if (fields.size() == 1 && fields.contains("number")) {
            String number = DataUtil.s(data.get("number"));
            if (number != null) {
                return findIdByNumber(entity, ids, number);
            }
        }

        if (ids.isEmpty()) {
            return null;
        }
        // Exactly one row gives its id directly; several rows go to handleMultiIds.
        if (ids.size() == 1) {
            return ids.get(0).get("id");
        }

        return handleMultiIds(entity, fields, ids);
    }

    private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids) {
        // More than one distinct element in the set throws DATA_DUPLICATE naming the entity and
        // key fields; otherwise the first row's id is returned.
        Set<Object> set = new HashSet<>(ids);
        if (set.size() > 1) {
            // 实体 %1$s 根据候选键 %2$s 查询到多条记录
            throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE,
                    ResManager.loadKDString("实体 ", "AbstractSaveService_11", "bos-nocode-service", new Object[0]) + entity + ResManager.loadKDString("根据候选键", "AbstractSaveService_12", "bos-nocode-service", new Object[0]) + String.join(",", fields) + ResManager.loadKDString("查询到多条记录", "AbstractSaveService_13", "bos-nocode-service", new Object[0]), new Object[0]);
        }
        return ids.get(0).get("id");
    }

    private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
        Object id = null;
        for (DynamicObject obj : ids) {
            if (number.equals(DataUtil.s(obj.get("number")))) {
                // Rows with the same number and the same id are tolerated; a second id for the
                // same number throws DATA_DUPLICATE.
                if (id == null) {
                    id = obj.get("id");
                } else if (!id.equals(obj.get("id"))) {
                    // 实体 %1$s 存在多条记录的编码是（%2$s）
                    throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE,
                            ResManager.loadKDString("实体 ", "AbstractSaveService_11", "bos-nocode-service", new Object[0]) + entity + ResManager.loadKDString("存在多条记录的编码是（", "AbstractSaveService_14", "bos-nocode-service", new Object[0])
                                    + number + "）", new Object[0]);
                }
            }
        }
        // Null when no row carries the requested number.
        return id;
    }
}
