package kd.bos.nocode.restapi.service.save.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.save.service.upper.AbstractSaveService;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Saves the records of a user's form: POST /nocode/v2/{app}/{form} with {"data": [...]}. A row whose
 * id names a record of the form updates that record with the fields it gives; any other row adds a
 * record. Each row gets an item: its id, its index in the request, whether it was saved and its
 * errors; a row that fails does not keep the others from being saved.
 */
public class SaveRestApiServiceImpl extends AbstractSaveService implements SaveRestApiService {

    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        Pair<Boolean, RestApiServiceData<RestApiSaveResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }
        long start = System.currentTimeMillis();
        String formId = param.getFormId();
        if (!EntityMetadataCache.exists(formId) || !(EntityMetadataCache.getDataEntityType(formId) instanceof BillEntityType)) {
            throw new RestApiException(ResManager.loadKDString("表单%s不存在", "SaveRestApiServiceImpl_0", BOS_NOCODE_SERVICE, formId));
        }
        if (param.isEmptyOfDataList()) {
            throw new RestApiException(ResManager.loadKDString("没有要保存的数据", "SaveRestApiServiceImpl_1", BOS_NOCODE_SERVICE));
        }
        NoCodeTemplateUtil.templateCheck(param);
        initialize(param);
        preExecute();
        RestApiSaveResult result = execute();
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.of(result.getFailCount() == 0, response, System.currentTimeMillis() - start);
    }

    /** Adds the new rows, then updates the others; the items are in the order of the request's rows. */
    @Override
    public RestApiSaveResult execute() {
        List<Map<String, Object>> inserts = new ArrayList<>();
        List<Map<String, Object>> updates = new ArrayList<>();
        classifyByKey(param, inserts, updates);
        List<RestApiSaveItemData> inserted = inserts.isEmpty() ? Collections.emptyList() : executeSave(inserts, true);
        inserted.forEach(item -> item.setType("Add"));
        List<RestApiSaveItemData> updated = updates.isEmpty() ? Collections.emptyList() : executeSave(updates, false);
        updated.forEach(item -> item.setType("Update"));
        RestApiSaveResult result = RestApiSaveResult.of(inserted, updated);
        result.getResult().sort(Comparator.comparing(RestApiSaveItemData::getBillIndex, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    /**
     * A new row starts from a copy of the form's blank record; a changed row from the stored record,
     * so only the fields it gives change. A row the converter refuses fails with its messages.
     */
    @Override
    protected void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean isInsert, Supplier<OperationResult> local) {
        DynamicObject dataEntity;
        if (isInsert) {
            dataEntity = (DynamicObject) getBlankDataEntity(model);
        } else {
            Object pk = sourceData.getOrDefault("_pkid_", sourceData.get("id"));
            dataEntity = BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType().getName());
            if (dataEntity == null) {
                throw new KDBizException(ResManager.loadKDString("记录%s不存在", "SaveRestApiServiceImpl_2", BOS_NOCODE_SERVICE, pk));
            }
        }
        model.setDataEntity(dataEntity);
        OperationResult result = local.get();
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /** The save runs in the form's app, without interaction or warnings. */
    @Override
    protected OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("currbizappid", FormMetaUtil.getAppIdByFormId(param.getFormId()));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }
}
