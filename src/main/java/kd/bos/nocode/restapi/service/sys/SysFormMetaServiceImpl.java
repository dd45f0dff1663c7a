/*
 * Serves REST requests that create, copy, list and delete no-code form metadata, plus a query that
 * returns the business buttons shown on one record. handle routes each request by parameter type.
 * Save and delete requests first pass NoCodeTemplateUtil.templateCheck, and a query whose URL
 * contains the buttons segment goes to the button reader. Saving builds designer metadata maps,
 * overwrites their ids and table name and saves them, then records the form-to-application
 * relation and an optional menu in one transaction. Deleting works per form and clears
 * reference-table links on a background thread after each success.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.mservice.NoCodeRuleService;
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
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;

public class SysFormMetaServiceImpl {


    /**
     * The order of checks matters: the buttons check runs before the generic form-list query, so
     * any query URL containing "bizbuttons" never reaches the form list. Each call builds a fresh
     * service object, so nothing carries over between requests. The casts to RestApiServiceData<R>
     * are unchecked, and callers get whatever result type the chosen service returns. A parameter
     * of any other type ends in a RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            NoCodeTemplateUtil.templateCheck(param);
            FormMetaServiceSaveImpl formMetaServiceSave = new FormMetaServiceSaveImpl();
            return (RestApiServiceData<R>) formMetaServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            if (param.getRequest().getUrl().contains(BIZ_BUTTONS)) {
                FormBizButtonsMetaQueryImpl formBizButtonsQuery = new FormBizButtonsMetaQueryImpl();
                return (RestApiServiceData<R>) formBizButtonsQuery.execute((RestApiQueryParam) param);
            }
            FormMetaServiceQueryImpl formMetaServiceQuery = new FormMetaServiceQueryImpl();
            return (RestApiServiceData<R>) formMetaServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
            FormMetaServiceDeleteImpl formMetaServiceDelete = new FormMetaServiceDeleteImpl();
            return (RestApiServiceData<R>) formMetaServiceDelete.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException("请求不支持");
    }

    private static final Log log = LogFactory.getLog(SysFormMetaServiceImpl.class);
    /**
     * Public keys: MENU_INFO and CUSTOM are read from each save item, and BIZ_BUTTONS is the URL
     * fragment that handle uses to pick the button query.
     */
    public static final String MENU_INFO = "menuInfo";
    public static final String CUSTOM = "custom";
    public static final String BIZ_BUTTONS = "bizbuttons";
    protected static final String MODEL_TYPE = "modelType";
    protected static final String NAME = "name";
    protected static final String NUMBER = "number";
    private static final String ID_KEY = "id";
    private static final String ID_PROPERTY_KEY = "Id";
    private static final String ENTITY_ID = "EntityId";
    private static final String NO_CODE_DESIGNER_DATA_SERVICE = "nocode_DesignerDataService";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";
    private static final String BOD_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String DUPLICATEENTRY = "Duplicate entry";
    private static final String BIZ_APPID = "bizappid";
    private static final String TEMPLATEID = "templateId";
    /**
     * Fallback name used when a save item has no name, and when an empty data list creates one
     * blank form.
     */
    private static String getDefaultName() {
        return "未命名表单";
    }
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORM = "form";

    /**
     * Keys into the designer metadata map. The form and entity sections each hold an Items list,
     * and the first element of that list is the form-level or root-entity entry that the methods
     * below read and change.
     */
    private static final String FORM_META = "formmeta";
    private static final String DESIGN_SETTING = "Setting";
    private static final String DESIGN_SETTING_L = "setting";
    private static final String BACK_IMAGE = "BackImage";
    private static final String BACK_IMAGE_L = "backImage";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String TABLE_NAME = "TableName";

    /**
     * Lists form metadata records that match the request filters, one page at a time. It enriches
     * each row with its application, menu image, design setting and background image.
     */
    public static class FormMetaServiceQueryImpl implements QueryRestApiService {


        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // An empty filter array is rejected up front rather than being allowed to match every
            // form.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("查询操作的条件不能为空",
                        "DeleteApiServiceImpl_0"));
            }
            // Primary keys come from the entity named by the request, with no row limit. The page
            // is then loaded from bos_formmeta by those ids, so the filters act on the request's
            // entity while the fields come from bos_formmeta. If nothing matches, the not-found
            // error is thrown instead of returning an empty page.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            QFilter[] idsFilter = new QFilter[]{new QFilter("id", "in", pkIds)};
            String selectFields = "id,number,name,istemplate,enabled,bizappid";
            // The default field list applies only when the request selects nothing. A non-empty
            // select replaces it entirely, and the same set drives both serialization paths below.
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }
            String[] splitFields = selectFields.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);

            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            // Paging is handed to the load call with page_no minus one, so page 1 is passed as
            // index 0 together with page_size rows.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta", selectFields, idsFilter, null,
                    param.getPage_no() - 1, param.getPage_size());
            long endTime = System.currentTimeMillis();
            List<Map<String, Object>> rows;
            // There are two serializers: the dynamic-object form keeps the shape of the selected
            // sub entity type, and the other maps properties from the root path "$". Both are
            // limited to selectSet.
            if (param.isDyObjResult()) {
                rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType("bos_formmeta", selectSet));
            } else {
                rows = PropertyHandleUtil.toMapListRoot("bos_formmeta", "$", dynamicObjects, selectSet);
            }
            // A null from either serializer becomes an empty list, so fixup and the row-count
            // checks below still work.
            if (rows == null) {
                rows = java.util.Collections.emptyList();
            }
            fixup(rows, param);
            result.setRows(rows);

            try {
                int totalCount;
                // The total is counted again with the original filters against bos_formmeta, using
                // a DataSet that try-with-resources closes.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_formmeta", "id", filters, null)) {
                    totalCount = dataSet.count("id", true);
                }
                result.setTotalCount(totalCount);
                // The page is the last one when it came back short, or when the pages up to this
                // one cover the total. For page_no 2, page_size 20 and a total of 35, 2*20 = 40 >=
                // 35, so it is marked last even if a full 20 rows came back.
                result.setLastPage((result.getRows().size() < param.getPage_size())
                        || ((param.getPage_no() * param.getPage_size()) >= totalCount));
            } catch (Exception e) {
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e));
            }

            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Runs once per row and reads storage several times for each one: one bos_devportal_bizapp
         * load, one menu image lookup and one designer metadata load. The row's bizappid entry is
         * replaced by an app map, serialized in the same style as the rows.
         */
        private void fixup(List<Map<String, Object>> rows, RestApiQueryParam param) {
            boolean isDyObjResult = param.isDyObjResult();
            for (Map<String, Object> row : rows) {
                String formId = (String) row.get("id");
                Object bizappid = row.get(BIZ_APPID);

                // The application fields are fixed at id, number and name, whatever the request's
                // select list says.
                String selectFields = "id,number,name";
                String[] splitFields = selectFields.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                Collections.addAll(selectSet, splitFields);
                Map<String, Object> appMap = null;
                DynamicObject appObject = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp");
                if (isDyObjResult) {
                    appMap = DynamicObjectUtil.serializeToMap(appObject, EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
                } else {
                    appMap = PropertyHandleUtil.toMap(bizappid, "bos_devportal_bizapp", "$", appObject, selectSet, false);
                }
                row.remove(BIZ_APPID);
                row.put("app", appMap);
                // image starts as an empty string and is overwritten only when MenuServiceHelper
                // finds a menu image for this application and form.
                row.put("image", "");
                MenuServiceHelper.getMenuImage((String) bizappid, formId).ifPresent(e -> {
                    row.put("image", e);
                });
                // Designer metadata is loaded in the caller's language. Items[0] of the form
                // section is the form-level entry that holds Setting and BackImage.
                Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
                Map<String, Object> formAp = formMetaItems.get(0);

                // Setting is stored as a JSON string. It is parsed into a map and exposed under
                // the lower-case key only when it is non-blank, so rows without it have no setting
                // key at all.
                String settingStr = (String) formAp.get(DESIGN_SETTING);
                if (StringUtils.isNotBlank(settingStr)) {
                    Map<String, Object> setting = SerializationUtils.fromJsonString(settingStr, Map.class);
                    row.put(DESIGN_SETTING_L, setting);
                }
                // A blank BackImage is replaced by the built-in background path, so every row
                // carries backImage.
                String backImage = (String) formAp.get(BACK_IMAGE);
                if (StringUtils.isBlank(backImage)) {
                    backImage = "/ncp/images/background_1.png";
                }
                row.put(BACK_IMAGE_L, backImage);
                // Only the exact query value "true" for metadata adds the full designer content
                // and the table metas derived from it. Any other value leaves them out.
                if ("true".equals(param.getRequest().getHttpQueryString().get("metadata"))) {
                    row.put("metadata", content);
                    List<Map<String, Object>> tableMetas = FormMetadataUtils.getTableMetas(content);
                    row.put("tableMetas", tableMetas);
                }
            }
        }
    }


    /**
     * Creates forms, either blank, from a template or as a copy of an existing form, and reports
     * one save item per requested form.
     */
    public static class FormMetaServiceSaveImpl implements SaveRestApiService {
        private static final String BIZAPPID = "bizappid";
        private static final String KEY_BIZUNITID = "bizunitid";
        private static final String PARENTID = "parentId";


        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {
            // Manage permission is checked against the application named in the request before
            // anything is created. The copy path checks the source application again in doCopy.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(restApiSaveParam.getAppNumber());
            NoCodePermHelper.verifyManage(appId);
            long startTime = System.currentTimeMillis();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            // A non-blank message from the menu count check aborts the whole request with an error
            // before any form is built.
            String sError = FormMetaUtil.checkMenuCount();
            if (StringUtils.isNotBlank(sError)) {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sError, response, System.currentTimeMillis() - startTime);
            }
            // The whole batch is built inside NcRetryUtil.withRetry. Each form carries its own
            // success flag and errors rather than throwing.
            List<RestApiSaveItemData> saveItemDatas = NcRetryUtil.withRetry(() -> getSaveItemDatas(restApiSaveParam, appId));
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            response.setData(apiSaveResult);
            // The request counts as successful only when every item succeeded. Any failed item
            // turns the response into DATA_INVALID, though all items are still returned.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, modelTimeCost);

        }

        /**
         * Turns the request's data list into save items, one per entry and in the same order.
         */
        private List<RestApiSaveItemData> getSaveItemDatas(RestApiSaveParam restApiSaveParam, String appId) {
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            // An empty data list still creates exactly one blank form, with the default name and a
            // generated id.
            if (restApiSaveParam.isEmptyOfDataList()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                Map<String, Object> parameters = new HashMap<>(10);
                String id = FormMetaUtil.genIdUrlFriendly();
                parameters.put(NAME, getDefaultName());
                parameters.put(ID_KEY, id);
                parameters.put(BIZ_APPID, appId);
                createModel(parameters, saveItemData);
                saveItemDatas.add(saveItemData);
                return saveItemDatas;
            }
            for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                String sourceFormId = (String) dataMap.get("sourceFormId");
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                String name = (String) dataMap.get(NAME);
                // A missing or blank name falls back to the default before either branch uses it.
                if (StringUtils.isBlank(name)) {
                    name = getDefaultName();
                }
                // A non-empty sourceFormId selects the copy path. Every other entry creates a new
                // form from the parameters built below.
                if (StringUtils.isNotEmpty(sourceFormId)) {
                    doCopy(sourceFormId, saveItemData, StringUtil.cleanXSSParam(name), dataMap);
                } else {
                    Map<String, Object> parameters = new HashMap<>(10);
                    String number = null;
                    // When innerFormNumber is present it becomes the form id exactly as given.
                    // Otherwise a URL-friendly id is generated.
                    if (dataMap.containsKey("innerFormNumber")) {
                        number = (String) dataMap.get("innerFormNumber");
                    } else {
                        number = FormMetaUtil.genIdUrlFriendly();
                    }
                    name = StringUtil.cleanXSSParam(name);
                    // Names longer than 50 characters are cut to 47 characters plus "...", so a
                    // 60-character name ends up exactly 50 long. The copy path does not apply this
                    // limit.
                    parameters.put(NAME, name.length() > 50 ? name.substring(0, 47) + "..." : name);
                    parameters.put(ID_KEY, number);
                    parameters.put(BIZ_APPID, appId);
                    if (dataMap.containsKey(TEMPLATEID)) {
                        parameters.put(TEMPLATEID, dataMap.get(TEMPLATEID));
                    }
                    if (dataMap.containsKey("enabled")) {
                        parameters.put("enabled", dataMap.get("enabled"));
                    }
                    parameters.put(MENU_INFO, dataMap.get(MENU_INFO));
                    // custom is true only when the item's type equals "custom". createModel then
                    // builds a DynamicFormModel instead of a NoCodeModel.
                    parameters.put(CUSTOM, dataMap.getOrDefault("type", "").equals(CUSTOM));
                    createModel(parameters, saveItemData);
                }
                saveItemDatas.add(saveItemData);
            }
            return saveItemDatas;
        }

        /**
         * 检测引用表是否使用内置表，并清空相关字段的引用实体
         *
         * @param content 设计器元数据
         * @return 是否包含使用内置表的字段
         */

        @SuppressWarnings("unchecked")
        private boolean resetInnerTable(Map<String, Object> content) {
            // Works in two passes over the entity items. The first pass finds reference tables
            // whose SourceForm is "1", clears their BillEntityIdEx and collects their keys. The
            // second pass clears both entity ids of multi-reference fields whose RefTableKey is
            // one of those keys. Using two passes lets a field appear before its table in the
            // list.
            boolean containInnerForm = false;
            Map<String, Object> entitymeta = (Map<String, Object>) content.get(ENTITY_META);
            List<Map<String, Object>> items = (List<Map<String, Object>>) entitymeta.get(ITEMS);
            List<String> innerTableKeys = new ArrayList<>(10);
            for (Map<String, Object> item : items) {
                String _Type_ = (String) item.get("_Type_");
                if ("NoCodeRefBillTable".equals(_Type_)) {
                    // A missing SourceForm is treated as "2", so only an explicit "1" marks an
                    // inner table.
                    String sourceForm = item.get("SourceForm") == null ? "2" : (String) item.get("SourceForm");
                    if ("1".equals(sourceForm)) {
                        containInnerForm = true;
                        innerTableKeys.add(item.get("Key").toString());
                        item.put("BillEntityIdEx", "");
                    }
                }
            }
            for (Map<String, Object> item : items) {
                String _Type_ = (String) item.get("_Type_");
                if ("NoCodeMulRefBillField".equals(_Type_)) {
                    // A null RefTableKey never matches, because the collected keys come from Key
                    // values turned into strings.
                    String refTableKey = item.get("RefTableKey") == null ? null : item.get("RefTableKey").toString();
                    if (innerTableKeys.contains(refTableKey)) {
                        item.put("BillEntityIdEx", "");
                        item.put("BillEntityId", "");
                    }
                }
            }
            return containInnerForm;
        }

        /**
         * 复制表单
         */
        private void doCopy(String sourceFormId, RestApiSaveItemData saveItemData, String name, Map<String, Object> dataMap) {
            // The copy goes into the source form's application, not the one in the request, and
            // the caller must be able to manage that application.
            String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
            NoCodePermHelper.verifyManage(bizAppId);
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
            Map<String, Object> copyFormParameterMap = getCopyFormParameterMap(sourceFormId, name, appMetadata);
            // A source whose model type is DynamicFormModel is copied as a custom form. It skips
            // the inner-table reset, relation rewriting and rule copy, and copies card settings
            // instead.
            boolean custom = "DynamicFormModel".equalsIgnoreCase((String) copyFormParameterMap.get(MODEL_TYPE));
            if (custom) {
                copyFormParameterMap.put(CUSTOM, true);
            }
            NoCodeDesignerData noCodeDesignerData = new NoCodeDesignerData();
            // 初始化表单
            Map<String, Object> content = noCodeDesignerData.createBlankModel(copyFormParameterMap);
            // The generated id overrides the id in the blank content, the form section's Id and
            // EntityId, and the entity section's Id, so all four stay equal.
            String number = (String) copyFormParameterMap.get(ID_KEY);
            content.put(ID_KEY, number);
            Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
            formMeta.put(ID_PROPERTY_KEY, number);
            formMeta.put(ENTITY_ID, number);
            Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
            entityMeta.put(ID_PROPERTY_KEY, number);
            // For no-code copies, table metas are saved only when the source used inner tables,
            // and syncing of table metas is turned off for this save.
            if (!custom) {
                boolean containInnerForm = resetInnerTable(content);
                if (containInnerForm) {
                    noCodeDesignerData.setSaveTableMetas(true);
                }
                noCodeDesignerData.setSyncTableMetas(false);
            }
            // The save, the relation row, the menu and the rules share one transaction. An
            // exception anywhere in the try block marks it for rollback.
            try (TXHandle tx = TX.required("nocode_DesignerDataService")) {
                try {
                    if (!custom) {
                        replaceRelationInfo(content);
                    }
                    List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                    Map<String, Object> noCodeBillEntity = entityItems.get(0);
                    // Both kinds of copy get a table name of t_nc_ plus the new id; for example,
                    // id abc gives t_nc_abc.
                    noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                    content.put("fromTemplate", true);
                    Map<String, Object> result;
                    if (custom) {
                        DesignerData designer = new DesignerData();
                        result = designer.save(content);
                    } else {
                        result = noCodeDesignerData.save(content);
                    }
                    boolean isSuccess = (boolean) result.get(SUCCESS);
                    String targetFormId = (String) content.get(ID_KEY);
                    String menuId = "";
                    if (isSuccess) {
                        // The relation row links the new form to the source application and to
                        // that application's first function packet.
                        try (TXHandle innerTx = TX.required()) {
                            //更新表单和应用的关联关系
                            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                            dObject.set(BIZAPP, copyFormParameterMap.get(BIZAPPID));
                            dObject.set(BIZUNIT, copyFormParameterMap.get(KEY_BIZUNITID));
                            dObject.set(FORM, targetFormId);
                            SaveServiceHelper.save(new DynamicObject[]{dObject});
                        }
                        // 默认菜单
                        Map<String, Object> menuInfo = (Map<String, Object>) dataMap.get(MENU_INFO);
                        if (MapUtils.isNotEmpty(menuInfo)) {
                            if (custom) {
                                menuInfo.put(CUSTOM, true);
                            }
                            menuId = saveMenuInfo(name, targetFormId, appMetadata, menuInfo);
                        }
                        if (!custom) {
                            // No-code copies receive the source form's rules through
                            // NoCodeRuleService. Custom copies receive their card layout instead.
                            NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                            ruleService.copyRules(sourceFormId, targetFormId);
                        } else {
                            // copy card setting
                            cloneCardSetting(sourceFormId, targetFormId);
                        }
                        // On success the new id serves as both the id and the number of the save
                        // item. The created menu id, or an empty string, goes into extra.
                        result.put(ID_KEY, targetFormId);
                        saveItemData.setId(targetFormId);
                        saveItemData.setNumber(targetFormId);
                        saveItemData.setBillStatus(true);
                        saveItemData.getExtra().put("menuId", menuId);
                    } else {
                        saveItemData.setBillStatus(false);
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msgs = new HashSet<>(1);
                        // Only the first ErrorInfo in the designer result is reported.
                        msgs.add(((ErrorInfo) ((ArrayList) result.get(ERRORS)).get(0)).getError());
                        restApiSaveRowErrorData.setRowMsg(msgs);
                        saveItemData.getErrors().add(restApiSaveRowErrorData);
                    }
                } catch (Exception exception) {
                    // Any exception, including one from menu saving, is logged, rolls back the
                    // transaction and is reported with a generic message rather than its own text.
                    log.warn(exception);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);
                    String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
            }
        }


        /**
         * Copies the card containers of the source page and the cards they point at. It runs in
         * its own new transaction, so a failure here is rolled back and logged but does not undo
         * the copied form. The source id is parsed as a long, so a non-numeric id throws before
         * that transaction starts, and doCopy's catch then rolls the copy back.
         */
        private void cloneCardSetting(String srcFormId, String targetFormId) {

            QFilter filter = new QFilter("pageid", "=", Long.parseLong(srcFormId));
            DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "id,cardid,pageid", new QFilter[]{filter});

            // Card ids are collected into a set, so a card used by several containers is cloned
            // only once. With no cards there is nothing to copy.
            Set<String> cardIds = Arrays.stream(containers).map(dy -> dy.getString("cardid")).collect(Collectors.toSet());
            if (cardIds.isEmpty()) {
                return;
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {

                    HashMap<String, String> cardMap = new HashMap<>();

                    List<DynamicObject> cards = new ArrayList<>(8);
                    // Cards that no longer exist are skipped. Each remaining card is cloned with a
                    // new long id, and the old-to-new mapping is recorded for the containers.
                    for (String cardId : cardIds) {
                        boolean exists = QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cardId));
                        if (!exists) {
                            continue;
                        }
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(cardId), "bos_nocode_card");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dy, false, true);
                        long id = ID.genLongId();
                        cardMap.put(cardId, String.valueOf(id));
                        clone.set("id", id);
                        cards.add(clone);
                    }
                    // Cards are saved before containers, so the rewritten cardid values refer to
                    // rows that are already stored.
                    SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));

                    List<DynamicObject> list = new ArrayList<>(8);
                    // Each container is reloaded by primary key, cloned, moved to the target page
                    // and pointed at its cloned card through cardMap.
                    for (DynamicObject dy : containers) {
                        Object pk = dy.getPkValue();
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "bos_nocode_cardcontainer");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dynamicObject, false, true);
                        dynamicObject.getString("pageid");
                        clone.set("pageid", targetFormId);
                        String cardid = clone.getString("cardid");
                        clone.set("cardid", cardMap.get(cardid));
                        list.add(clone);
                    }
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error(ex);
                }

            }

        }

        /**
         * 清空按钮的触发流程，并将关联表单指向复制后的表单
         */

        @SuppressWarnings("unchecked")
        private void replaceRelationInfo(Map<String, Object> content) {
            // Applies only to NoCodeBizButtonAp items in the form section. Their trigger process
            // is cleared, and for operation type "2" an InputForm that starts with "$" is
            // rewritten to the new form id.
            Map<String, Object> formmeta = (Map<String, Object>) content.get(FORM_META);
            List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get(ITEMS);
            items.forEach(item -> {
                String type = (String) item.get("_Type_");
                if (NoCodeBizButtonAp.class.getSimpleName().equals(type)) {
                    item.put("TriggerProcess", "");
                    String operationType = (String) item.get("OperationType");
                    String inputForm = (String) item.get("InputForm");
                    // 关联表单，自动关联克隆的表单
                    if (Objects.equals(operationType, "2") && inputForm.startsWith("$")) {
                        // Example with new id N: "$old" has no dot and becomes "$N", while
                        // "$old.field" takes "$old" as its prefix and becomes "$N.field".
                        // String.replace changes every occurrence of that prefix text, not only
                        // the first.
                        int firstDotIndex = inputForm.indexOf(".");
                        if (firstDotIndex == -1) {
                            item.put("InputForm", "$" + content.get(ID_KEY));
                        } else {
                            String formId = inputForm.substring(0, firstDotIndex);
                            inputForm = inputForm.replace(formId, "$" + content.get(ID_KEY));
                            item.put("InputForm", inputForm);
                        }
                    }
                }
            });
        }

        /**
         * Builds the parameter map that createBlankModel uses in copy mode. It holds the source
         * application, that application's first function packet as the unit, the source model type
         * and parent id, a fresh target id, and the source id as both srcFormId and entityId.
         */
        private Map<String, Object> getCopyFormParameterMap(String sourceFormId, String name, AppMetadata appMetadata) {
            String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
            AbstractMetadata meta = MetadataDao.readMeta(sourceFormId, MetaCategory.Form);
            // 获取该应用的功能单元
            AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            String targetFormId = FormMetaUtil.genIdUrlFriendly();
            Map<String, Object> map = new HashMap<>();
            map.put(BIZAPPID, bizAppId);
            map.put(KEY_BIZUNITID, bizUnitId);
            map.put(MODEL_TYPE, meta.getModelType());
            map.put(ID_KEY, targetFormId);
            map.put(NAME, name);
            map.put("srcFormId", sourceFormId);
            map.put("islayout", false);
            map.put("entityId", sourceFormId);
            map.put("isCopy", true);
            map.put(PARENTID, meta.getParentId());
            return map;
        }


        /**
         * 新建单据表单
         */
        public void createModel(Map<String, Object> parameters, RestApiSaveItemData saveItemData) {
            // Creates one form from the parameters and fills saveItemData with the outcome.
            // Failures are recorded on the item rather than thrown, and a template's rules are
            // copied only after the transaction closes.
            String bizAppId = (String) parameters.get(BIZAPPID);
            String number = (String) parameters.get(ID_KEY);
            // custom defaults to false when it is absent, and it decides the model type written
            // back into parameters for createBlankModel.
            boolean custom = (boolean) parameters.getOrDefault(CUSTOM, false);
            if (custom) {
                parameters.put(MODEL_TYPE, "DynamicFormModel");
            } else {
                parameters.put(MODEL_TYPE, "NoCodeModel");
            }
            try (TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE)) {
                try {
                    // 初始化表单，将页面数据保存到数据表
                    Map<String, Object> content = null;
                    Map<String, Object> saveResult = null;
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    boolean fromTemplate = false;
                    // When a template id is given, the content comes from the template. If the
                    // template row is missing, content stays null and a blank model is built
                    // instead, but fromTemplate is already true.
                    if (parameters.get(TEMPLATEID) != null) {
                        content = createFromTemplate(parameters, content, designerData, bizAppId);
                        fromTemplate = true;
                    }
                    if (content == null) {
                        content = designerData.createBlankModel(parameters);
                    }
                    // As in copying, the requested number overwrites all four ids, so the saved
                    // form and entity share it.
                    content.put(ID_KEY, number);
                    Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                    formMeta.put(ID_PROPERTY_KEY, number);
                    formMeta.put(ENTITY_ID, number);
                    Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
                    entityMeta.put(ID_PROPERTY_KEY, number);
                    // Only no-code forms get the t_nc_ table name. Custom forms keep whatever the
                    // blank model set.
                    if (!custom) {
                        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                        Map<String, Object> noCodeBillEntity = entityItems.get(0);
                        noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                    }

                    // There are three save paths: template content goes through the no-code
                    // designer with its first flag true, custom forms go through the plain
                    // DesignerData, and blank no-code forms go through the no-code designer with
                    // both flags false.
                    if (fromTemplate) {
                        content.put("fromTemplate", true);
                        saveResult = designerData.save(content, true, false);
                    } else {
                        if (custom) {
                            DesignerData designer = new DesignerData();
                            saveResult = designer.save(content);
                        } else {
                            saveResult = designerData.save(content, false, false);
                        }
                    }

                    // A save counts as failed only when success is exactly FALSE and errors are
                    // present. In that case the first error is recorded and the method returns
                    // before any relation or menu is written.
                    if (saveResult != null
                            && saveResult.get(SUCCESS) != null
                            && Boolean.FALSE.equals(saveResult.get(SUCCESS))
                            && saveResult.get(ERRORS) != null) {
                        saveItemData.setBillStatus(false);
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msgs = new HashSet<>(1);
                        msgs.add(((ErrorInfo) ((ArrayList) saveResult.get(ERRORS)).get(0)).getError());
                        restApiSaveRowErrorData.setRowMsg(msgs);
                        saveItemData.getErrors().add(restApiSaveRowErrorData);
                        return;
                    }

                    //创建之后，将我们表单和页面的关联关系持久化到db
                    String formId = (String) content.get(ID_KEY);
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                    // 获取该应用的功能单元
                    AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
                    String bizUnitId = appFunctionPacketElement.getId();
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    dObject.set(BIZAPP, bizAppId);
                    dObject.set(BIZUNIT, bizUnitId);
                    dObject.set(FORM, formId);
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                    // 默认菜单
                    Map<String, Object> menuInfo = (Map<String, Object>) parameters.get(MENU_INFO);
                    // The request's enabled value is copied into menuInfo only when both exist, so
                    // the menu starts in the same enabled state.
                    if (parameters.containsKey("enabled") && menuInfo != null) {
                        menuInfo.put("enabled", parameters.get("enabled"));
                    }
                    String name = (String) parameters.get(NAME);
                    // saveMenuInfo throws on failure, and the catch below turns that into a
                    // rollback and an error on the item.
                    if (MapUtils.isNotEmpty(menuInfo)) {
                        menuInfo.put(CUSTOM, custom);
                        saveMenuInfo(name, formId, appMetadata, menuInfo);
                    }
                    saveItemData.setId(formId);
                    saveItemData.setNumber(number);
                    saveItemData.setBillStatus(true);
                } catch (NullPointerException exception) {
                    log.warn(exception);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);
                    String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN);
                    if (msg.contains(DUPLICATEENTRY)) {
                        msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN) + number + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5", BOD_DEVPORTAL_PLUGIN) + msg;
                    }
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                } catch (Exception ex) {
                    log.warn(ex);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);
                    String msg = ex.getMessage();
                    if (msg != null && msg.contains(DUPLICATEENTRY)) {
                        msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN) + number + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5", BOD_DEVPORTAL_PLUGIN) + msg;
                    }
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
            }
            // 复制关联规则
            if (saveItemData.isBillStatus() && parameters.get(TEMPLATEID) != null) {
                Object templateid = parameters.get(TEMPLATEID);
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
                if (dy != null) {
                    String src = dy.getString("formid");
                    NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                    String type = dy.getString("type");
                    TemplateTypeEnum.getByCode(type).ifPresent(templateType -> ruleService.copyRules(src, number, templateType));
                }
            }
        }



        /**
         * Creates the menu entry for a form through the menu save service, then saves the changed
         * application metadata. It writes formId and name into the caller's menuInfo map, sends
         * the map as a one-element list and returns the new menu id. Every failure throws
         * RestApiException: empty input, a null item, a failed item or a failed application save.
         */
        public String saveMenuInfo(String formName, String formId, AppMetadata appMetadata, Map<String, Object> menuInfo) {
            if (MapUtils.isEmpty(menuInfo)) {
                throw new RestApiException("菜单信息不能为空");
            }
            menuInfo.put("formId", formId);
            menuInfo.put(NAME, formName);
            List<Map<String, Object>> sourceList = new ArrayList<>(1);
            sourceList.add(menuInfo);
            RestApiSaveItemData saveMenuItemData = new SysMenuServiceImpl.MenuServiceSaveImpl().executeSave(sourceList, true, appMetadata).get(0);
            if (Objects.isNull(saveMenuItemData)) {
                throw new RestApiException("保存菜单异常");
            }
            if (!saveMenuItemData.isBillStatus()) {
                // The row messages of the failed item are joined with commas into one exception
                // message.
                String errMsg = saveMenuItemData.getErrors().stream().flatMap(e -> e.getRowMsg().stream()).collect(Collectors.joining(","));
                throw new RestApiException("保存菜单异常: " + errMsg);
            }

            Map<String, Object> saveMenuResult = AppMetaServiceHelper.save(appMetadata);
            // An empty result map from the application save counts as success. Otherwise the
            // success value must parse as true, or its message is thrown.
            if (saveMenuResult.size() > 0 && !(Boolean.parseBoolean(saveMenuResult.get(SUCCESS).toString()))) {
                throw new RestApiException(saveMenuResult.get(MESSAGE).toString());
            }
            return saveMenuItemData.getId();
        }

        /**
         * Builds design content from a template config. It loads the template form's designer
         * metadata, generates form metadata under the new number, clears the root entity's
         * template flag, sets the name and application, and rebuilds the design map. When the
         * template row is missing, the content passed in is returned unchanged.
         */
        @SuppressWarnings("unchecked")
        private Map<String, Object> createFromTemplate(Map<String, Object> parameters,
                                                       Map<String, Object> content,
                                                       NoCodeDesignerData designerData,
                                                       String bizAppId) {
            //表单范本创建,需要将number、用的表单版本范本和表名调整
            Object templateid = parameters.get(TEMPLATEID);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
            if (dy != null) {
                String formid = dy.getString("formid");
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, RequestContext.get().getLang().toString());
                String number = (String) parameters.get(ID_KEY);
                FormMetadata formMeta = designerData.generateTemplateMeta(metadata, number);
                formMeta.getEntityMetadata().getRootEntity().setTemplate(false);
                // The name may arrive as a LocaleString, as an OrmLocaleValue copied key by key,
                // or as plain text stored under zh_CN.
                Object objName = parameters.get(NAME);
                LocaleString name = null;
                if (objName instanceof LocaleString) {//多语
                    name = (LocaleString) objName;
                } else if (objName instanceof OrmLocaleValue) {
                    Map<String, String> localNameMap = new HashMap<>(16);
                    for (String loId : ((OrmLocaleValue) objName).keySet()) {
                        localNameMap.put(loId, (String) ((OrmLocaleValue) objName).get(loId));
                    }
                    name = LocaleString.fromMap(localNameMap);
                } else {//单语
                    name = new LocaleString("zh_CN", (String) objName);
                }
                formMeta.setKey(number);
                formMeta.setName(name);
                setUpAppId(bizAppId, formMeta);
                // The design metadata is rebuilt in zh_CN. TableName is then removed from the
                // first entity item and the first form item, so createModel can set the table for
                // the new number.
                content = formMeta.buildDesignMeta("zh_CN");
                Map<String, Object> em = (Map<String, Object>) content.get(ENTITY_META);
                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
                Map<String, Object> noCodeBillEntity = entityItems.get(0);
                noCodeBillEntity.remove(TABLE_NAME);

                Map<String, Object> fm = (Map<String, Object>) content.get(FORM_META);
                List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
                Map<String, Object> noCodeBillForm = formItems.get(0);
                noCodeBillForm.remove(TABLE_NAME);
                // The template's use counter is increased in a new transaction of its own,
                // separate from the transaction that creates the form.
                try (TXHandle handle = TX.requiresNew()) {
                    NoCodeTemplateUtil.addUseTimes((String) templateid);
                }
            } else {
                log.debug("template:" + templateid + "not found");
            }
            return content;
        }

        /**
         * Updates the application of both the form and the entity metadata, but only when the
         * template's application differs from the target one.
         */
        private static void setUpAppId(String bizAppId, FormMetadata formMeta) {
            if (!bizAppId.equals(formMeta.getBizappId())) {
                formMeta.setBizappId(bizAppId);
                EntityMetadata entityMeta = formMeta.getEntityMetadata();
                entityMeta.setBizappId(bizAppId);
            }
        }
    }


    /**
     * 删除主结构接口实现
     */
    public static class FormMetaServiceDeleteImpl implements DeleteRestApiService {

        private static final String KEY_SUCCESS = "success";

        /**
         * Deletes every form that matches the filters, one at a time and each with its own
         * permission check, and reports per-form results. A failure on one form never stops the
         * rest.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager
                        .LoadKDString("删除操作的条件不能为空"
                                , "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Keys come from the request's entity with no row limit. A result whose size equals
            // Integer.MAX_VALUE is refused as too large.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager
                        .LoadKDString("要删除的数据超过最大值 %s, 请修改删除条件"
                                , "DeleteApiServiceImpl_1"), new Object[]{Integer.MAX_VALUE});
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());

            // Each key must be a String form id. A cast failure, a permission failure or an
            // exception thrown while deleting is caught and recorded on that row only.
            for (Object pkId : pkIds) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                try {
                    String formId = (String) pkId;
                    data.setId(formId);
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);
                    // deletePage reports failure as a non-blank message rather than an exception.
                    String deleteMsg = deletePage(formId, param.getAppNumber());
                    if (StringUtils.isNotBlank(deleteMsg)) {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    } else {
                        data.setBillStatus(true);
                        // Reference-table links are removed on a pool thread after a successful
                        // delete, so they may still exist when the response is built.
                        ThreadPools.executeOnce("nocode_asyncUpdateTableMeta", () -> deleteRefTableRelations(formId));
                    }
                } catch (Exception e) {
                    data.setBillStatus(false);
                    data.getErrors().add(e.getMessage());
                }
                resultsData.add(data);
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // The success and failure counts split the rows between them, and the response is
            // successful only when every row succeeded.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);

        }


        /**
         * Removes bos_nc_reftable rows where the form appears on either side, as formid or as
         * refformid.
         */
        private void deleteRefTableRelations(String formId) {
            QFilter f1 = new QFilter("formid", "=", formId);
            QFilter f2 = new QFilter("refformid", "=", formId);
            QFilter f3 = f1.or(f2);
            DeleteServiceHelper.delete("bos_nc_reftable", new QFilter[]{f3});
        }

        /**
         * 删除一个页面
         *
         * @param formId 页面数据
         */
        public static String deletePage(String formId, String appNumber) {
            return FormMetadataUtils.deleteForm(formId, appNumber);
        }

        /**
         * 删除多个页面
         *
         * @param formIds 页面数据id集合
         */
        public static String deletePages(Set<String> formIds, String appId) {
            if (formIds == null || formIds.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String formId : formIds) {
                String sError = deletePage(formId, appId);
                if (StringUtils.isNotBlank(sError)) {
                    sb.append(sError).append("\n");
                }
            }
            return sb.toString();
        }
    }


    /**
     * Answers the business-button query for one record. It takes the application, form and record
     * ids from the request URL path rather than from filters.
     */
    public static class FormBizButtonsMetaQueryImpl implements QueryRestApiService {
        public static final String ID = "id";


        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Ids are read by position from the end of the path. For a/APP/b/FORM/c/PK the split
            // has length 6, giving APP at index 1, FORM at index 3 and PK at index 5. A path with
            // fewer than five segments throws ArrayIndexOutOfBoundsException before these checks
            // run.
            String[] split = param.getRequest().getUrl().split("/");

            // 从 URL 路径段中取应用、表单和数据的标识
            String appId = split[split.length - 5];
            if (StringUtils.isBlank(appId)) {
                throw new RestApiException(ResManager.LoadKDString("查询操作的条件不能为空",
                        "DeleteApiServiceImpl_0"));
            }
            String formId = split[split.length - 3];
            if (StringUtils.isBlank(formId)) {
                throw new RestApiException(ResManager.LoadKDString("查询操作的条件不能为空",
                        "DeleteApiServiceImpl_0"));
            }
            String pkId = split[split.length - 1];
            if (StringUtils.isBlank(pkId)) {
                throw new RestApiException(ResManager.LoadKDString("查询操作的条件不能为空",
                        "DeleteApiServiceImpl_0"));
            }

            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = getRows(formId, pkId);
            long endTime = System.currentTimeMillis();
            result.setRows(rows);
            // All visible buttons are returned as a single page, so the total equals the row count
            // and the page is always the last.
            result.setTotalCount(rows.size());
            result.setLastPage(true);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }


        /**
         * If the caller lacks view permission on the form or data permission on the record, the
         * result is an empty list, not an error. pkId must parse as a long.
         */
        private List<Map<String, Object>> getRows(String formId, String pkId) {
            boolean check = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId);
            if (!check) {
                return Collections.emptyList();
            }
            check = NoCodePermHelper.checkDataPermInNoCode(formId, Long.parseLong(pkId));
            if (!check) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> bizButtonsMeta = getBizButtonsRuntimeMeta(formId, pkId);
            // Buttons whose id is in the form's no-view field permission set are removed.
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            bizButtonsMeta.removeIf(s -> hides.contains(s.getOrDefault(ID, "").toString()));
            if (!bizButtonsMeta.isEmpty()) {
                return bizButtonsMeta;
            }
            return Collections.emptyList();
        }


        /**
         * Reads the stored form metadata only when the form exists. It keeps the NoCodeBizButtonAp
         * items sorted by index, drops any that their enable-filter setting hides for this record,
         * and returns each remaining button as its runtime control map.
         */
        private List<Map<String, Object>> getBizButtonsRuntimeMeta(String formId, String pkId) {

            List<Map<String, Object>> result = new ArrayList<>();
            if (NcEntityTypeUtil.isFormExist(formId)) {
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);

                List<ControlAp<?>> bizButtons = formMetadata.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp).sorted(Comparator.comparingInt(ControlAp::getIndex)).collect(Collectors.toList());
                for (ControlAp<?> bizButton : bizButtons) {
                    NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) bizButton;
                    if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(noCodeBizButtonAp, formId, pkId)) {
                        continue;
                    }
                    Map<String, Object> control = noCodeBizButtonAp.createControl();
                    result.add(control);
                }
            }
            return result;
        }
    }
}
