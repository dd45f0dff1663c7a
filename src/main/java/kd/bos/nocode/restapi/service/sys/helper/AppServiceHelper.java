/*
 * Lists, deletes, exports and imports low-code apps of the no-code cloud. The list path adds fixed
 * cloud, visibility and permission filters, loads app records, and then adds collected, template
 * and manage flags and, for the usual-app list, a monthly use count that drives the sort. Export
 * writes app and form metadata, optional form rows, and rule, association and custom-page rows as
 * guarded INSERT statements into a temporary tree, zips it with a config.json and streams it to
 * the HTTP response. Import unzips such a file and builds a NewIdInfo tree that maps colliding or
 * regenerated ids. Every file it reads, whether metadata, SQL lines, roles, workflows or card
 * configs, passes through that tree before it is deployed or executed. Deletion removes forms and
 * the app inside one transaction, then cleans up related records without letting failures escape.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.codec.digest.DigestUtils;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.statistics.UserBehaviorStatHelper;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.DevUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcAppVersionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 实现低代码应用查询
 */
public class AppServiceHelper {

    private static final Log log = LogFactory.getLog(AppServiceHelper.class);

    /**
     * 应用相关
     */
    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";

    private static final String PROP_VISIBLE = "visible";
    private static final String COLLECT = "collect";

    // 基础功能相关
    private static final String PROP_BIZAPPID = "bizappid";
    /**
     * Key under which designer metadata items carry their field type name; preExportCheck reads it
     * to find reference fields.
     */
    private static final String TYPE = "_Type_";
    private static final String PROP_BIZAPP = "bizapp";
    /**
     * Row keys that addExtraField writes on every listed app: whether it is a template, and
     * whether the current user manages it.
     */
    private static final String TEMPLATE = "istemplate";
    private static final String MANAGE = "manage";

    /**
     * Fields and entity of the shortcut records that getCollectedAppIdList reads to find apps the
     * user has collected.
     */
    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    /**
     * Row key written by addUsedCount and read by the second comparator in sort; it always holds a
     * Long.
     */
    private static final String USED_COUNT = "usedCount";
    public static final String CREATE_DATE = "createdate";
    /**
     * Config key holding the list of the app's form ids; exportMeta2File writes it and every later
     * export step and preImportCheck read it.
     */
    private static final String FORM_IDS = "formIds";
    /**
     * Value written into creator and modifier columns when genSql runs with useFixedUserId set;
     * otherwise the "#{uid}" placeholder is written.
     */
    private static final String IERP_UID = "13466739";

    /**
     * Service instances created once and shared by every static method of this helper.
     */
    private static final QingProxyService QING_PROXY_SERVICE = QingProxyService.create();
    private static final WfProcessDataService WF_PROCESS_DATA_SERVICE = WfProcessDataService.create();

    /**
     * Config key for the map of workflow model id to exported file content, and the result key
     * that carries the new model id after a workflow import.
     */
    private static final String WF_MODELS = "wfModels";
    private static final String MODEL_ID = "modelId";
    /**
     * Appended to every exported statement so that doInsertSql can tell where a statement that
     * spans several lines ends; it is stripped again before the statement is checked.
     */
    private static final String LINE_DELIMITER = "#{delimiter}";
    // 导出时写出的语句：按主键判断不存在时，向文件对应的表插入一行
    private static final String SQL_VALUE = "(?:'[^']*+(?:''[^']*+)*+'|\\{ts'[^']*+'\\}|[\\w.+-]++)";
    /**
     * Full-statement pattern for one table, with %1$s as the quoted table name: an optional "IF
     * NOT EXISTS (SELECT 1 FROM t WHERE col = v ) " guard, then "INSERT INTO t(a, b) VALUES(v1,
     * v2);". Each value is a quoted string with doubled quotes, a {ts'...'} literal, or a bare
     * token of word characters, dots, plus and minus signs. For example, "INSERT INTO t_x(fid,
     * fname) VALUES(12, 'a''b');" matches, while anything after the semicolon makes it fail.
     */
    private static final String INSERT_SQL_PATTERN = "(?:IF NOT EXISTS \\(SELECT 1 FROM %1$s WHERE \\w+ = " + SQL_VALUE
            + " \\) )?INSERT INTO %1$s\\(\\w+(?:, \\w+)*+\\) VALUES\\(" + SQL_VALUE + "(?:, " + SQL_VALUE + ")*+\\);";

    // 排序
    private static final String ORDER_BY_CREATE_DATE_DESC = CREATE_DATE + " desc";

    /**
     * Text form of the cardId pattern; the lazy group stops at the first closing quote that is
     * followed by a comma.
     */
    public static final String VAR_QINGCARDID_PATTERN = "\"cardId\":\"(.+?)\",";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AppServiceHelper(){

    }

    /**
     * Same as the full overload with containsTemplate false, so template apps and hidden apps are
     * left out unless an id filter is given.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters, String selectProperties, String orderBy, boolean isDyObjResult, int pageIndex, int pageSize) {
        return getAppInfoList(filters, selectProperties, orderBy, isDyObjResult, pageIndex, pageSize, false);
    }

    /**
     * Adds its fixed filters to the caller's list, so the list must be mutable and grows with each
     * call. When the caller already filters on "id =", the template, visibility and permission
     * filters are skipped. Otherwise only visible, non-template apps the current user may use are
     * returned, unless containsTemplate keeps the template and hidden ones. The rows come back
     * either as plain serialized maps or through the property handlers, and always carry the extra
     * flags.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters, String selectProperties, String orderBy, boolean isDyObjResult, int pageIndex, int pageSize, boolean containsTemplate) {

        // Every query is limited to the no-code cloud and excludes the app whose number marks apps
        // created from templates.
        filters.add(new QFilter(PROP_BIZCLOUD, "=", RestApiServiceLocalCache.getNoCodeCloudId()));
        filters.add(new QFilter(PROP_NUMBER, "!=", "nocode_fromtemplate_app"));

        // Only the first filter on id with the "=" operator counts; an "in" filter on id still
        // gets the permission filter added.
        Optional<QFilter> specify = filters.stream()
                .filter(qFilter -> qFilter.getProperty().equals(PROP_ID) && qFilter.getCP().equals("="))
                .findFirst();
        if (!specify.isPresent()) {
            if (!containsTemplate) {
                filters.add(new QFilter(PROP_ID, "not in", NoCodeTemplateUtil.queryTemplateAppIds()));
                filters.add(new QFilter(PROP_VISIBLE, "=", true));
            }
            // Limits the result to the app ids the current user may use.
            Set<String> ids = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            filters.add(new QFilter(PROP_ID, "in", ids));
        }

        // A null or empty selection falls back to the default column list; a blank ordering falls
        // back to newest first.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id,number,name,image,visible,version,description,deploystatus,creater,createdate,modifier,modifydate,alluserapp";
        }

        if (StringUtils.isBlank(orderBy)) {
            orderBy = ORDER_BY_CREATE_DATE_DESC;
        }
        // The selection is split on bare commas without trimming, so names must not carry spaces
        // around the commas.
        String[] splitFields = selectProperties.split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);
        QFilter[] filterArray = filters.toArray(new QFilter[0]);

        DynamicObject[] dynamicObjects;
        long startTime = System.currentTimeMillis();
        // 分页
        if (pageIndex == -1) {
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties,
                    filterArray, orderBy);
        } else {
            //获取分页数据
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties,
                    filterArray, orderBy, pageIndex, pageSize);
        }
        long endTime = System.currentTimeMillis();
        log.debug("nocode AppServiceQueryImpl execute load data:" + (endTime - startTime));

        List<Map<String, Object>> rows;
        // 序列化
        if (isDyObjResult) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
        } else {
            rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
        }

        // A null or empty result becomes an immutable empty list, so addExtraField then has
        // nothing to touch.
        if (CollectionUtils.isEmpty(rows)) {
            rows = Collections.emptyList();
        }

        // 添加额外字段
        addExtraField(rows);
        return rows;
    }

    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters) {
        return getAppInfoList(filters, "", "", false, -1, 0);
    }


    /**
     * Looks up collected, template and managed app ids once per call and then marks each row. The
     * row id goes through String.valueOf, so Long and String ids are matched alike, and a missing
     * id becomes "null", which matches nothing.
     */
    private static void addExtraField(List<Map<String, Object>> rows) {
        long uid = RequestContext.get().getCurrUserId();
        List<String> collectIds = getCollectedAppIdList(uid);
        Set<String> templates = NoCodeTemplateUtil.queryTemplateAppIds();
        Set<String> manage = NoCodePermissionServiceHelper.getManageAppIds(uid);
        for (Map<String, Object> row : rows) {
            row.put(COLLECT, collectIds.contains(String.valueOf(row.get(PROP_ID))));

            row.put(TEMPLATE, templates.contains(String.valueOf(row.get(PROP_ID))));

            row.put(MANAGE, manage.contains(String.valueOf(row.get(PROP_ID))));
        }
    }


