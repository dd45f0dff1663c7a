/*
 * Answers a no-code REST list query by running a fixed chain of handlers and then loading one page
 * of form data with a total count. A system handler, a statistics handler and an entry-filter
 * handler each return a pair, and the first one whose key is TRUE ends the request with its own
 * result. Otherwise the method builds the select set, removes fields the user may not view, builds
 * filters from the request, a list schema and legacy default rows, loads the page and serializes
 * it. Alias handling runs in two directions: aliases in the request become field names before the
 * query, and field names in the rows become aliases again before the reply.
 */
package kd.bos.nocode.restapi.service.query;

import com.alibaba.nacos.common.utils.CollectionUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class QueryRestApiServiceImpl implements QueryRestApiService {

    private static final Log LOG = LogFactory.getLog(QueryRestApiServiceImpl.class);


    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        LOG.debug("lang={}", Lang.get().toString());

        // The system handler runs before alias replacement and the permission check, so a request
        // it handles skips both.
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> sysHandle =
            SysServiceHelpHandle.sysCustomHandle(param);
        if (Boolean.TRUE.equals(sysHandle.getKey())) {
            return sysHandle.getValue();
        }
        if (isReplaceAlias(param)) {
            replaceFilterAndOrderByAndSelectAlias(param);
        }
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        String appId = param.getAppNumber();
        //分享标识,分享时不校验表单权限
        boolean share = NoCodePermHelper.isShare(null, null, param.getShareId());
        if (!share) {
            try {
                NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, appId, formNumber);
            }catch (Exception e) {
                // A permission failure is returned as a failed service result with an error code
                // and message, not thrown to the caller.
                return new RestApiServiceData<>(false, new RestApiResponse(), 0L,
                        RestApiErrorCode.ERROR.getStatusCode(),
                        ResManager.loadKDString("无表单权限", "QueryRestApiServiceImpl_0", "bos-nocode-service"), e);
            }
        }

        // 1、处理分组合计统计列
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> statHandle =
            new FieldStatisticsService().handle(param);
        if (Boolean.TRUE.equals(statHandle.getKey())) {
            return statHandle.getValue();
        }
        // 2、子单据参与条件
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> entryHandle =
            new EntryQueryService().handle(param);
        if (Boolean.TRUE.equals(entryHandle.getKey())) {
            return entryHandle.getValue();
        }
        LOG.debug("nocode QueryRestApiServiceImpl execute begin");
        // 3、数据查询

        if (StringUtils.isBlank(param.getSelect())) {
            List<String> fieldKeys = new ArrayList<>();
            String displayProperty = param.getRequest().getHttpQueryString().get("displayProperty");
            if (StringUtils.isNotBlank(displayProperty)) {
                String[] fields = displayProperty.split(",");
                for (String field : fields) {
                    fieldKeys.add(field);
                }
            }
            Set<String> selectSet = ListConfigUtils.sureSelectSet(formNumber, fieldKeys);
            param.setSelect(selectSet);
        }

        if (!share){
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formNumber);
            // Date-range keys are checked against their base field, so "f1_startdate" or
            // "f1_enddate" is dropped when "f1" is hidden. Any other key is dropped only on an
            // exact match.
            param.getSelect().removeIf(selectField -> {
                if (selectField.endsWith("_startdate")) {
                    return hides.contains(selectField.replace("_startdate", ""));
                } else if (selectField.endsWith("_enddate")) {
                    return hides.contains(selectField.replace("_enddate", ""));
                }
                return hides.contains(selectField);
            });
        }

        // This derived select set is the one used for filter building, loading, appending selected
        // records and serialization from here on.
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getSelect());
        // 兼容老的filter，获取查询的字段
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param, newSelectSet);
        QFilter[] baseFilters = qFilterPair.getValue();
        // 如果有列表配置，则需要加上方案的filters
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        QFilter[] listDataFilters = ListSchemaUtils.getListDataFilter(appId, formNumber, schemaId, baseFilters, share);
        // The schema call may return null slots, so they are removed, and the rest goes into a
        // list so that default filter rows can be appended.
        QFilter[] filters = Arrays.stream(listDataFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
        List<QFilter> qFilters = Arrays.stream(filters).collect(Collectors.toList());

        //兼容老的defaultFilterRows筛选条件
        String defaultFilter = param.getRequest().getHttpQueryString().get("defaultFilterRows");
        if (StringUtils.isNotBlank(defaultFilter)) {
            // Legacy defaultFilterRows arrives as a JSON list of row maps, which the no-code
            // filter service turns into QFilters added to the same list.
            List<Map<String, Object>> defaultFilterRows = SerializationUtils.fromJsonString(defaultFilter, List.class);
            NoCodeFilterService noCodeFilterService =
                (NoCodeFilterService)ServiceFactory.getService("NoCodeFilterService");
            QFilter[] defaultQFilters = noCodeFilterService.getQFilters(formNumber, defaultFilterRows);
            qFilters.addAll(Arrays.stream(defaultQFilters).collect(Collectors.toList()));
        }
        RestApiQueryResult result = new RestApiQueryResult();
        long startTime = System.currentTimeMillis();

        boolean filterHasEntry = qFilterPair.getKey();

        String orderBy = param.getOrder_by();
        // With no order given, rows come newest id first. The clause then goes through the
        // organisation rewrite.
        if(StringUtils.isEmpty(orderBy)) {
            orderBy = "id desc";
        }
        orderBy =  handleParentOrg(formNumber, orderBy);

        DynamicObject[] dynamicObjects;
        // Entry-field filters go through QueryApiUtil with the whole param. Otherwise the form is
        // loaded directly with the select, filters, order and paging.
        if (filterHasEntry) {
            dynamicObjects = QueryApiUtil.query(param).toArray(new DynamicObject[0]);
        } else {
            LOG.info("过滤器filter={}", Arrays.toString(listDataFilters));
            String selectFields = String.join(",", newSelectSet);
            dynamicObjects =
                BusinessDataServiceHelper.load(formNumber, selectFields, qFilters.toArray(new QFilter[0]), orderBy,
                    param.getPage_no() - 1, param.getPage_size());
        }

        // Explicitly selected ids are loaded separately and placed before the page rows.
        if (!param.getSelectedIds().isEmpty()) {
            dynamicObjects = appendSelectedObjs(dynamicObjects, formNumber, newSelectSet, param);
        }

        long endTime = System.currentTimeMillis();
        LOG.debug("nocode QueryRestApiServiceImpl execute query data:" + (endTime - startTime));
        List<Map<String, Object>> rows;
        // Either the rows are serialized against a sub entity type limited to the select set, or
        // PropertyHandleUtil converts each selected column, with "$" passed as the root.
        if (param.isDyObjResult()) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType(formNumber, newSelectSet));
        } else {
            // 根据selectset  特殊值转换 特殊字段转换
            rows = PropertyHandleUtil.toMapListRootByColumn(formNumber,"$",dynamicObjects,newSelectSet);
        }
        long endTime2 = System.currentTimeMillis();
        LOG.debug("nocode QueryRestApiServiceImpl execute serializeToMap:" + (endTime2 - endTime));

        // A null row list becomes empty, and alias mapping back is applied only to real rows.
        if (rows == null) {
            rows = Collections.emptyList();
        } else if (isReplaceAlias(param)) {
            rows = OpenApiAliasHelper.replaceField2Alias(formNumber, rows);
        }
        result.setRows(rows);

        try {
            // 4、设置返回信息
            int totalCount;
            // The count uses the same qFilters as the direct load, over "id" only, and
            // try-with-resources closes the DataSet.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formNumber, "id", qFilters.toArray(new QFilter[0]), null)) {
                totalCount = dataSet.count("id", true);
            }
            result.setTotalCount(totalCount);
            // The last page is reached when the page came back short or the pages so far cover the
            // total. For example, page_no 2 with page_size 20 and totalCount 40 gives 40 >= 40, so
            // it is last.
            result.setLastPage(result.getRows().size() < param.getPage_size()
                    || param.getPage_no() * param.getPage_size() >= totalCount);
        } catch (Exception e) {
            // If counting fails, totalCount stays unset and only a short page marks the last page,
            // so the query still succeeds.
            result.setLastPage(result.getRows().size() < param.getPage_size());
            LOG.debug("查询总数报错", new RestApiException(e));
        }
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        long endTime3 = System.currentTimeMillis();
        LOG.debug("nocode QueryRestApiServiceImpl execute setTotalCount:" + (endTime3 - endTime2));
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        LOG.debug("nocode QueryRestApiServiceImpl execute end");
        // The reported timing runs from the start of loading to the end of loading, before
        // serialization and counting.
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * In filter and order an alias is replaced where it stands as a whole field name, not inside a
     * longer name or a quoted value. Select keys are mapped exactly, and keys with no alias stay as
     * they are.
     */
    private void replaceFilterAndOrderByAndSelectAlias(RestApiQueryParam param) {
        String filter = param.getRequest().getFilter();
        String orderBy = param.getOrder_by();
        Set<String> select = param.getSelect();
        Map<String, String> alias2FieldSource = OpenApiAliasHelper.getAlias2FieldSource(param.getFormNumber());
        for (Map.Entry<String, String> entry : alias2FieldSource.entrySet()) {
            String alias = entry.getKey();
            String source = entry.getValue();
            // Quoted strings are matched as whole alternatives and written back unchanged, so an
            // alias inside quotes is never touched. A bare alias next to a letter, digit,
            // underscore, dot, $ or CJK character does not match. With alias "amt" and source
            // "f_amt", "amt > 5 and amtx = 'amt'" becomes "f_amt > 5 and amtx = 'amt'".
            Pattern name = Pattern.compile("'[^']*'|\"[^\"]*\"|(?<![\\w.$\\u4E00-\\u9FA5])" + Pattern.quote(alias) + "(?![\\w.$\\u4E00-\\u9FA5])");
            if (StringUtils.isNotBlank(filter)) {
                // quoteReplacement keeps any $ or backslash in the source from being read as a
                // group reference. Each alias is applied in turn to the result of the one before.
                filter = name.matcher(filter).replaceAll(m -> Matcher.quoteReplacement(m.group().equals(alias) ? source : m.group()));
            }
            if (StringUtils.isNotBlank(orderBy)) {
                orderBy = name.matcher(orderBy).replaceAll(m -> Matcher.quoteReplacement(m.group().equals(alias) ? source : m.group()));
            }
        }
        param.getRequest().setFilter(filter);
        param.setOrder_by(orderBy);
        // An empty or null select is left as it is, so the blank-select default further on can
        // still apply.
        if (CollectionUtils.isNotEmpty(select)) {
            select = select.stream().map(k -> alias2FieldSource.getOrDefault(k, k)).collect(Collectors.toSet());
            param.setSelect(select);
        }
    }

    /**
     * 是否将字段替换成别名
     *
     * @param param 参数
     * @return 是否替换别名
     */
    private boolean isReplaceAlias(RestApiQueryParam param) {
        // Only the exact lowercase query value "true" turns aliasing on, and both the request
        // rewrite and the row rewrite depend on it.
        return "true".equals(param.getRequest().getHttpQueryString().get("alias"));
    }

    /**
     * For the two named forms, every occurrence of "parent" in the order clause becomes the
     * viewparent name path, so "parent asc" becomes "structure.viewparent.name asc".
     */
    private String handleParentOrg(String formNumber, String orderBy) {
        if (formNumber.equals("bos_adminorg") || formNumber.equals("PKJP6FA0=V1")) {
            return orderBy.replace("parent", "structure.viewparent.name");
        }
        return orderBy;
    }

    /**
     * Selected records are looked up by primary key with no paging or ordering, and the list is
     * sized to hold both arrays.
     */
    private DynamicObject[] appendSelectedObjs(DynamicObject[] dynamicObjects, String formNumber, Set<String> newSelectSet, RestApiQueryParam param) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
        String pkName = "id";
        // When the entity type has no primary key, the key name falls back to "id".
        if (entityType.getPrimaryKey() != null) {
            pkName = entityType.getPrimaryKey().getName();
        }
        Object[] selectedPks = new Object[param.getSelectedIds().size()];
        for (int i = 0; i < param.getSelectedIds().size(); i++) {
            // Each selected id is converted to the primary key's value type, so that the "in"
            // filter compares values of the same type.
            selectedPks[i] = NcEntityTypeUtil.convertPKValueType(entityType, param.getSelectedIds().get(i));
        }
        QFilter idsQFilter = new QFilter(pkName, "in", selectedPks);

        DynamicObject[] objs = BusinessDataServiceHelper.load(formNumber, String.join(",", newSelectSet), new QFilter[]{idsQFilter});
        List<DynamicObject> listDyn = new ArrayList<>(dynamicObjects.length + objs.length);

        listDyn.addAll(Arrays.asList(objs));
        listDyn.addAll(Arrays.asList(dynamicObjects));
        return listDyn.toArray(new DynamicObject[listDyn.size()]);

    }

    //收集所有行政组织的上级组织名称并赋值到parent字段
    private void addParentField(List<Map<String, Object>> rows) {
        rows.forEach(this::addParentField);
    }

    //收集上一级组织
    private void addParentField(Map<String, Object> row) {
        Long id = Long.parseLong(String.valueOf(row.get("id")));
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("01", Collections.singletonList(id));
        Long parentId = directSuperiorOrg.get(id);
        Map<String, Object> parent = new HashMap<>(2);
        if (Objects.isNull(parentId) || parentId == 0L) {
            parent.put("id", parentId);
            parent.put("name", "");
        } else {
            Map<String, Object> parentProperties = OrgUnitServiceHelper.getOrgProperty(parentId, Lists.newArrayList("name"));
            String name = "";
            if (MapUtils.isEmpty(parentProperties)) {
                name = "";
            } else {
                name = ((ILocaleString) parentProperties.get("name")).getLocaleValue();
            }
            parent.put("id", parentId);
            parent.put("name", name);
        }
        row.put("parent", parent.get("name"));
    }

}
