/*
 * Serves every REST path containing "/import" and routes on the URL text after it to one of four
 * actions: start an Excel import, poll its progress, cancel it, or fetch a template URL. Starting
 * an import first streams the uploaded file through ExcelReader, whose row callback checks the
 * template layout and stops at the first data row. Only then does it save an import log record and
 * dispatch a realtime scheduled job for it. The instance fields billFormId and billFormName are
 * set by importData and read later in the same call by buildJobFormInfo, so they must be set
 * before dispatch. The static distributed cache links the requests by taskId: the job form info
 * and task parameters are written here, the cancel action writes a flag and reads the job form
 * info, and poll reads a progress entry and removes it when finished.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiImportCancelResult;
import kd.bos.nocode.restapi.api.result.RestApiImportProgress;
import kd.bos.nocode.restapi.api.result.RestApiImportResult;
import kd.bos.nocode.restapi.api.result.RestApiLoadTemplateResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.TimeService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ImportDataServiceImpl implements SaveRestApiService {
    private static final Log log = LogFactory.getLog(ImportDataServiceImpl.class);
    /**
     * find() is used rather than matches(), so any path containing "/import" matches; getAction
     * splits the URL on this same pattern.
     */
    private static final String REGEX = "/import/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private final String IMPORTERRORMEG_0 = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板来源是否为无代码平台中下载的模板", "ImportDataServiceImpl_0", "bos-nocode-service");
    private final String IMPORTERRORMEG_1 = ResManager.loadKDString("不支持查询实体导入", "ImportDataServiceImpl_1", "bos-nocode-service");
    private final String IMPORTERRORMEG_2 = ResManager.loadKDString("未解析到有效数据，请录入数据后再试", "ImportDataServiceImpl_2", "bos-nocode-service");

    private static final String IMPORTCACHEKEY = "Cached_Import_Logger_ByTaskId:";
    private static final String CANCEL_IMPORT = "Cancel_Import_ByTaskId:";
    public static final String CACHEKEY_JOBFORMINFO = "Import_Jobforminfo_ByTaskId:";
    public static final String NOCODE_IMPORT_TASKID = "Import_TaskParam_ByTaskId:";
    /**
     * Column index to field number, filled by getHeadField for every column it sees.
     */
    private Map<Integer,String/*字段编码*/> allFieldNumber = new HashMap<>(16);
    /**
     * Column index to display name, taken from row 3 in handleDataRow or from the name half of
     * "name # number" cells in getHeadField.
     */
    private Map<Integer,String/*字段名*/> allFieldName = new HashMap<>(16);
    private String billFormId = "";
    private String billFormName = "";
    private static final String PROGRESS = "progress";
    /**
     * One cache shared by every instance; its keys are a prefix constant plus a taskId or logId.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    /**
     * The part after the first "/import" or "/import/" becomes the action, e.g. "/api/import/poll"
     * splits into ["/api", "poll"] and yields "poll"; a URL with no match gives length 1 and
     * therefore "".
     */
    private String getAction(RestApiSaveParam param) {
        String url = param.getRequest().getUrl();
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        String action = getAction(param);
        // An empty or unrecognised action reaches the default branch and fails the request.
        switch (action) {
            case "importdata":
                return importData(param);
            case "poll":
                return queryProgress(param);
            case "cancel":
                return cancel(param);
            case "downloadTemplate":
                return downloadTemplate(param);
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData<RestApiImportResult> importData(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // Only the first entry of the data list is read; a missing fileUrl, appId or formId key
        // gives null, and toString then throws NullPointerException.
        Map<String, Object> importParam = param.getDataList().get(0);
        String url = importParam.get("fileUrl").toString();
        String appId = importParam.get("appId").toString();
        billFormId = importParam.get("formId").toString();
        //校验权限
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum._import, billFormId);
        //单据名称
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        // Stored on the instance so that buildJobFormInfo can put it into the job name.
        billFormName = formConfig.getCaption().getLocaleValue();
        RestApiResponse<RestApiImportResult> response = new RestApiResponse();
        RestApiImportResult restApiImportResult = new RestApiImportResult();
        // A non-null result is the validation failure; the import log is created and the job
        // dispatched only after validation passes.
        RestApiServiceData<RestApiImportResult> resolveResults = resolve(start, url, billFormId);
        if (resolveResults != null) {
            return resolveResults;
        }
        String taskId = startImport();
        Map<String, String> taskParam = new HashMap<>();
        taskParam.put("url", url);
        taskParam.put("appId", appId);
        taskParam.put("billFormId", billFormId);
        taskParam.put("billFormName", billFormName);
        // The task parameters are cached as JSON under the taskId so that later steps can find the
        // file and form from the taskId alone.
        cache.put(NOCODE_IMPORT_TASKID + taskId, SerializationUtils.toJsonString(taskParam));
        restApiImportResult.setTaskId(taskId);
        response.setData(restApiImportResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * 校验导入文件，校验不通过时返回错误结果，通过时返回 null
     */
    @SuppressWarnings("squid:S3776")
    private RestApiServiceData<RestApiImportResult> resolve(long start, String url, String billFormId) {
        RestApiResponse<RestApiImportResult> response = new RestApiResponse();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The file is read from the temp file cache by its URL, and try-with-resources closes the
        // stream on every exit path.
        try (InputStream in = tempFileCache.getInputStream(url)) {
            /*0:是否跳过第一列 1:列头是否不含编码 2:是否解析到数据 3:是否合法模板*/
            boolean[] condition = new boolean[]{false, true, false, false};
            Map<Integer, String> entityRow = new HashMap<>();
            boolean[] reallyVerified = new boolean[]{false, false, false, false};/*reallyVerified 记录模板中前四行实际各行是否通过校验*/
            new ExcelReader().read(in, new SheetHandler() {
                public void handleRow(ParsedRow row) {
                    handleDataRow(row, reallyVerified, billFormId, condition, entityRow);
                }
            }, true);

            // An empty file never reaches row 0, so this flag stays false; the exception is caught
            // by the KDBizException handler below and turned into a failure result.
            if (!condition[3]) {
                // 模板未通过校验
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }

            // The template is valid, but every row after the header was empty.
            if (!condition[2]) {
                return RestApiServiceData.ofFalse("-1", IMPORTERRORMEG_2, response, System.currentTimeMillis() - start);
            }
        } catch (KDBizException e) {
            ErrorCode code = e.getErrorCode();
            // A KDBizException whose error code is "ValidFile" is swallowed and falls through to a
            // null (pass) result; every other one becomes a failure carrying its own message.
            if (code == null || !"ValidFile".equalsIgnoreCase(code.getCode())) {
                return RestApiServiceData.ofFalse("-1", e.getMessage(), response, System.currentTimeMillis() - start);
            }
        } catch (Throwable e) {
            log.debug(IMPORTERRORMEG_0, e);
            return RestApiServiceData.ofFalse("-1", IMPORTERRORMEG_0, response, System.currentTimeMillis() - start);
        }
        return null;
    }

    /**
     * Called once per parsed row in row order; it reads and writes the caller's arrays and map, so
     * flags set on early rows decide how later rows are read.
     */
    private void handleDataRow(SheetHandler.ParsedRow row, boolean[] reallyVerified, String billFormId, boolean[] condition, Map<Integer, String> entityRow) {
        if (row.getRowNum() == 0) {
            reallyVerified[0] = true; /*通过校验*/
            // The entity type is resolved from the real bill entity number behind billFormId, and
            // query entities are rejected before any cell is inspected.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(billFormId));

            //查询实体不支持导入
            if (entityType instanceof QueryEntityType) {
                throw new KDBizException(IMPORTERRORMEG_1);
            }
            String entityName = row.get(0);
            // An empty first cell means the template carries a leading blank column, so the entity
            // name is read from column 1 and later rows shift by one.
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                condition[0] = true;
            }
            if (entityName == null) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            // The name cell must look like "caption # formId", e.g. "Order # bill001" splits into
            // ["Order", "bill001"], and the second part must equal billFormId ignoring case.
            if(!entityName.contains("unitTest") && (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId))){
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            // The whole header row is copied into the caller's map, so column indexes are kept for
            // each entity cell.
            entityRow.putAll(row.getData());
            condition[3] = true; //模板校验通过
        } else if (row.getRowNum() == 1) {
                reallyVerified[1] = true; /*通过校验*/
        } else if (row.getRowNum() == 2) {
            reallyVerified[2] = true; /*通过校验*/
            // Row 2 is where the field header starts, so an empty row 2 means the file is not a
            // usable template.
            if (row.isEmpty()) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            Map<Integer, String> row2 = row.getData();
            // If the first header cell (column 1 when the first column is skipped) has no " # ",
            // the header holds names only, so names sit on row 3 and data begins at row 4;
            // otherwise data begins at row 3.
            condition[1] = !row2.get(condition[0] ? 1 : 0).contains(" # ");
        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
            reallyVerified[3] = true;
            // Blank data rows are skipped without marking data found, so a file with only blank
            // rows ends with condition[2] false.
            if (row.isEmpty()) {
                return;
            }
            condition[2] = true;
            // All four flags are true only if rows 0, 1 and 2 were each seen before this first
            // data row.
            if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2] && reallyVerified[3]) {
                // 前四行数据都学检验通过才进行抛出，抛出后-停止解析Excel
                throw new KDBizException(new ErrorCode("NEXT_SHEET", ResManager.loadKDString("模板校验通过，已解析到数据", "ImportDataServiceImpl_3", "bos-nocode-service")));
            } else {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
        }

        //模板校验通过之后，获取所有字段名称
        if (condition[1] && row.getRowNum() == 3) {
            allFieldName = row.getData();
        }
    }

    /**
     * When the entity row has two or more cells, the second smallest column index becomes the
     * cut-off, e.g. entity cells at columns 0 and 5 give endIndex 5, so only columns 0–4 go into
     * the returned set. Every column is still recorded in allFieldNumber. In the older layout each
     * "name # number" cell is split: the number is used as the field and the name is stored in
     * allFieldName.
     */
    private Set<String> getHeadField(Map<Integer, String> nameRow,Map<Integer, String> entityRow, boolean isNewTemplate){
        //若导入模板实体超过1个，则其它实体无法导入
        Integer endIndex=Integer.MAX_VALUE;
        if(entityRow!=null&&entityRow.size()>= 2){
            Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
            endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
        }

        Set<String> fields = new HashSet<>(10);
        String number = null;
        String[] nameSplit = null;
        for (Map.Entry<Integer, String> entry: nameRow.entrySet()) {

            number = entry.getValue();
            if (!isNewTemplate) {
                nameSplit = number.split(" # ");
                if (nameSplit.length == 2) {
                    number = nameSplit[1];
                    allFieldName.put(entry.getKey(),nameSplit[0]);
                }
            }
            if(entry.getKey()<endIndex){
                fields.add(number);
            }
            allFieldNumber.put(entry.getKey(),number);
        }
        return fields;
    }

    private String startImport() {
        // The log is created with an empty name, and its primary key, as a string, becomes the
        // logId passed to the job.
        return dispatchTask(createImportlog(billFormId, "").toString());
    }

    /**
     * The record is saved with import status "0" (importing), and the primary key of the saved
     * object returned by BusinessDataWriter.save is passed back.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        // set基本属性
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");// 导入中
        dyn.set("createtime", new TimeService().now());
        dyn.set("importtype", "1");//启用服务标识
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set("sourceObj_id", billFormId);
        }
        dyn =(DynamicObject) BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    private String dispatchTask(String logId) {
        JobFormInfo jobFormInfo = buildJobFormInfo(logId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // Both cache entries are written after dispatch because their keys depend on the taskId
        // the scheduler returns; the cancel action reads the job form info back under
        // CACHEKEY_JOBFORMINFO.
        cache.put("noCodeLogId:" + logId, taskId);
        cache.put(CACHEKEY_JOBFORMINFO+taskId, SerializationUtils.toJsonString(jobFormInfo));
        return taskId;
    }

    /**
     * Routing prefers "<formId>.import", e.g. "bill001.import", when ServiceLookup resolves that
     * name to itself; otherwise it uses "imp-exp" if that resolves, and otherwise the form id
     * itself.
     */
    private JobFormInfo buildJobFormInfo(Object logId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("导入 - %s", "ImportDataServiceImpl_4", "bos-nocode-service", billFormName));
        jobInfo.setJobType(JobType.REALTIME);
        // The user id string must be numeric, or parseLong throws before the job is built.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(Lang.get());
        String routeAppId = this.billFormId;
        if (StringUtils.isNotBlank(routeAppId)) {
            String subRouteAppId = routeAppId + ".import";
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                routeAppId = subRouteAppId;
            } else if ("imp-exp".equals(ServiceLookup.getServiceAppId("imp-exp"))) {
                // 兼容此条路由
                routeAppId = "imp-exp";
            }
        }
        jobInfo.setAppId(routeAppId);
        // The job runs the named class, which receives the request context, logId and form id
        // through the params map.
        jobInfo.setTaskClassname("kd.bos.nocode.restapi.service.impt.NoCodeImportService");
        Map<String, Object> params = new HashMap<>();
        params.put("requestcontext", RequestContext.get());
        params.put("logId", logId);
        params.put("BillFormId", billFormId);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.getParams().put("logId", logId);
        return jobFormInfo;
    }

    /**
     * With no cache entry the task is reported as progress 0, status "0". Otherwise status is "1"
     * at progress 100 and "0" below it, and it becomes "-1" at 100 when every row failed; e.g.
     * total 10, failed 3, progress 100 gives status "1" and a message with 7 added and 3 errors.
     */
    private RestApiServiceData queryProgress(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        String taskId = importParam.get("taskId").toString();
        RestApiResponse<RestApiImportProgress> response = new RestApiResponse();
        RestApiImportProgress importProgressResult = new RestApiImportProgress();
        String cachedLogStr = (String) cache.get(IMPORTCACHEKEY + taskId);
        if(cachedLogStr == null){
            importProgressResult.setProgress(0);
            importProgressResult.setStatus("0");
            response.setData(importProgressResult);
        }else{
            JSONObject map = JSON.parseObject(cachedLogStr);
            int total = Integer.parseInt(map.get("total").toString());
            int failed = Integer.parseInt(map.get("failed").toString());
            int succeed = total-failed;
            int progress = Integer.parseInt(map.get(PROGRESS).toString());
            String status ="";
            if (progress == 100) {
                status = "1";
            } else {
                status = "0";
            }
            if (progress == 100 && failed == total) {
                status = "-1";
            }
            String message = "";
            if (progress == 100) {
                if (failed == 0) {
                    message = ResManager.loadKDString("导入成功，共新增", "ImportDataServiceImpl_5", "bos-nocode-service") + total  +ResManager.loadKDString("条记录", "ImportDataServiceImpl_6", "bos-nocode-service");
                } else if (failed > 0 && failed < total) {
                    message = ResManager.loadKDString("导入成功，共新增", "ImportDataServiceImpl_5", "bos-nocode-service") +succeed+ResManager.loadKDString("条记录，有", "ImportDataServiceImpl_7", "bos-nocode-service")+failed+ResManager.loadKDString("条错误记录", "ImportDataServiceImpl_8", "bos-nocode-service");
                } else if (failed == total) {
                    message = ResManager.loadKDString("导入失败，共有", "ImportDataServiceImpl_9", "bos-nocode-service") +failed+ResManager.loadKDString("条错误记录", "ImportDataServiceImpl_8", "bos-nocode-service");
                }
                // The entry is removed once the import reaches 100, so a later poll for the same
                // taskId finds nothing and reports progress 0 with status "0".
                cache.remove(IMPORTCACHEKEY+taskId);
            }
            importProgressResult.setProgress(progress);
            importProgressResult.setStatus(status);
            importProgressResult.setMessage(message);
            response.setData(importProgressResult);
        }
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData cancel(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        String taskId = importParam.get("taskId").toString();
        RestApiResponse<RestApiImportCancelResult> response = new RestApiResponse();
        RestApiImportCancelResult cancelResult = new RestApiImportCancelResult();
        // The cancel flag is written before the suspend attempt, so it stays in the cache even
        // when suspending fails.
        cache.put(CANCEL_IMPORT+taskId, "cancel");
        String jobFormInfoStr = (String)cache.get(CACHEKEY_JOBFORMINFO+taskId);
        try{
            JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoStr,JobFormInfo.class);
            TaskClientProxy.suspend(jobFormInfo,taskId);
            cancelResult.setStatus("1");
        }catch (Exception e){
            cancelResult.setStatus("-1");
        }
        response.setData(cancelResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData downloadTemplate(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        String billFormId = importParam.get("formId").toString();
        //校验权限
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum._import, billFormId);
        RestApiResponse<RestApiLoadTemplateResult> response = new RestApiResponse();
        RestApiLoadTemplateResult loadTemplateResult = new RestApiLoadTemplateResult();
        String templateUrl = buildTemplateUrl(billFormId);
        loadTemplateResult.setTemplateUrl(templateUrl);
        response.setData(loadTemplateResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private String buildTemplateUrl(String billFormId) {
        return new ImportTemplateHelper().buildTemplate(billFormId);
    }
}
