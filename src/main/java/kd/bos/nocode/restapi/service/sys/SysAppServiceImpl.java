/*
 * Serves the REST endpoints that create, update, clone, list and delete no-code apps. handle
 * passes each request to one of three nested services, chosen by the request's parameter type. The
 * save service sorts incoming rows into new apps, updates and save-as-template requests. Cloning
 * an app copies its forms on a shared three-thread pool, then its roles, menus, data, pages, rules
 * and associations, with CloneResult carrying the old-to-new id maps between these steps and on to
 * the workflow copy. The query service returns either a paged app list or an app-to-form tree
 * filtered by the user's permissions, and the delete service checks manage permission for each app
 * before removing it.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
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
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.constant.AppFilterEnum;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcAppVersionUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;

import org.apache.commons.collections4.MapUtils;

/**
 * 应用Service
 *
 */
public class SysAppServiceImpl {

    /**
     * Picks the service by the runtime class of param and builds a new instance for every call, so
     * none of the three services keeps state between requests. The unchecked cast to R only holds
     * when the caller's R matches the result type of that parameter subtype. Any other
     * RestApiParam subtype is rejected with a localized "not supported" RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            AppServiceSaveImpl appServiceSave = new AppServiceSaveImpl();
            return (RestApiServiceData<R>) appServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            AppServiceQueryImpl appServiceQuery = new AppServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            AppDeleteServiceImpl appServiceDelete = new AppDeleteServiceImpl();
            return (RestApiServiceData<R>) appServiceDelete.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException(ResManager.loadKDString("请求不支持", "SysAppServiceImpl_0", BOS_NOCODE_SERVICE));
        }
    }

    /**
     * One logger shared by the outer class and all three nested services, since they are static
     * nested classes with no logger of their own.
     */
    private static final Log log = LogFactory.getLog(SysAppServiceImpl.class);

    /**
     * Keys used both on the bos_devportal_bizapp dynamic object and on the request's data maps;
     * the same string is read from the map and written to the entity.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_VISIBLE = "visible";
    private static final String FLAG_SAVEASTEMPLATE = "saveAsTemplate";
    private static final String PROP_BIZAPPID = "bizappid";

    private static final String TEMPLATE_CONFIG = "templateConfig";

    private static final String PROP_APPID = "appid";
    private static final String PROP_LABEL = "label";
    private static final String PROP_VALUE = "value";

    /**
     * Keys into the designer metadata maps from MetadataDao.loadDesignerMetadata: the entitymeta
     * and formmeta sections each hold an Items list, and each item's _Type_ names its element
     * class.
     */
    private static final String ENTITY_META = "entitymeta";
    private static final String FORM_META = "formmeta";
    private static final String ITEMS = "Items";
    private static final String TABLE_NAME = "TableName";
    private static final String TYPE = "_Type_";
    private static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    private static final String BILL_ENTITY_ID = "BillEntityId";

    private static final String PROPS_DISPLAY = "PropsDisplay";

    private static final String PROP_NUMBER = "number";
    private static final String PROP_NAME = "name";
    private static final String PROP_ICON = "icon";
    private static final String PROP_TEMPLATEID = "templateId";
    private static final String PROP_COPYDATA = "copyData";
    private static final String PROP_DESCRIPTION = "description";
    private static final String PROP_IMAGE = "image";
    private static final String PROP_DBROUTE = "dbroute";
    private static final String PROP_VERSION = "version";
    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_USERTYPE = "usertype";
    private static final String PROP_DEPLOYSTATUS = "deploystatus";
    private static final String PROP_MAINFORMTYPE = "mainformtype";
    private static final String PROP_ISV = "isv";
    private static final String PROP_CREATER = "creater";

    /**
     * Field names of the bos_devportal_shortcut entity. Favourite rows written by updateMyCollect
     * always store a single space in bizpage.
     */
    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String SHORTCUT_COLLECT = "collect";

    private static final String APP_FILTER = "app_filter";

    private static final String BIZAPP = "bizapp";
    private static final String FORM = "form";
    private static final String BIZUNIT = "bizunit";

    private static final String KEY_SUCCESS = "success";

    private static final String BOS_DEVP_METADATAUNIT = "bos_devp_metadataunit";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";

    /**
     * Name limit for both apps and templates; a 51-character name is rejected by checkParam, and
     * updateAppInfo truncates anything longer to 47 characters plus "...".
     */
    private static final int APP_NAME_MAX_LENGTH = 50;
    /**
     * Shared limit for the image string and for both app and template descriptions.
     */
    public static final int IMAGE_MAX_LENGTH = 500;

    private static final String PROP_TYPE = "type";
    private static final String PROP_CONFIG = "config";

    /**
     * Save side of the app API: creator transfer, favourite toggling, creating blank apps,
     * creating apps from templates, updating apps and saving apps as templates all go through
     * execute.
     */
    public static class AppServiceSaveImpl implements SaveRestApiService {

