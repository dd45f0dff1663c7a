/*
 * Deletes the records of one form that match the request's filters and reports an outcome for each
 * matched record. After any system-level handler and the template and delete-function checks, it
 * refuses an empty filter, narrows it by the list schema and queries all matching primary keys.
 * Those keys are split into ones the user's delete data rule excludes, ones locked by workflow,
 * and the rest, which go to the delete operation. Per-record results come from that split and the
 * operation result, with row numbers from id2NumberMap; successful deletes also drop their
 * workflow data.
 */
package kd.bos.nocode.restapi.service.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;

public class DeleteRestApiServiceImpl implements DeleteRestApiService {

    /**
     * queryFilter is read from the request body data; search and order_by come from the HTTP query
     * string.
     */
    private static final String QUERY_FILTER = "queryFilter";
    private static final String SEARCH = "search";
    private static final String ORDER_BY = "order_by";

    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {

        // When the system handler claims the request, its result is returned as is and none of the
        // checks or deletes below run.
        Pair<Boolean, RestApiServiceData<RestApiDeleteResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }

        long start = System.currentTimeMillis();
        NoCodeTemplateUtil.templateCheck(param);

        String formId = param.getFormId();

        // 功能权限校验，有删除权限时才可以删除对应的单据
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);

        //组装过滤条件
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        //不能执行无条件删除
        if (CollectionUtil.isEmpty(filters)) {
            throw new RestApiException(ResManager.LoadKDString(ResManager.loadKDString("删除操作的条件不能为空", "DeleteRestApiServiceImpl_0",
                "bos-nocode-service", new Object[0]), "DeleteApiServiceImpl_0"));
        }

        // The same order drives both key queries and the row-number map, so reported rows follow
        // the list order; without order_by it is descending id.
        String orderBy = param.getRequest().getHttpQueryString().get(ORDER_BY);
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id desc";
        }
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        filters = ListSchemaUtils.getListDataFilter(param.getAppNumber(), formId, schemaId, filters, false);
        //直接使用主键删除
        List<Object> allSelectedPkIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);
        int handleTotal = allSelectedPkIds.size();
        if (handleTotal == 0) {
            throw new RestApiException(ResManager.LoadKDString(ResManager.loadKDString("未找到要删除的数据", "DeleteRestApiServiceImpl_1",
                "bos-nocode-service", new Object[0]), "DeleteApiServiceImpl_1"));
        }
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formId, PermItemEnum.DELETE);
        // Appending the user's delete data rule leaves canDeleteIds with only matched keys the
        // user may delete.
        filters = ArrayUtils.addAll(filters, filter);
        List<Object> canDeleteIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);
        if (canDeleteIds.size() == Integer.MAX_VALUE) {
            throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件", "DeleteRestApiServiceImpl_2", "bos-nocode-service", new Object[]{Integer.MAX_VALUE}));
        }

        // Built before locked keys are removed, so this holds only keys refused by the data rule.
        List<Object> notDeletePermPkIds = allSelectedPkIds.stream()
            .filter(e -> !canDeleteIds.contains(e)).collect(Collectors.toList());
        //锁定单据不能删除
        List<Object> lockObjs = getLockObjects(formId, canDeleteIds);
        // Locked keys are taken out so the delete operation never receives them; they are reported
        // separately below.
        canDeleteIds.removeIf(lockObjs::contains);
        OperateOption option = OperateOption.create();
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate("delete", formId, canDeleteIds.toArray(), option);

        RestApiDeleteResult result = new RestApiDeleteResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // Counts every matched key not deleted, whether refused by permission, locked or failed in
        // the operation: 10 matched, 2 refused, 1 locked and 6 of the other 7 deleted gives 6
        // successes and 4 failures.
        result.setFailCount(handleTotal - operationResult.getSuccessPkIds().size());
        // Includes the data-rule filter appended above.
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(handleTotal);

        List<RestBaseFilterItemData> resultsData = new ArrayList<>(canDeleteIds.size());
        // The list is attached now and filled through the same reference in the loop below.
        result.setResult(resultsData);

        // 计算行号前查询条件预占
        String queryFilter = (String) param.getRequest().getData().get(QUERY_FILTER);
        QFilter[] tempFilter = FilterUtil.getQFilters(formId, queryFilter,
            param.getRequest().getHttpQueryString().get(SEARCH));
        Map<Object, Integer> id2NumberMap = ListSchemaUtils.getId2NumberMap(param.getAppNumber(),
            formId, schemaId, orderBy, tempFilter);

        // Each matched key lands in exactly one branch: locked keys came from canDeleteIds and
        // were removed from it, and the remaining matched keys are the ones the data rule refused.
        for (Object pkId: allSelectedPkIds) {
            if (canDeleteIds.contains(pkId)) {
                handleRow(dt, operationResult, resultsData, pkId, id2NumberMap);
            } else {
                if (lockObjs.contains(pkId)) {
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(pkId.toString());
                    data.setBillStatus(false);
                    data.setBillIndex(id2NumberMap.get(pkId));
                    data.getErrors().add(ResManager.loadKDString("流程锁定中，不可删除", "DeleteRestApiServiceImpl_3",
                            "bos-nocode-service", new Object[0]));
                    resultsData.add(data);
                } else if (notDeletePermPkIds.contains(pkId)) {
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(pkId.toString());
                    data.setBillStatus(false);
                    data.setBillIndex(id2NumberMap.get(pkId));
                    data.getErrors().add(ResManager.loadKDString("没有删除权限，不可删除", "DeleteRestApiServiceImpl_4",
                            "bos-nocode-service", new Object[0]));
                    resultsData.add(data);
                }
            }
        }

        RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
        response.setData(result);
        long end = System.currentTimeMillis();
        return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
    }

    //获取锁定的单据
    private List<Object> getLockObjects(String formId, List<Object> pkIds) {
        String selectFields = "id";
        // An empty key list returns at once, without reading metadata or querying.
        if (CollectionUtils.isEmpty(pkIds)) {
            return new ArrayList<>(0);
        }
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        boolean existLockStatusKey = NcEntityTypeUtil.existProperty(dt, WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        // A form without the lock-status field has nothing locked, so all its keys go to the
        // delete operation.
        if (existLockStatusKey) {
            selectFields = selectFields.concat(",").concat(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, selectFields,
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            List<Object> lockObjs = new ArrayList<>(pkIds.size());
            for (DynamicObject returnField : returnFields) {
                // The lock status is compared as a string with the LOCKED code; any other value,
                // null included, counts as unlocked.
                if (Objects.equals(returnField.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY),
                        WfConsts.WfLockStatusEnum.LOCKED.getCode())) {
                    lockObjs.add(returnField.get("id"));
                }
            }
            return lockObjs;
        } else {
            return new ArrayList<>(0);
        }
    }

    //处理删除结果
    private void handleRow(BillEntityType dt, OperationResult operationResult,
                           List<RestBaseFilterItemData> resultsData, Object pkId, Map<Object, Integer> id2NumberMap) {
        RestBaseFilterItemData data = new RestBaseFilterItemData();
        data.setId(pkId.toString());
        data.setNumber(pkId.toString());
        // A key counts as deleted only if it appears among the operation's success keys.
        Optional<Object> first = operationResult.getSuccessPkIds().stream()
            .filter(i -> i.equals(pkId)).findFirst();
        if (first == Optional.empty()) {
            List<IOperateInfo> allEv = operationResult.getAllErrorOrValidateInfo().stream()
                .filter(ev -> ev.getPkValue().equals(pkId))
                .collect(Collectors.toList());
            // Gathers each error or validation message tied to this key; billIndex is set only
            // here, so deleted keys and failed keys without a matching message carry no row
            // number.
            for (IOperateInfo iOperateInfo : allEv) {
                data.getErrors().add(iOperateInfo.getMessage());
                data.setBillIndex(id2NumberMap.get(pkId));
            }
        }
        boolean billStatus = first != Optional.empty();
        data.setBillStatus(billStatus);
        //删除单据处于流程中，同时删除流程附属数据
        if (billStatus) {
            // Workflow data is removed only after the record itself was deleted, keyed by the
            // entity name and the key as a string.
            WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(dt.getName(), pkId.toString());
        }
        resultsData.add(data);

    }

}
