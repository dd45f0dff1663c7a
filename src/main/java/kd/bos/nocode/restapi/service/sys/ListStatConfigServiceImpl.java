/*
 * Serves list statistics settings over the REST layer, dispatching query requests to the nested
 * query class and save requests to the nested save class. A query reads the stored statistics
 * config for an app and form from bos_nocode_statconfig, then computes group or aggregate
 * statistics for each configured field under the request filters, an optional schema filter and
 * the permission filter. A save checks the request, loads or creates the config record keyed by
 * app, form and an env-derived user id, merges the new field config into its stored JSON array and
 * saves it. Both paths call checkParam before touching data.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.bo.ListStatConfigBO;
import kd.bos.nocode.restapi.bo.ListStatValidateBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsHandler;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsHandlerRegistry;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.validator.BeanValidator;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 获取列表统计信息
 **/
public class ListStatConfigServiceImpl {
    private static final Log log = LogFactory.getLog(ListStatConfigServiceImpl.class);

    /**
     * Column that holds the statistics config as a JSON array of per-field entries; the query side
     * parses it into maps and the save side into ListStatConfigBO objects.
     */
    private static final String STAT_INFO = "statinfo";
    /**
     * Columns loaded from bos_nocode_statconfig on both paths; the save path reads the old
     * statinfo value from the loaded record, so statinfo must stay in this list.
     */
    private static final String SELECTED_PROPERTIES = "id,appid,formid,userid,statinfo,creator,createdate,modifier,modifydate";
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Picks the implementation from the runtime type of the parameter and creates a new instance
     * for each call; any parameter that is neither a query nor a save parameter ends in a
     * RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiQueryParam) {
            ListStatConfigServiceQueryImpl queryService = new ListStatConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiSaveParam) {
            ListStatConfigServiceSaveImpl saveService = new ListStatConfigServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }

        throw new RestApiException(ResManager.loadKDString("请求不支持", "ListStatConfigServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    /**
     * Guava checkState throws IllegalStateException, not RestApiException, when a value is null,
     * empty or only whitespace, so a bad request fails here before any record is loaded.
     */
    public static void checkParam(String appId, String formId, String env) {
        Preconditions.checkState(StringUtils.isNotBlank(appId), ResManager.loadKDString("appId不能为空", "ListStatConfigServiceImpl_1", "bos-nocode-service", new Object[0]));
        Preconditions.checkState(StringUtils.isNotBlank(formId), ResManager.loadKDString("formId不能为空", "ListStatConfigServiceImpl_2", "bos-nocode-service", new Object[0]));
        Preconditions.checkState(StringUtils.isNotBlank(env), ResManager.loadKDString("env不能为空", "ListStatConfigServiceImpl_3", "bos-nocode-service", new Object[0]));
    }

    /**
     * Returns one row per configured field whose statistics could be computed, each holding
     * fieldName and a details map.
     */
    public static class ListStatConfigServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            long startTime = System.currentTimeMillis();
            // The query path reads appid, formid and env from the HTTP query string under
            // lower-case keys, while the save path reads appid and formid from each data item.
            String appId = param.getRequest().getHttpQueryString().get("appid");
            String formId = param.getRequest().getHttpQueryString().get("formid");
            String env = param.getRequest().getHttpQueryString().get("env");
            checkParam(appId, formId, env);
            // The stored config decides which fields get statistics; the filters built below only
            // limit the records that are counted.
            List<Map<String, Object>> configuredStatInfo = getConfiguredStatInfo(appId, formId, env);
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String filterStr = param.getRequest().getFilter();
            String searchText = httpQueryString.get("search");
            // Builds the base filters from the request filter string and the search text for this
            // form.
            QFilter[] filters = FilterUtil.getQFilters(formId, filterStr, searchText);

            String schemaId = httpQueryString.get("schemaId");
            // 方案下的过滤
            if (StringUtils.isNotEmpty(schemaId)) {
                // The schemaId must be a decimal long, or Long.parseLong throws
                // NumberFormatException; the schema filters are appended after the request
                // filters.
                filters = ArrayUtils.addAll(filters, ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId)));
            }

            List<Map<String, Object>> listStatInfo = getStatInfo(configuredStatInfo, formId, filters);
            result.setRows(listStatInfo);

            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Entry point for callers outside the REST flow: always reads the runtime config (the
         * current user's record, falling back to the design record) and applies no schema filter.
         */
        public List<Map<String, Object>> getStatInfo(String appId, String formId,
                                                     String filterStr,
                                                     String searchText) {
            List<Map<String, Object>> configuredStatInfo = getConfiguredStatInfo(appId, formId, NoCodeEnvironmentEnum.RUNTIME.getCode());
            return getStatInfo(configuredStatInfo, formId, FilterUtil.getQFilters(formId, filterStr, searchText));
        }

        /**
         * 获取字段统计信息  分组信息和聚合统计信息
         */
        private List<Map<String, Object>> getStatInfo(List<Map<String, Object>> listStatConfig, String formId, QFilter[] qFilters) {
            // 增加权限校验
            QFilter[] allFilters = NoCodePermHelper.combinePermFilter(FormMetaUtil.getAppIdByFormId(formId), formId, qFilters);
            // Sized for the worst case, where every configured field yields a row; skipped fields
            // leave the list shorter.
            List<Map<String, Object>> newRows = new ArrayList<>(listStatConfig.size());
            // The entity type is resolved once and reused to look up each configured field's
            // property.
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            for (Map<String, Object> configRow : listStatConfig) {
                // Each config entry is expected to carry rptType, fieldName and panelType string
                // values; a non-string value makes the cast throw ClassCastException.
                String rptType = (String) configRow.get("rptType");
                String fieldName = (String) configRow.get("fieldName");
                String panelType = (String) configRow.get("panelType");
                // An rptType with no matching ReportTypeEnum gives an empty Optional, so the
                // ifPresent block below never runs and the field is left out of the result.
                Optional<ReportTypeEnum> reportTypeEnumOptional = ReportTypeEnum.getByCode(rptType);
                Map<String, Object> fieldStatInfo = new HashMap<>(3);
                fieldStatInfo.put("fieldName", fieldName);

                // 判断panelType是否和配置中的统计信息一致，不一致不统计
                IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, fieldName);
                // The panel type is derived from the field's current property, so a config saved
                // when the field had a different type no longer matches and is skipped.
                StatPanelTypeEnum currentPanelType = FieldStatisticsService.getStatPanelType(property);
                // Case-insensitive comparison of the enum name with the stored panelType string.
                if (!currentPanelType.toString().equalsIgnoreCase(panelType)) {
                    continue;
                }

                /*
                 * details 内容如下：统计项{funcName:统计值}
                 * {
                 *     "fieldName: "billno",
                 *     "details": {
                 *         "group": {
                 *                       DD01:8,
                 *                       12:5,
                 *                       SYS-XSOTBD01-210922-0008:30,
                 *                       SYS-XSOTBD01-210927-0009:1,
                 *                       SYS-XSOTBD01-210927-0010:3
                 *         }
                 *     },
                 *     "rptType": "group"
                 * }
                 * */
                reportTypeEnumOptional.ifPresent(reportTypeEnum -> {
                    Map<String, Object> details = null;
                    // Group statistics use the SPECIAL_GROUP_VALUE handler with the stored
                    // fieldValue, yet the result is read under the GROUP code key, so that handler
                    // is expected to return its counts there.
                    if (ReportTypeEnum.GROUP == reportTypeEnum) {
                        String fieldValue = (String) configRow.get("fieldValue");
                        FieldStatisticsHandler handler = FieldStatisticsHandlerRegistry.getHandler(ReportTypeEnum.SPECIAL_GROUP_VALUE);
                        Map<String, Object> infos = handler.handle(formId, fieldName, allFilters, fieldValue);
                        details = (Map<String, Object>) infos.get(ReportTypeEnum.GROUP.getCode());
                    } else {
                        FieldStatisticsHandler handler = FieldStatisticsHandlerRegistry.getHandler(reportTypeEnum);
                        // A report type with no registered handler leaves details null, so the
                        // field is dropped instead of failing.
                        if (Objects.nonNull(handler)) {
                            Map<String, Object> infos = handler.handle(formId, fieldName, allFilters);
                            details = (Map<String, Object>) infos.get(reportTypeEnum.getCode());
                        }
                    }
                    // rptType is written into the details map itself, next to the statistic
                    // values, and the row is added only when the handler returned details.
                    if (details != null) {
                        details.put("rptType", rptType);
                        fieldStatInfo.put("details", details);
                        newRows.add(fieldStatInfo);
                    }
                });
            }
            return newRows;
        }

        /**
         * 获取配置到表中的统计信息 设计态、运行态都已考虑
         */
        private List<Map<String, Object>> getConfiguredStatInfo(String appId, String formId, String env) {
            // The current user's id selects the runtime record; the design record is the one
            // stored under user id 0.
            long userId = RequestContext.get().getCurrUserId();

            QFilter[] designEnvFilters = ListConfigUtils.getQFilters(appId, formId, 0L);
            QFilter[] runtimeEnvFilters = ListConfigUtils.getQFilters(appId, formId, userId);
            // 优先取当前环境
            DynamicObject dynObj;
            // In the design env only the design record is read; any other env value reads the
            // user's own record first and falls back to the design record, e.g. a user who never
            // saved settings sees the designer's config.
            if (NoCodeEnvironmentEnum.DESIGN.getCode().equalsIgnoreCase(env)) {
                dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, designEnvFilters);
            } else {
                dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, runtimeEnvFilters);
                // 取设计态的
                if (Objects.isNull(dynObj)) {
                    dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, designEnvFilters);
                }
            }
            // With no record in either place the result is an empty list, so getStatInfo returns
            // no rows.
            if (Objects.isNull(dynObj)) {
                return new ArrayList<>(0);
            }
            String statInfoStr = dynObj.getString(STAT_INFO);
            // The stored JSON is parsed into maps and passed with the form id to
            // ListConfigUtils.clearNoExistField before being returned.
            List<Map<String, Object>> maps = SerializationUtils.fromJsonStringToList(statInfoStr, Map.class);
            ListConfigUtils.clearNoExistField(formId, maps);
            return maps;
        }
    }

    /**
     * 保存列表字段统计配置
     */
    private static class ListStatConfigServiceSaveImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            for (Map<String, Object> map : param.getDataList()) {
                String appId = (String) map.get("appid");
                String formId = (String) map.get("formid");
                // env comes from the query string, not the item, so every item in one request is
                // written under the same user id.
                String env = param.getRequest().getHttpQueryString().get("env");
                checkParam(appId, formId, env);
                // The env decides which user id the record is stored under, and therefore whether
                // the design or the user-level config is written.
                long userId = ListConfigUtils.getDBUserIdByEnv(env);
                JSONArray statInfo = (JSONArray) map.get(STAT_INFO);
                // A missing or empty statinfo array is rejected; the value must be a fastjson
                // JSONArray or the cast throws ClassCastException.
                if (CollectionUtils.isEmpty(statInfo)) {
                    throw new RestApiException(ResManager.loadKDString("参数异常，请检查", "ListStatConfigServiceImpl_4", "bos-nocode-service", new Object[0]));
                }

                List<ListStatConfigBO> statRows = statInfo.toJavaList(ListStatConfigBO.class);
                QFilter[] qFilters = ListConfigUtils.getQFilters(appId, formId, userId);
                // Looks up the existing record for this app, form and user id so it is updated in
                // place rather than duplicated.
                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, qFilters);

                // creator and createdate are set only when a record is created; modifier and
                // modifydate below are refreshed on every save.
                if (Objects.isNull(saveObj)) {
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_statconfig");
                    saveObj.set("appid", appId);
                    saveObj.set("formid", formId);
                    saveObj.set("userid", userId);
                    saveObj.set("creator", RequestContext.get().getCurrUserId());
                    saveObj.set("createdate", new Date());
                }
                // The new statinfo is the result of merging the request rows into the previously
                // stored JSON.
                saveObj.set(STAT_INFO, getStatRowStr(statRows, saveObj.getString(STAT_INFO)));
                saveObj.set("modifier", RequestContext.get().getCurrUserId());
                saveObj.set("modifydate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
            }
            // Reached only when every item saved, so the count always equals the number of
            // submitted items.
            result.setSuccessCount(param.getDataList().size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * With no stored config the request rows are serialized as they are, without the
         * single-field rule or bean validation below.
         */
        private String getStatRowStr(List<ListStatConfigBO> statRows, String oldStatInfo) {
            if (StringUtils.isEmpty(oldStatInfo)) {
                return SerializationUtils.toJsonString(statRows);
            }
            Set<String> fieldNameSet = statRows.stream()
                    .map(ListStatConfigBO::getFieldName)
                    .collect(Collectors.toSet());
            // An update must concern exactly one field: rows naming two fields are rejected, while
            // several rows for the same field pass and only the first row is kept.
            if (CollectionUtils.isEmpty(fieldNameSet) || fieldNameSet.size() > 1) {
                throw new RestApiException(ResManager.loadKDString("参数异常，请检查", "ListStatConfigServiceImpl_4", "bos-nocode-service", new Object[0]));
            }

            // Validation runs only on this merge path, after the single-field check.
            checkStatRows(statRows);
            ListStatConfigBO requestConfigBO = statRows.get(0);
            String fieldName = requestConfigBO.getFieldName();
            String rptType = requestConfigBO.getRptType();
            List<ListStatConfigBO> oldStatInfoList = SerializationUtils.fromJsonStringToList(oldStatInfo, ListStatConfigBO.class);
            // Every stored entry for the field is removed, then the request entry is appended
            // unless rptType is none; e.g. stored [a:group, b:sum] with request b:none becomes
            // [a:group], and with request b:count it becomes [a:group, b:count], so an updated
            // field moves to the end.
            oldStatInfoList.removeIf(e -> Objects.equals(fieldName, e.getFieldName()));
            // 前端字段比对，如果选无，删除
            if (!Objects.equals("none", rptType)) {
                oldStatInfoList.add(requestConfigBO);
            }

            return SerializationUtils.toJsonString(oldStatInfoList);
        }

        /**
         * 检查分组聚合合法性
         */
        private void checkStatRows(List<ListStatConfigBO> statRows) {
            // 检查每行是否合法，如不合法进行提示
            Set<ConstraintViolation<ListStatValidateBO>> violations = BeanValidator.validate(new ListStatValidateBO(statRows));
            // All violations are joined into one message, each as property path followed directly
            // by its message with no separator, and thrown as a single RestApiException.
            if (CollectionUtils.isNotEmpty(violations)) {
                StringBuilder sb = new StringBuilder();
                for (ConstraintViolation<ListStatValidateBO> violation : violations) {
                    sb.append(String.format("%s%s", violation.getPropertyPath(), violation.getMessage()));
                }
                throw new RestApiException(sb.toString());
            }
        }
    }
}
