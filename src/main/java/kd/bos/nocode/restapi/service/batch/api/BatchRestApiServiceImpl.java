/*
 * Runs one list-level batch operation on the records picked by the request's filter, search text,
 * list schema and the user's view data rule, and rejects selections over 500 records. execute
 * collects the primary keys first. It then sends an "edit" operation to
 * FieldValueUpdateBatchProcessor, after an association check on the first pending field, and sends
 * any other operation to BizButtonBatchProcessor as a business button key. The processor's
 * per-record errors are matched to list row numbers from ListSchemaUtils and folded into a
 * RestBaseFilterResult with success and fail counts and the elapsed time. getPendingIdList and
 * getId2NumberMap both write the default order "id desc" into the shared param.
 */
package kd.bos.nocode.restapi.service.batch.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.BizButtonBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.FieldValueUpdateBatchProcessor;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BatchRestApiServiceImpl implements BatchRestApiService {
    /**
     * Limit on records per call; the key query asks for one row more than this so that an
     * oversized selection can be detected.
     */
    private static final int DEFAULT_MAX_COUNT = 500;

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestApiBatchParam param) {
        long startTime = System.currentTimeMillis();
        String appNumber = param.getAppNumber();
        String formId = param.getFormId();
        List<Object> idList = getPendingIdList(param, formId);
        // Worked case: 800 matching records return 501 keys, so the request fails here before any
        // record is changed; exactly 500 keys pass.
        if (idList.size() > DEFAULT_MAX_COUNT) {
            throw new RestApiException(ResManager.loadKDString("单次处理最多支持%s条", "BatchRestApiServiceImpl_0",
                    "bos-nocode-service", DEFAULT_MAX_COUNT));
        }

        BatchProcessResult batchProcessResult;
        if ("edit".equalsIgnoreCase(param.getOperation())) {
            // Association upkeep stays off unless the first pending field turns out to be linked
            // to another form.
            boolean ignoreAssociation = true;
            List<PendingField> pendingFields = buildPendingFields(param);
            
            // Only the first pending field is looked at for a link; other fields in the same
            // request never change ignoreAssociation.
            if (!pendingFields.isEmpty()) {
                // item1 says whether the field is part of an association, and item2 names the
                // matching field on the referenced form.
                Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(formId,
                        pendingFields.get(0).getField());
                if (tuple.item1) {
                    // The cast assumes a linked field is a bill-reference property; its bill
                    // entity id locates the referenced form's metadata.
                    INoCodeRefBillProp prop = (INoCodeRefBillProp) pendingFields.get(0).getProperty();
                    String billEntityId = prop.getBillEntityId();
                    MainEntityType type = EntityMetadataCache.getDataEntityType(billEntityId);
                    String targetField = tuple.item2;
                    INoCodeRefBillProp targetProp =  (INoCodeRefBillProp) type.getProperty(targetField);
                    // When the matching field on the referenced form takes a single value, one
                    // referenced record cannot point back at several source records. So setting a
                    // non-empty value on two or more records is refused, while clearing the value
                    // or editing a single record is allowed.
                    if(!targetProp.isMultiSelect() && idList.size() > 1 && !pendingFields.get(0).getValue().isEmpty()){
                        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(formId);
                        throw new RestApiException(ResManager.loadKDString("一个%1$s无法同时关联多个%2$s", "BatchRestApiServiceImpl_3",
                                "bos-nocode-service", type.getDisplayName(), sourceType.getDisplayName()));
                    }
                    ignoreAssociation = false;
                }
            }
            // The processor is told whether the check above found a link.
            ListDataBatchProcessor batchProcessor = new FieldValueUpdateBatchProcessor(pendingFields, ignoreAssociation);
            batchProcessResult = batchProcessor.process(appNumber, formId, idList);
        } else {
            batchProcessResult = new BizButtonBatchProcessor(param.getOperation())
                    .process(appNumber, formId, idList);
        }

        // Row numbers are looked up after processing, using the query filter and search rather
        // than the filter that picked the ids; an id missing from this map is left out of the
        // error list.
        Map<Object, Integer> id2NumberMap = getId2NumberMap(param, formId);
        return parseBatchProcessResult(batchProcessResult, idList, id2NumberMap, startTime);
    }

    private Map<Object, Integer> getId2NumberMap(RestApiBatchParam param, String formId) {
        // Uses the same default order as getPendingIdList, so the numbering follows the order in
        // which the ids were picked.
        if (StringUtils.isEmpty(param.getOrderBy())) {
            param.setOrderBy("id desc");
        }
        String queryFilter = param.getQueryFilter();
        String search = param.getSearch();
        QFilter[] tempFilters = FilterUtil.getQFilters(param.getFormId(), queryFilter, search);
        return ListSchemaUtils.getId2NumberMap(param.getAppNumber(),
                formId, param.getSchemaId(), param.getOrderBy(), tempFilters);
    }

    /**
     * Builds the key query from the request filter and search, then the list schema's filters,
     * then the data rule filter.
     */
    @NotNull
    private static List<Object> getPendingIdList(RestApiBatchParam param, String formId) {
        QFilter[] filters = FilterUtil.getQFilters(formId, param.getFilter(), param.getSearch());
        String schemaId = param.getSchemaId();
        // schemaId must parse as a long; Long.parseLong throws NumberFormatException on null or
        // non-numeric text.
        filters = ArrayUtils.addAll(filters, ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId)));

        // 必须至少是查询权
        long uid = RequestContext.get().getCurrUserId();
        // Appending the data rule filter keeps out any record that the current user is not allowed
        // to view.
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formId, PermItemEnum.VIEW);
        filters = ArrayUtils.addAll(filters, filter);

        if(StringUtils.isEmpty(param.getOrderBy())){
            param.setOrderBy("id desc");
        }
        return QueryServiceHelper.queryPrimaryKeys(formId, filters, param.getOrderBy(), DEFAULT_MAX_COUNT + 1);
    }

    /**
     * Turns the processor outcome into the response body and sets the overall success flag.
     */
    private RestApiServiceData<RestBaseFilterResult> parseBatchProcessResult(BatchProcessResult batchProcessResult,
                                                                             List<Object> idList,
                                                                             Map<Object, Integer> id2NumberMap,
                                                                             long startTime) {
        RestBaseFilterResult batchResult = new RestBaseFilterResult();
        // Full success counts every id as a success and attaches no item list.
        if (batchProcessResult.isSuccess()) {
            batchResult.setSuccessCount(idList.size());
        } else {
            // Grouping by id turns several errors on one record into a single failed item.
            Map<Object, List<ErrorInfo>> id2ErrorInfos = batchProcessResult.getErrorInfoList()
                    .stream()
                    .collect(Collectors.groupingBy(ErrorInfo::getId));
            List<RestBaseFilterItemData> batchItemDataList = new ArrayList<>(id2ErrorInfos.size());
            // Walking idList keeps the items in processing order. An error whose id is not in
            // idList or not in id2NumberMap is dropped, and that record counts as a success. For
            // example, 10 ids with errors on 3, one of them unnumbered, give 2 failures and 8
            // successes.
            idList.stream()
                    .filter(id2ErrorInfos::containsKey)
                    .filter(id2NumberMap::containsKey)
                    .forEach(id -> {
                        List<ErrorInfo> v = id2ErrorInfos.get(id);
                        RestBaseFilterItemData restApiBatchItemData = new RestBaseFilterItemData();
                        restApiBatchItemData.setId(id.toString());
                        restApiBatchItemData.setBillIndex(id2NumberMap.get(id));
                        restApiBatchItemData.setBillStatus(false);
                        // The messages go through a Set, so repeated texts appear once and their
                        // order is not kept.
                        restApiBatchItemData.setErrors(Lists.newArrayList(getErrorMessages(v).iterator()));
                        batchItemDataList.add(restApiBatchItemData);
                    });
            batchResult.setSuccessCount(idList.size() - batchItemDataList.size());
            batchResult.setFailCount(batchItemDataList.size());
            batchResult.setResult(batchItemDataList);

            // This happens when every error was dropped by the filters above.
            if (CollectionUtils.isEmpty(batchItemDataList)) {
                // 让它成功
                batchProcessResult.setSuccess(true);
            }
        }
        RestApiResponse<RestBaseFilterResult> response = new RestApiResponse<>();
        response.setData(batchResult);
        // Elapsed time is measured in milliseconds from the start of execute.
        return RestApiServiceData.of(batchProcessResult.isSuccess(), response,
                System.currentTimeMillis() - startTime);
    }

    private Set<String> getErrorMessages(List<ErrorInfo> v) {
        return v.stream()
                .map(ErrorInfo::getMessage)
                .collect(Collectors.toSet());
    }

    /**
     * Turns the request's raw field maps into PendingField objects through a JSON round trip, then
     * attaches each field's metadata property.
     */
    private List<PendingField> buildPendingFields(RestApiBatchParam param) {
        List<Map<String, Object>> fields = param.getFields();
        List<PendingField> pendingFields = SerializationUtils.fromJsonStringToList(
                SerializationUtils.toJsonString(fields), PendingField.class);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(param.getFormId());
        pendingFields.forEach(pendingField -> {
            DynamicProperty property = dataEntityType.getProperty(pendingField.getField());
            // An unknown field name aborts the whole batch before any record is touched.
            if (Objects.isNull(property)) {
                throw new RestApiException(String.format(ResManager.loadKDString(
                        "字段[%s]可能已经被删除或者属性不存在，请刷新列表后重试",
                        "BatchRestApiServiceImpl_2", "bos-nocode-service", pendingField.getField())));
            }
            pendingField.setProperty(property);
        });
        return pendingFields;
    }
}
