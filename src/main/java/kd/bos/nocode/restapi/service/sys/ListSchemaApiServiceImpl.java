/*
 * Serves REST requests over a user's saved list views (schemas) for a form: save, reorder, query
 * and delete. handle picks an inner service by the runtime type of the parameter, and all three
 * share one ListSchemaService that does the record work. Saves and deletes run item by item and
 * catch each item's exception, so one bad row is reported in the result while the others still go
 * through. The overall response is marked failed unless every item succeeded. Sorting is a save
 * whose URL ends in "sort"; it rewrites the stored index of each of the current user's schemas.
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
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

public class ListSchemaApiServiceImpl {
    private static final Log log = LogFactory.getLog(ListSchemaApiServiceImpl.class);

    /**
     * These names serve both as keys in request data and query strings and as field names on the
     * bos_nocode_userschema entity used by the sort path.
     */
    public static final String FORM_ID = "formId";
    public static final String SORT = "sort";
    public static final String SCHEMA_IDS = "schemaIds";
    public static final String USER_ID = "userId";
    public static final String SCHEMA_ID = "schemaId";
    public static final String INDEX = "index";

    private final ListSchemaService listSchemaService = ListSchemaService.create();


    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            ListSchemaSaveApiServiceImpl saveService = new ListSchemaSaveApiServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiQueryParam) {
            ListSchemaQueryApiServiceImpl queryService = new ListSchemaQueryApiServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        }
        if (param instanceof RestApiDeleteParam) {
            ListSchemaDeleteApiServiceImpl deleteService = new ListSchemaDeleteApiServiceImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        // Any parameter that is not a save, query or delete parameter is rejected with a localized
        // error message.
        throw new RestApiException(ResManager.loadKDString("请求不支持", "ListSchemaApiServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    private class ListSchemaSaveApiServiceImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // The sort check runs first, so a sort request never reaches the add/copy/update logic
            // below and its items need no id.
            if (param.getRequest().getUrl().endsWith(ListSchemaApiServiceImpl.SORT)) {
                return sortSchema(param);
            }

            List<Map<String, Object>> dataList = param.getDataList();

            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> dataItem : dataList) {
                // 保存
                DynamicObject schemaObj;
                // An item counts as an update only when it carries a non-empty "id" string; a
                // missing or empty id means a new schema.
                boolean existPkId = existPkId(dataItem);
                try {
                    if (!existPkId) {
                        // 是否有复制
                        String copySchemaId = (String) dataItem.get("copySchemaId");
                        // Without a copySchemaId the schema is created from the item alone; with
                        // one, the service copies an existing schema using the same item map.
                        if (StringUtils.isEmpty(copySchemaId)) {
                            schemaObj = listSchemaService.add(dataItem);
                        } else {
                            schemaObj = listSchemaService.copy(dataItem);
                        }
                    } else {
                        schemaObj = listSchemaService.update(dataItem);
                    }
                } catch (Exception e) {
                    log.debug("保存列表视图信息异常：{}", e.getMessage(), e);
                    RestApiSaveItemData apiSaveData = getErrorSaveItemData(dataItem, existPkId, e);
                    saveItemDataList.add(apiSaveData);
                    continue;
                }
                // 保存成功
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(String.valueOf(schemaObj.getPkValue()));
                apiSaveData.setBillStatus(true);
                // The type echoes which branch ran, so a copy is reported as "Add".
                apiSaveData.setType(existPkId ? "Update" : "Add");
                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        private RestApiServiceData<RestApiSaveResult> sortSchema(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // Sorting always applies to the current user's schemas, regardless of any user given
            // in the request.
            long userId = RequestContext.get().getCurrUserId();
            for (Map<String, Object> dataItem : param.getDataList()) {
                String formId = (String) dataItem.get(FORM_ID);
                List<String> schemaIds = (List<String>) dataItem.get(SCHEMA_IDS);

                QFilter userFilter = new QFilter(USER_ID, "=", userId);
                QFilter formFilter = new QFilter(FORM_ID, "=", formId);
                QFilter[] filters = new QFilter[]{formFilter, userFilter};

                DynamicObject[] schemas = BusinessDataServiceHelper.load("bos_nocode_userschema", SCHEMA_ID + "," + INDEX, filters);
                for (DynamicObject schema : schemas) {
                    long schemaId = schema.getLong(SCHEMA_ID);
                    // The new index is the position of this schema's id, as a string, in the
                    // requested order; e.g. schemaIds ["12","7"] gives schema 7 index 1, and a
                    // schema not listed gets -1 from indexOf.
                    schema.set(INDEX, schemaIds.indexOf(schemaId + ""));
                }
                // All of one form's schemas are saved together after their indexes are set.
                SaveServiceHelper.save(schemas);
            }

            // No per-item results are collected for sorting, so the empty list makes the response
            // successful whenever no exception escaped.
            return getSaveResultData(new ArrayList<>(), startTime);
        }

        private boolean existPkId(Map<String, Object> dataItem) {
            String id = (String) dataItem.get("id");
            return StringUtils.isNotEmpty(id);
        }

        @NotNull
        private RestApiSaveItemData getErrorSaveItemData(Map<String, Object> dataItem, boolean existPkId, Exception e) {
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
            Set<String> msg = new HashSet<>(1);
            msg.add(e.getMessage());
            errorData.setRowMsg(msg);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            // A failed add has no primary key yet, so its id is reported as an empty string; a
            // failed update echoes the id it was given.
            apiSaveData.setId(existPkId ? (String) dataItem.get("id") : "");
            apiSaveData.setBillStatus(false);
            apiSaveData.setType(existPkId ? "Update" : "Add");
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            // allMatch on an empty list is true, so a batch with no items is reported as success.
            // A single failed row turns the whole response into the error code with the shared
            // failure message, while the response still carries every row's result.
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, endTime - startTime);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, endTime - startTime);
            }
        }
    }

    private class ListSchemaQueryApiServiceImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            // Schemas are read for the current user and the formId query parameter; totalCount
            // below is simply the number of rows returned.
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            List<Map<String, Object>> rows = listSchemaService.get(userId, formId);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }
    }

    private class ListSchemaDeleteApiServiceImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Refusing an empty filter keeps a delete request from matching every record of the
            // form.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString(ResManager.loadKDString("删除操作的条件不能为空", "ListSchemaApiServiceImpl_1", "bos-nocode-service", new Object[0]), "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Primary keys are fetched with Integer.MAX_VALUE as the limit; a result of exactly
            // that size is treated as too many, and the request fails before anything is deleted.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", "ListSchemaApiServiceImpl_2", "bos-nocode-service", new Object[0]));
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s，请修改删除条件", "ListSchemaApiServiceImpl_3", "bos-nocode-service", Integer.MAX_VALUE));
            }

            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());

            for (Object pkId : pkIds) {
                try {
                    // Each key is deleted separately; a key that is not a Long, or a delete that
                    // throws, is caught and recorded as a failed row while the loop continues.
                    listSchemaService.delete((Long) pkId);
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(String.valueOf(pkId));
                    data.setBillStatus(true);
                    resultsData.add(data);
                } catch (Exception e) {
                    log.debug("删除列表视图失败：{}", e.getMessage(), e);
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(String.valueOf(pkId));
                    data.setBillStatus(false);
                    data.getErrors().add(e.getMessage());
                    resultsData.add(data);
                }
            }
            long endTime = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Every key adds exactly one row, pass or fail, so the success and fail counts always
            // add up to totalCount.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The response flag is true only when every row was deleted.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }
    }
}