    /**
     * Returns the ids of apps the user has an app-level shortcut for. Shortcuts whose app
     * reference is empty are skipped, and the same app can appear more than once when several
     * shortcuts point to it.
     */
    public static List<String> getCollectedAppIdList(long userId) {
        List<String> bizAppIds = new ArrayList<>(10);
        QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
        // Only shortcuts whose page field holds a single space are counted, so shortcuts to a page
        // inside an app are left out.
        QFilter bizPageFilter = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BOS_DEVPORTAL_SHORTCUT, SHORTCUT_BIZAPP, userFilter.and(bizPageFilter).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject collectedApp = dynamicObject.getDynamicObject(SHORTCUT_BIZAPP);
            if (Objects.nonNull(collectedApp)) {
                bizAppIds.add(collectedApp.getString(PROP_ID));
            }
        }
        return bizAppIds;
    }

    /**
     * 获取常用应用列表
     * 1. 无填报数量的，应用正常排列
     * 2.有填报数量的，应用按填报数量降序排列，填报数量一样时，应用按创建时间降序排列
     * 3.应用被用户收藏，则应用一直排列最前，排名前，若收藏多个应用，则应用也按填报数量降序排列，填报数量一样时，应用按创建时间降序排列
     */
    public static List<Map<String, Object>> getUsualAppList(int limit) {
        // Usage is counted over the month before now.
        LocalDateTime lastMonthDateTime = LocalDateTime.now().minusMonths(1);
        Map<String, Long> id2Count = UserBehaviorStatHelper.countUsedAppId(lastMonthDateTime);
        List<Map<String, Object>> rows;
        // With -1 every app is loaded; otherwise only the first page of limit apps, ordered by
        // creation date, is loaded, and only those apps are re-sorted below.
        if (limit == -1) {
            rows = getAppInfoList(new ArrayList<>(0));
        } else {
            rows = getAppInfoList(new ArrayList<>(0), "", "", false, 0, limit);
        }
        addUsedCount(rows, id2Count);
        sort(rows);
        return rows;
    }

    /**
     * Adds the monthly use count to each row, with 0 for apps that have no entry. The row id is
     * cast to String, so the rows must carry string ids.
     */
    private static void addUsedCount(List<Map<String, Object>> rows, Map<String, Long> id2Count) {
        for (Map<String, Object> row : rows) {
            String appId = (String) row.get(PROP_ID);
            Long count = id2Count.getOrDefault(appId, 0L);
            row.put(USED_COUNT, count);
        }
    }

    /**
     * Sorts collected apps first, then by use count from highest to lowest, then by creation date
     * from newest to oldest. Example: A collected with 2 uses comes before B uncollected with 10;
     * two uncollected apps with 5 uses each are ordered newer first. The rows must already hold
     * COLLECT from addExtraField, USED_COUNT from addUsedCount, and createdate as a parseable
     * string.
     */
    private static void sort(List<Map<String, Object>> rows) {
        Comparator<Map<String, Object>> byCollected = (o1, o2) -> {
            int e1Collect = ((boolean) o1.get(COLLECT)) ? 1 : 0;
            int e2Collect = ((boolean) o2.get(COLLECT)) ? 1 : 0;
            // If o1 is collected and o2 is not, this gives 0 - 1 = -1, so o1 sorts first.
            return e2Collect - e1Collect;
        };
        Comparator<Map<String, Object>> byRefCount = (o1, o2) -> {
            long e1Count = (Long) o1.get(USED_COUNT);
            long e2Count = (Long) o2.get(USED_COUNT);
            return (int) (e2Count - e1Count);
        };
        Comparator<Map<String, Object>> byCreateDate = (o1, o2) -> {
            String createDate1 = (String) o1.get(CREATE_DATE);
            String createDate2 = (String) o2.get(CREATE_DATE);
            // The arguments are swapped, so later dates come first.
            return DateTimeUtils.parseDate(createDate2).compareTo(DateTimeUtils.parseDate(createDate1));
        };

        // Each later comparator only breaks ties left by the one before it.
        rows.sort(byCollected.thenComparing(byRefCount).thenComparing(byCreateDate));
    }

    /**
     * Reads the name from cached app metadata in the current locale, or returns a localized "app
     * name does not exist" text when no metadata is found.
     */
    public static String getAppNameById(String appid) {
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appid, false);
        if (metadata == null) {
            return ResManager.loadKDString("应用名不存在", "AppServiceHelper_0", "bos-nocode-service");
        } else {
            return metadata.getName().getLocaleValue();
        }
    }


    /**
     * Deletes every form of the app and then the app itself inside one transaction. With soft
     * delete enabled the app is only saved with visible set to "0"; otherwise it is removed. Any
     * failure rolls the transaction back and propagates. After commit it removes roles, publish
     * and apply records, shortcuts, workflows and custom-page cards. Those steps share one try, so
     * the first failure skips the rest and is only logged at debug level.
     */
    public static void deleteApp(String appid) {
        boolean enableSoftDelete = NcAppVersionUtil.isEnableSoftDeleteByApp(appid);
        QFilter formFilter = new QFilter(PROP_BIZAPPID, "=", appid);
        QFilter[] formFilters = new QFilter[]{formFilter};
        // Form ids are read before anything is deleted; the cleanup after the transaction still
        // needs them once the form records are gone.
        DynamicObjectCollection forms = QueryServiceHelper.query("bos_formmeta", "id", formFilters);
        Set<String> formIds = forms.stream().map(f -> f.getString("id")).collect(Collectors.toSet());

        // Joins an open transaction or starts one; closing the handle commits unless markRollback
        // was called.
        try (TXHandle handle = TX.required()) {
            try {
                for (String formId : formIds) {
                    // A non-blank message from deleteForm means that form was not deleted, and the
                    // whole transaction is aborted.
                    String sError = FormMetadataUtils.deleteForm(formId, appid);
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(sError)) {
                        throw new RestApiException(sError);
                    }
                }

                if (enableSoftDelete) {
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
                    appMetadata.getAppElement().setVisible("0");
                    Map<String, Object> res = AppMetaServiceHelper.save(appMetadata);
                    // An empty result map counts as success; otherwise its "success" value must
                    // parse as true, or its "message" becomes the error.
                    if(res.size() > 0 && !Boolean.parseBoolean(res.get("success").toString())){
                        throw new RestApiException(res.get("message").toString());
                    }
                } else {
                    Map<String, Object> res = AppMetaServiceHelper.deleteApp(appid);
                    // The hard delete succeeds only when the result holds "result" equal to
                    // "success"; otherwise the whole map, as JSON, becomes the error text.
                    if (!res.containsKey("result") || !"success".equals(res.get("result"))) {
                        throw new RestApiException(SerializationUtils.toJsonString(res));
                    }
                }
            } catch (Exception e1) {
                log.warn(e1);
                // Marks the handle so that leaving the try-with-resources rolls back, then
                // rethrows so the caller sees the original failure.
                handle.markRollback();
                throw e1;
            }
        }
        // Runs after the transaction has been committed, so a failure here leaves the app deleted
        // and only stops the remaining cleanup.
        try {
            NoCodePermHelper.delAppRoles(appid);
            delPublish(appid, formIds);
            QFilter qFilter = new QFilter("bizapp", "=", appid);
            DeleteServiceHelper.delete("bos_devportal_shortcut", new QFilter[]{qFilter});

            delWorkFlow(appid, formIds);
            delCustomPageCards(formIds);
        } catch (Exception e1) {
            log.debug("应用下存在删除失败", e1);
        }
    }

    /**
     * Each form id is parsed as a Long and matched against container page ids. The cards named by
     * those containers are deleted first, then the containers, because the card ids are read from
     * the containers.
     */
    private static void delCustomPageCards(Set<String> formIds) {
        if (!formIds.isEmpty()) {
            Set<Long> forms = formIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            QFilter filter = new QFilter("pageid", "in", forms);
            DynamicObjectCollection cards = QueryServiceHelper.query("bos_nocode_cardcontainer", "pageid,cardid", new QFilter[]{filter});
            if (!cards.isEmpty()) {
                List<Long> list = cards.stream().map(d -> d.getLong("cardid")).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    // 删除card
                    QFilter f = new QFilter("id", "in", list);
                    DeleteServiceHelper.delete("bos_nocode_card", new QFilter[]{f});
                }
                // 删除card container
                DeleteServiceHelper.delete("bos_nocode_cardcontainer", new QFilter[]{filter});
            }
        }
    }

    /**
     * Builds a form-to-apps map for the permission service. The app's own forms map to an empty
     * set, while forms that this app applied for from other apps map to this app alone; a form in
     * both sets ends with the single-app value because it is put last. Errors are only logged, and
     * the publish and apply rows are then deleted by form id and by app id.
     */
    private static void delPublish(String appid, Set<String> forms) {
        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        Set<String> forms_other = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        HashMap<String, Set<String>> map = new HashMap<>();
        forms.forEach(e -> map.put(e, Collections.emptySet()));
        forms_other.forEach(e -> map.put(e, Collections.singleton(appid)));
        PermResult result = NoCodePermissionServiceHelper.deleteAppliedPerm(map);
        if (!result.getErrors().isEmpty()) {
            log.debug("删除应用下表单申请信息失败:%s", String.join(",", result.getErrors()));
        }
        // 删除发布/申请记录
        delFormPubRecordByFormId(forms);
        delFormPubRecordByAppId(appid);
    }

    /**
     * Reads all NoCodeFlow processes of the app and notes, before discarding them, the ones with
     * no entity number. It then discards and deletes every model, removes process data stored
     * under the app's form ids, and finally removes the data of each model that had no entity
     * number, by model id.
     */
    private static void delWorkFlow(String appId, Set<String> formIds) {
        List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appId);
        List<Long> models = processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());
        List<Long> notPublishedModelIds = processModels
                .stream()
                .filter(e -> org.apache.commons.lang3.StringUtils.isBlank(e.getEntityNumber()))
                .map(ProcessModel::getId)
                .collect(Collectors.toList());
        // 废弃并删除流程
        NoCodeWorkflowServiceHelper.discardProcesses(models, true, true);
        // 删除流程实例
        WF_PROCESS_DATA_SERVICE.deleteWfInfoByEntityNumbers(new ArrayList<>(formIds));
        // 删除未发布的流程
        notPublishedModelIds.forEach(WF_PROCESS_DATA_SERVICE::deleteWfInfoByModelId);
    }

    /**
     * Removes rows in which the app is either the owning app or the app that applied.
     */
    private static void delFormPubRecordByAppId(String appid) {
        String sql = "delete from t_nocode_form_auth where fappid =? or fapplyappid =?";
        Object[] params = {appid, appid};
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    /**
     * appendIn adds an IN list of parameters after "fformid"; an empty set runs no statement at
     * all.
     */
    private static void delFormPubRecordByFormId(Set<String> formIds) {
        if (!formIds.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            String sql = "delete from t_nocode_form_auth where fformid ";
            sb.appendIn(sql, formIds.toArray());
            DB.execute(DBRoute.of("sys"), sb);
        }
    }

    /**
     * Checks that the app exists and has no forms referring to other apps, then fills config with
     * version "1.0.0", appId, image and description. exportMeta2File must run first, because it
     * stores formIds and appName, which every later step reads. Form rows go under "datas" only
     * when withData is set; associations, rules and custom pages all go under "sqls"; roles and
     * workflows are stored only in config. The zip holds the "app" tree plus config.json and is
     * streamed to the response before the temporary directory is removed.
     */
    public static void exportAppToZip(String appid, boolean withData) throws IOException {
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", appid);
        if (!exists) {
            throw new RestApiException(ResManager.loadKDString("应用id错误或应用已被删除", "AppServiceHelper_1", "bos-nocode-service"));
        }

        // 检查关联的表
        preExportCheck(appid);

        DynamicObject load = BusinessDataServiceHelper.loadSingle(appid, "bos_devportal_bizapp");
        JSONObject config = new JSONObject();
        config.put("version", "1.0.0");
        config.put("appId", appid);
        config.put("image", load.getString("image"));
        config.put("description", load.getString("description"));

        // deleteOnExit is a fallback; deleteDir in the finally block removes the tree as soon as
        // the export ends.
        File temp = Files.createTempDirectory("nocode_app_export").toFile();
        String path = temp.getPath();
        temp.deleteOnExit();
        try {
        String output = path + File.separator + "app";
        exportMeta2File(appid, output, config);
        if (withData) {
            exportFormData(config, output + File.separator + "datas");
        }

        exportAssociation(config, output + File.separator + "sqls");

        exportRuleData(config, output + File.separator + "sqls");

        exportCustomPages(config, output + File.separator + "sqls");

        exportRoles(appid, config);

        exportWf(appid, config);
        // Set by exportMeta2File; it becomes the download file name.
        String name = config.getString("appName");

        String export = path + File.separator + "export.zip";
        // The zip streams are closed when this block ends, so the file is complete before
        // writeOutputStream reads it.
        try (FileOutputStream fos = new FileOutputStream(export); ZipOutputStream zos = new ZipOutputStream(fos)) {
            File srcFile = new File(output);
            // The source directory is named "app", so every entry path starts with "app/", the
            // prefix importAppFromZip expects after unzipping.
            addFilesToZip(srcFile, srcFile.getName(), zos);
            addConfigToZip(config.toJSONString(), zos);
        }

        writeOutputStream(name, export);
        } finally {
            deleteDir(temp);
        }

    }

    /**
     * Maps each model id, as a string, to its exported file content and stores the map under
     * WF_MODELS. Any failure is wrapped in a RestApiException carrying the generic error status
     * and the original message.
     */
    private static void exportWf(String appid, JSONObject config) {
        Map<String, String> models;
        try {
            List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appid);
            models = processModels
                    .stream()
                    .map(ProcessModel::getId)
                    .map(id -> {
                        String content = NoCodeWorkflowServiceHelper.getExportedProcessFileContent(id);
                        return new Tuple<>(id.toString(), content);
                    })
                    .collect(Collectors.toMap(e -> e.item1, e -> e.item2));
        } catch (Exception e) {
            throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), e);
        }
        config.put(WF_MODELS, models);
    }

    /**
     * Stores the full permission object of every role of the app under "roles". importRoles later
     * reads id, appId, system, appManageType, sortCode, appUseType, name and entityNumberPermMap
     * from each entry.
     */
    private static void exportRoles(String appid, JSONObject config) {
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        List<RolePerm> list = new ArrayList<>();
        for (Role role : roles) {
            RolePerm r = NoCodePermissionServiceHelper.getRolePerm(role.getId());
            list.add(r);
        }
        config.put("roles", list);
    }

    /**
     * Exports association rows whose first form belongs to the app as insert statements. They are
     * written to files under the entity's database route, and the table names are added to the
     * config list named after the last path segment.
     */
    private static void exportAssociation(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Set<String> fids = forms.stream().map(Object::toString).collect(Collectors.toSet());
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        QFilter f = new QFilter("first_formid", "in", fids);
        String selects = "id,first_formid,first_form_ref_fieldkey,second_formid,second_form_ref_fieldkey";
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_association", selects, new QFilter[]{f});
        if (load.length > 0) {
            String[] select = selects.split(",");
            genSql(false, sqls, Arrays.asList(select), load[0].getDataEntityType(), load);
            if (!sqls.isEmpty()) {
                String dbRouteKey = load[0].getDataEntityType().getDBRouteKey();
                writeSql2File(config, path, sqls, dbRouteKey);
            }
        }
    }

    /**
     * Collects the form ids as Longs and loads the card containers placed on those pages. The
     * cards are exported first, so their statements come before the container statements in the
     * ordered map. Nothing is written when no container is found.
     */
    private static void exportCustomPages(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Map<String, List<String>> sqls = new LinkedHashMap<>(32);
        Set<Long> ids = new HashSet<>(8);
        for (int i = 0; i < forms.size(); i++) {
            String id = forms.getString(i);
            ids.add(Long.parseLong(id));
        }
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("pageid", "in", ids);
            // A HashSet fixes the column list, so the column order in the generated statements
            // follows hash order; it is the same for every row.
            Set<String> select = Sets.newHashSet("cardid", "x", "y", "w", "h", "schemaId", "pageid", "id", "type");
            String selectProperties = String.join(",", select);
            DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, new QFilter[]{filter});
            if(containers.length > 0){
                Set<Long> cardIds = Arrays.stream(containers).map(dy -> dy.getLong("cardid")).collect(Collectors.toSet());
                if(!cardIds.isEmpty()){
                    // 导出卡片,固定列
                    exportCards(sqls, cardIds, config);
                }
                genSql(false, sqls, select, containers[0].getDataEntityType(), containers);
            }
            // sqls can only be filled when containers were found, so containers[0] exists here.
            if (!sqls.isEmpty()) {
                writeSql2File(config, path, sqls, containers[0].getDataEntityType().getDBRouteKey());
            }
        }
    }

    /**
     * Generates insert statements for the cards, then exports the statistics cards' models through
     * the Qing proxy and stores them under "qingCardConfigs". That key is set even when no card
     * was loaded.
     */
    private static void exportCards(Map<String, List<String>> sqls, Set<Long> cardIds, JSONObject config) {
        QFilter f = new QFilter("id", "in", cardIds);
        String select = "id,title,type,config,deleted,app,form,image,creater,createdate,modifier,modifydate";
        DynamicObject[] cards = BusinessDataServiceHelper.load("bos_nocode_card", select, new QFilter[]{f});
        if (cards.length > 0) {
            String[] split = select.split(",");
            genSql(false, sqls, Arrays.asList(split), cards[0].getDataEntityType(), cards);
        }
        // 导出卡片模型
        Set<String> qingCardIds = getQingCardIds(cards);
        List<String> qingCardConfigs = QING_PROXY_SERVICE.exportNoCodeCards(qingCardIds);
        config.put("qingCardConfigs", qingCardConfigs);
    }

    /**
     * Keeps only cards whose type equals STATISTICS, ignoring case, parses each card's JSON config
     * and takes its "qingCardId". A config without that key adds null to the set.
     */
    private static Set<String> getQingCardIds(DynamicObject[] cards) {
        return Arrays.stream(cards)
                .filter(e -> CardTypeEnum.STATISTICS.toString().equalsIgnoreCase(e.getString("type")))
                .map(e -> {
                    String config = e.getString("config");
                    Map<String, Object> statCardConfig = SerializationUtils.fromJsonString(config, Map.class);
                    return (String) statCardConfig.get("qingCardId");
                }).collect(Collectors.toSet());
    }

    /**
     * Sends the zip as a binary attachment. The name is URL-encoded as UTF-8, so spaces become "+"
     * and non-ASCII characters become %XX sequences, and ".zip" is appended. The file is copied in
     * 4096-byte chunks, and both streams are closed when the copy ends.
     */
    private static void writeOutputStream(String name, String export) throws IOException {
        File file = new File(export);

        HttpServletResponse response = RestApiContext.getResponse();

        response.setContentType("application/octet-stream");

        response.setContentLength((int) file.length());
        name = URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
        response.setHeader("Content-Disposition", "attachment; filename=" + name + ".zip");

        try (FileInputStream inputStream = new FileInputStream(file); ServletOutputStream outputStream = response.getOutputStream();) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }
    /**
     * 导出前检查
     * 1. 导出的应用不能存在关联其他应用的表单
     *
     * @param appid 应用id
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void preExportCheck(String appid) {
        // Loads each form's designer metadata and scans its entity items for single or multiple
        // reference-bill fields. Export is refused when a reference targets a form outside the app
        // that still exists; references to bos_adminorg and bos_user, and to forms that no longer
        // exist, are allowed.
        QFilter filter = new QFilter(PROP_BIZAPPID, "=", appid);
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{filter});
        Set<String> fs = Arrays.stream(forms)
                .map(dy -> dy.getString("id"))
                .collect(Collectors.toSet());
        for (String fid : fs) {
            Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(fid);
            Map<String, Object> em = (Map<String, Object>) metadata.get("entitymeta");
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
            for (Map<String, Object> entityItem : entityItems) {
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeRefBillField") || entityItem.get(TYPE).equals("NoCodeMulRefBillField"))) {
                    if (entityItem.containsKey("BillEntityIdEx")) {
                        String refId = (String) entityItem.get("BillEntityIdEx");
                        if (!fs.contains(refId) && !"bos_adminorg".equals(refId) && !"bos_user".equals(refId)) {
                            // A reference to a form that no longer exists does not block the
                            // export; it is silently allowed.
                            if (NcEntityTypeUtil.isFormExist(refId)) {
                                log.debug(String.format("当前应用存在关联其他应用表单，无法导出:%s -> %s", fid, refId));
                                throw new RestApiException(ResManager.loadKDString("当前应用存在关联其他应用表单，无法导出", "AppServiceHelper_2", "bos-nocode-service"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth-first and adds one entry per file, with a path built from base and "/"
     * whatever the host separator is. Directories get no entry of their own, so empty directories
     * are not kept. A directory whose listing fails is skipped.
     */
    private static void addFilesToZip(File source, String base, ZipOutputStream zos) throws IOException {
        if (source.isDirectory()) {
            File[] files = source.listFiles();
            if (files != null) {
                for (File file : files) {
                    addFilesToZip(file, base + "/" + file.getName(), zos);
                }
            }
        } else {
            byte[] buffer = new byte[1024];
            try (FileInputStream fis = new FileInputStream(source)) {
                zos.putNextEntry(new ZipEntry(base));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 digest of the file's bytes.
     */
    private static String calculateMD5(String filePath) throws IOException {
        FileInputStream fis = new FileInputStream(filePath);
        String md5 = DigestUtils.md5Hex(fis);
        fis.close();
        return md5;
    }

    /**
     * Writes config.json at the root of the zip. The bytes use the platform default charset, which
     * is also the one FileReader uses in readConfig.
     */
    private static void addConfigToZip(String content, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry("config.json"));
        byte[] data = content.getBytes();
        zos.write(data, 0, data.length);
        zos.closeEntry();
    }

    /**
     * Exports rule rows of the app's forms into files under the given directory, using the rule
     * entity's database route; nothing is written when the app has no forms or no rules.
     */
    private static void exportRuleData(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Set<String> fids = forms.stream().map(Object::toString).collect(Collectors.toSet());
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        if (!fids.isEmpty()) {
            QFilter filter = new QFilter("formid", "in", fids);
            String selectFields = "id,name,formid,expression,depfldkeys,trueaction,affectfldkeys,creater,modifier,createdate,modifydate,valuetype,ruletype";
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_rule", selectFields, new QFilter[]{filter});
            if (load.length > 0) {
                String[] select = selectFields.split(",");
                genSql(false, sqls, Arrays.asList(select), load[0].getDataEntityType(), load);
                if (!sqls.isEmpty()) {
                    String dbRouteKey = load[0].getDataEntityType().getDBRouteKey();
                    writeSql2File(config, path, sqls, dbRouteKey);
                }
            }
        }
    }

    /**
     * The last path segment ("sqls" or "datas") is the config key. For each table it adds {db,
     * sql: tableName} to that list and writes <path>/<table>.sql with one statement per line, each
     * followed by LINE_DELIMITER. Example: sqls {t_nocode_rule: [s1]} under ".../app/sqls" adds
     * {"db": key, "sql": "t_nocode_rule"} to config "sqls" and writes
     * ".../sqls/t_nocode_rule.sql". Several callers with the same path append to the same list.
     */
    private static void writeSql2File(JSONObject config, String path, Map<String, List<String>> sqls, String dbRouteKey) throws IOException {
        // importSql derives the key from its path the same way, so both sides read and write the
        // same config list.
        String key = path.substring(path.lastIndexOf(File.separator) + 1);
        JSONArray list = (JSONArray) config.computeIfAbsent(key, s -> new JSONArray());
        for (String table : sqls.keySet()) {
            list.add(Maps.of("db", dbRouteKey, "sql", table));
        }
        File f = new File(path);
        f.mkdirs();
        for (Map.Entry<String, List<String>> entry : sqls.entrySet()) {
            String pathname = path + File.separator + entry.getKey() + ".sql";
            try (FileWriter fw = new FileWriter(pathname); BufferedWriter writer = new BufferedWriter(fw)) {
                for (String content : entry.getValue()) {
                    // The delimiter marks the true end of a statement, because quoted values may
                    // contain line breaks.
                    content += LINE_DELIMITER;
                    writer.write(content);
                    writer.newLine();
                    writer.flush();
                }
            }
        }
    }

    /**
     * Treats each form id as an entity number and exports all its rows, every property except the
     * workflow lock status and the two no-code creator and modifier id fields. The empty filter
     * array loads every row. All tables are recorded under the fixed route key "secd".
     */
    private static void exportFormData(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        forms.forEach(s -> {
            String fid = s.toString();
            MainEntityType type = EntityMetadataCache.getDataEntityType(fid);
            List<String> fields = type.getProperties()
                    .stream()
                    .map(IMetadata::getName)
                    .filter(p -> !WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(p))
                    .filter(p -> !"nocodecreatorfield_id".equals(p))
                    .filter(p -> !"nocodemodifierfield_id".equals(p))
                    .collect(Collectors.toList());

            if (!fields.isEmpty()) {
                DynamicObject[] loads = BusinessDataServiceHelper.load(fid, String.join(",", fields), new QFilter[]{});
                if (loads.length > 0) {
                    genSql(false, sqls, fields, type, loads);
                }
            }
        });
        if (!sqls.isEmpty()) {
            writeSql2File(config, path, sqls, "secd");
        }
    }

    /**
     * Stores the app's localized name, exports the app metadata and then each form's metadata into
     * path, and records the form ids in config in load order. peek runs the export for each id,
     * and collect makes it run.
     */
    private static void exportMeta2File(String appId, String path, JSONObject config) {
        AppMetadata appMetaFromDB = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        config.put("appName", appMetaFromDB.getName().getLocaleValue());

        DevUtil.expAppMetadata(appId, path, "EXPORT_APP");
        QFilter filter = new QFilter(PROP_BIZAPPID, "=", appId);
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{filter});
        List<String> formIds = Arrays.stream(forms).map(DataEntityBase::getPkValue).map(String::valueOf)
                .peek(fid -> DevUtil.expFormMetadata(fid, path, "EXPORT_PAGE"))
                .collect(Collectors.toList());
        config.put(FORM_IDS, formIds);
    }

    /**
     * Turns each object into insert statements keyed by table alias in ret. Columns are property
     * aliases, with values rendered by property type: numbers raw, dates as {ts'...'}, booleans as
     * '1' or '0', references as primary keys, creator and modifier as a user id or "#{uid}", and
     * text quoted. Multilingual fields, entry tables and, for entry rows, the parent id are
     * handled separately. For each object the main row comes first, then its multilingual rows,
     * then its entry rows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void genSql(boolean useFixedUserId, Map<String, List<String>> ret, Collection<String> selects, IDataEntityType type, DynamicObject... dys) {
        for (DynamicObject dy : dys) {
            // 主表部分
            Map<String, String> sqlParams = new LinkedHashMap<>();
            List<String> mulFields = new ArrayList<>();
            // 明细表实体类型及其数据
            List<Pair<EntityType, DynamicObjectCollection>> entryTables = new ArrayList<>();

            for (String field : selects) {
                // The names in selects are looked up among the type's properties; getAlias
                // supplies the database column name.
                IDataEntityProperty prop = type.getProperties().get(field);
                if (prop instanceof DecimalProp || prop instanceof LongProp || prop instanceof IntegerProp) {
                    Object value = prop.getValue(dy);
                    if (value != null) {
                        sqlParams.put(prop.getAlias(), value.toString());
                    } else {
                        // An empty value in a no-code decimal field is exported as NULL; an empty
                        // value in any other numeric field is exported as 0.
                        if (prop instanceof NoCodeDecimalProp) {
                            sqlParams.put(prop.getAlias(), "NULL");
                        } else {
                            sqlParams.put(prop.getAlias(), "0");
                        }
                    }
                } else if (prop instanceof DateTimeProp) {
                    Date v = (Date) prop.getValue(dy);
                    if (v == null) {
                        // A null date is stored as Java null, which String.join in genMainSql
                        // writes as the bare word null.
                        sqlParams.put(prop.getAlias(), null);
                    } else {
                        // Formatted in the JVM's default time zone, for example {ts'2020-01-02
                        // 03:04:05'}.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sqlParams.put(prop.getAlias(), String.format("{ts'%s'}", sdf.format(v)));
                    }
                } else if (prop instanceof MuliLangTextProp) {
                    // 多语
                    mulFields.add(prop.getAlias());
                } else if (prop instanceof NoCodeImageProp) {
                    // noop
                } else if (prop instanceof NoCodeAttachmentProp) {
                    // noop
                } else if (prop instanceof NoCodeRefBillProp) {
                    // Creator and modifier are special reference-bill properties, so they are
                    // checked before the general reference case.
                    if (prop instanceof NoCodeCreatorProp || prop instanceof NoCodeModifierProp) {
                        if (useFixedUserId) {
                            sqlParams.put(prop.getAlias(), IERP_UID);
                        } else {
                            // doInsertSql replaces this placeholder with the importing user's id.
                            sqlParams.put(prop.getAlias(), "#{uid}");
                        }
                    } else {
                        NoCodeRefBillProp p = (NoCodeRefBillProp) prop;
                        String ref = p.getBillEntityId();
                        // References to organizations and users write no column at all; other
                        // references write the target's primary key, or "0" when empty.
                        if (!"bos_adminorg".equals(ref) && !"bos_user".equals(ref)) {
                            DynamicObject value = (DynamicObject) prop.getValue(dy);
                            sqlParams.put(prop.getAlias(), value == null ? "0" : value.getPkValue().toString());
                        }

                    }
                } else if (prop instanceof CreaterProp || prop instanceof ModifierProp) {
                    // 用户id
                    if (useFixedUserId) {
                        sqlParams.put(prop.getAlias(), IERP_UID);
                    } else {
                        sqlParams.put(prop.getAlias(), "#{uid}");
                    }
                } else if (prop instanceof EntryProp) {
                    // Entry tables are only followed from a main entity type; an entry property
                    // found while exporting an entry row is skipped.
                    if (type instanceof MainEntityType) {
                        EntityType t = ((MainEntityType) type).getAllEntities().get(prop.getName());
                        DynamicObjectCollection d = (DynamicObjectCollection) prop.getValue(dy);
                        Pair<EntityType, DynamicObjectCollection> pair = new Pair<>(t, d);
                        entryTables.add(pair);
                    }
                } else if (prop instanceof BooleanProp) {
                    Boolean value = (Boolean) prop.getValue(dy);
                    if(value == null){
                        // 默认值false
                        value = Boolean.FALSE;
                    }
                    // Booleans are written as quoted '1' or '0', and null counts as false.
                    sqlParams.put(prop.getAlias(), value ? "'1'" : "'0'");
                } else if (prop instanceof BasedataProp) {
                    Object value = prop.getValue(dy);
                    // An empty basic-data reference writes no column.
                    if(value != null){
                        // 如果基础资料没有那么就忽略
                        String v = ((DynamicObject) value).getPkValue().toString();
                        sqlParams.put(prop.getAlias(), v);
                    }

                } else {
                    Object v = prop.getValue(dy);
                    if(v != null){
                        String value = v.toString();
                        if(value.length() == 0){
                            // Text is quoted with its single quotes doubled, and an empty string
                            // becomes one space. Example: "" gives ' ' and O'Neil gives 'O''Neil'.
                            value = " ";
                        }
                        value = value.replaceAll("'", "''");
                        sqlParams.put(prop.getAlias(), "'" + value + "'");
                    }
                }
            }

            // Entry rows store their parent's primary key in column "fid"; the parent is set on
            // each row by genEntrySql.
            if(type instanceof EntryType){
                // EntryType 补充parentId
                sqlParams.put("fid", String.valueOf(((DynamicObject)dy.getParent()).getPkValue()));
            }

            // 生成主表数据sql
            genMainSql(ret, sqlParams, type);
            // 生成多语数据sql
            genMulSql(dy, ret, mulFields, type);
            // 生成明细表数据sql
            genEntrySql(ret, entryTables);

        }
    }

    /**
     * For each entry table, reloads its rows as full objects of the entry type by primary key and
     * exports every property of that type. Each reloaded row gets the parent of the first original
     * row, since the reloaded objects have none. get(0) is only reached for returned rows.
     */
    private static void genEntrySql(Map<String, List<String>> ret, List<Pair<EntityType, DynamicObjectCollection>> entryTables) {
        for (Pair<EntityType, DynamicObjectCollection> pair : entryTables) {
            List<String> fields = pair.getKey()
                    .getProperties().stream()
                    .map(IMetadata::getName)
                    .collect(Collectors.toList());

            Object[] pks = pair.getValue().stream().map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] dys = BusinessDataServiceHelper.load(pks, pair.getKey());
            for (DynamicObject dy : dys) {
                dy.setParent(pair.getValue().get(0).getParent());
                genSql(false, ret, fields, pair.getKey(), dy);
            }
        }
    }

    /**
     * Reads the multilingual rows of this object from <alias>_l and adds one guarded insert per
     * locale row to ret under that table name. Example: alias t_x with field fname gives "IF NOT
     * EXISTS (SELECT 1 FROM t_x_l WHERE fpkid = 'p' ) INSERT INTO t_x_l(fpkid, fid, flocaleid,
     * fname) VALUES('p', 'f', 'l', 'abc');". Null values become NULL, and text has its quotes
     * doubled.
     */
    private static void genMulSql(DynamicObject dy, Map<String, List<String>> map, List<String> mulFields, IDataEntityType dt) {
        if (!mulFields.isEmpty()) {
            // select
            StringBuilder builder = new StringBuilder();
            builder.append("select fpkid, fid, flocaleid, ")
                    .append(String.join(", ", mulFields))
                    .append(" from ")
                    .append(dt.getAlias()).append("_l")
                    .append(" where fid = ?");
            // 查询多语数据并生成插入语句
            String dbRouteKey = dt.getDBRouteKey();
            // The result handler builds all statements while the result set is open and returns
            // them as a list.
            List<String> sqls = DB.query(DBRoute.of(dbRouteKey), builder.toString(), new Object[]{dy.getPkValue()}, rs -> {
                ArrayList<String> ret = new ArrayList<>();
                ArrayList<String> tmp = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    // The builder and the value list are reused, so both are cleared for each row.
                    sb.setLength(0);
                    tmp.clear();
                    for (String field : mulFields) {
                        String fieldValue = rs.getString(field);
                        tmp.add(fieldValue == null ? "NULL" : "'" + fieldValue.replace("'", "''") + "'");
                    }
                    sb.append("IF NOT EXISTS (SELECT 1 FROM ").append(dt.getAlias()).append("_l")
                            .append(" WHERE ").append("fpkid").append(" = ")
                            .append("'").append(rs.getString("fpkid")).append("'")
                            .append(" ) ")
                            .append("INSERT INTO ").append(dt.getAlias()).append("_l")
                            .append("(")
                            .append("fpkid, fid, flocaleid, ")
                            .append(String.join(", ", mulFields))
                            .append(") ")
                            .append("VALUES(").append("'").append(rs.getString("fpkid")).append("', ")
                            .append("'").append(rs.getString("fid")).append("', ")
                            .append("'").append(rs.getString("flocaleid")).append("', ")
                            .append(String.join(", ", tmp)).append(")").append(";");
                    ret.add(sb.toString());
                }
                return ret;
            });

            List<String> list = map.computeIfAbsent(dt.getAlias() + "_l", s -> new ArrayList<>());
            list.addAll(sqls);
        }
    }

    /**
     * Joins columns and values in the map's insertion order, which keeps them aligned. When the
     * type has an id property whose column was written, the insert is guarded so that an existing
     * row is skipped. Example: {fid: 100, fname: 'a'} on t_x gives "IF NOT EXISTS (SELECT 1 FROM
     * t_x WHERE fid = 100 ) INSERT INTO t_x(fid, fname) VALUES(100, 'a');".
     */
    private static void genMainSql(Map<String, List<String>> map, Map<String, String> sqlParams, IDataEntityType dt) {
        if (!sqlParams.isEmpty()) {
            String fields = String.join(", ", sqlParams.keySet());
            String values = String.join(", ", sqlParams.values());

            StringBuilder builder = new StringBuilder();
            IDataEntityProperty id = dt.getProperties().get(PROP_ID);
            if (id != null) {
                String fid = id.getAlias();
                if (sqlParams.containsKey(fid)) {
                    // The " ) " spacing is what INSERT_SQL_PATTERN expects; parseNewFID's patterns
                    // also match this guard when the id column is written as "FId".
                    builder.append("IF NOT EXISTS (SELECT 1 FROM ").append(dt.getAlias())
                            .append(" WHERE ").append(fid)
                            .append(" = ").append(sqlParams.get(fid))
                            .append(" ) ");
                }
            }

            builder.append("INSERT INTO ").append(dt.getAlias())
                    .append("(").append(fields).append(")")
                    .append(" ").append("VALUES(").append(values).append(")").append(";");

            // One list per table, so writeSql2File writes one file per table.
            List<String> list = map.computeIfAbsent(dt.getAlias(), s -> new ArrayList<>());
            list.add(builder.toString());
        }
    }

    /**
     * Reads the first data item: "file" is a file service path and "withData" must be the string
     * "true" for form rows to be imported. It copies and unzips the file, builds the id map, and
     * then deploys metadata, executes SQL, saves roles, imports workflows, redeploys forms with
     * new model ids and imports stat cards. Finally it applies the requested image, name and
     * description and sets the current user as creator. Once the new app id is known, any failure
     * deletes the app. RestApiException passes through unchanged, while other errors are replaced
     * by a generic "file content may be missing" message.
     */
    public static String importAppFromZip(RestApiSaveParam param) {
        String appId = null;
        File tmp = null;
        try {
            Map<String, Object> map = param.getDataList().get(0);
            String file = (String) map.get("file");
            // The value is cast to String, so a boolean value here fails the import.
            String withData = (String) map.get("withData");

            FileService service = FileServiceFactory.getAttachmentFileService();
            tmp = Files.createTempDirectory("nocode_app_import").toFile();
            tmp.deleteOnExit();
            String path = tmp.getPath();
            String export = path + File.separator + "export.zip";
            // Copies the attachment in 1024-byte chunks until read returns 0 or -1.
            try (InputStream in = service.getInputStream(file); FileOutputStream fos = new FileOutputStream(export)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }

            String unzip = path + File.separator + "unzip";
            IOUtils.unzip(export, unzip);

            JSONObject read = readConfig(unzip);

            String app = unzip + File.separator + "app";
            // The id map must be complete before any content is read, because every reader below
            // passes its text through newIdMap.replaceAll.
            NewIdInfo newIdMap = preImportCheck(read, app);
            appId = newIdMap.getNewId();
            // Returns the rewritten form metadata texts, which reImportFormMeta reuses.
            List<String> forms = importMeta(app + File.separator + "metadata", newIdMap);

            // 关联、规则、自定义页面
            importSql(app + File.separator + "sqls", read, newIdMap);
            // 表单数据
            if ("true".equals(withData)) {
                importSql(app + File.separator + "datas", read, newIdMap);
            }

            // 角色
            importRoles(read, newIdMap);

            // 流程
            Map<String, Long> modelIdMap = importWf(read, newIdMap);

            // Runs after importWf because the form metadata can only get the new model ids once
            // the workflows exist.
            reImportFormMeta(appId, forms, modelIdMap);

            // 导入统计卡片
            importStatCards(read, newIdMap);

            // 设置图标、名称和描述
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
            // containsKey is used, so a key sent with a null value also overwrites the stored
            // field.
            if (map.containsKey("image")) {
                dyn.set("image", map.get("image"));
            }
            if (map.containsKey("name")) {
                dyn.set("name", map.get("name"));
            }
            if (map.containsKey("description")) {
                dyn.set("description", map.get("description"));
            }

            // 当前用户
            dyn.set("creater", RequestContext.get().getCurrUserId());
            dyn.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            return appId;
        } catch (RestApiException e) {
            log.error(e);
            // appId is only set after preImportCheck succeeds, so earlier failures delete nothing.
            if (StringUtils.isNotEmpty(appId)) {
                deleteApp(appId);
            }
            throw e;
        } catch (Exception e) {
            log.error(e);
            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            if (StringUtils.isNotEmpty(appId)) {
                deleteApp(appId);
            }
            throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入", "AppServiceHelper_3", "bos-nocode-service"));
        } finally {
            if (tmp != null) {
                deleteDir(tmp);
            }
        }
    }

    /**
     * Deletes children before their directory; listFiles returns null for plain files, so they are
     * deleted directly. A failed delete is only logged.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        if (!dir.delete()) {
            log.debug("delete temp file failed:" + dir.getPath());
        }
    }

    /**
     * Passes each exported Qing card model through the id map, which rewrites card, form and app
     * ids, before importing it. Nothing happens when the export held no such key.
     */
    private static void importStatCards(JSONObject config, NewIdInfo newIdMap) {
        if (!config.containsKey("qingCardConfigs")) {
            return;
        }
        JSONArray models = config.getJSONArray("qingCardConfigs");
        List<String> qingModels = models.toJavaList(String.class);
        qingModels.replaceAll(newIdMap::replaceAll);

        QING_PROXY_SERVICE.importNoCodeCards(qingModels);

    }


    /**
     * Imports each exported workflow under a new URL-friendly model id after applying the id map,
     * using the changed-app import when the app id changed. It records old id to the model id the
     * service returns. A second pass rewrites, saves and republishes bound processes whose data
     * mentions old model ids. The map is returned so that form metadata can be patched too.
     */
    private static Map<String, Long> importWf(JSONObject config, NewIdInfo newIdMap) {
        if (!config.containsKey(WF_MODELS)) {
            return new HashMap<>();
        }
        JSONObject models = config.getJSONObject(WF_MODELS);
        // 保存新旧模型id映射关系，用于回填到表单代码
        Map<String, Long> idMap = new HashMap<>(models.size());
        for (Map.Entry<String, Object> modelEntry : models.entrySet()) {
            String oldModelId = modelEntry.getKey();
            String newModelId = FormMetaUtil.genIdUrlFriendly();
            String model = (String) modelEntry.getValue();
            model = newIdMap.replaceAll(model);
            // The old id is a Long rendered as a string, so as a regular expression it matches
            // only itself.
            model = model.replaceAll(oldModelId, newModelId);
            Map<String, Object> result;
            // Only the root app mapping decides which import variant is used; changed form ids
            // alone do not.
            if (newIdMap.isDiff()) {
                result = NoCodeWorkflowServiceHelper.importProcessFileContent(model, true);
            } else {
                result = NoCodeWorkflowServiceHelper.importProcessFileContent(model);
            }

            // A result without "success" counts as a failure and aborts the import.
            boolean success = (boolean) result.getOrDefault("success", false);
            if (!success) {
                log.debug("导入流程失败:\n" + JSONObject.toJSONString(result) + "\nmodel:\n" + model);
                throw new RestApiException(ResManager.loadKDString("导入流程失败", "AppServiceHelper_4", "bos-nocode-service"));
            }
            idMap.put(oldModelId, (Long) result.get(MODEL_ID));
        }

        // 如果新旧模型id不一致，则需要替换流程中的流程id
        for (Map.Entry<String, Long> entry : idMap.entrySet()) {
            try {
                Long modelId = entry.getValue();
                // A model whose id did not change needs no rewriting.
                if (entry.getKey().equals(entry.getValue().toString())) {
                    continue;
                }
                ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(modelId);
                // Processes not bound to an entity are not rewritten.
                if (StringUtils.isBlank(process.getEntityNumber())) {
                    continue;
                }
                String data = process.getData();
                boolean needSave = false;

                // Plain replace of every old id, since one process may refer to several other
                // models. Example: data containing 123, with the mapping 123→456, is saved with
                // 456 and then published.
                for (Map.Entry<String, Long> idEntry : idMap.entrySet()) {
                    String oldModelId = idEntry.getKey();
                    if (data.contains(oldModelId)) {
                        data = data.replace(oldModelId, idEntry.getValue().toString());
                        needSave = true;
                    }
                }
                if (needSave){
                    process.setData(data);
                    NoCodeWorkflowServiceHelper.saveProcess(process);
                    NoCodeWorkflowServiceHelper.publishProcess(modelId, Maps.of("ignoreValidateInfo", true));
                }


            } catch (Exception e) {
                log.error(e);
                throw new RestApiException(ResManager.loadKDString("导入流程失败", "AppServiceHelper_4", "bos-nocode-service"));
            }
        }
        return idMap;
    }

    /**
     * Rebuilds each exported role as a RolePerm with no assigned organizations. When the app id
     * changed, each role gets a new id, and old→new is added to the id map. System roles are
     * assigned to the current user only, other roles to nobody. Role ids changed while saving are
     * also added, so the later workflow and card imports rewrite them too.
     */
    @SuppressWarnings("unchecked")
    private static void importRoles(JSONObject config, NewIdInfo newIdMap) {
        JSONArray roles = config.getJSONArray("roles");
        log.debug(roles.toJSONString());
        List<RolePerm> list = new ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            JSONObject r = roles.getJSONObject(i);
            RolePerm role = new RolePerm();
            role.setAssignOrgIds(Collections.emptySet());
            role.setId(r.getString("id"));

            String appId = r.getString("appId");
            if (newIdMap.isDiff()) {
                appId = newIdMap.getNewId();
                String newRoleId = ID.genStringId();
                NewIdInfo newRoleIdInfo = new NewIdInfo();
                newRoleIdInfo.setOldId(role.getId());
                newRoleIdInfo.setNewId(newRoleId);
                newIdMap.getChildIds().add(newRoleIdInfo);
                role.setId(newRoleId);
            }

            role.setAppId(appId);
            role.setSystem(r.getBoolean("system"));
            if (role.isSystem()) {
                role.setAssignUserIds(Collections.singleton(RequestContext.get().getCurrUserId()));
            } else {
                role.setAssignUserIds(Collections.emptySet());
            }
            // An unknown enum name throws here, and importAppFromZip turns that into its generic
            // message.
            role.setAppManageType(AppManageTypeEnum.valueOf(r.getString("appManageType")));
            role.setSortCode(r.getInteger("sortCode"));
            role.setAppUseType(AppUseTypeEnum.valueOf(r.getString("appUseType")));
            role.setName(r.getString("name"));
            JSONObject permMap = r.getJSONObject("entityNumberPermMap");
            role.setEntityNumberPermMap(rebuildPermMap(permMap, newIdMap));
            list.add(role);
        }

        for (RolePerm rolePerm : list) {
            String oldId = rolePerm.getId();
            NoCodePermissionServiceHelper.saveRolePerm(rolePerm);
            // A role whose id differs after saving is recorded as old→new so that later text can
            // be rewritten.
            if (!rolePerm.getId().equalsIgnoreCase(oldId)) {
                NewIdInfo roleIdInfo = new NewIdInfo();
                roleIdInfo.setOldId(oldId);
                roleIdInfo.setNewId(rolePerm.getId());
                newIdMap.getChildIds().add(roleIdInfo);
            }
        }

    }

    /**
     * Remaps each key through the id map. The extra check also catches a key equal to the old app
     * id in different letter case, which the case-sensitive regex replacement leaves unchanged.
     */
    private static Map<String, EntityPerm> rebuildPermMap(JSONObject map, NewIdInfo newIdMap) {
        Map<String, EntityPerm> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String fid = newIdMap.replaceAll(entry.getKey());
            if (fid.equalsIgnoreCase(newIdMap.getOldId())) {
                fid = newIdMap.getNewId();
            }
            JSONObject value = (JSONObject) entry.getValue();
            ret.put(fid, rebuildPerm(value, newIdMap));
        }
        return ret;
    }

    /**
     * Rewrites entity id and number through the id map and rebuilds the permission items and data
     * rule. Both nested objects must be present.
     */
    private static EntityPerm rebuildPerm(JSONObject p, NewIdInfo newIdMap) {
        String entityId = p.getString("entityId");
        entityId = newIdMap.replaceAll(entityId);

        String entityNumber = p.getString("entityNumber");
        entityNumber = newIdMap.replaceAll(entityNumber);

        EntityPerm perm = new EntityPerm(entityId, entityNumber);
        perm.setPermItemMap(rebuildPermItemMap(p.getJSONObject("permItemMap")));
        perm.setDataRule(rebuildDataRule(p.getJSONObject("dataRule")));
        return perm;
    }

    /**
     * The data rule id is kept as exported; only the type name is resolved to its enum.
     */
    private static DataRule rebuildDataRule(JSONObject dataRule) {
        DataRule ret = new DataRule();
        ret.setId(dataRule.getLong("id"));
        ret.setType(DataRuleTypeEnum.valueOf(dataRule.getString("type")));
        ret.setNoCodeRule(dataRule.getString("noCodeRule"));
        return ret;
    }

    /**
     * Item keys are copied unchanged; only the values are rebuilt.
     */
    private static Map<String, PermItem> rebuildPermItemMap(JSONObject permItemMap) {
        Map<String, PermItem> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : permItemMap.entrySet()) {
            String key = entry.getKey();
            JSONObject value = (JSONObject) entry.getValue();
            ret.put(key, rebuildPermItem(value));
        }
        return ret;
    }

    /**
     * Copies the hidden property names into a set, so duplicates collapse.
     */
    private static PermItem rebuildPermItem(JSONObject value) {
        PermItem ret = new PermItem(value.getString("id"));
        JSONArray array = value.getJSONArray("noPermProperties");
        Set<String> hides = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            String hide = array.getString(i);
            hides.add(hide);
        }
        ret.setNoPermProperties(hides);
        return ret;
    }

    /**
     * Starts with old and new app id equal and gives the app a new id only when the exported id
     * already exists. Every exported form id that already exists is mapped to a new id, whether or
     * not the app id changed. Only when the app id changed are Qing card ids mapped to random
     * UUIDs and the ids of rules, associations, card containers and cards read from the SQL files
     * and mapped. An IOException while reading those files is only logged.
     */
    private static NewIdInfo preImportCheck(JSONObject config, String app) {
        NewIdInfo result = new NewIdInfo();
        String appId = config.getString("appId");
        result.setOldId(appId);
        result.setNewId(appId);
        // 1. 检查 appId 是否已经被使用，如果已经使用则需要生成新的 appId
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", appId);
        if (exists) {
            result.setNewId(FormMetaUtil.genIdUrlFriendly());
        }

        // 2. 检查表单 id 是否已经被使用，如果已经使用则需要替换
        JSONArray formIds = config.getJSONArray(FORM_IDS);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < formIds.size(); i++) {
            String id = formIds.getString(i);
            ids.add(id);
        }
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{filter});
            // Forms whose ids are free keep them; only colliding ids get children.
            if (forms.length > 0) {
                Set<String> fids = Arrays.stream(forms).map(dy -> dy.getString("id")).collect(Collectors.toSet());
                for (String fid : fids) {
                    NewIdInfo formIdInfo = new NewIdInfo();
                    formIdInfo.setOldId(fid);
                    formIdInfo.setNewId(FormMetaUtil.genIdUrlFriendly());
                    result.getChildIds().add(formIdInfo);
                }
            }
        }
        if (result.isDiff() && config.containsKey("qingCardConfigs")) {
            JSONArray models = config.getJSONArray("qingCardConfigs");
            List<String> qingModels = models.toJavaList(String.class);
            for (String qingModel : qingModels) {
                // find is called once, so only the first cardId in each config is mapped.
                Matcher matcher = varQingCardIdPattern.matcher(qingModel);
                if (matcher.find()) {
                    String cardId = matcher.group(1);
                    NewIdInfo cardIdInfo = new NewIdInfo();
                    cardIdInfo.setOldId(cardId);
                    cardIdInfo.setNewId(UUID.randomUUID().toString());
                    result.getChildIds().add(cardIdInfo);
                }
            }
        }

        // 3. 应用 id 变更时，规则、关联、卡片画布、卡片需要重新生成 id
        if (result.isDiff()) {
            try {
                // parseNewFID -> association,card contain,card, rule
                parseNewFID(app, result, varRuleIdPattern, "t_nocode_ruleconfig.sql");
                parseNewFID(app, result, varAssoIdPattern, "t_nocode_association.sql");
                parseNewFID(app, result, varCardContainerIdPattern, "t_nocode_cardcontainer.sql");
                parseNewFID(app, result, varCardIdPattern, "t_nocode_card.sql");
            } catch (IOException e) {
                log.error(e);
            }
        }

        return result;
    }

    /**
     * Compiled form of VAR_QINGCARDID_PATTERN, used by preImportCheck.
     */
    public static final Pattern varQingCardIdPattern = Pattern.compile("\"cardId\":\"(.+?)\",");

    /**
     * The lazy group takes everything after "FId = " up to the first ")", including the space
     * genMainSql writes before it; parseNewFID trims it.
     */
    public static final String VAR_RULEID_PATTERN = "IF NOT EXISTS \\(SELECT 1 FROM t_nocode_ruleconfig WHERE FId = (.+?)\\)";

    /**
     * Reads config.json from the given directory and joins its lines without separators, which
     * keeps valid JSON valid, before parsing.
     */
    public static JSONObject readConfig(String app) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(app + File.separator + "config.json"))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return JSONObject.parseObject(builder.toString());
        }
    }

    public static final Pattern varRuleIdPattern = Pattern.compile("IF NOT EXISTS \\(SELECT 1 FROM t_nocode_ruleconfig WHERE FId = (.+?)\\)");
    public static final String VAR_ASSOID_PATTERN = "IF NOT EXISTS \\(SELECT 1 FROM t_nocode_association WHERE FId = (.+?)\\)";
    public static final Pattern varAssoIdPattern = Pattern.compile("IF NOT EXISTS \\(SELECT 1 FROM t_nocode_association WHERE FId = (.+?)\\)");
    public static final String VAR_CARDCONTAINERID_PATTERN = "IF NOT EXISTS \\(SELECT 1 FROM t_nocode_cardcontainer WHERE FId = (.+?)\\)";
    public static final Pattern varCardContainerIdPattern = Pattern.compile("IF NOT EXISTS \\(SELECT 1 FROM t_nocode_cardcontainer WHERE FId = (.+?)\\)");
    public static final String VAR_CARDID_PATTERN = "IF NOT EXISTS \\(SELECT 1 FROM t_nocode_card WHERE FId = (.+?)\\)";
    public static final Pattern varCardIdPattern = Pattern.compile("IF NOT EXISTS \\(SELECT 1 FROM t_nocode_card WHERE FId = (.+?)\\)");

    /**
     * Scans the named SQL file under <app>/sqls for guarded inserts and maps each guard id to a
     * new URL-friendly id. Example: "IF NOT EXISTS (SELECT 1 FROM t_nocode_card WHERE FId = 123 )
     * INSERT ..." captures "123 ", which is trimmed to 123, and adds 123→new. NewIdInfo.replaceAll
     * then rewrites every later occurrence of that text.
     */
    private static void parseNewFID(String app, NewIdInfo idInfo, Pattern fidPattern, String fileNameWithExt) throws IOException {
        String sqlFile = app + File.separator + "sqls" + File.separator + fileNameWithExt;
        File file = new File(FileUtils.cleanString(sqlFile));
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(sqlFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isBlank(line)) {
                        continue;
                    }
                    Matcher matcher = fidPattern.matcher(line);
                    if (matcher.find()) {
                        String fid = matcher.group(1);
                        NewIdInfo newIdInfo = new NewIdInfo();
                        newIdInfo.setOldId(fid.trim());
                        newIdInfo.setNewId(FormMetaUtil.genIdUrlFriendly());
                        idInfo.getChildIds().add(newIdInfo);
                    }
                }
            }
        }
    }

    /**
     * Looks up the config list named after the last path segment and executes each listed table
     * file <path>/<sql>.sql on its route. The first failure is logged and stops the import.
     */
    @SuppressWarnings("unchecked")
    private static void importSql(String path, JSONObject config, NewIdInfo newIdMap) throws IOException {

        String key = path.substring(path.lastIndexOf(File.separator) + 1);
        if (config.containsKey(key)) {
            JSONArray sqls = config.getJSONArray(key);
            for (int i = 0; i < sqls.size(); i++) {
                JSONObject obj = sqls.getJSONObject(i);
                String db = obj.getString("db");
                String sql = obj.getString("sql");
                try {
                    doInsertSql(db, path + File.separator + sql + ".sql", newIdMap);
                } catch (Exception ex) {
                    log.error(ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Builds the allowed statement pattern from the file name, which passes through the id map so
     * it matches the rewritten table names. Lines get "#{uid}" replaced by the current user id and
     * ids remapped, and are gathered until one ends a statement. Each statement, with delimiters
     * removed, must fully match the pattern, or the import stops. Statements run concatenated, in
     * batches of 1001 and then the remainder. Example: "INSERT INTO t_nocode_rule(fid)
     * VALUES(5);#{delimiter}" becomes "INSERT INTO t_nocode_rule(fid) VALUES(5);".
     */
    private static void doInsertSql(String db, String sql, NewIdInfo newIdMap) throws IOException {
        String table = Pattern.quote(newIdMap.replaceAll(new File(sql).getName().replaceFirst("\\.sql$", "")));
        Pattern insertSql = Pattern.compile(String.format(INSERT_SQL_PATTERN, table));
        try (BufferedReader reader = new BufferedReader(new FileReader(sql))) {
            String line;
            List<String> list = new ArrayList<>();
            long uid = RequestContext.get().getCurrUserId();
            String u = String.valueOf(uid);
            StringBuilder sqlLineBuilder = new StringBuilder(128);
            while ((line = reader.readLine()) != null) {
                line = line.replaceAll("#\\{uid\\}", u);
                line = newIdMap.replaceAll(line);
                // Lines of one statement are joined again with the newline that readLine removed.
                sqlLineBuilder.append(sqlLineBuilder.length() == 0 ? "" : "\n").append(line);
                if (isSqlLineEnd(line)) {
                    String statement = sqlLineBuilder.toString().replace(LINE_DELIMITER, "");
                    if (!insertSql.matcher(statement).matches()) {
                        throw new RestApiException(ResManager.loadKDString("应用文件中有不是向其表插入数据的SQL语句，无法导入", "AppServiceHelper_5", "bos-nocode-service"));
                    }
                    list.add(statement);
                    sqlLineBuilder.setLength(0);
                    // The check runs after adding, so a batch runs once 1001 statements are
                    // pending.
                    if (list.size() > 1000) {
                        // 批量执行
                        DBRoute dbKey = DBRoute.of(db);
                        DB.execute(dbKey, String.join("", list));
                        list.clear();
                    }
                }
            }
            if (!list.isEmpty()) {
                DBRoute dbKey = DBRoute.of(db);
                DB.execute(dbKey, String.join("", list));
                list.clear();
            }
        }
    }

    /**
     * A statement ends at the export delimiter, or at ");" for lines without it.
     */
    private static boolean isSqlLineEnd(String line) {
        return line.endsWith(LINE_DELIMITER) || line.endsWith(");");
    }

    /**
     * Reads the metadata files in listing order: app files (".app") get the current app version in
     * both version tags, ".appx" and ".dymx" lines get a fresh PkId, and ".dym" forms are kept as
     * read, all after id mapping. It deploys each app, with menu ids renewed when the app id
     * changed, then deploys every form under the first deployed app id and rebuilds runtime
     * metadata for all of them. At least one app file is required, because an app id is taken from
     * the deployed set.
     */
    @SuppressWarnings("unchecked")
    private static List<String> importMeta(String path, NewIdInfo newIdMap) throws IOException {
        File directory = new File(path);
        List<String> apps = new ArrayList<>();
        List<String> forms = new ArrayList<>();
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    //导出的文件名应用元数据结尾是app元数据配置信息的版本需要给与设置
                    if (file.isFile() && file.getName().endsWith("app")){
                        readContent(file, apps, newIdMap, line -> {
                            // The lazy match replaces only the text between the first opening and
                            // closing tag on the line.
                            line = line.replaceAll("(<AppVersion>).+?(</AppVersion>)", "$1"+ NcAppVersionUtil.getAppVersion() +"$2");
                            line = line.replaceAll("(<Version>).+?(</Version>)", "$1" + NcAppVersionUtil.getAppVersion() + "$2");
                            return line;
                        });
                    }else if (file.getName().endsWith("appx")) {
                        readContent(file, apps, newIdMap, line -> {
                            // generate a new pkid
                            return line.replaceAll("(<PkId>).+?(</PkId>)", "$1" + ID.genStringId() + "$2");
                        });
                    } else if (file.isFile() && file.getName().endsWith("dym")) {
                        readContent(file, forms, newIdMap, null);
                    } else if (file.getName().endsWith("dymx")) {
                        readContent(file, forms, newIdMap, line -> {
                            // generate a new pkid
                            return line.replaceAll("(<PkId>).+?(</PkId>)", "$1" + ID.genStringId() + "$2");
                        });
                    }
                }
            }
        }

        Set<String> appIds = new HashSet<>();
        for (String app : apps) {
            String theApp = app;
            if (newIdMap.isDiff()) {
                theApp = renewMenuId(theApp);
            }
            List<String> appids = AppMetaServiceHelper.deployAppMetadata(theApp, "2HGKCE94QELW");
            appIds.addAll(appids);
        }
        // The set comes from a HashSet, so when several apps were deployed, which one the forms
        // attach to is not fixed.
        String bizAppId = appIds.iterator().next();
        Set<String> formIds = new HashSet<>();
        for (String form : forms) {
            List<String> ids = MetadataDao.deployMetadata(form, null, bizAppId);
            formIds.addAll(ids);
        }
        for (String appid : appIds) {
            MetadataDao.rebuildRuntimeAppMetaById(appid);
        }
        for (String formId : formIds) {
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
        return forms;
    }

    // 重新生成菜单 id
    private static String renewMenuId(String appContext) {
        // Deserializes the deployed app package, ignoring collection primary keys. It gives every
        // menu a new id, also used as its number, and records old→new in a rootless NewIdInfo, so
        // only its children apply. Parent ids are then remapped with that map, and the menus are
        // written back as diff XML.
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(appContext, null);
        MetadataSerializer appMetadataSerializer = new MetadataSerializer("AppModel");
        for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
            AppMetadata appMetadata = (AppMetadata) appMetadataSerializer.deserializeFromXml(designMeta.getDataXml(), null);
            NewIdInfo newMenuIdInfo = new NewIdInfo();
            for (AppMenuElement appMenu : appMetadata.getAppMenus()) {
                NewIdInfo newIdInfo = new NewIdInfo();
                newIdInfo.setOldId(appMenu.getId());
                String newId = FormMetaUtil.genIdUrlFriendly();
                appMenu.setId(newId);
                appMenu.setNumber(newId);
                newIdInfo.setNewId(newId);
                newMenuIdInfo.getChildIds().add(newIdInfo);
            }

            // A second pass is needed because a parent may only get its new id after its child in
            // the first pass.
            for (AppMenuElement appMenu : appMetadata.getAppMenus()) {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(appMenu.getParentId())) {
                    appMenu.setParentId(newMenuIdInfo.replaceAll(appMenu.getParentId()));
                }
            }


            designMeta.setDataXml(appMetadataSerializer.buildDiffXml(appMetadata, null));
        }
        return serializer.serializeToString(deployNew, null);
    }

    /**
     * Replaces old workflow model ids with new ones in each form metadata text and redeploys only
     * the forms that changed, then rebuilds their runtime metadata. Example: a form mentioning
     * model 123 with the mapping 123→456 is redeployed with 456; forms with no model ids are left
     * untouched.
     */
    private static void reImportFormMeta(String appId, List<String> forms, Map<String, Long> modelIdMap) {
        Set<String> formIds = new HashSet<>(forms.size());
        for (String form : forms) {
            boolean needDeploy = false;
            for (Map.Entry<String, Long> idMapEntry : modelIdMap.entrySet()) {
                if (form.contains(idMapEntry.getKey())) {
                    form = form.replace(idMapEntry.getKey(), idMapEntry.getValue().toString());
                    needDeploy = true;
                }
            }
            if (needDeploy) {
                List<String> ids = MetadataDao.deployMetadata(form, null, appId);
                formIds.addAll(ids);
            }
        }
        for (String formId : formIds) {
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
    }

    /**
     * Reads the whole file, applies the id map and then the optional transform to each line, and
     * adds the lines joined by "\n", with no trailing newline, to list as one string.
     */
    private static void readContent(File file, List<String> list, NewIdInfo newIdMap,
                                    Function<String, String> customLine) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                line = newIdMap.replaceAll(line);
                if (customLine != null && line != null) {
                    line = customLine.apply(line);
                }
                builder.append(builder.length() == 0 ? "" : "\n").append(line);
            }
            list.add(builder.toString());
        }
    }

    /**
     * Accepts an entry only with one of the six known extensions and only if its canonical path
     * lies inside the destination directory. Example: "../x.sql" resolves outside and is rejected
     * with an IOException.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        if (!name.endsWith(".sql") && !name.endsWith(".json") && !name.endsWith(".app") && !name.endsWith(".appx")
                && !name.endsWith(".dym") && !name.endsWith(".dymx")) {
            throw new IOException("invalid file:" + name);
        }
        File destFile = new File(destinationDir, name);

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }

        return destFile;
    }

    /**
     * Returns the id of the app's creator, or empty when no app has that id.
     */
    public static Optional<Long> getAppCreator(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "creater");
        if (Objects.nonNull(app)) {
            return Optional.of(app.getDynamicObject("creater").getLong(PROP_ID));
        }
        return Optional.empty();
    }

    /**
     * Tree of old→new id pairs; the root holds the app id, and the children hold form, role, rule,
     * association, card and menu ids. replaceAll applies the root pair only when it differs, then
     * each child in insertion order, recursively. Old ids are treated as regular expressions and
     * replaced wherever they occur, even inside longer text. Example: root A→B and child 1→2 turn
     * "A-1" into "B-2".
     */
    public static class NewIdInfo {

        private String oldId;
        private String newId;
        /**
         * Filled by preImportCheck, parseNewFID, importRoles and renewMenuId; the order in which
         * pairs are added is the order in which they are applied.
         */
        private List<NewIdInfo> childIds = new ArrayList<>(10);

        public String getOldId() {
            return oldId;
        }

        public void setOldId(String oldId) {
            this.oldId = oldId;
        }

        public String getNewId() {
            return newId;
        }

        public void setNewId(String newId) {
            this.newId = newId;
        }

        public List<NewIdInfo> getChildIds() {
            return childIds;
        }

        /**
         * Both ids null means no change, a new id with no old id means a change, and otherwise the
         * ids are compared ignoring case. Example: "abc" and "ABC" count as the same, so no
         * replacement happens.
         */
        public boolean isDiff() {
            if (getOldId() == null && getNewId() == null) {
                return false;
            }
            if (getOldId() == null && getNewId() != null) {
                return true;
            }
            return !getOldId().equalsIgnoreCase(getNewId());
        }

        /**
         * Blank text is returned as is. Children are applied even when the root pair is unchanged,
         * which is how form id collisions and rootless menu maps take effect.
         */
        public String replaceAll(String text) {
            if (StringUtils.isBlank(text)) {
                return text;
            }
            if (isDiff()) {
                text = text.replaceAll(getOldId(), getNewId());
            }
            for (NewIdInfo childId : getChildIds()) {
                text = childId.replaceAll(text);
            }
            return text;
        }
    }
}
