/*
 * Serves create, read, trigger and delete requests for workflow process models. handle picks one
 * of three nested services by the runtime type of the parameter and creates a new instance for
 * each call. Query loads one process by id and turns it into a row map with localized texts and a
 * small app summary. Save either triggers processes for business records, when the query string
 * has type=trigger, or splits rows into inserts and updates by id and saves each model through the
 * workflow helper, with errors recorded per row. Delete discards one process and its linked form
 * data, and every response carries the elapsed time.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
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
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

public class SysWfModelServiceImpl {
    private static final Log log = LogFactory.getLog(SysWfModelServiceImpl.class);

    private static final String PROP_ID = "id";// 表单主键ID的 key
    private static final String PROP_NAME = "name";
    private static final String PROP_DESCRIPTION = "description";


    /**
     * The unchecked cast means R must match the result type of the branch taken: save, query or
     * delete. Any other parameter type is rejected with an exception instead of returning null.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if(param instanceof RestApiSaveParam) {
            // 保存接口 新增或者修改数据
            WfModelServiceSaveImpl appServiceSave = new WfModelServiceSaveImpl();
            return (RestApiServiceData<R>)appServiceSave.execute((RestApiSaveParam)param);

        } else if(param instanceof RestApiQueryParam) {
            // 查询接口
            WfModelServiceQueryImpl appServiceQuery = new WfModelServiceQueryImpl();
            return (RestApiServiceData<R>)appServiceQuery.execute((RestApiQueryParam) param);

        } else if(param instanceof RestApiDeleteParam) {
            // 删除接口
            WfModelDeleteServiceImpl appServiceDelete = new WfModelDeleteServiceImpl();
            return (RestApiServiceData<R>)appServiceDelete.execute((RestApiDeleteParam)param);

        } else {
            // 非法请求,抛异常
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * 查询接口
     */
    public static class WfModelServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            long startTime = System.currentTimeMillis();

            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // Only lookup by id is supported, so a blank or missing id fails at once. A
            // non-numeric id fails in Long.parseLong below.
            String id = httpQueryString.get("id");
            if (StringUtils.isBlank(id)){
                throw new RestApiException("参数异常，目前只支持通过id查询流程元数据信息");
            }

            ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(id));

            // 反序列化json字符串为map对象
            String processJsonStr = SerializationUtils.toJsonString(process);
            // Sending the model through JSON gives a mutable map of all its properties. The
            // multi-language fields are then overwritten with plain locale strings so clients get
            // ordinary text.
            Map<String, Object> processMap = SerializationUtils.fromJsonString(processJsonStr, Map.class);
            // bos流程返回值为多语言
            processMap.put("name", process.getName().getLocaleValue());
            // The app is resolved from the process's appId so the row can embed a three-key
            // summary (id, name, number) under "app".
            AppInfo appInfo = AppMetadataCache.getAppInfo(process.getAppId());
            Map<String, Object> appMap = new HashMap<>(3);
            appMap.put("id", appInfo.getAppId());
            appMap.put("name", appInfo.getName().getLocaleValue());
            appMap.put("number", appInfo.getNumber());
            processMap.put("app", appMap);
            processMap.put("description", process.getDescription().getLocaleValue());

            List<Map<String, Object>> rows = new ArrayList<>(1);
            rows.add(processMap);

            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(rows);
            // Only one row is ever returned, so the page number is set to -1 and the page size
            // just echoes the request.
            result.setPageNo(-1);
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();

            // 计算耗时
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }


    /**
     * 保存接口
     */
    public static class WfModelServiceSaveImpl implements SaveRestApiService {

        /**
         * Used both as the initial name of a new model and again when an insert row brings a blank
         * name.
         */
        private String getDefaultName() {
            return "【未命名流程】";
        }

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

            long startTime = System.currentTimeMillis();
            // 判断是触发流程的请求还是保存流程的请求
            if(isTriggerRequest(param)){
                return triggerWf(param, startTime);
            }
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();

            // The manage permission is checked before any row is classified or saved, so a caller
            // without it changes nothing.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            NoCodePermHelper.verifyManage(appId);

            // 按照id是否为空分成新增和更新两部分
            classifyByKey(param, insertList, updateList);

            // 批量新增
            List<RestApiSaveItemData> insertIds = batchInsert(insertList, param);

            // 批量更新
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList, param);

            // Inserts come first in the combined result. If any item has billStatus false, for
            // example two inserts succeed and one update fails, the call returns ofFalse with
            // DATA_INVALID while the response still lists all three items.
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);


            long modelTimeCost = System.currentTimeMillis() - startTime;

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();

            response.setData(apiSaveResult);

            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);

            if (allMatch){
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                    RestApiConstant.getOperationfalsemessage(),
                    response, modelTimeCost);

        }

        /**
         * An unusable wfModelId aborts the whole request with an exception. A blank businessKey or
         * a failed data-permission check only marks that row as failed, and the loop continues.
         */
        private RestApiServiceData<RestApiSaveResult> triggerWf(RestApiSaveParam param, long startTime){
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            dataList.forEach(e -> {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                // The incoming value is treated as an alias and resolved to a model id before any
                // lookup.
                String wfModelId = OpenApiAliasHelper.getWfModelIdByWfModelAlias(e.get("wfModelId"));
                if (StringUtils.isBlank(wfModelId)){
                    throw new RestApiException("流程内码的参数值无效");
                }

                String entityNumber;
                try {
                    // A parse error, a null process or any lookup failure all end in the same
                    // "invalid model id" exception, including the one thrown inside this try.
                    ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(wfModelId));
                    if(process == null){
                        throw new RestApiException("流程内码的参数值无效");
                    }
                    entityNumber = process.getEntityNumber();
                }catch (Exception ex){
                    throw new RestApiException("流程内码的参数值无效");
                }

                if (StringUtils.isEmpty(entityNumber)){
                    throw new RestApiException("流程内码的参数值无效");
                }

                String businessKey = (String) e.get("businessKey");
                // Data permission is checked against the entity number of the process's form, so
                // the record must belong to that form.
                if (StringUtils.isBlank(businessKey) || !NoCodePermHelper.checkDataPermInNoCode(entityNumber, businessKey)){
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msg = new HashSet<>(1);
                    msg.add("表单记录内码的参数值无效或者权限不足");
                    restApiSaveRowErrorData.setRowMsg(msg);
                    apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    apiSaveData.setBillStatus(false);
                    results.add(apiSaveData);
                }else {
                    // On success both the id and the number of the item carry the model id, not
                    // the record key.
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(Long.parseLong(wfModelId), businessKey, "bizOperate");
                    apiSaveData.setId(wfModelId);
                    apiSaveData.setNumber(wfModelId);
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                }

            });
            // Trigger results go in the insert slot, and null stands for no updates.
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(results, null);

            long modelTimeCost = System.currentTimeMillis() - startTime;

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();

            response.setData(apiSaveResult);

            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);

            if (allMatch){
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                    RestApiConstant.getOperationfalsemessage(),
                    response, modelTimeCost);
        }

        private boolean isTriggerRequest(RestApiSaveParam param){
            // Only the exact value "trigger" selects triggering; a missing or different type means
            // a normal save.
            return "trigger".equals(param.getRequest().getHttpQueryString().get("type"));
        }

        /**
         * A null or blank id sends a row to insert. Any other id is turned into a String and
         * written back into the caller's map, so a numeric id such as 123 becomes "123" and the
         * String cast in executeSave succeeds.
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
            for (Map<String, Object> dataMap : param.getDataList()) {

                String id = dataMap.get(PROP_ID) == null ? null : String.valueOf(dataMap.get(PROP_ID));

                if (StringUtils.isBlank(id)) {
                    insertList.add(dataMap);
                } else {
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList, RestApiSaveParam param) {

            // An empty group returns an empty list and never reaches executeSave.
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }

            return executeSave(insertList, true, param);
        }

        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList, RestApiSaveParam param) {

            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false, param);
        }

        /**
         * Each row runs in its own try, so a failure is recorded on that row's item and the
         * remaining rows are still processed. Results keep the order of sourceDatas.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert, RestApiSaveParam param) {

            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());

            String appNumber = param.getAppNumber();
            int len = sourceDatas.size();
            for (int i = 0; i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);

                try {

                    ProcessModel model = null;
                    // 区别新增还是修改
                    if (isInsert) {
                        // A new model starts with the default name, the current user's main org,
                        // the app number as appId, a fixed cloud id, operation "save" and type
                        // "NoCodeFlow".
                        model = new ProcessModel();
                        model.setName(new LocaleString(getDefaultName()));
                        model.setOrgId(getCurrentUserAdminOrg());
                        model.setAppId(appNumber);
                        model.setCloudId("2HGKCE94QELW");

                        model.setOperation("save");
                        model.setType("NoCodeFlow");

                        // 创建空白流程资源，并从中取得流程号
                        String resource = NoCodeWorkflowServiceHelper.createBlankProcessResource("NoCodeFlow", null);
                        String procNumber = JSON.parseObject(resource).getString("key");
                        model.setNumber(procNumber);
                        model.setData(resource);
                    } else {
                        String sModelId = (String)dataMap.get("id");
                        long modelId = Long.parseLong(sModelId);
                        model = NoCodeWorkflowServiceHelper.getProcess(modelId);
                        // An update must target an existing process of the same app. appId is
                        // compared with both the app number, which inserts store, and the resolved
                        // app id. A mismatch throws, and the outer catch records it on this row.
                        if (model == null || !(Objects.equals(appNumber, model.getAppId())
                                || Objects.equals(BizAppServiceHelp.getAppIdByAppNumber(appNumber), model.getAppId()))) {
                            throw new RestApiException("流程内码的参数值无效");
                        }
                    }

                    // 名称，描述
                    String name = (String)dataMap.get(PROP_NAME);
                    // Names are cleaned for XSS and capped at 50 characters: a 60-character name
                    // keeps 47 characters plus "...", which makes 50. On update, a blank name
                    // leaves the stored name unchanged.
                    if (StringUtils.isNotBlank(name)) {
                        name = StringUtil.cleanXSSParam(name);
                        name = (name.length() > 50) ? (name.substring(0, 47) + "..."): name;
                        model.setName(new LocaleString(name));
                    } else if (isInsert) {
                        model.setName(new LocaleString(getDefaultName())); // 名称默认【未命名流程】
                    }

                    String description = (String)dataMap.get(PROP_DESCRIPTION);
                    // Same rule with a 500 cap: longer text keeps 497 characters plus "...". A
                    // blank description leaves the existing one unchanged.
                    if (StringUtils.isNotBlank(description)) {
                        description = StringUtil.cleanXSSParam(description);
                        description = (description.length() > 500) ? (description.substring(0, 497) + "..."): description;
                        model.setDescription(new LocaleString(description));
                    }

                    // 抓异常处理，结果以字符串的形式返回
                    String sError = null;
                    // A failed save is turned into a row error message rather than thrown. The
                    // full stack trace is used when the exception has no message, and modelId
                    // stays 0.
                    Long modelId = 0L;
                    try {
                    	modelId = NoCodeWorkflowServiceHelper.saveProcess(model);
                    } catch (Exception e) {
                    	log.warn(e);
                        sError = e.getMessage();
                        if (StringUtils.isBlank(sError)) {
                            sError = NcErrorUtil.getStackTrace(e);
                        }
                    }
                    
                    if (StringUtils.isNotBlank(sError)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(sError);
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    }

                    // Id and number are filled even after a save error. billStatus is set to true
                    // here only when no error was recorded.
                    apiSaveData.setId(modelId.toString());
                    apiSaveData.setNumber(model.getNumber()); // 返回number
                    if (apiSaveData.getErrors().isEmpty()) {
                        apiSaveData.setBillStatus(true);
                    }

                } catch (Exception e) {
                    // 非预料之中的异常会走这里，记录 debug 日志
                	log.debug(e.getMessage(), e);
                    // Failures before the save, such as a bad id or the app mismatch, land here
                    // and mark the row as failed.
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }

                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * The user comes from the current request context, and the user's main org becomes the
         * owner org of new models.
         */
        private long getCurrentUserAdminOrg() {
            long userId = RequestContext.get().getCurrUserId();
            return UserServiceHelper.getUserMainOrgId(userId);
        }
    }


    /**
     * 删除接口
     */
    public static class WfModelDeleteServiceImpl implements DeleteRestApiService {

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {

            long start = System.currentTimeMillis();

            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // Permission is checked before the id is read, so unauthorized callers are refused
            // even when the request is malformed.
            NoCodePermHelper.verifyManage(appId);

            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // A missing id returns a failure response without throwing, but an id that is not
            // numeric throws below.
            if (httpQueryString == null || !httpQueryString.containsKey("id")) {
                long end = System.currentTimeMillis();

                // 计算耗时
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "url中无id", response, end - start);
            }

            String id = httpQueryString.get("id");

            long modelId;

            try{
                modelId = Long.parseLong(id);
            } catch (NumberFormatException e){
                log.warn(e);
                throw new RestApiException("id参数有误");
            }

            // The discard call takes a list, so the single id is wrapped in one.
            List<Long> modelIds = new ArrayList<>(0);
            modelIds.add(modelId);

            RestApiDeleteResult result = new RestApiDeleteResult();
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);

            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setBillStatus(true);

            try {
                // The process is discarded before its linked form data is deleted. If either step
                // throws, the error is logged and raised as a RestApiException, so the caller gets
                // an exception instead of a failed item.
                NoCodeWorkflowServiceHelper.discardProcesses(modelIds, true, true); // 废弃流程

                // 删除流程关联的表单信息
                WfProcessDataService.create().deleteWfInfoByModelId(modelId);

                result.setSuccessCount(1L);

                data.setId(id);

                resultsData.add(data);
            } catch (Exception ex) {
                log.warn(ex);
                result.setFailCount(1L);
                data.setBillStatus(false);
                String sError = "废弃流程失败：" + ex.getMessage();
                data.getErrors().add(sError);
                throw new RestApiException("废弃流程失败", ex.getMessage());
            }

            // Only one model is handled per call, so the total count is 1. When the code reaches
            // here, the single item has succeeded.
            result.setTotalCount(1L);
            result.setResult(resultsData);

            response.setData(result);
            long end = System.currentTimeMillis();
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus),
                    response, end - start);
        }
    }
}