        /**
         * Static, so every concurrent clone request in the JVM shares these three worker threads;
         * cloneForms submits one task per form here and blocks until they finish.
         */
        protected static ExecutorService pool = ThreadPools.newExecutorService("NoCode-MetaData-Copy-Thread", 3);

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> templateList = new ArrayList<>();
            // 修改创建人
            if (!param.getDataList().isEmpty() && param.getDataList().get(0).containsKey("createrId")) {
                // Only the first row is looked at. When it has createrId, the other rows are
                // ignored, and appId and oldCreatorId must be present too: their parsing sits
                // outside the try, so a missing key or a non-numeric id throws instead of
                // returning an ofFalse result.
                Map<String, Object> map = param.getDataList().get(0);
                String appId = map.get("appId").toString();
                Long creatorId = Long.parseLong(map.get("createrId").toString());
                Long oldCreatorId = Long.parseLong(map.get("oldCreatorId").toString());

                RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
                // Any exception from updateCreator, including a failed permission check, is turned
                // into an ofFalse result carrying the exception message rather than propagating.
                try {
                    updateCreator(appId, creatorId, oldCreatorId);
                    long modelTimeCost = System.currentTimeMillis() - startTime;
                    List<RestApiSaveItemData> results = new ArrayList<>(10);
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    apiSaveData.setId(appId);
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                    RestApiSaveResult apiSaveResult = RestApiSaveResult.of(results);
                    response.setData(apiSaveResult);
                    return RestApiServiceData.ofTrue(response, modelTimeCost);
                } catch (Exception e) {
                    long modelTimeCost = System.currentTimeMillis() - startTime;
                    return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), response, modelTimeCost);
                }
            }
            // 参数检查
            checkParam(param);
            // 区分出新增,修改,另存为模板
            classifyByKey(param, insertList, updateList, templateList);

            // The three stages run one after another with no shared transaction, so if a later
            // stage throws (for example a missing template permission in addTemplates), the apps
            // already inserted or updated stay saved.
            List<RestApiSaveItemData> insertIds = batchInsert(insertList);
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList);
            List<RestApiSaveItemData> templates = addTemplates(templateList);
            // 添加模板,id和number是相同的
            if (insertIds.isEmpty()) {
                insertIds = new ArrayList<>(templates);
            } else {
                insertIds.addAll(templates);
            }
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);

            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // Success needs every item's bill status to be true. Otherwise the message joins each
            // failed item's text with a full-width semicolon; two failed items with texts "a,b"
            // and "c" give "a,b；c".
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                String errorMessage = apiSaveResult
                        .getResult()
                        .stream()
                        .filter(this::isBillStatusFalse
                        )
                        .map(this::getErrorString)
                        .collect(Collectors.joining("；"));
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), errorMessage, response, modelTimeCost);
            }
        }

        /**
         * 修改创建人
         *
         * @param appId        appid
         * @param creatorId    新创建人
         * @param oldCreatorId 旧创建人
         */
        private void updateCreator(String appId, Long creatorId, Long oldCreatorId) {
            // 创建人相同,不需要修改
            if (creatorId.equals(oldCreatorId)) {
                // No permission check or database write happens when the creator does not change,
                // so such a request succeeds for any caller.
                return;
            }
            // 修改前,检查权限
            NoCodePermHelper.verifyManage(appId);
            // 移动管理员角色
            NoCodePermHelper.changeAdminRole(appId, creatorId, oldCreatorId);

            // The admin role has already moved by this point; the catch swaps the two ids back to
            // undo that move before rethrowing as a RestApiException.
            try {
                String sql = "update t_meta_bizapp set fcreater = ? where fid = ?";

                // A failure of this update moves the admin role back to the old creator and
                // fails the request.
                DB.execute(DBRoute.meta, sql, new Object[]{creatorId, appId});
            } catch (Exception e) {
                log.debug("修改创建人失败:" + e.getMessage());
                NoCodePermHelper.changeAdminRole(appId, oldCreatorId, creatorId);
                throw new RestApiException(e);
            }
            // 清除应用缓存
            AppMetaServiceHelper.cleanAppMetaCache(appId);
        }

        /**
         * Joins the messages of one error row with commas and appends the rows to each other with
         * no separator, so rows {"x"} and {"y"} give "xy". Returns "" when there are no errors.
         */
        private String getErrorString(RestApiSaveItemData restApiSaveItemData) {
            StringBuilder sb = new StringBuilder();
            List<RestApiSaveRowErrorData> errors = restApiSaveItemData.getErrors();
            if (!CollectionUtils.isEmpty(errors)) {
                for (RestApiSaveRowErrorData error : errors) {
                    Set<String> rowMsg = error.getRowMsg();
                    if (!CollectionUtils.isEmpty(rowMsg)) {
                        sb.append(String.join(",", rowMsg));
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Method-reference helper used as the filter in execute to keep only the failed items.
         */
        private boolean isBillStatusFalse(RestApiSaveItemData restApiSaveItemData) {
            return !restApiSaveItemData.isBillStatus();
        }

        /**
         * 参数检查,做简单的长度控制
         *
         * @param param 参数
         */
        private void checkParam(RestApiSaveParam param) {
            // Skips the three row shapes that carry no app fields: a favourite toggle with exactly
            // id and collect, a deploy-status change with exactly id and deploystatus, and any row
            // with templateId. Such rows rely on the permission checks later in executeSave and
            // saveMetaOfApp.
            for (Map<String, Object> dataMap : param.getDataList()) {
                if (dataMap.size() == 2 && dataMap.containsKey(PROP_ID) && dataMap.containsKey(SHORTCUT_COLLECT)) {
                    // 必须要校验权限
                    continue;
                }

                if (dataMap.size() == 2 && dataMap.containsKey(PROP_ID) && dataMap.containsKey(PROP_DEPLOYSTATUS)) {
                    // 更新部署状态，这两处的入参只有两个,后面需要校验权限
                    continue;
                }
                if (dataMap.containsKey(PROP_TEMPLATEID)) {
                    continue;
                }

                // A save-as-template row must carry a templateConfig map, and saveAsTemplate must
                // hold a Boolean for the cast. Only the template's name (1 to 50 characters) and
                // its optional desc (at most 500) are checked, not the app fields.
                if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (boolean) dataMap.get(FLAG_SAVEASTEMPLATE)) {
                    Map<String, Object> config = (Map<String, Object>) dataMap.get(TEMPLATE_CONFIG);
                    String name = (String) config.get(PROP_NAME);
                    String desc = (String) config.get("desc");
                    if (StringUtils.isBlank(name)) {
                        throw new RestApiException(ResManager.loadKDString("模板名称不能为空", "SysAppServiceImpl_1", BOS_NOCODE_SERVICE));
                    }
                    if (name.length() > APP_NAME_MAX_LENGTH) {
                        throw new RestApiException(ResManager.loadKDString("模板名称不能超过%s个字符", "SysAppServiceImpl_2", BOS_NOCODE_SERVICE, APP_NAME_MAX_LENGTH));
                    }
                    if (StringUtils.isNotEmpty(desc) && desc.length() > IMAGE_MAX_LENGTH) {
                        throw new RestApiException(ResManager.loadKDString("模板描述不能超过%s个字符", "SysAppServiceImpl_3", BOS_NOCODE_SERVICE, IMAGE_MAX_LENGTH));
                    }
                    continue;
                }
                // Plain create or update row: name 1 to 50 characters, image 1 to 500 characters,
                // and an optional description of at most 500. An update that only renames still
                // has to resend the image to pass here.
                String name = (String) dataMap.get(PROP_NAME);
                String image = (String) dataMap.get(PROP_IMAGE);
                String description = (String) dataMap.get(PROP_DESCRIPTION);
                if (StringUtils.isBlank(name)) {
                    throw new RestApiException(ResManager.loadKDString("应用名称不能为空", "SysAppServiceImpl_4", BOS_NOCODE_SERVICE));
                }
                if (name.length() > APP_NAME_MAX_LENGTH) {
                    throw new RestApiException(ResManager.loadKDString("应用名称不能超过%s个字符", "SysAppServiceImpl_5", BOS_NOCODE_SERVICE, APP_NAME_MAX_LENGTH));
                }
                if (StringUtils.isBlank(image)) {
                    throw new RestApiException(ResManager.loadKDString("应用图标不能为空", "SysAppServiceImpl_6", BOS_NOCODE_SERVICE));
                }
                if (image.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(ResManager.loadKDString("应用图标不能超过%s个字符", "SysAppServiceImpl_7", BOS_NOCODE_SERVICE, IMAGE_MAX_LENGTH));
                }
                if (StringUtils.isNotEmpty(description) && description.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(ResManager.loadKDString("应用描述不能超过%s个字符", "SysAppServiceImpl_8", BOS_NOCODE_SERVICE, IMAGE_MAX_LENGTH));

                }
            }

        }

        /**
         * 区分出需要新增或修改的列表
         *
         * @param param      接口参数
         * @param insertList 新增列表
         * @param updateList 修改列表
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList, List<Map<String, Object>> templateList) {
            // saveAsTemplate takes precedence, so a row with both an id and saveAsTemplate=true
            // becomes a template request. Otherwise a blank or missing id means insert and
            // anything else means update. The id is cast to String, so a numeric id in the JSON
            // throws ClassCastException.
            for (Map<String, Object> dataMap : param.getDataList()) {
                String id = (String) dataMap.get(PROP_ID);
                if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (boolean) dataMap.get(FLAG_SAVEASTEMPLATE)) {
                    templateList.add(dataMap);
                } else if (StringUtils.isBlank(id)) {
                    insertList.add(dataMap);
                } else {
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        /**
         * 批量新增
         *
         * @param insertList 新增列表
         * @return 批量新增结果
         */
        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
            // One permission check covers the whole batch: the user either may create apps or the
            // request fails before any row is saved.
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            boolean check = NoCodePermHelper.checkUserAppCreateInNoCode();
            if (!check) {
                throw new RestApiException(ResManager.loadKDString("您没有权限创建应用", "SysAppServiceImpl_9", BOS_NOCODE_SERVICE));
            }
            return this.executeSave(insertList, true);
        }

        /**
         * 批量修改
         *
         * @param updateList 修改列表
         * @return 批量修改结果
         */
        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
            // No batch-level check here; executeSave calls verifyManage for each row before
            // loading that app.
            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return this.executeSave(updateList, false);
        }

        /**
         * 保存
         *
         * @param sourceDatas 保存数据
         * @param isInsert    是否新增
         * @return 保存结果
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
            // Builds one result per row in input order. Exceptions are caught per row, so one
            // failing app does not stop the others, except for favourite rows, whose handling sits
            // outside the try.
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            int len = sourceDatas.size();
            for (int i = 0; i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                // Favourite toggle: the use-permission check and updateMyCollect run outside the
                // try, so their exceptions abort the whole batch. The app id doubles as the
                // reported number.
                if (dataMap.containsKey(SHORTCUT_COLLECT) && dataMap.containsKey(PROP_ID) && dataMap.size() == 2) {
                    NoCodePermHelper.verifyUsePerm((String) dataMap.get(PROP_ID));
                    this.updateMyCollect(dataMap);
                    apiSaveData.setId((String) dataMap.get(PROP_ID));
                    apiSaveData.setNumber((String) dataMap.get(PROP_ID));
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                    continue;
                }
                // Stays null until an app object exists, which lets the catch tell whether there
                // is a new app to delete.
                DynamicObject app = null;

                try {
                    String name = (String) dataMap.get(PROP_NAME);
                    String templateid = (String) dataMap.get(PROP_TEMPLATEID);
                    if (isInsert) {
                        if (StringUtils.isNotEmpty(templateid)) {
                            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
                            // An unknown template id records an error row and skips the row
                            // without creating anything; the later rows are still processed.
                            if (template == null) {
                                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                                HashSet<String> msg = new HashSet<>(1);
                                msg.add(ResManager.loadKDString("读取应用模板id失败:%s", "SysAppServiceImpl_10", BOS_NOCODE_SERVICE, templateid));
                                restApiSaveRowErrorData.setRowMsg(msg);
                                apiSaveData.getErrors().add(restApiSaveRowErrorData);
                                results.add(apiSaveData);
                                continue;
                            }
                            String appid = template.getString(PROP_APPID);
                            String icon = template.getString(PROP_ICON);
                            boolean copyData = (boolean) dataMap.getOrDefault(PROP_COPYDATA, false);
                            // Clones the template's source app hidden (visible=false) and sets it
                            // visible only after the workflow copy below, through the later
                            // saveMetaOfApp. copyData decides whether business rows are copied
                            // too; it must be a Boolean in the request map.
                            CloneResult result = this.cloneAnApp(appid, dataMap, copyData, icon, false);
                            app = result.clone;
                            Map<String, String> refMap = result.refMap;
                            // The template's workflow templates are recreated for the new app.
                            // refMap and roleMap let the new processes point at the cloned forms
                            // and roles instead of the source ones.
                            List<ProcessTemplate> templates_workflow = NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);
                            if (!templates_workflow.isEmpty()) {
                                List<Long> ids = templates_workflow.stream().map(ProcessTemplate::getId).collect(Collectors.toList());
                                log.info("invoke NoCodeWorkflowServiceHelper.createProcessesByTemplates, appId={}, ids={}, refMap={}, result.roleMap={}.", app.getString(PROP_ID), ids, refMap, result.roleMap);
                                Map<Long, Long> res = NoCodeWorkflowServiceHelper.createProcessesByTemplates(app.getString(PROP_ID), ids, refMap, result.roleMap);
                                log.info("invoke NoCodeWorkflowServiceHelper.createProcessesByTemplates, res={}", res);
                                // Publishes each new process. A failed publish is only logged, so
                                // the app is still created with that process unpublished.
                                res.values().forEach(id -> {
                                    try {
                                        NoCodeWorkflowServiceHelper.publishProcess(id, Maps.of("ignoreValidateInfo", true));
                                    } catch (Exception e1) {
                                        log.warn(e1);
                                    }
                                });
                                // pSet holds the new form ids whose buttons trigger processes;
                                // their buttons still hold the source process ids until res maps
                                // them to the new ones.
                                if (!result.pSet.isEmpty()) {
                                    this.fixupMetaAfterProcess(result.pSet, res);
                                }
                            }
                            app.set(PROP_VISIBLE, true);
                            // 更新应用模板使用次数
                            NoCodeTemplateUtil.addUseTimes(templateid);
                        } else {
                            // Blank app: the fixed deployment fields are set here, and the
                            // generated URL-friendly id is used as both number and id, so the two
                            // always match for apps created this way.
                            app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
                            String version = NcAppVersionUtil.getAppVersion();
                            app.set(PROP_VERSION, version);
                            app.set(PROP_DBROUTE, "secd");
                            DynamicObject noCodeCloud = RestApiServiceLocalCache.getNoCodeCloudObj();
                            app.set(PROP_BIZCLOUD, noCodeCloud);
                            app.set(PROP_USERTYPE, 1);
                            app.set(PROP_DEPLOYSTATUS, 2);
                            app.set(PROP_MAINFORMTYPE, 0);
                            app.set(PROP_ISV, ISVService.getISVInfo().getId());
                            String number = this.genAppNumber(name);
                            app.set(PROP_NUMBER, number);
                            app.set(PROP_ID, number);
                        }
                    } else {
                        // 保存前,检查权限
                        NoCodePermHelper.verifyManage((String) dataMap.get(PROP_ID));
                        // Update path: the app is loaded only after verifyManage has passed for
                        // that id.
                        app = BusinessDataServiceHelper.loadSingle(dataMap.get(PROP_ID), "bos_devportal_bizapp");
                    }

                    // Applies the request's name, description, image and deploy status to the
                    // object and saves the app metadata. A save failure becomes a row error rather
                    // than an exception, and the app's id and number are still reported.
                    String sError = this.saveMetaOfApp(app, isInsert, dataMap);
                    if (StringUtils.isNotBlank(sError)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(sError);
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    }
                    // The admin role is created for every inserted app once metadata save returns,
                    // even when it returned an error message.
                    if (isInsert) {
                        NoCodePermHelper.genAdminRole(app.getString(PROP_ID));
                    }
                    apiSaveData.setId(app.getString(PROP_ID));
                    apiSaveData.setNumber(app.getString(PROP_NUMBER));
                    // The bill status is only set to true here, so a row with errors keeps
                    // whatever the status defaults to.
                    if (apiSaveData.getErrors().isEmpty()) {
                        apiSaveData.setBillStatus(true);
                    }
                } catch (Exception e) {
                    // On an exception during insert, any app object built so far is passed to
                    // deleteApp, even one whose metadata was never saved. A failed cleanup is only
                    // logged at debug level.
                    if (isInsert && app != null) {
                        try {
                            AppServiceHelper.deleteApp(app.getString(PROP_ID));
                        } catch (Exception ex) {
                            log.debug(ex.getMessage(), ex);
                        }
                    }
                    log.debug(e.getMessage(), e);
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * 更新应用基本信息: 应用名称、图标、描述
         *
         * @param app       应用对象
         * @param dataMap   前端传入的参数
         */
        private void updateAppInfo(DynamicObject app, Map<String, Object> dataMap) {
            String name = (String) dataMap.get(PROP_NAME);
            if (StringUtils.isNotBlank(name)) {
                String propName = StringUtil.cleanXSSParam(name);
                app.set("name", new LocaleString(propName.length() > APP_NAME_MAX_LENGTH ? propName.substring(0, APP_NAME_MAX_LENGTH - 3) + "..." : propName));
            }
            String description = (String) dataMap.get(PROP_DESCRIPTION);
            if (StringUtils.isNotBlank(description)) {
                String propDesc = StringUtil.cleanXSSParam(description);
                app.set(PROP_DESCRIPTION, new LocaleString(propDesc.length() > IMAGE_MAX_LENGTH ? propDesc.substring(0, IMAGE_MAX_LENGTH - 3) + "..." : propDesc));
            } else {
                app.set(PROP_DESCRIPTION, new LocaleString());
            }
            String imageUrl = (String) dataMap.get(PROP_IMAGE);
            if (StringUtils.isNotBlank(imageUrl)) {
                app.set(PROP_IMAGE, imageUrl);
            }
            // deploystatus is cast to String, so it must arrive as a string in the request map.
            String deployStatus = (String) dataMap.get(PROP_DEPLOYSTATUS);
            if (StringUtils.isNotBlank(deployStatus)) {
                app.set(PROP_DEPLOYSTATUS, deployStatus);
            }
        }

        /**
         * 复制流程模板后，更新元数据
         *
         * @param set  表单id
         * @param pRef 流程的新老映射
         */
        private void fixupMetaAfterProcess(Set<String> set, Map<Long, Long> pRef) {
            // Rewrites process references in the saved designer metadata of each form in set,
            // using the current request language. TriggerProcess holds a process id as a decimal
            // string, for example "1001" becomes "2002" when pRef maps 1001 to 2002.
            // TriggerProcessAfterInput holds a JSON object whose "value" is the id. Ids missing
            // from pRef are left unchanged, and a non-numeric TriggerProcess throws
            // NumberFormatException.
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String local = RequestContext.get().getLang().toString();
            for (String formId : set) {
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formId, local);
                Map<String, Object> fm = (Map<String, Object>) metadata.get(FORM_META);
                List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
                for (Map<String, Object> formItem : formItems) {
                    if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals(NoCodeBizButtonAp.class.getSimpleName())) {
                        if (formItem.containsKey("TriggerProcess")) {
                            String triggerProcess = (String) formItem.get("TriggerProcess");
                            if (StringUtils.isNotEmpty(triggerProcess)) {
                                Long newProcess = pRef.get(Long.parseLong(triggerProcess));
                                if (newProcess != null) {
                                    formItem.put("TriggerProcess", newProcess.toString());
                                }
                            }
                        }
                        if (formItem.containsKey("TriggerProcessAfterInput")) {
                            String triggerProcess = (String) formItem.get("TriggerProcessAfterInput");
                            if (StringUtils.isNotEmpty(triggerProcess)) {
                                JSONObject json = JSONObject.parseObject(triggerProcess);
                                Long value = json.getLong("value");
                                if (value != null && pRef.containsKey(value)) {
                                    json.put("value", pRef.get(value).toString());
                                    formItem.put("TriggerProcessAfterInput", json.toJSONString());
                                }
                            }
                        }
                    }
                }
                // The form is saved with the template flag set, the same way the clone steps save
                // forms.
                metadata.put("template", true);
                designerData.save(metadata);
            }
        }

        /***
         * 更新我的收藏应用
         *
         * @param dataMap 参数
         */
        private void updateMyCollect(Map<String, Object> dataMap) {
            // collect must be a Boolean. True adds a favourite for the current user unless one
            // with the same app, user and a single-space bizpage exists, so repeated calls leave
            // one row. False deletes every shortcut of this user for this app, whatever its
            // bizpage.
            String id = (String) dataMap.get(PROP_ID);
            boolean isCollect = (boolean) dataMap.get(SHORTCUT_COLLECT);
            long userId = RequestContext.get().getCurrUserId();
            if (isCollect) {
                QFilter q1 = new QFilter(SHORTCUT_BIZAPP, "=", id);
                QFilter q2 = new QFilter(SHORTCUT_USER, "=", userId);
                QFilter q3 = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
                QFilter[] filters = {q1, q2, q3};
                boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
                if (exists) {
                    return;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
                DynamicObject dynamicObject = ORM.create().newDynamicObject(dataEntityType);
                dynamicObject.set(SHORTCUT_USER, userId);
                dynamicObject.set(SHORTCUT_BIZAPP, id);
                dynamicObject.set(SHORTCUT_BIZPAGE, " ");
                SaveServiceHelper.save(dataEntityType, new Object[]{dynamicObject});
            } else {
                QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
                QFilter bizPageFilter = new QFilter(SHORTCUT_BIZAPP, "=", id);
                DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, userFilter.and(bizPageFilter).toArray());
            }

        }


        /**
         * 保存应用元数据
         *
         * @param appObject 应用对象
         * @param isInsert  是否新增
         * @param dataMap   前端传入的参数
         * @return 保存结果
         */
        protected String saveMetaOfApp(DynamicObject appObject, boolean isInsert, Map<String, Object> dataMap) {
            // 更新[应用基本信息]：名称/图标/描述
            this.updateAppInfo(appObject, dataMap);

            // Inserts build a new AppMetadata from the app object, while updates save the object
            // directly. An empty result map counts as success, and null is returned on success.
            Map<String, Object> resultMap = null;
            if (isInsert) {
                // 创建应用元数据
                AppMetadata appMetadata = FormMetaUtil.createNewAppMeta(appObject);
                resultMap = AppMetaServiceHelper.save(appMetadata);
            } else {
                resultMap = AppMetaServiceHelper.save(appObject);
            }
            if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
                return resultMap.get("message").toString();
            }
            return null;

        }

        /**
         * 生成应用编码
         *
         * @param appName 应用名
         * @return 应用编码
         */
        protected String genAppNumber(String appName) {
            // The app name is ignored: every number is a freshly generated URL-friendly id, which
            // callers also use as the app id. The method is protected, so a subclass can override
            // it.
            return FormMetaUtil.genIdUrlFriendly();
        }

        /***
         * 添加应用模板
         *
         * @param templateList templateList
         * @return 结果
         */
        private List<RestApiSaveItemData> addTemplates(List<Map<String, Object>> templateList) {
            // Only the first template row is used; any other rows in templateList are ignored. The
            // caller needs platform-manage permission in general and manage permission on the
            // source app.
            if (CollectionUtils.isEmpty(templateList)) {
                return Collections.emptyList();
            }
            boolean check = NoCodePermHelper.checkUserPlatManageInNoCode();
            if (!check) {
                throw new RestApiException(ResManager.loadKDString("您没有权限保存应用模板", "SysAppServiceImpl_11", BOS_NOCODE_SERVICE));
            }
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            Map<String, Object> dataMap = templateList.get(0);
            String id = (String) dataMap.get(PROP_ID);
            if (StringUtils.isBlank(id)) {
                String info = ResManager.loadKDString("应用id必须录入", "SysAppServiceImpl_12", BOS_NOCODE_SERVICE);
                throw new RestApiException(info);
            }
            NoCodePermHelper.verifyManage(id);

            Map<String, Object> config = (Map) dataMap.get(TEMPLATE_CONFIG);
            // The template app is a hidden clone of the source. copyData is read from
            // templateConfig here, whereas the template-based insert in executeSave reads it from
            // the top-level row.
            boolean copyData = (boolean) config.getOrDefault(PROP_COPYDATA, false);
            CloneResult result = this.cloneAnApp(id, dataMap, copyData, null, false);
            DynamicObject app = result.clone;
            apiSaveData.setId(app.getString(PROP_ID));
            apiSaveData.setNumber(app.getString(PROP_NUMBER));
            apiSaveData.setBillStatus(true);
            // When templateConfig has no icon or image, both fall back to the cloned app's image,
            // so the stored template always has one.
            if (!config.containsKey(PROP_ICON)) {
                Object image = app.get(PROP_IMAGE);
                config.put(PROP_ICON, image);
            }
            if (!config.containsKey(PROP_IMAGE)) {
                Object image = app.get(PROP_IMAGE);
                config.put(PROP_IMAGE, image);
            }

            // Every source NoCodeFlow process is saved as a template bound to the clone. Any
            // failure here or in insertRecord deletes the clone and rethrows, so no half-built
            // template app is left behind.
            try {
                List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", id);
                if (!processModels.isEmpty()) {
                    List<Long> models = processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());
                    Map<Long, Long> res = NoCodeWorkflowServiceHelper.saveProcessesAsTemplates(app.getString(PROP_ID), models, result.refMap, result.roleMap);
                    log.debug(SerializationUtils.toJsonString(res));
                    if (!result.pSet.isEmpty()) {
                        this.fixupMetaAfterProcess(result.pSet, res);
                    }
                }
                insertRecord(config, id, app);
            } catch (Exception e) {
                AppServiceHelper.deleteApp(app.getPkValue().toString());
                throw e;
            }
            return Collections.singletonList(apiSaveData);
        }

        /**
         * 保存模板信息
         *
         * @param dataMap 配置
         */
        private void insertRecord(Map<String, Object> dataMap, String id, DynamicObject app) {
            // Mutates the caller's templateConfig map, adding the clone's id as appid and the
            // source app id as sourceId before it is stored.
            dataMap.put(PROP_APPID, app.get(PROP_ID));
            dataMap.put("sourceId", id);
            NoCodeTemplateUtil.saveAppTemplate(dataMap);
        }

        /***
         * 应用复制
         *
         * @param src    src
         * @param dataMap dataMap
         * @param copyData copyData
         * @param icon icon
         * @param visible visible
         * @return 克隆应用
         */
        private CloneResult cloneAnApp(String src, Map<String, Object> dataMap, boolean copyData, String icon, boolean visible) {
            // Clones in three transactional phases around a non-transactional middle step. The app
            // record is created first, then forms (in parallel) and roles are copied, then data,
            // menus and form relations, then rules, pages and associations. formIdRefMap from
            // cloneForms feeds every later step, and cloneMenu fills pages, which clonePages
            // reads, so this order is required. After the first phase, any failure deletes the new
            // app before rethrowing.
            CloneResult ret = new CloneResult();
            // 先创建应用
            try (TXHandle handle = TX.required()) {
                try {
                    ret.clone = this.cloneApp(src, dataMap, icon, visible);
                } catch (Exception e) {
                    handle.markRollback();
                    throw e;
                }
            }
            // 复制表单
            Set<String> pSet = ConcurrentHashMap.newKeySet();
            ret.pSet = pSet;
            String newAppId = ret.clone.getString(PROP_ID);
            final Map<String, String> formIdRefMap;
            final Map<String, String> roleMap;
            try {
                formIdRefMap = this.cloneForms(src, ret.clone, pSet);
                // 复制角色,角色引用工作流
                roleMap = this.cloneRoles(src, newAppId, formIdRefMap);
            } catch (Exception e) {
                try {
                    AppServiceHelper.deleteApp(newAppId);
                } catch (Exception ex) {
                    log.warn(ex);
                }
                throw e;
            }
            ret.refMap = formIdRefMap;
            ret.roleMap = roleMap;
            Set<String> pages = new HashSet<>();
            try (TXHandle handle = TX.required()) {
                try {
                    if (copyData) {
                        // 复制业务数据
                        this.cloneData(formIdRefMap);
                    }
                    // 复制应用菜单
                    this.cloneMenu(src, ret.clone, formIdRefMap, pages);
                    // 复制应用和单据的关联关系
                    this.cloneRefData(ret.clone, formIdRefMap);
                } catch (Exception e) {
                    // The handle is closed right after being marked for rollback, so deleteApp
                    // runs after that transaction has ended rather than inside it; a failed delete
                    // is only logged and the original exception is rethrown.
                    handle.markRollback();
                    handle.close();
                    try {
                        AppServiceHelper.deleteApp(newAppId);
                    } catch (Exception ex) {
                        log.warn(ex);
                    }
                    throw e;
                }
            }
            try (TXHandle handle = TX.required()) {
                try {
                    // 复制校验规则
                    RuleServiceHelper.cloneRules(formIdRefMap);
                    // 复制自定义页面,卡片
                    this.clonePages(pages, formIdRefMap, newAppId, src);

                    // 复制表单关联关系
                    this.cloneAssociations(formIdRefMap);
                } catch (Exception e) {
                    handle.markRollback();
                    handle.close();
                    try {
                        AppServiceHelper.deleteApp(newAppId);
                    } catch (Exception ex) {
                        log.warn(ex);
                    }
                    throw e;
                }
            }
            return ret;
        }

        /***
         * 复制关联表单
         * @param formIdRefMap formIdRefMap
         */
        private void cloneAssociations(Map<String, String> formIdRefMap) {
            // Copies each association whose first form belongs to the source app, then points both
            // the first and the second form id through formIdRefMap. Nothing is saved when the
            // source had no associations.
            Set<String> fids = formIdRefMap.keySet();
            QFilter f = new QFilter("first_formid", "in", fids);
            String selects = "id,first_formid,first_form_ref_fieldkey,second_formid,second_form_ref_fieldkey";
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_association", selects, new QFilter[]{f});
            Set<DynamicObject> collect = Arrays
                    .stream(load)
                    .map(d -> (DynamicObject) OrmUtils.clone(d, false, true))
                    .peek(d -> d.set("first_formid", formIdRefMap.get(d.getString("first_formid"))))
                    .peek(d -> d.set("second_formid", formIdRefMap.get(d.getString("second_formid"))))
                    .collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                SaveServiceHelper.save(collect.toArray(new DynamicObject[0]));
            }
        }

        /***
         * 复制自定义页面
         * @param pages       pages
         * @param formIdRefMap formIdRefMap
         * @param newAppId    newAppId
         * @param oldAppId    oldAppId
         */
        private void clonePages(Set<String> pages, Map<String, String> formIdRefMap, String newAppId, String oldAppId) {
            // pages holds the form ids of custom menu pages collected by cloneMenu; each must
            // parse as a long. Card ids come from the card containers of those pages, and cards
            // deleted since then are skipped. Every surviving card gets a new long id, recorded in
            // cardMap under its old id.
            if (!pages.isEmpty()) {
                Set<Long> forms = pages.stream().map(Long::parseLong).collect(Collectors.toSet());
                QFilter filter = new QFilter("pageid", "in", forms);
                DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "id,cardid,pageid", new QFilter[]{filter});
                Set<String> cardIds = Arrays.stream(containers).map(dy -> dy.getString("cardid")).collect(Collectors.toSet());
                if (!cardIds.isEmpty()) {
                    HashMap<String, String> cardMap = new HashMap<>();
                    List<DynamicObject> cards = new ArrayList<>(8);
                    for (String cardId : cardIds) {
                        boolean exists = QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cardId));
                        if (!exists) {
                            // 如果卡片被删除了，则无法复制
                            continue;
                        }
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(cardId), "bos_nocode_card");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dy, false, true);
                        long id = ID.genLongId();
                        cardMap.put(cardId, String.valueOf(id));
                        clone.set("id", id);
                        cards.add(clone);
                    }
                    // 轻分析卡片，需要单独复制
                    List<DynamicObject> qingCards = cards.stream().filter(this::isQingCard).collect(Collectors.toList());
                    this.replaceQingCardInfo(qingCards, formIdRefMap, newAppId, oldAppId);
                    this.replaceCardInfo(cards, formIdRefMap, newAppId, oldAppId);
                    SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));

                    // Each container is reloaded whole before cloning (the first load selected
                    // only three fields), then its page id is mapped through formIdRefMap and its
                    // card id through cardMap.
                    List<DynamicObject> list = new ArrayList<>(8);
                    for (DynamicObject dy : containers) {
                        Object pk = dy.getPkValue();
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "bos_nocode_cardcontainer");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dynamicObject, false, true);
                        String pageid = dynamicObject.getString("pageid");
                        clone.set("pageid", formIdRefMap.get(pageid));
                        String cardid = clone.getString("cardid");
                        clone.set("cardid", cardMap.get(cardid));
                        list.add(clone);
                    }
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * For each analysis card, the form is mapped to its clone (or kept when unmapped), and the
         * app is switched only when the card belonged to the source app. All cards go to
         * QingProxyService in one call, keyed by their qingCardId. A card's config is rewritten
         * only when the service returned a new id for it; for example, old id "q1" mapped to "q9"
         * stores "q9".
         */
        private void replaceQingCardInfo(List<DynamicObject> qingCards, Map<String, String> formIdRefMap, String newAppId, String oldAppId) {
            Map<String, Map<String, String>> cardInfos = new HashMap<>(qingCards.size());

            for (DynamicObject qingCard : qingCards) {
                String cardAppId = qingCard.getString("app_id");
                String oldFormId = qingCard.getString("form_id");
                String newFormId = formIdRefMap.get(oldFormId);
                if (StringUtils.isBlank(newFormId)) {
                    newFormId = oldFormId; // 没有映射时沿用原表单id
                }
                if (Objects.equals(cardAppId, oldAppId)) {
                    qingCard.set("app", newAppId);
                    qingCard.set("app_id", newAppId);
                }
                qingCard.set("form", newFormId);
                qingCard.set("form_id", newFormId);

                String qingCardId = (String) getConfigMap(qingCard).get("qingCardId");
                Map<String, String> paramMap = new HashMap<>(4);
                paramMap.put("appId", newAppId);
                paramMap.put("formId", newFormId);
                cardInfos.put(qingCardId, paramMap);
            }
            Map<String, String> oldId2newId = QingProxyService.create().createFromExistQingCard(cardInfos);
            qingCards.forEach(dy -> {
                Map<String, Object> configMap = getConfigMap(dy);
                String oldQingCardId = (String) configMap.get("qingCardId");
                String newQingCardId = oldId2newId.get(oldQingCardId);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(newQingCardId)) {
                    configMap.put("qingCardId", newQingCardId);
                    dy.set("config", SerializationUtils.toJsonString(configMap));
                }
            });
        }

        /***
         * 替换卡片信息
         *
         * @param cards cards
         * @param formIdRefMap formIdRefMap
         * @param newAppId newAppId
         * @param oldAppId oldAppId
         */
        private void replaceCardInfo(List<DynamicObject> cards, Map<String, String> formIdRefMap, String newAppId, String oldAppId) {
            // Rewrites the JSON config of ordinary cards by type. An APP_ENTRY card swaps the
            // source app id in appList; FORM_ENTRY and OPERATION_ENTRY cards map each formList
            // entry that has a clone; a FORM_LIST card maps its single form and rebuilds "form" as
            // [newAppId, newFormId]. Other types are reserialized unchanged. An unknown type
            // string makes CardTypeEnum.valueOf throw IllegalArgumentException.
            for (DynamicObject card : cards) {
                if (!this.isQingCard(card) && !this.isWfCard(card)) {
                    Map<String, Object> configMap = this.getConfigMap(card);
                    String type = card.getString(PROP_TYPE);
                    CardTypeEnum typeEnum = CardTypeEnum.valueOf(type);
                    if (typeEnum == CardTypeEnum.APP_ENTRY) {
                        List<String> appList = (ArrayList) configMap.get("appList");
                        List<String> newlist = new ArrayList<>(appList.size());
                        for (String app : appList) {
                            if (app.equals(oldAppId)) {
                                newlist.add(newAppId);
                            } else {
                                newlist.add(app);
                            }
                        }

                        configMap.put("appList", newlist);
                    } else if (typeEnum == CardTypeEnum.FORM_ENTRY || typeEnum == CardTypeEnum.OPERATION_ENTRY) {
                        List<Map<String, Object>> formList = (ArrayList) configMap.get("formList");

                        for (Map<String, Object> map : formList) {
                            String formId = (String) map.get("formId");
                            if (formIdRefMap.containsKey(formId)) {
                                map.put("formId", formIdRefMap.get(formId));
                                map.put("appId", newAppId);
                            }
                        }
                    } else if (typeEnum == CardTypeEnum.FORM_LIST) {
                        String formId = (String) configMap.get("formId");
                        if (formIdRefMap.containsKey(formId)) {
                            configMap.put("formId", formIdRefMap.get(formId));
                            configMap.put("appId", newAppId);
                            List<String> newForm = new ArrayList<>(2);
                            newForm.add(newAppId);
                            newForm.add(formIdRefMap.get(formId));
                            configMap.put("form", newForm);
                        }
                    }

                    card.set("config", SerializationUtils.toJsonString(configMap));
                }
            }

        }

        /***
         * 工作流内置的卡片类型检查
         *
         * @param cardDy
         * @return true 是工作流统计卡、我申请的、我待办的
         */
        private boolean isWfCard(DynamicObject cardDy) {
            // True for the workflow statistics, my-handle and my-launch card types, which
            // replaceCardInfo leaves untouched.
            String type = cardDy.getString(PROP_TYPE);
            CardTypeEnum typeEnum = CardTypeEnum.valueOf(type);
            return typeEnum == CardTypeEnum.WF_STATISTICS || typeEnum == CardTypeEnum.WF_MY_HANDLE || typeEnum == CardTypeEnum.WF_MY_LAUNCH;
        }

        /***
         * 应用工具方法：获取配置信息
         *
         * @param cardDy cardDy
         * @return 配置信息
         */
        private Map<String, Object> getConfigMap(DynamicObject cardDy) {
            // A blank config yields a new, mutable, empty map, so callers can always put into the
            // result and reserialize it.
            String config = cardDy.getString(PROP_CONFIG);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(config)) {
                return SerializationUtils.fromJsonString(config, Map.class);
            } else {
                return com.google.common.collect.Maps.newHashMap();
            }
        }

        /***
         * 是否轻分析卡片
         *
         * @param cardDy
         * @return true 是
         */
        private boolean isQingCard(DynamicObject cardDy) {
            // Only the STATISTICS card type counts as an analysis card here.
            String type = cardDy.getString(PROP_TYPE);
            CardTypeEnum typeEnum = CardTypeEnum.valueOf(type);
            return typeEnum == CardTypeEnum.STATISTICS;
        }

        /**
         * 复制应用角色
         *
         * @param src          复制源id
         * @param clone        复制目标ID
         * @param formIdRefMap
         * @return 新老角色id映射表
         */
        private Map<String, String> cloneRoles(String src, String clone, Map<String, String> formIdRefMap) {
            // Each source role is loaded and its id cleared so it saves as a new role of the
            // clone, with its users and orgs removed. Only the system role gets the current user
            // assigned. Entity permissions survive only for forms that have a clone, rekeyed to
            // the new form id; the public-entity permission is copied as is. The id read back
            // after saveRolePerm becomes the new id in the returned map, which the workflow copy
            // uses.
            Map<String, String> ret = new HashMap<>();
            List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(src);
            for (Role r : roles) {
                String id = r.getId();
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
                role.setId(null);
                role.setAppId(clone);
                role.getAssignUserIds().clear();
                if (role.isSystem()) {
                    // 系统管理员角色,需要拷贝为新应用的系统管理员角色
                    role.getAssignUserIds().add(RequestContext.get().getCurrUserId());
                }
                role.getAssignOrgIds().clear();
                Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                role.setEntityNumberPermMap(new HashMap<>());
                for (Map.Entry<String, EntityPerm> entry : map.entrySet()) {
                    String srcFormId = entry.getKey();
                    if (formIdRefMap.containsKey(srcFormId)) {
                        String refFormId = formIdRefMap.get(srcFormId);
                        EntityPerm entityPerm = entry.getValue();
                        entityPerm.setEntityId(refFormId);
                        entityPerm.setEntityNumber(refFormId);
                        role.getEntityNumberPermMap().put(refFormId, entityPerm);
                    }
                }
                // 公共实体权限直接复制
                if (map.containsKey("perm_nocode_publicentity")) {
                    role.getEntityNumberPermMap().put("perm_nocode_publicentity",
                            map.get("perm_nocode_publicentity"));
                }
                NoCodePermissionServiceHelper.saveRolePerm(role);
                ret.put(id, role.getId());
                // The mapping is recorded before the error check, but the thrown exception still
                // aborts cloneAnApp, which then deletes the new app.
                if (!role.getErrors().isEmpty()) {
                    throw new RestApiException(String.join(",", role.getErrors()));
                }
            }
            return ret;
        }

        /**
         * 复制应用、功能分组和表单的关联关系　bos_devportal_unitrelform
         *
         * @param clone        复制目标应用
         * @param formIdRefMap
         */
        private void cloneRefData(DynamicObject clone, Map<String, String> formIdRefMap) {
            // 获取应用的功能分组
            String appid = clone.getString("id");
            // Uses the first function packet of the new app's metadata, so the app must have at
            // least one; every cloned form is linked to that app and packet.
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid, false);
            AppFunctionPacketElement module = appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = module.getId();

            ArrayList<DynamicObject> list = new ArrayList<>();
            for (String formid : formIdRefMap.values()) {
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set("bizapp", appid);
                dObject.set("bizunit", bizUnitId);
                dObject.set("form", formid);
                list.add(dObject);
            }

            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }

        /** 复制应用菜单
         *
         * @param src 源应用id
         * @param clone 克隆应用
         * @param formIdRefMap 表单id新旧映射
         * @param pages 自定义页面
         */
        private void cloneMenu(String src, DynamicObject clone, Map<String, String> formIdRefMap, Set<String> pages) {
            // Gives each source menu a fresh id and records custom-page menus in pages. Menus are
            // rebuilt on the new app's metadata: a parent equal to the source app id becomes the
            // new app id, and other parents go through menuIdRefMap. For example, a menu under
            // source app S becomes a child of the clone, and a submenu under menu M gets M's new
            // id. The form id and form number both take the cloned form id, and a form without a
            // clone gives null.
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(src);
            String appid = clone.getString("id");
            List<AppMenuElement> oldMenus = appMetadata.getAppMenus();
            Map<String, String> menuIdRefMap = new HashMap<>(oldMenus.size());
            for (AppMenuElement oldMenu : oldMenus) {
                menuIdRefMap.put(oldMenu.getId(), FormMetaUtil.genIdUrlFriendly());
                if ("custom".equals(oldMenu.getMenuType())) {
                    pages.add(oldMenu.getFormId());
                }
            }
            // 将菜单拷贝到新应用
            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appid);
            meta.getAppMenus().clear();
            for (AppMenuElement oldMenu : oldMenus) {
                AppMenuElement menu = new AppMenuElement();
                menu.setId(menuIdRefMap.get(oldMenu.getId()));
                if (oldMenu.getParentId().equals(src)) {
                    menu.setParentId(appid);
                } else {
                    menu.setParentId(menuIdRefMap.get(oldMenu.getParentId()));
                }
                menu.setVisible(oldMenu.getVisible());
                menu.setNumber(menuIdRefMap.get(oldMenu.getId()));
                menu.setFormNumber(oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));
                menu.setFormId(oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));
                menu.setParameter(oldMenu.getParameter());
                menu.setCaption(oldMenu.getCaption());
                menu.setName(oldMenu.getName());
                menu.setDescription(oldMenu.getDescription());
                menu.setSeq(oldMenu.getSeq());
                menu.setMenuType(oldMenu.getMenuType());
                meta.getAppMenus().add(menu);
            }
            // 保存
            Map<String,Object> resultMap = AppMetaServiceHelper.save(meta);
            // Unlike saveMetaOfApp, a failed menu save throws here, which makes cloneAnApp roll
            // back that phase and delete the new app.
            if(resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get("success").toString())) {
                throw new RestApiException(ResManager.loadKDString("复制应菜单数据失败:%s", "SysAppServiceImpl_13", BOS_NOCODE_SERVICE, resultMap.get("message").toString()));
            }
        }

        /** 复制应用相关业务数据
         *
         * @param formIdRefMap 表单id新旧映射
         */
        private void cloneData(Map<String, String> formIdRefMap) {
            // requiresNew gives the data copy its own transaction, separate from the caller's, so
            // it commits or rolls back on its own; any failure is wrapped in a RestApiException.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // subtableid->[propName->table]
                    Map<String, Map<String, String>> subTables = new HashMap<>();
                    // entryId -> [propName -> table]
                    Map<String, Map<String, String>> entryTables = new HashMap<>();

                    String sql = "insert into %s(%s) select %s from %s";
                    // Copies only NoCodeModel forms, table to table, in the database. The local
                    // type cache is cleared for both ids so the new form's freshly saved metadata
                    // is read. The column list is the aliases of properties present on both types,
                    // without multi-basedata fields, bill-reference tables, entries and the
                    // workflow lock column. With columns fid and fname it runs "insert into
                    // tnew(fid,fname) select fid,fname from told"; the same string is used on both
                    // sides, so the columns line up.
                    for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                        String oid = entry.getKey();
                        String nid = entry.getValue();
                        Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(oid);
                        String modelType = (String) metadata.getOrDefault("modelType", "");
                        if (!"NoCodeModel".equals(modelType)) {
                            continue;
                        }
                        EntityMetadataCache.removeDataEntityTypeLocalCache(oid);
                        MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);
                        String oldTable = oldType.getAlias();
                        EntityMetadataCache.removeDataEntityTypeLocalCache(nid);
                        MainEntityType newType = EntityMetadataCache.getDataEntityType(nid);
                        String newTable = newType.getAlias();
                        Set<String> keys = new HashSet<>();
                        for (IDataEntityProperty property : newType.getProperties()) {
                            if (!oldType.getProperties().containsKey(property.getName())) {
                                continue;
                            }
                            String alias = property.getAlias();
                            if (property instanceof MulBasedataProp) {
                                // 子表处理
                                subTables.computeIfAbsent(oid, s -> new HashMap<>()).put(property.getName(), alias);
                                continue;
                            }

                            if (property instanceof NoCodeRefBillTableProp) {
                                // 暂时不复制单据引用字段
                                continue;
                            }
                            if (property instanceof EntryProp) {
                                // The entry's new table comes from the new type's entity of the
                                // same name; its rows are copied after the main tables.
                                String entryTable = newType.getAllEntities().get(property.getName()).getAlias();
                                entryTables.computeIfAbsent(oid, s -> new HashMap<>()).put(property.getName(), entryTable);
                                continue;
                            }
                            if (StringUtils.isNotEmpty(alias)) {
                                keys.add(alias);
                            }
                        }
                        // 去掉锁定字段
                        String lockStatusKey = (String.format("%s%s", "f", WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY));
                        keys.remove(lockStatusKey);
                        // 拼接sql
                        String fields = String.join(",", keys);
                        String format = String.format(sql, newTable, fields, fields, oldTable);
                        DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                    }
                    // 处理子表
                    String sql2 = "insert into %s select fpkid,fid,fbasedataid from %s";

                    // Multi-basedata sub-tables are copied positionally with the fixed columns
                    // fpkid, fid and fbasedataid, so both tables must have exactly those columns
                    // in that order.
                    if (!subTables.isEmpty()) {
                        for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                String propName = map.getKey();
                                String newTable = map.getValue();
                                MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);
                                MainEntityType newType = EntityMetadataCache.getDataEntityType(formIdRefMap.get(oid));
                                IDataEntityProperty property = oldType.findProperty(propName);
                                String oldTable = property.getAlias();
                                String format = String.format(sql2, newTable, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                            }
                        }
                    }
                    // 处理分录
                    String sql3 = "insert into %s(%s) select %s from %s";
                    String sql4 = "insert into %s select fpkid,fentryid,fbasedataid from %s";

                    // Entry rows are copied with the source entry's column aliases, minus null and
                    // empty ones and the multi-basedata fields, with fid added so each row keeps
                    // its link to the copied header. The entry's multi-basedata sub-tables are
                    // then copied with fpkid, fentryid and fbasedataid.
                    if (!entryTables.isEmpty()) {
                        for (Map.Entry<String, Map<String, String>> entry : entryTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                Map<String, String> subTableMap = new HashMap<>();
                                String propName = map.getKey();
                                String newTable = map.getValue();
                                MainEntityType oldType = EntityMetadataCache.getDataEntityType(oid);

                                String nid = formIdRefMap.get(oid);
                                MainEntityType newType = EntityMetadataCache.getDataEntityType(nid);
                                // 分录
                                EntityType oldEntityType = oldType.getAllEntities().get(propName);
                                String oldTable = oldEntityType.getAlias();
                                Set<String> keys = oldEntityType.getProperties().stream().filter(prop -> {
                                    if (prop instanceof MulBasedataProp) {
                                        // 保存子表
                                        subTableMap.put(prop.getName(), prop.getAlias());
                                        return false;
                                    }
                                    return true;
                                }).map(IMetadata::getAlias).collect(Collectors.toSet());
                                keys.remove(null);
                                keys.remove("");
                                keys.add("fid");
                                // 拼接sql
                                String fields = String.join(",", keys);
                                String format = String.format(sql3, newTable, fields, fields, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);

                                if (!subTableMap.isEmpty()) {
                                    EntityType newEntityType = newType.getAllEntities().get(propName);
                                    for (Map.Entry<String,String> e: subTableMap.entrySet()) {
                                        String multiName = e.getKey();
                                        String oldMultiTable = e.getValue();
                                        String newMultiTable = newEntityType.getProperty(multiName).getAlias();
                                        String exec = String.format(sql4, newMultiTable, oldMultiTable);
                                        DB.execute(DBRoute.of(newEntityType.getDBRouteKey()), exec);
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    handle.markRollback();
                    throw new RestApiException(e);
                }
            }
        }

        /**
         * 克隆应用
         *
         * @param appid   源应用ID
         * @param dataMap 应用配置
         * @param icon    应用图标，未传入图标时使用
         * @param visible 应用是否显示
         * @return 新创建的应用对象
         */
        private DynamicObject cloneApp(String appid, Map<String, Object> dataMap, String icon, boolean visible) {
            // Starts from a copy of the source app record. templateConfig values are applied
            // first, then the top-level icon (falling back to the icon argument), name,
            // description and deploy status override them. The new number, also used as the id,
            // and the visible flag are set before saving.
            DynamicObject app = BusinessDataServiceHelper.loadSingle(appid, "bos_devportal_bizapp");
            DynamicObject clone = (DynamicObject) OrmUtils.clone(app, false, true);
            this.setAppInfo(clone, (Map) dataMap.get(TEMPLATE_CONFIG));
            String ic = (String) dataMap.get(PROP_ICON);
            if (StringUtils.isNotBlank(ic)) {
                clone.set(PROP_IMAGE, ic);
            } else if (StringUtils.isNotBlank(icon)) {
                clone.set(PROP_IMAGE, icon);
            }
            String name = (String) dataMap.get(PROP_NAME);
            if (StringUtils.isNotBlank(name)) {
                clone.set(PROP_NAME, new LocaleString(name));
            }
            String description = (String) dataMap.get(PROP_DESCRIPTION);
            if (StringUtils.isNotBlank(description)) {
                clone.set(PROP_DESCRIPTION, new LocaleString(description));
            }
            String deployStatus = (String) dataMap.get(PROP_DEPLOYSTATUS);
            if (StringUtils.isNotBlank(deployStatus)) {
                clone.set(PROP_DEPLOYSTATUS, deployStatus);
            }

            String number = this.genAppNumber(app.getString(PROP_NAME));
            clone.set(PROP_NUMBER, number);
            clone.set(PROP_ID, number);
            clone.set(PROP_VISIBLE, visible);
            // An empty map is passed so updateAppInfo takes no name or image from the request,
            // keeping the values set above. A save error aborts the clone through the exception.
            String errors = saveMetaOfApp(clone, true, new HashMap<>(0));
            if (StringUtils.isNotEmpty(errors)) {
                throw new RestApiException(ResManager.loadKDString("复制应用元数据失败:%s", "SysAppServiceImpl_14", BOS_NOCODE_SERVICE, errors));
            }
            return clone;
        }

        /**
         * 更新应用基本信息
         *
         * @param clone          应用对象
         * @param templateConfig 模板配置信息
         */
        private void setAppInfo(DynamicObject clone, Map<String, Object> templateConfig) {
            // A null or empty config leaves the clone untouched; otherwise image, name and
            // description are all overwritten, with a blank value stored as "".
            if (MapUtils.isEmpty(templateConfig)) {
                return;
            }
            String icon = (String) templateConfig.get(PROP_ICON);
            String name = (String) templateConfig.get(PROP_NAME);
            String description = (String) templateConfig.get("desc");
            clone.set(PROP_IMAGE, StringUtils.isBlank(icon) ? "" : icon);
            clone.set(PROP_NAME, new LocaleString(StringUtils.isBlank(name) ? "" : name));
            clone.set(PROP_DESCRIPTION, new LocaleString(StringUtils.isBlank(description) ? "" : description));
        }

        /**
         * 克隆应用下的表单元数据
         *
         * @param appid    应用id
         * @param clone 克隆应用
         * @return 表单id新老映射表
         */
        private Map<String, String> cloneForms(String appid, DynamicObject clone, Set<String> pSet) {
            // First pass: every non-template form of the source app is copied on the pool, with
            // NoCodeModel and DynamicFormModel forms handled by different helpers and other model
            // types skipped. The second pass can only run once every form has its new id, because
            // it rewrites cross-form references to those ids. A failed task makes join throw,
            // which aborts the clone.
            Set<String> refSet = ConcurrentHashMap.newKeySet();
            QFilter filter = new QFilter(PROP_BIZAPPID, "=", appid);
            QFilter istemplateFilter = new QFilter("istemplate", "=", false);
            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{filter, istemplateFilter});
            ArrayList<CompletableFuture<?>> futures = new ArrayList<>();
            Map<String, String> formIdRefMap = new ConcurrentHashMap<>();
            // The language is read once on the calling thread and passed into the tasks, so the
            // pool threads do not call RequestContext for it.
            String local = RequestContext.get().getLang().toString();
            // All source form ids; fixUpProps uses them to tell references inside the app from
            // references to outside forms.
            Set<String> formSet = Arrays.stream(forms).map(dy -> dy.getString(PROP_ID)).collect(Collectors.toSet());
            for (DynamicObject form : forms) {
                CompletableFuture<Void> f = CompletableFuture
                        .runAsync(
                                () -> {
                                    String src = form.getString(PROP_ID);
                                    Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(src, local);
                                    String modelType = (String) metadata.getOrDefault("modelType", "");
                                    if ("NoCodeModel".equals(modelType)) {
                                        this.copyNocodeBillMeta(clone, refSet, formIdRefMap, local, formSet, src, metadata, pSet);
                                    } else if ("DynamicFormModel".equals(modelType)) {
                                        this.copyOtherMeta(clone, formIdRefMap, local, src, metadata);
                                    }
                                }
                                , pool

                        );
                futures.add(f);
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            if (!refSet.isEmpty()) {
                futures.clear();
                // refSet holds the new ids of forms with in-app references or buttons. Their
                // reference fields get the cloned target id in both BillEntityIdEx and
                // BillEntityId, and any source form id found in a button's InputForm or
                // InputContent text is replaced by its clone's id. A level-2 error on re-save
                // throws.
                for (String formid : refSet) {
                    CompletableFuture<Void> f = CompletableFuture
                            .runAsync(() -> {
                                NoCodeDesignerData designerData = new NoCodeDesignerData();
                                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, local);
                                Map<String, Object> em = (Map<String, Object>) metadata.get(ENTITY_META);
                                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
                                for (Map<String, Object> entityItem : entityItems) {
                                    if (entityItem == null || !entityItem.containsKey(TYPE)) {
                                        continue;
                                    }
                                    String type = (String) entityItem.get(TYPE);
                                    if (!"NoCodeRefBillField".equals(type) && !"NoCodeMulRefBillField".equals(type) && !"NoCodeRefBillTable".equals(type)) {
                                        continue;
                                    }
                                    String oldRefId = (String) entityItem.get(BILL_ENTITY_ID_EX);
                                    if (oldRefId != null && formIdRefMap.containsKey(oldRefId)) {
                                        entityItem.put(BILL_ENTITY_ID_EX, formIdRefMap.get(oldRefId));
                                        entityItem.put(BILL_ENTITY_ID, formIdRefMap.get(oldRefId));
                                    }
                                }
                                Map<String, Object> fm = (Map<String, Object>) metadata.get(FORM_META);
                                List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
                                for (Map<String, Object> formItem : formItems) {
                                    String type = (String) formItem.get(TYPE);
                                    if (!NoCodeBizButtonAp.class.getSimpleName().equals(type)) {
                                        continue;
                                    }

                                    String inputForm = (String) formItem.get("InputForm");
                                    if (StringUtils.isNotEmpty(inputForm)) {
                                        for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                                            String s = entry.getKey();
                                            if (inputForm.contains(s)) {
                                                inputForm = inputForm.replaceAll(s, entry.getValue());
                                            }
                                        }
                                        formItem.put("InputForm", inputForm);
                                    }
                                    String inputContent = (String) formItem.get("InputContent");
                                    if (StringUtils.isNotEmpty(inputContent)) {
                                        for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                                            String s = entry.getKey();
                                            if (inputContent.contains(s)) {
                                                inputContent = inputContent.replaceAll(s, entry.getValue());
                                            }
                                        }
                                        formItem.put("InputContent", inputContent);
                                    }
                                }

                                metadata.put("template", true);
                                Map<String, Object> result = designerData.save(metadata);
                                List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
                                boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
                                if (error) {
                                    throw new RestApiException(SerializationUtils.toJsonString(errors));
                                }
                            }, pool

                            );
                    futures.add(f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }

            log.debug("表单id映射:\n" + SerializationUtils.toJsonString(formIdRefMap));
            return formIdRefMap;

        }

        /**
         * 拷贝nocode实体,表单元数据
         *
         * @param clone        克隆应用
         * @param refSet
         * @param formIdRefMap 表单映射
         * @param local        本地语言
         * @param formSet      表单ID
         * @param src          源ID
         * @param metadata     元数据对象
         */
        private void copyNocodeBillMeta(DynamicObject clone, Set<String> refSet, Map<String, String> formIdRefMap, String local, Set<String> formSet, String src, Map<String, Object> metadata, Set<String> pSet) {
            // Copies a no-code bill form under a new URL-friendly id, marks its root entity as a
            // non-template, and moves it to the clone app. The content then goes through
            // fixUpProps before saving. Only a save without level-2 errors adds src to
            // formIdRefMap, so lower-level errors still count as success.
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String id = FormMetaUtil.genIdUrlFriendly();
            FormMetadata meta = designerData.generateTemplateMeta(metadata, id);
            meta.getEntityMetadata().getRootEntity().setTemplate(false);
            meta.setBizappId(clone.getString(PROP_ID));
            Map<String, Object> content = this.fixUpProps(id, meta, formSet, refSet, local, pSet);
            Map<String, Object> result = designerData.save(content);
            List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
            boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
            if (!error) {
                formIdRefMap.put(src, id);
            } else {
                throw new RestApiException(SerializationUtils.toJsonString(errors));
            }
        }

        /**
         * 拷贝其他元数据表单
         *
         * @param clone        克隆应用
         * @param formIdRefMap 表单映射
         * @param local        本地语言
         * @param src          源ID
         * @param metadata     元数据
         */
        private void copyOtherMeta(DynamicObject clone, Map<String, String> formIdRefMap, String local, String src, Map<String, Object> metadata) {
            // Same steps as copyNocodeBillMeta for DynamicFormModel forms, but without fixUpProps,
            // so their buttons and reference fields are copied as they are.
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String id = FormMetaUtil.genIdUrlFriendly();
            FormMetadata meta = this.generateTemplateMeta(metadata, id, designerData);
            meta.getEntityMetadata().getRootEntity().setTemplate(false);
            meta.setBizappId(clone.getString(PROP_ID));
            Map<String, Object> content = meta.buildDesignMeta(local);
            Map<String, Object> result = designerData.save(content);
            List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
            boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
            if (!error) {
                formIdRefMap.put(src, id);
            } else {
                throw new RestApiException(SerializationUtils.toJsonString(errors));
            }
        }

        /**
         * Converts the designer content to a DynamicFormModel form and puts the new id on the form
         * id and key, the entity id and key, the root entity key and the form's entity id, so none
         * of them keeps the source form's id.
         */
        public FormMetadata generateTemplateMeta(Map<String, Object> content, String id, NoCodeDesignerData designerData) {
            FormMetadata formMeta = (FormMetadata) designerData.convertTo(content, "DynamicFormModel");
            formMeta.setId(id);
            formMeta.setKey(id);
            EntityMetadata entityMeta = formMeta.getEntityMetadata();
            entityMeta.setId(id);
            entityMeta.setKey(id);
            entityMeta.getRootEntity().setKey(id);
            formMeta.setEntityId(id);
            return formMeta;
        }

        /**
         * 修复按钮属性和单据引用字段,去掉表名
         *
         * @param id        表单id
         * @param meta      元数据对象
         * @param idSet
         * @param fixUpSet
         * @param local
         * @param pSet      流程id的集合
         * @return 元数据字典
         */
        private Map<String, Object> fixUpProps(String id, FormMetadata meta, Set<String> idSet, Set<String> fixUpSet, String local, Set<String> pSet) {

            // A button whose InputForm is non-empty, does not start with "$" and contains "."
            // loses its input form and content; every other button, including ones with no input
            // form, puts the form in fixUpSet. Any button with a trigger process puts the form in
            // pSet.
            meta.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                    .forEach(i -> {
                        NoCodeBizButtonAp button = (NoCodeBizButtonAp) i;
                        String form = button.getInputForm();
                        if (StringUtils.isNotEmpty(form) && !form.startsWith("$") && form.contains(".")) {
                            button.setInputForm("");
                            button.setInputContent("");
                        } else {
                            fixUpSet.add(id);
                        }
                        String triggerProcess = button.getTriggerProcess();
                        String processAfterInput = button.getTriggerProcessAfterInput();
                        if (StringUtils.isNotEmpty(triggerProcess) || StringUtils.isNotEmpty(processAfterInput)) {
                            pSet.add(id);
                        }

                    });
            // TableName is removed from the root entity, the root form item, and every attachment
            // and entry item, so the copy does not carry the source form's table names.
            Map<String, Object> copy = meta.buildDesignMeta(local);
            copy.put("template", true);
            Map<String, Object> em = (Map<String, Object>) copy.get(ENTITY_META);
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
            Map<String, Object> noCodeBillEntity = entityItems.get(0);
            noCodeBillEntity.remove(TABLE_NAME);
            Map<String, Object> fm = (Map<String, Object>) copy.get(FORM_META);
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
            Map<String, Object> noCodeBillForm = formItems.get(0);
            noCodeBillForm.remove(TABLE_NAME);
            for (Map<String, Object> entityItem : entityItems) {
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeAttachmentUploadField")
                        || entityItem.get(TYPE).equals("NoCodeEntryEntity"))) {
                    entityItem.remove("TableName");
                }
                // Reference fields decide whether the clone can proceed. A blank target is
                // skipped, a target inside the source app marks the form for the second pass, and
                // bos_adminorg or bos_user are allowed as they are. Any other target throws, which
                // aborts the clone.
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeRefBillField") || entityItem.get(TYPE).equals("NoCodeMulRefBillField") || entityItem.get(TYPE).equals("NoCodeRefBillTable"))) {
                    if (entityItem.containsKey(BILL_ENTITY_ID_EX)) {
                        String refId = (String) entityItem.get(BILL_ENTITY_ID_EX);
                        if (StringUtils.isBlank(refId)) {
                            log.debug("Associated form id is empty");
                            continue;
                        }
                        if (idSet.contains(refId)) {
                            fixUpSet.add(id);
                        } else if ("bos_adminorg".equals(refId) || "bos_user".equals(refId)) {
                            // 组织和人员可直接引用
                        } else {
                            log.debug("Associated external form: {}", refId);
                            throw new RestApiException(ResManager.loadKDString("当前应用存在其他应用表单，无法保存为模板", "SysAppServiceImpl_15", BOS_NOCODE_SERVICE));
                        }
                    }
                }
            }

            for (Map<String, Object> formItem : formItems) {
                if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeAttachmentUploadFieldAp")) {
                    formItem.remove("TableName");
                }
            }

            return copy;
        }
    }

    /**
     * Passes cloneAnApp's results back to its callers: the new app object, old-to-new form ids,
     * old-to-new role ids, and the new ids of forms whose buttons trigger processes.
     */
    private static class CloneResult {
        DynamicObject clone;
        Map<String, String> refMap;
        Map<String, String> roleMap;
        Set<String> pSet;
    }

    /**
     * Read side of the app API: a paged app list by default, or the usual-apps list or the
     * app/form tree when the matching query-string flag is "true".
     */
    public static class AppServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            log.debug("nocode AppServiceQueryImpl execute begin");
            if (isGetAppTree(param)) {
                return getAppTree(param);
            }
            if (isGetUsualApp(param)) {
                return getUsualApp();
            }
            long startTime = System.currentTimeMillis();

            List<QFilter> filters = getFilters(param);

            // A non-empty select list from the client replaces these default fields entirely
            // instead of adding to them.
            String selectFields = "id,number,name,image,visible,version,description,deploystatus,creater,createdate,modifier,modifydate,alluserapp";
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }

            String orderBy = param.getOrder_by();
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "createdate desc";
            }

            RestApiQueryResult result = new RestApiQueryResult();

            // page_no is 1-based in the API and passed 0-based to the helper, so page 1 reads from
            // offset 0.
            List<Map<String, Object>> rows = AppServiceHelper.getAppInfoList(filters, selectFields, orderBy, param.isDyObjResult(), param.getPage_no() - 1, param.getPage_size());
            result.setRows(rows);

            int totalCount;
            try {
                QFilter[] filterArray = filters.toArray(new QFilter[0]);
                totalCount = ORM.create().count("totalCount", "bos_devportal_bizapp", filterArray);
                result.setTotalCount(totalCount);
                // Last page when the page came back short or the pages so far cover the total;
                // page 3 of size 10 with 25 apps gives 30 ≥ 25. If the count fails, only the
                // short-page test is used and no total count is set.
                result.setLastPage((result.getRows().size() < param.getPage_size()) || (param.getPage_no() * param.getPage_size() >= totalCount));
            } catch (Exception e) {
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e)); // 查询总数报错不影响结果的返回
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Returns the full list from the helper called with -1, with no filters or paging; the
         * total count is just the number of rows.
         */
        private RestApiServiceData<RestApiQueryResult> getUsualApp() {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = AppServiceHelper.getUsualAppList(-1);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        /**
         * Only "true", in any letter case, selects this mode; a missing parameter or any other
         * value falls through.
         */
        private boolean isGetUsualApp(RestApiQueryParam param) {
            String getUsualApp = param.getRequest().getHttpQueryString().get("getUsualApp");
            return "true".equalsIgnoreCase(getUsualApp);
        }

        private boolean isGetAppTree(RestApiQueryParam param) {
            String getAppTree = param.getRequest().getHttpQueryString().get("getAppTree");
            return "true".equalsIgnoreCase(getAppTree);
        }

        /**
         * withFormData must be "true" (Boolean.parseBoolean) to get the app-to-form tree;
         * otherwise a flat app list. Either way all rows are returned as one last page.
         */
        private RestApiServiceData<RestApiQueryResult> getAppTree(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            String withFormDataTxt = param.getRequest().getHttpQueryString().get("withFormData");
            List<Map<String, Object>> dataRows;
            boolean withFormData = Boolean.parseBoolean(withFormDataTxt);
            if (withFormData) {
                dataRows = getDataRowsWithFormData(param);
            } else {
                dataRows = getDataRowsWithoutFormData();
            }
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(dataRows);
            result.setTotalCount(dataRows.size());
            result.setLastPage(true);
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * An empty filter list is passed to the helper, and each row is reduced to label, value
         * and image.
         */
        private List<Map<String, Object>> getDataRowsWithoutFormData() {
            List<Map<String, Object>> appInfoList = AppServiceHelper.getAppInfoList(new ArrayList<>(0));
            return this.buildAppInfoVo(appInfoList);
        }

        /**
         * Maps each app row to a picker option: name becomes label, id becomes value, and image
         * stays image.
         */
        private List<Map<String, Object>> buildAppInfoVo(List<Map<String, Object>> appInfoList) {
            return appInfoList
                    .stream()
                    .map(e -> {
                        Map<String, Object> map = new HashMap<>(3);
                        map.put(PROP_LABEL, e.get(PROP_NAME));
                        map.put(PROP_VALUE, e.get(PROP_ID));
                        map.put(PROP_IMAGE, e.get(PROP_IMAGE));
                        return map;
                    })
                    .collect(Collectors.toList());
        }

        /**
         * Field name on bos_devpn_formmeta holding a form's model type.
         */
        private static final String MODEL_TYPE = "modeltype";

        /**
         * 获取单据元数据列表
         *
         * @param param 参数
         * @return 应用与单据列表
         */
        private List<Map<String, Object>> getDataRowsWithFormData(RestApiQueryParam param) {

            // Selects enabled, non-template NoCodeModel forms outside one fixed app id, and adds
            // DynamicFormModel pages of a fixed cloud when includeCustomPage is "true". The forms
            // must also lie outside template apps, in apps the current user may use, and in
            // FormMetaUtil.getAllFormIds(). Sorting by app name, then app id, then form name keeps
            // each app's forms together, which buildAppBillTree depends on.
            QFilter isTemplateFilter = new QFilter("istemplate", "=", false);
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(isTemplateFilter);
            QFilter modeltypeFilter = new QFilter(MODEL_TYPE, "=", "NoCodeModel").and(new QFilter(PROP_BIZAPPID, "!=", "2HGKTA7HH43C"));
            String includeCustomPage = param.getRequest().getHttpQueryString().get("includeCustomPage");
            if (Boolean.parseBoolean(includeCustomPage)) {
                QFilter customPageFilter = new QFilter(MODEL_TYPE, "=", "DynamicFormModel")
                        .and(new QFilter(PROP_BIZAPPID + "." + PROP_BIZCLOUD, "=", "2HGKCE94QELW"))
                        .and(new QFilter(PROP_BIZAPPID, "!=", "2HGKTA7HH43C"));
                modeltypeFilter = modeltypeFilter.or(customPageFilter);
            }
            filters.add(modeltypeFilter);

            // 排除掉应用模板
            QFilter templateFilter = new QFilter(PROP_BIZAPPID, "not in", NoCodeTemplateUtil.queryTemplateAppIds());
            filters.add(templateFilter);

            Set<String> uids = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            QFilter ids = new QFilter(PROP_BIZAPPID, "in", uids);
            filters.add(ids);
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
            filters.add(new QFilter(PROP_ID, "in", FormMetaUtil.getAllFormIds()));

            DynamicObjectCollection bills = QueryServiceHelper.query("bos_devpn_formmeta", "id, name, bizappid, bizappid.name, bizappid.image", filters.toArray(new QFilter[0]), "bizappid.name asc, bizappid asc, name asc");
            List<Map<String, Object>> dataRows = new ArrayList<>(10);
            long uid = RequestContext.get().getCurrUserId();
            List<String> permItemIds = Lists.newArrayList(FuncPermItemEnum.view.getId(), FuncPermItemEnum.input.getId());
            // Permissions are fetched once for the view and input items, nested as app id, then
            // form id or public entity, then permission item ids.
            Map<String, Map<String, Set<String>>> checker = NoCodePermissionServiceHelper.getAuthorizedAppEntityNumbers(uid, permItemIds);

            buildAppBillTree(bills, dataRows, null, null, param, checker);
            return dataRows;
        }

        /**
         * Called with a null appId to build top-level app nodes; for the first qualifying form of
         * each app it calls itself with that app id to fill the node's children from the same
         * list. A form qualifies when the app is in checker and either the app's map is empty or
         * the form (or the public entity, which wins) has the input item for op=input, or the view
         * item otherwise.
         */
        private void buildAppBillTree(DynamicObjectCollection bills, List<Map<String, Object>> dataRows, String appId, List<Map<String, Object>> billRows, RestApiQueryParam param, Map<String, Map<String, Set<String>>> checker) {
            String op = param.getRequest().getHttpQueryString().get("op");
            if (appId == null) {
                // step1: 构建应用树
                String lastAppId = null;
                for (DynamicObject bill : bills) {
                    String theAppId = (String) bill.get(PROP_BIZAPPID);
                    String formid = (String) bill.get("id");
                    // lastAppId only changes when a node is emitted, so if an app's first form
                    // fails the check, its next form is tried, and at most one node per app is
                    // created because the rows are grouped by app.
                    if (StringUtils.equalsIgnoreCase(theAppId, lastAppId)) {
                        continue;
                    }
                    if (!checker.containsKey(theAppId)) {
                        continue;
                    }
                    Map<String, Set<String>> map = checker.get(theAppId);
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity"))
                            continue;
                        Set<String> set;
                        if (map.containsKey("perm_nocode_publicentity")) {
                            set = map.get("perm_nocode_publicentity");
                        } else {
                            set = map.get(formid);
                        }
                        if ("input".equalsIgnoreCase(op) && !set.contains(FuncPermItemEnum.input.getId())) {
                            continue;
                        }
                        if (!"input".equalsIgnoreCase(op) && !set.contains(FuncPermItemEnum.view.getId())) {
                            continue;
                        }
                    }
                    lastAppId = theAppId;
                    JSONObject appRowData = new JSONObject();
                    appRowData.put(PROP_VALUE, bill.get(PROP_BIZAPPID));
                    appRowData.put(PROP_LABEL, bill.get("bizappid.name"));
                    appRowData.put(PROP_IMAGE, bill.get("bizappid.image"));
                    billRows = new ArrayList<>(10);
                    appRowData.put("children", billRows);
                    // The children list is already attached to appRowData, so the recursive call
                    // fills it in place before the node is added.
                    this.buildAppBillTree(bills, dataRows, theAppId, billRows, param, checker);
                    dataRows.add(appRowData);
                }
            } else {
                // step2: 构建单据树
                for (DynamicObject bill : bills) {
                    String theAppId = (String) bill.get(PROP_BIZAPPID);
                    String formid = (String) bill.get("id");
                    if (!StringUtils.equalsIgnoreCase(theAppId, appId)) {
                        continue;
                    }
                    if (!checker.containsKey(theAppId)) {
                        continue;
                    }
                    Map<String, Set<String>> map = checker.get(theAppId);
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity"))
                            continue;
                        Set<String> set;
                        if (map.containsKey("perm_nocode_publicentity")) {
                            set = map.get("perm_nocode_publicentity");
                        } else {
                            set = map.get(formid);
                        }
                        if ("input".equalsIgnoreCase(op) && !set.contains(FuncPermItemEnum.input.getId())) {
                            continue;
                        }
                        if (!"input".equalsIgnoreCase(op) && !set.contains(FuncPermItemEnum.view.getId())) {
                            continue;
                        }
                    }
                    JSONObject row = new JSONObject();
                    String formId = (String) bill.get("id");
                    row.put(PROP_VALUE, formId);
                    row.put(PROP_LABEL, bill.get(PROP_NAME));
                    // The form's icon comes from its app menu entry, or "" when the menu gives
                    // none.
                    row.put(PROP_IMAGE, MenuServiceHelper.getMenuImage(theAppId, formId).orElse(""));
                    billRows.add(row);
                }
            }

        }

        private List<QFilter> getFilters(RestApiQueryParam param) {
            // 获取app_filter过滤条件, 此处需要从queryString中移除这个过滤字段,否则会当作QFilter处理
            String appFilter = param.getRequest().getHttpQueryString().remove(APP_FILTER);
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // my_collect limits the list to apps the current user has favourited, my_create to
            // apps the user created, and any other value adds nothing.
            if (Objects.equals(appFilter, AppFilterEnum.MY_COLLECT.getCode())) {
                // 说明是查询我的收藏
                QFilter myCollectFilter = this.getMyCollectFilter();
                filters = ArrayUtils.add(filters, myCollectFilter);
            } else if (Objects.equals(appFilter, AppFilterEnum.MY_CREATE.getCode())) {
                QFilter myCreateFilter = new QFilter(PROP_CREATER, "=", RequestContext.get().getCurrUserId());
                filters = ArrayUtils.add(filters, myCreateFilter);
            }
            // 排除掉非模板的不可见应用
            Set<String> templateApps = NoCodeTemplateUtil.queryTemplateAppIds();
            QFilter notTempFilter = new QFilter(PROP_ID, "not in", templateApps);
            QFilter visibleFilter = new QFilter(PROP_VISIBLE, "=", "1");
            QFilter f1 = notTempFilter.and(visibleFilter);

            QFilter tempFilter = new QFilter(PROP_ID, "in", templateApps);
            QFilter f2 = f1.or(tempFilter);
            filters = ArrayUtils.add(filters, f2);

            return Lists.newArrayList(filters);
        }

        /**
         * Builds an id-in filter from the current user's favourite app ids, read through
         * AppServiceHelper.
         */
        private QFilter getMyCollectFilter() {
            List<String> collectBizAppIds = AppServiceHelper.getCollectedAppIdList(RequestContext.get().getCurrUserId());
            return new QFilter(PROP_ID, "in", collectBizAppIds);
        }
    }

    /**
     * Delete side of the app API, which deletes the apps matched by the request filters one by
     * one, each under its own permission check.
     */
    public static class AppDeleteServiceImpl implements DeleteRestApiService {

        /**
         * Entity and field names for the unit-test detail and plugin-script records that
         * deleteAppChecking queries.
         */
        private static final String MULTI_TXT_NAME = "multi_txt_name";
        private static final String IDE_UNIT_TEST_DETAIL = "ide_unit_test_detail";
        private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString(ResManager.loadKDString("删除操作的条件不能为空", "SysAppServiceImpl_16", BOS_NOCODE_SERVICE), "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", "SysAppServiceImpl_17", BOS_NOCODE_SERVICE));
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %s, 请修改删除条件", "DeleteApiServiceImpl_1"), new Object[]{Integer.MAX_VALUE});
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            String force = param.getRequest().getHttpQueryString().getOrDefault("force", "true");
            boolean isForce = Boolean.parseBoolean(force);

            for (Object pkId : pkIds) {
                String appId = (String) pkId;
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(appId);

                // Manage permission is checked per app, so one denied app fails only its own
                // result and the loop continues.
                if (!NoCodePermHelper.checkUserAppManageInNoCode(RequestContext.get().getCurrUserId(), appId)) {
                    data.getErrors().add(ResManager.loadKDString("权限不足", "SysAppServiceImpl_19", BOS_NOCODE_SERVICE));
                    data.setBillStatus(false);
                    resultsData.add(data);
                    continue;
                }
                if (isForce) {
                    try {
                        AppServiceHelper.deleteApp(appId);
                    } catch (Exception e) {
                        data.setBillStatus(false);
                        data.getErrors().add(e.getMessage());
                        resultsData.add(data);
                        continue;
                    }
                    data.setBillStatus(true);
                } else {
                    // A non-blank message means the app still has unit tests, forms or scripts,
                    // and it is then reported as failed instead of deleted.
                    String deleteMsg = deleteAppChecking(appId);
                    if (StringUtils.isBlank(deleteMsg)) {
                        try {
                            AppServiceHelper.deleteApp(appId);
                        } catch (Exception e) {
                            data.setBillStatus(false);
                            data.getErrors().add(e.getMessage());
                            resultsData.add(data);
                            continue;
                        }
                        data.setBillStatus(true);

                    } else {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);

                    }
                }
                resultsData.add(data);
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter((d) -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }

        /**
         * Builds one segment per non-empty category, in the order unit tests, pages, scripts, each
         * as a label, the names joined with "、" and then "; ". For example, two forms A and B give
         * the page label followed by "A、B; ". An empty string means nothing blocks the deletion.
         */
        private String deleteAppChecking(String bizAppId) {
            StringBuilder sb = new StringBuilder();
            List<String> pageArray = new ArrayList<>(10);
            List<String> scriptArray = new ArrayList<>(10);
            List<String> unittestArray = new ArrayList<>(10);

            // 检查是否有单元测试
            QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] unittestFilters = {unittestFilter};
            DynamicObjectCollection docUnittest = QueryServiceHelper.query(IDE_UNIT_TEST_DETAIL, MULTI_TXT_NAME, unittestFilters);
            if (!docUnittest.isEmpty()) {
                for (DynamicObject dynamicObject : docUnittest) {
                    unittestArray.add((String) dynamicObject.get(MULTI_TXT_NAME));
                }
            }
            // 检查是否有页面
            QFilter formFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] formFilters = {formFilter};
            String selectFormFields = "name,id";
            DynamicObjectCollection docForms = QueryServiceHelper.query("bos_formmeta", selectFormFields, formFilters);
            if (!docForms.isEmpty()) {
                for (DynamicObject docForm : docForms) {
                    pageArray.add((String) docForm.get("name"));
                }
            }
            // 检查是否有脚本
            String selectScriptFields = "txt_scriptname";
            QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] scriptFilters = {scriptFilter};
            DynamicObjectCollection docScripts = QueryServiceHelper.query(IDE_PLUGINSCRIPT, selectScriptFields, scriptFilters);
            if (!docScripts.isEmpty()) {
                for (DynamicObject docScript : docScripts) {
                    scriptArray.add((String) docScript.get("txt_scriptname"));
                }
            }
            if (!unittestArray.isEmpty()) {
                sb.append(ResManager.loadKDString("存在单元测试：", "SysAppServiceImpl_20", BOS_NOCODE_SERVICE)).append(String.join("、", unittestArray)).append("; ");
            }
            if (!pageArray.isEmpty()) {
                sb.append(ResManager.loadKDString("存在页面：", "SysAppServiceImpl_21", BOS_NOCODE_SERVICE)).append(String.join("、", pageArray)).append("; ");
            }
            if (!scriptArray.isEmpty()) {
                sb.append(ResManager.loadKDString("存在脚本：", "SysAppServiceImpl_22", BOS_NOCODE_SERVICE)).append(String.join("、", scriptArray)).append("; ");
            }
            return sb.toString();
        }

        private static final String T_META_MENURUNTIME = "T_META_MENURUNTIME";

        /**
         * Runs "Select 1 from T_META_MENURUNTIME where fappid=?" on the meta route and returns
         * true when at least one row exists for the app.
         */
        private boolean menuExisted(String appId) {
            String sql = String.format("Select 1 from %s where fappid=?", T_META_MENURUNTIME);
            return (boolean) DB.query(DBRoute.meta, sql, new Object[]{appId}, rs -> rs.next());
        }
    }
}
