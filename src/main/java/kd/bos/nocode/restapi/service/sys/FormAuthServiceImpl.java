/*
 * Serves the form-authorization REST endpoints: one no-code app applies for a form owned by
 * another app, and the owner audits or revokes the grant while the applicant can abstain from it.
 * handle picks the save or query implementation by the parameter's type. Each implementation reads
 * the route segment after "<appNumber>/form_auth/" through getRouter and switches on it. Query
 * routes list authorization records of bos_nocode_form_auth, candidate apps and forms, or trimmed
 * list configuration. Save routes create records in STATUS_1 and move them between statuses with
 * guarded SQL updates, calling FormPublishHelper to publish or revoke the form for the applicant
 * app.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormAuthStatus;
import kd.bos.nocode.restapi.service.util.FormPublishHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class FormAuthServiceImpl {

    /**
     * Entity number of the authorization records. Queries, counts and new records all go through
     * it, while the status updates below write the table t_nocode_form_auth directly on the "sys"
     * route.
     */
    private static final String BOS_NOCODE_FORM_AUTH = "bos_nocode_form_auth";
    /**
     * Message of the exception thrown when a route segment is not recognized or a list URL does
     * not match its pattern.
     */
    private static final String UNKNOWN_REQUEST = "unknown request";
    /**
     * Upper bound in characters for auditText on audit and applyReason on apply: a 255-character
     * text passes and a 256-character one is rejected.
     */
    private static final int MAX_LENGTH = 255;
    /**
     * Property names on the authorization entity; the same names serve as select fields, filter
     * fields, query-string keys and the keys hidden from the list configs.
     */
    private static final String APPLY_APP_ID = "applyappid";
    private static final String APP_ID = "appid";
    private static final String APPLY_APP_NAME = "applyappname";
    private static final String FORM_ID = "formid";
    private static final String APP_NAME = "appname";
    private static final String STATUS = "status";

    /**
     * The save branch and the query branch each build a fresh service per call, so no state
     * carries over between requests. The unchecked cast to RestApiServiceData<R> relies on the
     * caller expecting the result type of the matching service.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            final AuthServiceSaveImpl authServiceSave = new AuthServiceSaveImpl();
            return (RestApiServiceData<R>) authServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            final AuthServiceQueryImpl authServiceQuery = new AuthServiceQueryImpl();
            return (RestApiServiceData<R>) authServiceQuery.execute((RestApiQueryParam) param);
        } else {
            throw new RestApiException(ResManager.loadKDString("请求不支持", "FormAuthServiceImpl_0", "bos-nocode-service", new Object[0]));
        }

    }

    /**
     * Read side of form authorization. It is an inner class, so it can call the outer getRouter,
     * and each route wraps a RestApiQueryResult with timing data.
     */
    public class AuthServiceQueryImpl implements QueryRestApiService {

        /**
         * Property names of bos_devportal_bizapp, used only by listApp's filters.
         */
        private static final String PROP_BIZCLOUD = "bizcloud";
        private static final String PROP_NUMBER = "number";
        private static final String PROP_VISIBLE = "visible";
        private static final String PROP_ID = "id";

        /**
         * Routes on the first segment after form_auth/. For the four list routes the app id is
         * taken from the full URL by a regex: for .../form_auth/list_audit/42?page_no=1, group 2
         * is "42". list_audit and list_apply require manage rights on that app, while list_app and
         * list_form pass the id on without that check. The two config routes take no id from the
         * URL.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            String router = getRouter(param);
            switch (router) {
                case "list_audit" -> {
                    String url = param.getRequest().getFullRequestUrl();
                    // The lazy prefix stops at the first /list_audit/ and [^?]* stops at the query
                    // string, so any further slashes stay inside the captured id.
                    Pattern compile = Pattern.compile("^(.*?/list_audit/)([^?]*)((\\?.*)?)$");
                    Matcher matcher = compile.matcher(url);
                    // A URL that does not match falls through to the unknown-request exception
                    // below.
                    if (matcher.find()) {
                        String appid = matcher.group(2);
                        NoCodePermHelper.verifyManage(appid);
                        return listAudit(param, appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
                }
                case "list_apply" -> {
                    String url = param.getRequest().getFullRequestUrl();
                    Pattern compile = Pattern.compile("^(.*?/list_apply/)([^?]*)((\\?.*)?)$");
                    Matcher matcher = compile.matcher(url);
                    if (matcher.find()) {
                        String appid = matcher.group(2);
                        NoCodePermHelper.verifyManage(appid);
                        return listApply(param, appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
                }
                case "list_app" -> {
                    String url = param.getRequest().getFullRequestUrl();
                    Pattern compile = Pattern.compile("^(.*?/list_app/)([^?]*)((\\?.*)?)$");
                    Matcher matcher = compile.matcher(url);
                    if (matcher.find()) {
                        String appid = matcher.group(2);
                        return listApp(param, appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
                }
                case "list_form" -> {
                    String url = param.getRequest().getFullRequestUrl();
                    Pattern compile = Pattern.compile("^(.*?/list_form/)([^?]*)((\\?.*)?)$");
                    Matcher matcher = compile.matcher(url);
                    if (matcher.find()) {
                        String appid = matcher.group(2);
                        return listForm(param, appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
                }
                case "apply_config" -> {
                    return getApplyConfig(param);
                }
                case "audit_config" -> {
                    return getAuditConfig(param);
                }
                default -> throw new RestApiException(UNKNOWN_REQUEST);
            }
        }

        /**
         * Lists the forms reachable from the app's menus as formId and name pairs. A menu is
         * dropped when its type is custom, its form number is bas_appstarted in any letter case,
         * its form id is empty, or its visible flag is not the text true; getVisible is expected
         * to return non-null. No paging is applied: every row is returned, totalCount equals their
         * number, and page number and size are only echoed back.
         */
        private RestApiServiceData<RestApiQueryResult> listForm(RestApiQueryParam param, String appid) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
            List<Map<String, Object>> rows = appMetadata.getAppMenus().stream()
                    .filter(menu -> !"custom".equals(menu.getMenuType()))
                    .filter(menu -> !"bas_appstarted".equalsIgnoreCase(menu.getFormNumber()))
                    .filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                    .filter(menu -> menu.getVisible().equalsIgnoreCase("true"))
                    .map(menu -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("formId", menu.getFormId());
                        map.put("name", menu.getName().toString());
                        return map;
                    }).collect(Collectors.toList());
            final RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis();

            result.setRows(rows);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            result.setTotalCount(rows.size());
            final RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Lists candidate apps from bos_devportal_bizapp. It combines the request's own filters
         * with the no-code cloud id and visible apps only, and it excludes the app numbered
         * nocode_fromtemplate_app, template apps and the app named in the URL. Rows carry id and
         * name, newest createdate first. All matches are returned, and page number and size are
         * only echoed back.
         */
        private RestApiServiceData<RestApiQueryResult> listApp(RestApiQueryParam param, String appid) {
            long startTime = System.currentTimeMillis();
            // The form id is switched to the app entity before the request filters are built from
            // param.
            param.setFormId("bos_devportal_bizapp");
            List<QFilter> filters = new ArrayList<>(Arrays.asList(FilterUtil.getQFilters(param).getValue()));
            filters.add(new QFilter(PROP_BIZCLOUD, "=", RestApiServiceLocalCache.getNoCodeCloudId()));
            filters.add(new QFilter(PROP_NUMBER, "!=", "nocode_fromtemplate_app"));
            filters.add(new QFilter(PROP_VISIBLE, "=", true));
            Set<String> hides = NoCodeTemplateUtil.queryTemplateAppIds();
            //去除自身
            hides.add(appid);
            // The URL's own app id is added to the template ids so that one not-in filter excludes
            // both.
            filters.add(new QFilter(PROP_ID, "not in", hides));
            String selectProperties = "id,name";
            String orderBy = "createdate desc";
            QFilter[] filterArray = filters.toArray(new QFilter[0]);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray, orderBy);
            Set<String> selectSet = Arrays.stream(selectProperties.split(",")).collect(Collectors.toSet());
            // Converts the loaded objects to maps restricted to the two selected properties, id
            // and name.
            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(rows);
            result.setTotalCount(rows.size());
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            final RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Column config for the applicant's view. It hides applyappid, appid, applyappname and
         * formid; unlike the audit config, appname is not hidden.
         */
        private RestApiServiceData<RestApiQueryResult> getApplyConfig(RestApiQueryParam param) {
            HashSet<String> hides = new HashSet<>();
            hides.add(APPLY_APP_ID);
            hides.add(APP_ID);
            hides.add(APPLY_APP_NAME);
            hides.add(FORM_ID);
            return getConfig(param, hides);
        }

        /**
         * Column config for the auditor's view. It hides appid, formid, applyappid and appname;
         * applyappname stays, the reverse of the apply config for the two name fields.
         */
        private RestApiServiceData<RestApiQueryResult> getAuditConfig(RestApiQueryParam param) {
            HashSet<String> hides = new HashSet<>();
            hides.add(APP_ID);
            hides.add(FORM_ID);
            hides.add(APPLY_APP_ID);
            hides.add(APP_NAME);
            return getConfig(param, hides);
        }

        /**
         * Reuses ListConfigQueryImpl for the authorization entity, then strips the hidden fields
         * from every returned row. The entity id from MetadataDao is written to param, the request
         * and the query string, with appid forced to nocode_sys and env to the runtime code. The
         * config lookup therefore runs against that entity and app, not the caller's. The returned
         * object is the one ListConfigQueryImpl produced, edited in place.
         */
        private RestApiServiceData getConfig(RestApiQueryParam param, Set<String> keys) {
            String formId = MetadataDao.getIdByNumber(BOS_NOCODE_FORM_AUTH, MetaCategory.Entity);
            param.setFormId(formId);
            param.getRequest().setFormId(formId);
            //改成平台的应用id
            param.getRequest().getHttpQueryString().put(APP_ID, "nocode_sys");
            param.getRequest().getHttpQueryString().put(FORM_ID, formId);
            param.getRequest().getHttpQueryString().put("env", NoCodeEnvironmentEnum.RUNTIME.getCode());
            ListConfigQueryImpl service = new ListConfigQueryImpl();
            RestApiServiceData ret = service.execute(param);
            List<Map<String, Object>> rows = ((RestApiQueryResult) ret.getResponse().getData()).getRows();
            // Each row is expected to hold both a listItemConfig and a listFilterConfig list; the
            // removals mutate those lists in place.
            for (Map<String, Object> row : rows) {
                removeListConfig(row, keys);
                removeFilterConfig(row, keys);
            }
            return ret;
        }

        /**
         * Removes list columns whose number is in keys. For example, with keys {appid, formid}, an
         * item numbered formid is dropped and one numbered status stays.
         */
        private void removeListConfig(Map<String, Object> row, Set<String> keys) {
            List<Map<String, Object>> listConfig = (List<Map<String, Object>>) row.get("listItemConfig");
            listConfig.removeIf((Map<String, Object> next) -> {
                return keys.contains(next.get("number"));
            });
        }

        /**
         * Same removal for filter fields, but matched on fieldName instead of number.
         */
        private void removeFilterConfig(Map<String, Object> row, Set<String> keys) {
            List<Map<String, Object>> listConfig = (List<Map<String, Object>>) row.get("listFilterConfig");
            listConfig.removeIf((Map<String, Object> next) -> {
                return keys.contains(next.get("fieldName"));
            });
        }

        /**
         * Selects records where the URL's app is on the owner side (appid).
         */
        private RestApiServiceData<RestApiQueryResult> listAudit(RestApiQueryParam param, String appid) {
            QFilter filter = new QFilter(APP_ID, "=", appid);
            return list(param, filter);
        }

        /**
         * Selects records where the URL's app is on the applicant side (applyappid).
         */
        private RestApiServiceData<RestApiQueryResult> listApply(RestApiQueryParam param, String appid) {
            QFilter filter = new QFilter(APPLY_APP_ID, "=", appid);
            return list(param, filter);
        }

        /**
         * Shared listing for list_audit and list_apply: request filters from FilterUtil plus the
         * given side filter, a default order of createdatefield desc, and a fixed set of ten
         * fields. Each row then gets display values. status becomes the combo item for the stored
         * value, and the raw value is kept as statusId. appname, applyappname and formname are
         * overwritten by lookups on the stored ids through AppServiceHelper and FormHelper.
         */
        private RestApiServiceData<RestApiQueryResult> list(RestApiQueryParam param, QFilter filter) {
            // Both the param and its request point at the authorization entity before FilterUtil
            // builds filters from them.
            param.setFormId(BOS_NOCODE_FORM_AUTH);
            param.getRequest().setFormId(BOS_NOCODE_FORM_AUTH);
            long startTime = System.currentTimeMillis();
            QFilter[] filters = FilterUtil.getQFilters(param).getValue();
            String orderBy = param.getOrder_by();
            if (StringUtils.isEmpty(orderBy)) {
                orderBy = "createdatefield desc";
            }
            List<QFilter> list = Lists.newArrayList(filters);
            list.add(filter);
            HashSet<String> selectSet = new HashSet();
            selectSet.add("id");
            selectSet.add(FORM_ID);
            selectSet.add("formname");
            selectSet.add(APP_ID);
            selectSet.add("appname");
            selectSet.add(APPLY_APP_ID);
            selectSet.add("applyappname");
            selectSet.add("applyreason");
            selectSet.add("audittext");
            selectSet.add("status");
            DynamicObject[] dao;
            // A page_no of 0 loads every match. Otherwise page_no - 1 and page_size go to the
            // paged load; for example, page_no 3 with page_size 20 passes 2 and 20.
            if (param.getPage_no() - 1 == -1) {
                dao = BusinessDataServiceHelper.load(BOS_NOCODE_FORM_AUTH, String.join(",", selectSet), list.toArray(new QFilter[0]), orderBy);
            } else {
                dao = BusinessDataServiceHelper.load(BOS_NOCODE_FORM_AUTH, String.join(",", selectSet), list.toArray(new QFilter[0]), orderBy, param.getPage_no() - 1, param.getPage_size());
            }
            List<Map<String, Object>> ret = new ArrayList<>((int) Arrays.stream(dao).count());
            for (DynamicObject dy : dao) {
                HashMap<String, Object> map = new HashMap<>();
                ret.add(map);
                for (String key : selectSet) {
                    map.put(key, dy.get(key));
                }
                dy.getDataEntityType().getProperties();
                // Casting to ComboProp assumes status is a combo property of this entity. The raw
                // value goes under statusId and the item from getItemByName under status, so
                // clients receive both.
                ComboProp prop = (ComboProp) dy.getDataEntityType().getProperties().get(STATUS);
                String status = (String) dy.get(STATUS);
                map.put("statusId", status);
                map.put(STATUS, prop.getItemByName(status));

                // The names are resolved from ids already copied into map, replacing the name
                // columns that were selected.
                String appid = (String) map.get(APP_ID);
                map.put(APP_NAME, AppServiceHelper.getAppNameById(appid));
                String applyappid = (String) map.get(APPLY_APP_ID);
                map.put(APPLY_APP_NAME, AppServiceHelper.getAppNameById(applyappid));
                String formid = (String) map.get(FORM_ID);
                map.put("formname", FormHelper.getFormName(formid));
            }
            final RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // The total is counted with the same filters but without paging, so it covers every
            // match rather than just the loaded page: 45 matches give totalCount 45 on any page.
            int totalCount = ORM.create().count("totalCount", BOS_NOCODE_FORM_AUTH, list.toArray(new QFilter[0]));
            result.setTotalCount(totalCount);
            final RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

    }


    /**
     * Write side of form authorization, routed by the same URL segment. revoke and abstain process
     * every item and report failures per item, while audit and apply handle only the first item
     * and turn any failure into one RestApiException.
     */
    public class AuthServiceSaveImpl implements SaveRestApiService {

        public AuthServiceSaveImpl() {
        }

        /**
         * Maps the route segment to an operation; any other segment raises the unknown-request
         * exception.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            String router = getRouter(param);
            switch (router) {
                case "audit" -> {
                    return audit(param);
                }
                case "apply" -> {
                    return apply(param);
                }
                case "revoke" -> {
                    return revoke(param);
                }
                case "abstain" -> {
                    return abstain(param);
                }
                default -> throw new RestApiException(UNKNOWN_REQUEST);
            }
        }

        /**
         * Revokes granted authorizations from the owner side. For each item, the id must parse as
         * a long and exist, the caller must manage the record's appid, and the record must be in
         * STATUS_3. The form is then revoked for the applicant app and the status moved to
         * STATUS_5. Errors are caught per item and marked with billStatus false, and the loop
         * continues, so one bad id does not stop the others.
         */
        private RestApiServiceData<RestApiSaveResult> revoke(RestApiSaveParam param) {
            long start = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            for (Map<String, Object> data : dataList) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                try {
                    // The item is added before any check, so a failing id still appears in the
                    // result list.
                    results.add(apiSaveData);
                    //基础数据校验
                    String id = (String) data.get("id");
                    apiSaveData.setId(id);
                    //基础数据校验
                    ArrayList<QFilter> filters = new ArrayList<>();
                    // A non-numeric id throws NumberFormatException, which the catch records on
                    // this item.
                    filters.add(new QFilter("id", "=", Long.parseLong(id)));
                    boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException(ResManager.loadKDString("未知记录,id:", "FormAuthServiceImpl_1", "bos-nocode-service", new Object[0]) + id);
                    }
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                    String appid = dy.getString(APP_ID);
                    NoCodePermHelper.verifyManage(appid);
                    // The id filter is kept and the status filter is added, so this second check
                    // asks whether this same record is in STATUS_3.
                    filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue()));
                    exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException(ResManager.loadKDString("未获得权限,无法撤销", "FormAuthServiceImpl_2", "bos-nocode-service", new Object[0]));
                    }
                    String formid = dy.getString(FORM_ID);
                    String applyappid = dy.getString(APPLY_APP_ID);
                    FormPublishHelper.revoke(formid, applyappid);
                    String sql = "update t_nocode_form_auth set fstatus = ? where fid =? and fstatus = ?";
                    // The update repeats the STATUS_3 condition, so it changes exactly one row
                    // only if no other request has moved the record since the check. Any other row
                    // count is reported as a failure that asks for a refresh.
                    int i = DB.update(DBRoute.of("sys"), sql, new Object[]{FormAuthStatus.STATUS_5.getValue(), Long.parseLong(id), FormAuthStatus.STATUS_3.getValue()});
                    if (i != 1) {
                        throw new RestApiException(ResManager.loadKDString("撤销失败,请刷新重试", "FormAuthServiceImpl_3", "bos-nocode-service", new Object[0]));
                    } else {
                        apiSaveData.setBillStatus(true);
                    }

                } catch (Exception e) {
                    apiSaveData.setBillStatus(false);
                    apiSaveData.addError(e);
                }
            }
            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            // An empty data list gives allMatch true and an empty success. Any item with
            // billStatus false turns the whole response into an internal-error result that still
            // carries every item's outcome.
            boolean allMatch = ret.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response,
                        modelTimeCost);
            }
        }

        /**
         * Gives up a granted authorization from the applicant side. The flow is the same as
         * revoke, but manage rights are checked on applyappid and the status goes from STATUS_3 to
         * STATUS_4.
         */
        private RestApiServiceData<RestApiSaveResult> abstain(RestApiSaveParam param) {
            long start = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            for (Map<String, Object> data : dataList) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                try {
                    results.add(apiSaveData);
                    //基础数据校验
                    String id = (String) data.get("id");
                    apiSaveData.setId(id);
                    //基础数据校验
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("id", "=", Long.parseLong(id)));
                    boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException(ResManager.loadKDString("未知记录,id:", "FormAuthServiceImpl_1", "bos-nocode-service", new Object[0]) + id);
                    }
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                    //只允许被申请者放弃
                    String applyappid = dy.getString(APPLY_APP_ID);
                    NoCodePermHelper.verifyManage(applyappid);
                    filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue()));
                    exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException(ResManager.loadKDString("未获得权限,无法弃权", "FormAuthServiceImpl_4", "bos-nocode-service", new Object[0]));
                    }
                    String formid = dy.getString(FORM_ID);
                    FormPublishHelper.revoke(formid, applyappid);
                    String sql = "update t_nocode_form_auth set fstatus = ? where fid =? and fstatus = ?";
                    // Guarded like revoke: the row changes only while it is still in STATUS_3;
                    // otherwise the item fails.
                    int i = DB.update(DBRoute.of("sys"), sql, new Object[]{FormAuthStatus.STATUS_4.getValue(), Long.parseLong(id), FormAuthStatus.STATUS_3.getValue()});
                    if (i != 1) {
                        throw new RestApiException(ResManager.loadKDString("弃权失败,请刷新重试", "FormAuthServiceImpl_5", "bos-nocode-service", new Object[0]));
                    } else {
                        apiSaveData.setBillStatus(true);
                    }

                } catch (Exception e) {
                    apiSaveData.setBillStatus(false);
                    apiSaveData.addError(e);
                }
            }
            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            boolean allMatch = ret.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response,
                        modelTimeCost);
            }
        }


        //只能审核一个
        private RestApiServiceData<RestApiSaveResult> audit(RestApiSaveParam param) {
            // Audits one pending application from the owner side. Only dataList.get(0) is read, so
            // further items are ignored and an empty list throws before the try. The record must
            // exist, the caller must manage its appid, it must be in STATUS_1, and its form must
            // still exist in bos_objecttype. Agreement moves it to STATUS_3 and refusal to
            // STATUS_2, with auditText stored either way.
            long start = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            Map<String, Object> data = dataList.get(0);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                results.add(apiSaveData);
                //基础数据校验
                String id = (String) data.get("id");
                String auditText = (String) data.get("auditText");
                // A null auditText is allowed and is written as null by the update.
                if (auditText != null && auditText.length() > MAX_LENGTH) {
                    throw new RestApiException(ResManager.loadKDString("审批意见长度超过限制,最大长度:%s", "FormAuthServiceImpl_6", "bos-nocode-service", new Object[]{MAX_LENGTH}));
                }
                // A missing agree counts as refusal. A value that is not a Boolean fails the cast,
                // and the catch rethrows it.
                boolean agree = (boolean) data.getOrDefault("agree", false);
                apiSaveData.setId(id);
                //基础数据校验
                ArrayList<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "=", Long.parseLong(id)));
                boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                if (!exists) {
                    throw new RestApiException(ResManager.loadKDString("未知记录,id:", "FormAuthServiceImpl_1", "bos-nocode-service", new Object[0]) + id);
                }
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                //审核权限校验
                String appid = dy.getString(APP_ID);
                NoCodePermHelper.verifyManage(appid);
                filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_1.getValue()));
                exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                if (!exists) {
                    throw new RestApiException(ResManager.loadKDString("当前记录不是待审核状态,操作失败", "FormAuthServiceImpl_7", "bos-nocode-service", new Object[0]));
                }
                String formid = dy.getString(FORM_ID);
                //验证表单是否存在,是否被删除
                exists = QueryServiceHelper.exists("bos_objecttype", formid);
                if (!exists) {
                    throw new RestApiException(ResManager.loadKDString("该表单已删除", "FormAuthServiceImpl_8", "bos-nocode-service", new Object[0]));
                }
                String sql = "update t_nocode_form_auth set fstatus = ? , faudittext = ? where fid =? and fstatus = ?";
                FormAuthStatus status = agree ? FormAuthStatus.STATUS_3 : FormAuthStatus.STATUS_2;
                // The WHERE clause repeats fstatus = STATUS_1, so if two audits race, only the
                // first changes the row and the second gets a count of 0 and the refresh message.
                int i = DB.update(DBRoute.of("sys"), sql, new Object[]{status.getValue(), auditText, Long.parseLong(id), FormAuthStatus.STATUS_1.getValue()});
                if (i != 1) {
                    throw new RestApiException(ResManager.loadKDString("操作失败,请刷新重试", "FormAuthServiceImpl_9", "bos-nocode-service", new Object[0]));
                } else {
                    if (agree) {
                        //同意就执行表单授权
                        String applyappid = dy.getString(APPLY_APP_ID);
                        // Publishing runs only after the status update succeeded and only on
                        // agreement, passing the form id and the applicant app id.
                        FormPublishHelper.publish(formid, applyappid);
                    }
                    apiSaveData.setBillStatus(true);
                }
            } catch (Exception e) {
                // Every failure, including the validation exceptions above, is rewrapped with the
                // ERROR status code and the original message. The caller gets an exception instead
                // of a per-item result.
                throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), e);
            }
            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            return RestApiServiceData.ofTrue(response, modelTimeCost);
        }


        //只能提交一个
        private RestApiServiceData<RestApiSaveResult> apply(RestApiSaveParam param) {
            // Submits one application; only the first item is read. appId must own the form, and
            // the caller must manage applyAppId. The checks run in order: appId is non-empty and
            // present in bos_devportal_bizapp, manage rights hold, formId is non-empty and belongs
            // to appId, and applyReason is at most 255 characters. After that, no STATUS_1 record
            // may exist for the same appid, applyappid and formid, the form must be in
            // bos_objecttype, and no STATUS_3 record may exist for that triple.
            long start = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            List<DynamicObject> list = new ArrayList<>();
            Map<String, Object> data = dataList.get(0);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                results.add(apiSaveData);
                String appId = (String) data.get("appId");
                String applyAppId = (String) data.get("applyAppId");
                if (StringUtils.isEmpty(appId)) {
                    throw new RestApiException(ResManager.loadKDString("应用id不可为空", "FormAuthServiceImpl_10", "bos-nocode-service", new Object[0]));
                }
                //应用是否存在,是否删除
                boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", appId);
                if (!exists) {
                    throw new RestApiException(ResManager.loadKDString("当前应用不存在", "FormAuthServiceImpl_11", "bos-nocode-service", new Object[0]));
                }
                //当前用户是被申请者的管理员
                NoCodePermHelper.verifyManage(applyAppId);
                String formId = (String) data.get("formId");
                if (StringUtils.isEmpty(formId)) {
                    throw new RestApiException(ResManager.loadKDString("表单id不可为空", "FormAuthServiceImpl_12", "bos-nocode-service", new Object[0]));
                }
                if (!appId.equals(FormMetaUtil.getAppIdByFormId(formId))) {
                    throw new RestApiException(ResManager.loadKDString("表单不属于当前应用", "FormAuthServiceImpl_16", "bos-nocode-service", new Object[0]));
                }
                String applyReason = (String) data.get("applyReason");
                if (applyReason != null && applyReason.length() > MAX_LENGTH) {
                    throw new RestApiException(ResManager.loadKDString("申请原因长度超过限制,最大长度:%s", "FormAuthServiceImpl_13", "bos-nocode-service", new Object[]{MAX_LENGTH}));
                }
                // The item is identified by formId, because the record id does not exist until the
                // save.
                apiSaveData.setId(formId);
                QFilter f1 = new QFilter(APP_ID, "=", appId);
                QFilter f2 = new QFilter(APPLY_APP_ID, "=", applyAppId);
                QFilter f3 = new QFilter(FORM_ID, "=", formId);
                QFilter f4 = new QFilter(STATUS, "=", FormAuthStatus.STATUS_1.getValue());
                // f1 to f3 fix the triple. Pairing them with STATUS_1 here and STATUS_3 below
                // means records left in STATUS_2, STATUS_4 or STATUS_5 do not block a new
                // application.
                exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, new QFilter[]{f1, f2, f3, f4});
                if (exists) {
                    throw new RestApiException(ResManager.loadKDString("已存在审核状态中的申请", "FormAuthServiceImpl_14", "bos-nocode-service", new Object[0]));
                }
                exists = QueryServiceHelper.exists("bos_objecttype", formId);
                if (!exists) {
                    throw new RestApiException(ResManager.loadKDString("该表单已删除", "FormAuthServiceImpl_8", "bos-nocode-service", new Object[0]));
                }
                //被申请应用是否申请过该表单的授权
                QFilter f5 = new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue());
                exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, new QFilter[]{f1, f2, f3, f5});
                if (exists) {
                    throw new RestApiException(ResManager.loadKDString("已获得该表单授权", "FormAuthServiceImpl_15", "bos-nocode-service", new Object[0]));
                }

                // The new record starts in STATUS_1, the only status that audit accepts. No name
                // fields are set; list resolves them from the ids when reading.
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_FORM_AUTH);
                dy.set(APP_ID, appId);
                dy.set(FORM_ID, formId);
                dy.set(APPLY_APP_ID, applyAppId);
                dy.set("applyreason", applyReason);
                dy.set(STATUS, FormAuthStatus.STATUS_1.getValue());
                list.add(dy);

                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                apiSaveData.setBillStatus(true);
            } catch (Exception e) {
                // As in audit, any failure becomes one RestApiException with the ERROR code.
                throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), e);
            }
            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            return RestApiServiceData.ofTrue(response, modelTimeCost);
        }
    }

    /**
     * Returns the first path segment after the last occurrence of "<appNumber>/form_auth/" in the
     * request URL. For appNumber myapp and URL /api/myapp/form_auth/list_audit/42, the tail is
     * list_audit/42 and the result is list_audit; a URL ending in form_auth/apply yields apply.
     * Both inner services route through it.
     */
    private String getRouter(final RestApiParam param) {
        String url = param.getRequest().getUrl();
        String code = param.getAppNumber() + "/form_auth/";
        String router = url.substring(url.lastIndexOf(code) + code.length());
        if (router.contains("/")) {
            router = router.split("/")[0];
        }
        return router;

    }
}
