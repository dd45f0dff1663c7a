/*
 * Routes card-view REST requests by the runtime type of the parameter to a save, query or delete
 * handler. Each handler times its work and wraps the outcome in RestApiServiceData. Save handles
 * each data map on its own, choosing update, copy or add from which keys are filled, and records
 * success or error per row. Query returns the current user's card views. Delete turns filters into
 * primary keys and deletes only records whose creator is the current user. The inner handlers are
 * non-static, so they share the outer instance's CardSchemaService.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * <Pre>
 * 卡片视图的Rest api 接口实现类
 * 支持批量保存、查询和删除。
 * </Pre>
 *
 */
public class CardSchemaApiServiceImpl {
    /**
     * Only used to log save failures at debug level before they become row errors.
     */
    private static final Log log = LogFactory.getLog(CardSchemaApiServiceImpl.class);

    /**
     * One service instance per outer object; every inner handler reaches it through the enclosing
     * instance.
     */
    private final CardSchemaService cardSchemaService = CardSchemaService.create();

    /**
     * 主键字段名
     */
    public static final String ID = "id";

    /**
     * 执行逻辑
     *
     * @param param 参数
     * @return RestApiServiceData
     */
    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // A new handler is built on each call. A param of none of the three types, including null
        // since instanceof is false for null, falls through to the exception below.
        if (param instanceof RestApiSaveParam) {
            // 保存数据
            CardSchemaSaveApiServiceImpl saveService = new CardSchemaSaveApiServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            //查询数据
            CardSchemaQueryApiServiceImpl queryService = new CardSchemaQueryApiServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            //删除数据
            CardSchemaDeleteApiServiceImpl deleteService = new CardSchemaDeleteApiServiceImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException(
                ResManager.loadKDString("请求不支持", "CardSchemaApiServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    /**
     * api 保存operation 实现类<br>
     * 处理逻辑：单据id 存在，执行update操作；id为空且copySchemaId存在，执行复制操作；否则执行新增操作
     */
    public class CardSchemaSaveApiServiceImpl implements SaveRestApiService {
        /**
         * getSaveType returns only these three values, and execute switches on them.
         */
        public static final String OP_UPDATE = "update";
        public static final String OP_COPY = "copy";
        public static final String OP_ADD = "add";
        public static final String COPY_SCHEMA_ID = "copySchemaId";


        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> dataItem : dataList) {
                String saveType = getSaveType(dataItem);
                DynamicObject schemaObj;
                try {
                    switch (saveType) {
                        case OP_ADD:
                            schemaObj = cardSchemaService.addCardSchema(dataItem);
                            break;
                        case OP_UPDATE:
                            schemaObj = cardSchemaService.updateCardSchema(dataItem);
                            break;
                        case OP_COPY:
                            schemaObj = cardSchemaService.copyCardSchema(dataItem);
                            break;
                        default:
                            throw new RestApiException(ResManager.loadKDString("参数异常：%s", "CardSchemaApiServiceImpl_1", "bos-nocode-service",
                                    new Object[]{SerializationUtils.toJsonString(dataItem)}));
                    }
                } catch (Exception e) {
                    log.debug("保存卡片视图信息异常：{}", e.getMessage(), e);
                    RestApiSaveItemData apiSaveData = getErrorSaveItemData(dataItem, e);
                    saveItemDataList.add(apiSaveData);
                    // Skips the success entry so a failed row is recorded only once.
                    continue;
                }
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                // The id comes from the saved object's primary key, so added or copied rows report
                // their newly assigned id rather than the input id.
                apiSaveData.setId(String.valueOf(schemaObj.getPkValue()));
                apiSaveData.setBillStatus(true);
                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * Precedence is id first, then copySchemaId. For example, {id: "5", copySchemaId: "9"} is
         * an update, {copySchemaId: "9"} is a copy, and a map with neither is an add. Both values
         * are cast to String, so they must be strings or absent.
         */
        private String getSaveType(Map<String, Object> dataItem) {
            String id = (String) dataItem.get(ID);
            String copySchemaId = (String) dataItem.get(COPY_SCHEMA_ID);
            if (StringUtils.isNotEmpty(id)) {
                return OP_UPDATE;
            } else if (StringUtils.isNotEmpty(copySchemaId)) {
                return OP_COPY;
            } else {
                return OP_ADD;
            }
        }

        @NotNull
        private RestApiSaveItemData getErrorSaveItemData(Map<String, Object> dataItem, Exception e) {
            // The row message is the exception's message, held in a one-element set. The echoed id
            // is the input id, which is empty for failed add and copy rows.
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
            Set<String> msg = new HashSet<>(1);
            msg.add(e.getMessage());
            errorData.setRowMsg(msg);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setId((String) dataItem.get(ID));
            apiSaveData.setBillStatus(false);
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        /**
         * 保存结果返回
         *
         * @param saveItemDataList 保存数据
         * @param startTime        程序执行开始时间
         * @return RestApiServiceData
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            // The response is a success only when every row saved. One failed row marks the whole
            // call as failed, but the response still carries all row results.
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, endTime - startTime);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, endTime - startTime);
        }


    }


    /**
     * 查询当前用户的视图列表
     */
    public class CardSchemaQueryApiServiceImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            // Views are selected only by the current user from the request context. The query
            // param's contents are not used.
            long userId = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> rows = cardSchemaService.getCardSchemas(userId);
            long endTime = System.currentTimeMillis();
            // This uses the ofTrue overload taking start and end times, where save and delete pass
            // a precomputed duration.
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            // The total equals the number of rows returned, since the whole list is returned at
            // once.
            result.setTotalCount(rows.size());
            return response;
        }

    }


    public class CardSchemaDeleteApiServiceImpl implements DeleteRestApiService {
        public static final String CREATER = "creater";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // Only the filter array of the pair is used here.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Rejects a request with no conditions before any lookup, so a delete can never apply
            // to the whole form unfiltered.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                        ResManager.LoadKDString(ResManager.loadKDString("删除操作的条件不能为空", "CardSchemaApiServiceImpl_2", "bos-nocode-service", new Object[0]), "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Matching keys are fetched under the param's form id, capped at Integer.MAX_VALUE,
            // and the size check below compares against that same cap.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(
                        ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", "CardSchemaApiServiceImpl_3", "bos-nocode-service", new Object[0]));
            } else if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(
                        ResManager.loadKDString("要删除的数据超过最大值 %s，请修改删除条件", "CardSchemaApiServiceImpl_4", "bos-nocode-service", new Object[]{Integer.MAX_VALUE}));
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            for (Object pkId : pkIds) {
                // Each record is loaded separately under the fixed entity name
                // bos_nocode_cardschema to read its creator.
                DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(pkId, "bos_nocode_cardschema");
                // 当前用户是否为创建人
                long currUserId = RequestContext.get().getCurrUserId();
                // Ownership is the id of the creator reference. For example, with creator 100 and
                // current user 200 the row is recorded as failed and nothing is deleted.
                long creatorId = deleteObj.getDynamicObject(CREATER).getLong(ID);
                if (currUserId != creatorId) {
                    addNotCreatorError(resultsData, pkId);
                    continue;
                }
                // The key is cast to Long, so primary keys returned by the query must be Long
                // values.
                cardSchemaService.deleteCardSchema((Long) pkId);
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(String.valueOf(pkId));
                data.setBillStatus(true);
                resultsData.add(data);
            }
            long endTime = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Every key adds exactly one entry, success or failure, so successCount plus failCount
            // equals totalCount. For example, three keys with one foreign creator give 2, 1 and 3.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            // The filters are echoed as text so the caller can see which conditions selected the
            // rows.
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The overall status is true only when every matched record was deleted. Partial
            // deletes still return the per-row results.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }


        /**
         * Adds a failed entry carrying the localized "only the creator may delete" message,
         * keeping the result list aligned with the matched keys.
         */
        private void addNotCreatorError(List<RestBaseFilterItemData> resultsData, Object cardId) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(String.valueOf(cardId));
            data.setBillStatus(false);
            data.getErrors().add(ResManager.loadKDString("仅允许创建人删除该视图", "CardSchemaApiServiceImpl_5", "bos-nocode-service", new Object[0]));
            resultsData.add(data);
        }
    }

}
