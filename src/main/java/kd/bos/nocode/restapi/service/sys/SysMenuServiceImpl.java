/*
 * Serves REST save, query and delete requests for an app's menu tree, with handle picking one of
 * three nested services by the parameter's runtime type. Save sorts incoming rows into inserts (no
 * id) and updates, then builds or edits AppMenuElement entries inside the loaded AppMetadata in
 * memory. It persists the whole metadata in one call if at least one row succeeded. Query turns
 * visible menus into nested row maps, starting from menus whose parent is the app id, and drops
 * menus the caller lacks function permission for. Delete removes a menu and its child groups from
 * the metadata, then unpublishes and deletes the bound form inside a transaction.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.util.FormMetadataUtils;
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
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Holds no per-request state; each handle call builds a fresh service object, so the nested
 * services share only the static constants and logger below.
 */
public class SysMenuServiceImpl {

    /**
     * Save and delete first pass through the template check, while query does not. Any other
     * parameter type throws RestApiException. The casts to RestApiServiceData<R> are unchecked, so
     * the caller's R must match the service's result type.
     */
    public <T,R>RestApiServiceData<R> handle(RestApiParam<T> param){
        if (param instanceof RestApiSaveParam) {
            //判断要保存的实体是否是模板
            NoCodeTemplateUtil.templateCheck(param);
            MenuServiceSaveImpl appServiceSave=new MenuServiceSaveImpl();
            return (RestApiServiceData<R>)appServiceSave.execute((RestApiSaveParam)param);
        }
        if (param instanceof RestApiQueryParam) {
            MenuServiceQueryImpl appServiceQuery=new MenuServiceQueryImpl();
            return (RestApiServiceData<R>)appServiceQuery.execute((RestApiQueryParam)param);
        }
        if (param instanceof RestApiDeleteParam) {
            //判断要删除的实体是否模板，是模板不允许删除。
            NoCodeTemplateUtil.templateCheck(param);
            MenuDeleteServiceImpl appServiceDelete=new MenuDeleteServiceImpl();
            return (RestApiServiceData<R>)appServiceDelete.execute((RestApiDeleteParam)param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持","SysMenuServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    private static final Log log = LogFactory.getLog(SysMenuServiceImpl.class);
    /**
     * Keys shared by incoming save maps and outgoing query rows, so a client can send a queried
     * row back to save unchanged.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_FORMID = "formId";
    private static final String PROP_FORMNUMBER = "formNumber";
    private static final String PROP_PARENTID = "parentId";
    private static final String PROP_TYPE = "type";
    private static final String PROP_SEQ = "seq";
    private static final String PROP_CHILDREN = "children";
    private static final String PROP_PARAM_IMAGE = "image";
    /**
     * Keys read from the map returned by AppMetaServiceHelper.save; it is checked only when the
     * map is non-empty.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";
    /**
     * 保存菜单
     */
    public static class MenuServiceSaveImpl implements SaveRestApiService{

        /**
         * Manage permission is verified before anything is loaded. Inserts run before updates, and
         * both mutate the same AppMetadata instance, so the single AppMetaServiceHelper.save below
         * persists every successful row of both kinds at once.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // 权限校验
            NoCodePermHelper.verifyManage(appId);
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            // Splits rows only by the presence of an id; whether that id exists is checked later,
            // per row, in executeSave.
            classifyByKey(param, insertList, updateList);
            // 插入数据
            List<RestApiSaveItemData> insertIds = batchInsert(insertList, appMetadata);
            // 更新数据
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList, appMetadata);
            // 返回结果
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);
            // Measured before the metadata save, so the reported cost excludes persistence.
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // 数据修改后，提交修改
            boolean anyRowSaved = apiSaveResult.getResult().stream().anyMatch(RestApiSaveItemData::isBillStatus);
            // If no row succeeded, nothing is persisted and the loaded metadata is discarded with
            // this call.
            if (anyRowSaved) {
                Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                // An empty result map counts as success; otherwise the "success" entry decides,
                // and its "message" becomes the error text.
                if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())) {
                    return RestApiServiceData.ofFalse(
                            RestApiErrorCode.DATA_INVALID.getStatusCode(),
                            saveResult.get(MESSAGE).toString(),
                            response,
                            modelTimeCost
                    );
                }
            }
            // Partial success still reports failure: with three rows of which two succeed, the
            // metadata is saved but the response is ofFalse with the generic operation-failed
            // message. An empty data list gives allMatch true and a success response.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, modelTimeCost);
            }
        }

        /**
         * A row whose id is null goes to the insert list; any other id must be a String or the
         * cast throws ClassCastException for the whole request, since this runs outside the
         * per-row try.
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
            for (Map<String, Object> dataMap : param.getDataList()) {
                String id = (String) dataMap.get(PROP_ID);
                if (id == null) {
                    insertList.add(dataMap);
                } else {
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }
        /**
         * Returning early avoids calling executeSave for an empty list; the same holds for
         * batchUpdate.
         */
        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList, AppMetadata appMetadata) {
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            return executeSave(insertList, true, appMetadata);
        }
        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList, AppMetadata appMetadata) {
            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false, appMetadata);
        }
        /**
         * Processes rows one by one; any exception inside a row is caught, recorded on that row's
         * RestApiSaveItemData and does not stop later rows. The returned list keeps input order,
         * one entry per row, so the caller can match results to requests.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert, AppMetadata appMetadata) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            String id = null;
            for (int i = 0, len = sourceDatas.size(); i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                try {
                    // 菜单名称
                    String propName = StringUtil.cleanXSSParam((String) dataMap.get(PROP_NAME));
                    // Names longer than 50 characters are cut to 47 plus "...", giving exactly 50;
                    // a 60-character name becomes its first 47 characters followed by "...".
                    propName = propName.length() > 50 ? (propName.substring(0,47) + "...") : propName;
                    LocaleString name = new LocaleString(propName);
                    // 表单编号
                    Pair<String, String> idAndNumber = parseFormIdAndNumber(dataMap);
                    String formId = idAndNumber.getKey();
                    String formNumber = idAndNumber.getValue();
                    AppMenuElement appMenuElement = null;
                    // A new menu gets a generated URL-friendly id, used as both id and number. It
                    // is visible by default, and an explicit "enabled" Boolean overrides that.
                    if (isInsert) {
                        appMenuElement = new AppMenuElement();
                        id = FormMetaUtil.genIdUrlFriendly();
                        appMenuElement.setId(id);
                        appMenuElement.setVisible(Boolean.TRUE.toString());
                        // 菜单是否启用
                        Boolean enabled = (Boolean) dataMap.get("enabled");
                        if(Objects.nonNull(enabled)) {
                            appMenuElement.setVisible(enabled.toString());
                        }
                        appMenuElement.setNumber(id);
                        // The "custom" flag must be a Boolean when present; only true changes the
                        // menu type, otherwise the AppMenuElement default type is kept.
                        boolean custom = (Boolean) dataMap.getOrDefault("custom", false);
                        if(custom) {
                            appMenuElement.setMenuType("custom");
                        }
                    }else {
                        // Updates edit the element held in the metadata's menu map in place. An
                        // unknown id gives null here, and the exception from the next dereference
                        // is caught below and reported as that row's error.
                        id = (String) dataMap.get("id");
                        appMenuElement = appMetadata.getMapMenus().get(id);
                    }
                    // 更新菜单名称
                    if (!isInsert
                            && !propName.equalsIgnoreCase(appMenuElement.getName().getLocaleValue())
                            && FormMetadataUtils.existByFormNumber(formNumber)) {
                        // The bound form is renamed only on update, only when the name differs
                        // ignoring case, and only if a form with that number exists.
                        FormMetadataUtils.setFormName(formId, name,appMenuElement.getMenuType());
                    }
                    appMenuElement.setFormNumber(formNumber);
                    appMenuElement.setFormId(formId);
                    appMenuElement.setParameter(getParameter(dataMap));
                    // The same trimmed name is used for caption, name and description.
                    appMenuElement.setCaption(name);
                    appMenuElement.setName(name);
                    appMenuElement.setDescription(name);
                    // A null result means the parent could not be resolved; the row fails with the
                    // message followed by the raw parentId from the request.
                    String parentId = parseParentId(dataMap, isInsert, appMetadata);
                    if (parentId == null) {
                        apiSaveData.setBillStatus(false);
                        RestApiSaveRowErrorData rowError = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(ResManager.loadKDString("parentId有误:", "SysMenuServiceImpl_1", "bos-nocode-service", new Object[0])+dataMap.get(PROP_PARENTID));
                        rowError.setRowMsg(msg);
                        apiSaveData.getErrors().add(rowError);
                        results.add(apiSaveData);
                        // The failed row was already added to results, so continue skips the add
                        // at the end of the loop and it is not added twice.
                        continue;
                    }
                    // The order value is resolved before the parent is set, because parseSeq
                    // compares the given parent with the menu's current one.
                    Short seq = parseSeq(dataMap, isInsert, appMetadata);
                    appMenuElement.setParentId(parentId);
                    appMenuElement.setSeq(seq);
                    // Only new elements are appended, and only after parent and order are
                    // resolved, so a failing insert row never reaches the menu list.
                    if (isInsert) {
                        appMetadata.getAppMenus().add(appMenuElement);
                    }
                    apiSaveData.setId(id);
                    apiSaveData.setBillStatus(true);
                } catch (Exception e) {
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }
        /**
         * Keeps only the "image" entry, serialized as a one-key JSON object. Without that key the
         * parameter becomes an empty string, so an update that omits image clears any image stored
         * before.
         */
        private String getParameter(Map<String, Object> dataMap) {
            if (dataMap.containsKey(PROP_PARAM_IMAGE)) {
                Map<String, Object> paramMap=new HashMap<>(1);
                paramMap.put(PROP_PARAM_IMAGE, dataMap.get(PROP_PARAM_IMAGE));
                return SerializationUtils.toJsonString(paramMap);
            }
            return "";
        }
        /**
         * Both values given are used as-is. With only one given, a numeric value is copied to the
         * other, since numeric form ids are treated as interchangeable here. A non-numeric value
         * is looked up, first as the kind it was sent as and then as the other kind. For example,
         * formNumber "123456" with a blank formId yields the pair ("123456", "123456").
         */
        private Pair<String, String> parseFormIdAndNumber(Map<String, Object> dataMap) {
            String formId = (String) dataMap.get(PROP_FORMID);
            String formNumber = (String) dataMap.get(PROP_FORMNUMBER);
            if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(formNumber)) {
                return new Pair<String, String>(formId, formNumber);
            }
            if (StringUtils.isBlank(formId) && StringUtils.isBlank(formNumber)) {
                // 虚拟节点
                return new Pair<String, String>("", "");
            }
            if (StringUtils.isBlank(formId)) {
                if (StringUtils.isNumeric(formNumber)) {
                    formId = formNumber;
                } else {
                    formId = FormMetaUtil.getFormIdByNumber(formNumber);
                    if (StringUtils.isBlank(formId)) {
                        formId = formNumber;
                        formNumber = FormMetaUtil.getFormNumberById(formId);
                    }
                }
            }
            if (StringUtils.isBlank(formNumber)) {
                if (StringUtils.isNumeric(formId)) {
                    formNumber = formId;
                } else {
                    formNumber = FormMetaUtil.getFormNumberById(formId);
                    if (StringUtils.isBlank(formNumber)) {
                        formNumber = formId;
                        formId = FormMetaUtil.getFormIdByNumber(formNumber);
                    }
                }
            }
            return new Pair<String, String>(formId, formNumber);
        }
        /**
         * Blank on insert means top level, which is the app metadata id. Blank on update keeps the
         * menu's current parent, or null if the menu is unknown. A given parent is accepted if it
         * equals the biz app id ignoring case or names an existing menu; anything else yields
         * null.
         */
        private String parseParentId(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            String parentId = (String) dataMap.get(PROP_PARENTID);
            if (StringUtils.isBlank(parentId) && isInsert) {
                return appMetadata.getId();
            } else if (StringUtils.isBlank(parentId) && !isInsert) {
                String id = (String) dataMap.get(PROP_ID);
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
                if (appMenuElement == null) {
                    return null;
                }
                return appMenuElement.getParentId();
            } else {
                AppMenuElement parentAppMenuElement = appMetadata.getMapMenus().get(parentId);
                if (parentId.equalsIgnoreCase(appMetadata.getBizappId())) {
                    return parentId;
                }
                if (parentAppMenuElement == null) {
                    return null;
                }
                return parentId;
            }
        }
        /**
         * An explicit seq must be an Integer, and Short.parseShort rejects values outside the
         * short range; such errors become row errors in executeSave. Otherwise the value is one
         * past the highest seq among the target parent's children. Siblings with seqs {1, 3, 4}
         * give 5, and no siblings give 1.
         */
        private Short parseSeq(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            String parentId = (String) dataMap.get(PROP_PARENTID);
            if (dataMap.containsKey(PROP_SEQ) && dataMap.get(PROP_SEQ) != null) {
                Integer seq = (Integer) dataMap.get(PROP_SEQ);
                return Short.parseShort(seq.toString());
            }
            if (isInsert) {
                // A blank parent on insert means top level, so siblings are the menus whose parent
                // is the app id.
                if (StringUtils.isBlank(parentId)) {
                    Set<Short> seqs = appMetadata.getAppMenus().stream()
                            .filter(m -> appMetadata.getId().equalsIgnoreCase(m.getParentId()))
                            .map(AppMenuElement::getSeq)
                            .collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                } else {
                    Set<Short> seqs = appMetadata.getAppMenus().stream()
                            .filter(m -> parentId.equalsIgnoreCase(m.getParentId()))
                            .map(AppMenuElement::getSeq)
                            .collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                }
            } else {
                // The element exists here, because executeSave already dereferenced it for the
                // update.
                String id = (String) dataMap.get(PROP_ID);
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
                if (StringUtils.isNotBlank(parentId) && !parentId.equalsIgnoreCase(appMenuElement.getParentId())) {//改变了父节点ID
                    Set<Short> seqs = appMetadata.getAppMenus().stream()
                            .filter(m -> parentId.equalsIgnoreCase(m.getParentId()))
                            .map(AppMenuElement::getSeq)
                            .collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                }
                // Keeping the same parent, or sending none, keeps the current order value.
                return appMenuElement.getSeq();
            }
        }

    }

    /**
     * 查询菜单
     */
    public static class MenuServiceQueryImpl implements QueryRestApiService{

        /**
         * Only a filter on "id" is used to pick menus; other filters are parsed but do not narrow
         * the result. If several id filters are present, the last one wins.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            if (appMetadata == null) {
                throw new RestApiException(ResManager.loadKDString("应用已不存在","SysMenuServiceImpl_2", "bos-nocode-service",new Object[0]));
            }
            List<AppMenuElement> appMenus = new ArrayList<>(10);
            String menuId = null;
            if (filters != null && filters.length > 0) {
                // 是否有id过滤
                for (QFilter filter : filters) {
                    if (PROP_ID.equalsIgnoreCase(filter.getProperty())) {
                        // The filter value must be a String or the cast throws.
                        menuId = (String) filter.getValue();
                    }
                }
            }
            // A specific id returns that menu whether or not it is visible. An unknown id returns
            // no rows rather than an error.
            if (StringUtils.isNotBlank(menuId)) {
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(menuId);
                if (appMenuElement != null) {
                    appMenus.add(appMenuElement);
                }
            } else {
                // Without an id only menus whose visible flag is "true" (ignoring case) are kept.
                // The children of a hidden menu are never reached either, since children are
                // reached only through their parents.
                List<AppMenuElement> visibleMenus = appMetadata.getAppMenus().stream()
                        .filter(e -> Boolean.TRUE.toString().equalsIgnoreCase(e.getVisible()))
                        .collect(Collectors.toList());
                appMenus.addAll(visibleMenus);
            }
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = new ArrayList<>(10);
            // A null row starts the walk at the top level; child rows are nested inside their
            // parents rather than added to rows.
            buildRow(rows, appMenus, appId,appMetadata, null);
            result.setRows(rows);
            try {
                // rows holds only top-level entries, so this count excludes nested children. No
                // paging is applied: with page_size 20 and five top menus, all five are returned
                // and lastPage is true.
                int totalCount = rows.size();
                result.setTotalCount(totalCount);
                result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                // Fallback if computing the count or paging flags throws: the page is judged last
                // only by being shorter than page_size.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            //应用打开记录
            SysLogServiceHelper.clickApp(appId);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
        /**
         * Depth-first walk in metadata list order, not seq order. A top row receives its children
         * before it is appended to rows, and a child row is attached to its parent's "children"
         * list before its own children are built. Permission checks are skipped for template apps
         * and for menus without a form, so groups always show.
         */
        private void buildRow(List<Map<String, Object>> rows, List<AppMenuElement> menuElements, String appId,AppMetadata appMetadata, Map<String, Object> row) {
            if (row == null) {
                List<AppMenuElement> topMenus = menuElements.stream().filter((m) ->  appMetadata.getId().equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
                for (AppMenuElement topMenu : topMenus) {
                    // 不显示bas_appstarted菜单
                    if ("bas_appstarted".equalsIgnoreCase(topMenu.getFormNumber())) {
                        continue;
                    }
                    String formId = topMenu.getFormId();
                    //如果有权限则显示
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    if (StringUtils.isNotEmpty(formId) && !istemplate) {
                        try {
                            // At the top level a KDException from the permission check hides the
                            // menu and is logged. In the child branch it is not caught and ends
                            // the query.
                            if (!checkPermForMenu(formId, topMenu)) continue;
                        }catch (KDException ex) {
                            log.warn(ex);
                            continue;
                        }
                    }
                    Map<String, Object> topRow = new HashMap<>(10);
                    topRow.put(PROP_ID, topMenu.getId());
                    topRow.put(PROP_NAME, topMenu.getName().toString());
                    topRow.put(PROP_FORMID, topMenu.getFormId());
                    topRow.put(PROP_FORMNUMBER, topMenu.getFormNumber());
                    topRow.put(PROP_SEQ, topMenu.getSeq());
                    topRow.put(PROP_PARENTID, topMenu.getParentId());
                    topRow.put(PROP_TYPE, topMenu.getMenuType());
                    topRow.put(PROP_PARAM_IMAGE, getParameterImage(topMenu));
                    buildRow(rows, menuElements, appId,appMetadata, topRow);
                    rows.add(topRow);
                }
            } else {
                String rowId = (String) row.get(PROP_ID);
                List<AppMenuElement> childMenus = menuElements.stream().filter((m) ->  rowId.equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
                for (AppMenuElement childMenu : childMenus) {
                    String formId = childMenu.getFormId();
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    //如果有权限则显示
                    if(StringUtils.isNotEmpty(formId) && !istemplate && !checkPermForMenu(formId, childMenu)) {
                        continue;
                    }
                    Map<String, Object> childRow = new HashMap<>(10);
                    childRow.put(PROP_ID, childMenu.getId());
                    childRow.put(PROP_NAME, childMenu.getName().toString());
                    childRow.put(PROP_FORMID, childMenu.getFormId());
                    childRow.put(PROP_FORMNUMBER, childMenu.getFormNumber());
                    childRow.put(PROP_SEQ, childMenu.getSeq());
                    childRow.put(PROP_PARENTID, childMenu.getParentId());
                    childRow.put(PROP_TYPE, childMenu.getMenuType());
                    childRow.put(PROP_PARAM_IMAGE, getParameterImage(childMenu));
                    // The children list is created only when the first visible child appears, so
                    // rows without visible children carry no "children" key.
                    List<Map<String, Object>> childs = (List<Map<String, Object>>)row.computeIfAbsent(PROP_CHILDREN, (k) -> {
                        return new ArrayList(10);
                    });
                    childs.add(childRow);
                    buildRow(rows, menuElements, appId,appMetadata, childRow);
                }
            }

        }
        /**
         * @desc 检查菜单权限
         * @param [formId, menu]
         * @return boolean
         */
        private boolean checkPermForMenu(String formId, AppMenuElement menu) {
            // Custom pages need view permission only. Other forms show if the user holds any one
            // of view, input, delete or edit.
            if("custom".equals(menu.getMenuType())){//自定义页面权限
                //自定义页面只做查看权限约束
                return NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId);
            }
            return NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)
                    || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.input, formId)
                    || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.delete, formId)
                    || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.edit, formId);
        }

        /**
         * Reads back the JSON that getParameter writes; a blank parameter or a missing image gives
         * an empty string, matching what save stores.
         */
        private Object getParameterImage(AppMenuElement menu) {
            String parameter = menu.getParameter();
            if (StringUtils.isBlank(parameter)) {
                return "";
            }
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameter, Map.class);
            Object image = paramMap.get(PROP_PARAM_IMAGE);
            return Objects.isNull(image) ? "" : image;
        }
    }

    /**
     * 删除菜单
     */
    public static class MenuDeleteServiceImpl implements DeleteRestApiService{

        /**
         * The order is to resolve the menu, verify manage permission and refuse if the form has
         * locked records, then remove the menu from the in-memory metadata. If that succeeds, the
         * bound form's published permissions and rules are removed, and the metadata save and form
         * deletion run together in one transaction. The unpublish and rule deletion run before
         * that transaction, so its rollback does not undo them.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start=System.currentTimeMillis();
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // Without an id in the query string the request fails before any metadata is loaded or
            // changed.
            if (httpQueryString == null || !httpQueryString.containsKey("id")) {
                long end=System.currentTimeMillis();
                return RestApiServiceData.ofFalse(
                        RestApiErrorCode.DATA_INVALID.getStatusCode(),
                        ResManager.loadKDString("url中无id","SysMenuServiceImpl_3", "bos-nocode-service", new Object[0]),
                        response,
                        end-start
                );
            }
            String id = httpQueryString.get("id");
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
            // Both stay null for an unknown id; deleteMenu then reports "menu not found", and the
            // form steps are skipped.
            String type = appMenuElement == null ? null : appMenuElement.getMenuType();//获取菜单类型
            String formId = appMenuElement == null ? null : appMenuElement.getFormId();
            NoCodePermHelper.verifyManage(appId);
            //校验流程锁定状态
            checkProcess(formId);
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            // Starts as success; deleteMenu sets it to false and adds a message on any failure.
            data.setBillStatus(true);

            // 删除菜单
            boolean delSuccess = deleteMenu(appMetadata, appMenuElement, data);
            data.setId(id);
            resultsData.add(data);
            long end=System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // 删除成功
            if (delSuccess) {
                if (StringUtils.isNotEmpty(formId) && data.isBillStatus()) {
                    // 先取消发布
                    deleteFormPublish(formId);
                    // 删除开发器规则
                    RuleServiceHelper.delRules(new String[]{formId});
                }
                // A thrown exception inside marks the transaction for rollback and is rethrown as
                // RestApiException, so the metadata save and the form deletion commit or fail
                // together.
                try (TXHandle tx = TX.required("SysFormMetaServiceImpl_deletePage")) {
                    try {
                        Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                        if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())) {
                            return RestApiServiceData.ofFalse(
                                    RestApiErrorCode.DATA_INVALID.getStatusCode(),
                                    saveResult.get(MESSAGE).toString(),
                                    response,
                                    end - start
                            );
                        }
                        if (StringUtils.isNotEmpty(formId) && data.isBillStatus()) {
                             String deleteErrorMessage = FormMetadataUtils.deleteForm(formId, appId);
                            if (StringUtils.isNotBlank(deleteErrorMessage)) {
                                // A non-blank message from deleteForm is turned into an exception,
                                // so the catch below rolls back the metadata save as well.
                                throw new RestApiException("delete form error: {}", new Object[]{deleteErrorMessage});
                            }
                            // 删除表单对应的流程信息
                            WfProcessDataService.create().deleteWfInfoByEntityNumber(formId);
                            // 异步删除表单的关联表记录
                            ThreadPools.executeOnce("nocode_asyncUpdateTableMeta", () -> {
                                deleteRefTableRelations(formId);
                            });
                        }
                    }catch(Exception e){
                        tx.markRollback();
                        throw new RestApiException(e.getMessage(), e);
                    }
                }
                // A non-empty formId implies the menu was found, so type is non-null. Only custom
                // pages also have card data to remove.
                if (StringUtils.isNotEmpty(formId) && type.equals("custom")) {
                    deletePage(formId);
                }

            }
            // With a single menu per request the counts are always 1/0 or 0/1, and the total is
            // fixed at 1.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter((d) -> {
                return !d.isBillStatus();
            }).count());
            result.setTotalCount(1L);
            result.setResult(resultsData);
            response.setData(result);

            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end-start);
        }
        /**
         * 删除形态关联表属性
         * @param formId
         */
        private void deleteRefTableRelations(String formId) {
            // Removes reference-table rows where the form appears on either side of the relation.
            QFilter f1 = new QFilter("formid","=", formId);
            QFilter f2 = new QFilter("refformid","=", formId);
            QFilter f3 = f1.or(f2);
            DeleteServiceHelper.delete("bos_nc_reftable", new QFilter[]{f3});
        }
        /**
         * The form id must be numeric, because it is parsed as a long before the try block. Card
         * rows are deleted by the card ids found in the container, then the container rows; any
         * failure inside the try is only logged.
         */
        private void deletePage(String formId) {
            QFilter filter = new QFilter("pageid", "=", Long.parseLong(formId));
            try {
                DynamicObjectCollection cards = QueryServiceHelper.query("bos_nocode_cardcontainer", "pageid,cardid", new QFilter[]{filter});
                if(!cards.isEmpty()){
                    List<Long> list = cards.stream().map(d -> d.getLong("cardid")).collect(Collectors.toList());
                    if(!list.isEmpty()){
                        QFilter f = new QFilter("id","in",list);
                        DeleteServiceHelper.delete("bos_nocode_card",new QFilter[]{f});
                    }
                    DeleteServiceHelper.delete("bos_nocode_cardcontainer",new QFilter[]{filter});
                }
            }catch (Exception e){
                log.warn(e);
            }
        }


        /**
         * @desc 检查对应表单是否锁定
         * @param [formId]
         * @return void
         */
        private void checkProcess(String formId) {
            // Nothing is checked when no form is bound or the form has no lock-status field.
            // Otherwise every record of the form is read, unfiltered, and the first locked one
            // aborts the delete before anything is changed.
            if(StringUtils.isEmpty(formId)){
                return;
            }
            if(!NcEntityTypeUtil.existProperty(EntityMetadataCache.getDataEntityType(formId), WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY)){
                return;
            }
            DynamicObjectCollection query = QueryServiceHelper.query(formId, "id,"+ WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY, null);
            for (DynamicObject dynamicObject : query) {
                if (Objects.equals(dynamicObject.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode())) {
                    throw new RestApiException(ResManager.loadKDString("流程锁定中，不可删除","SysMenuServiceImpl_4", "bos-nocode-service", new Object[0]));
                }
            }
        }
        /**
         * Any error from removing applied permissions aborts with the messages joined by commas. A
         * failure of the direct SQL delete on the "sys" route is only logged at debug level and
         * does not stop the delete.
         */
        private static void deleteFormPublish(String formId) {
            PermResult result=NoCodePermissionServiceHelper.deleteAppliedPerm(Maps.of(formId, Collections.emptySet()));
            if (!result.getErrors().isEmpty()) {
                throw new RestApiException(String.join(",", result.getErrors()));
            }
            try {
                String sql="delete from t_nocode_form_auth where fformid =?";
                Object[] params= { formId };
                DB.update(DBRoute.of("sys"), sql, params);
            }catch (Exception e) {
                log.debug("删除表单授权记录失败", e);
            }
        }

        /**
         * Recursive and depth-first. A visible child that has a form blocks deleting the group;
         * other children, such as subgroups and hidden form menus, are deleted first, and the
         * first failure stops everything. Removals done before a later failure stay in the
         * in-memory metadata, but execute saves it only when this returns true.
         */
        public static boolean deleteMenu(AppMetadata appMetadata, AppMenuElement appMenuElement, RestBaseFilterItemData data) {
            if (appMenuElement == null) {
                data.setBillStatus(false);
                data.getErrors().add(ResManager.loadKDString("找不到对应菜单","SysMenuServiceImpl_5", "bos-nocode-service", new Object[0]));
                return false;
            }
            List<AppMenuElement> childs = appMetadata.getAppMenus().stream()
                    .filter(m -> appMenuElement.getId().equalsIgnoreCase(m.getParentId()))
                    .collect(Collectors.toList());
            // Always takes the first remaining child and drops it after a successful recursive
            // delete. Group G with children A (hidden form) and B (subgroup) therefore deletes A,
            // then recurses into B.
            while (childs != null && !childs.isEmpty()) {
                AppMenuElement currAppMenuEle = childs.get(0);
                if (StringUtils.isNotBlank(currAppMenuEle.getFormId()) && Boolean.TRUE.toString().equalsIgnoreCase(currAppMenuEle.getVisible())) {
                    data.setBillStatus(false);
                    data.getErrors().add(ResManager.LoadKDString(ResManager.loadKDString("分组下面存在表单，请移出或删除表单后再删除分组","SysMenuServiceImpl_6", "bos-nocode-service", new Object[0]), "SysMenuServiceImpl_1"));
                    return false;
                }
                boolean delSucess = deleteMenu(appMetadata, currAppMenuEle, data);
                if (!delSucess) {
                    return false;
                }
                childs.remove(currAppMenuEle);
            }
            // 更新form
            if ("page".equalsIgnoreCase(appMenuElement.getMenuType()) && StringUtils.isNotBlank(appMenuElement.getFormId())) {
                FormMetadataUtils.deleteMenu(appMetadata, appMenuElement.getFormId());
            }else {
                 appMetadata.getAppMenus().remove(appMenuElement);
            }
            return true;
        }

    }



}
