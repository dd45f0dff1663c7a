/*
 * Answers an entry query in three steps. QueryApiUtil.queryIds gives every matching record key in
 * list order. One load then fetches those records with only their id and the entry. Finally the
 * entry rows are flattened record by record, and the whole list is paged in memory, so paging
 * applies to entry rows rather than records.
 */
package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The rows of one entry (sub-table) of a form: a query whose {@code entryKey} names an entry
 * lists that entry's rows of the records the request's conditions keep (in the list's order),
 * each row {@code {id, parentId (the record), field...}} without the fields the user may not see,
 * paged by page_no / page_size. Other queries are not answered here.
 */
public class EntryQueryService {
    /**
     * Query-string parameter that routes a query here; when it is absent or empty the query is
     * handed back unanswered.
     */
    private static final String ENTRY_KEY = "entryKey";

    public Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param) {
        String entryKey = param.getRequest().getHttpQueryString().get(ENTRY_KEY);
        if (entryKey == null || entryKey.isEmpty()) {
            // FALSE with no data tells the caller to answer the query some other way.
            return new Pair<>(Boolean.FALSE, null);
        }
        long start = System.currentTimeMillis();
        // The real bill number is used throughout: for the type, hidden fields, ids and the load.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formNumber);
        IDataEntityProperty entry = type.getProperties().get(entryKey);
        // An unknown key yields null, which also fails instanceof, so it gets the same error as a
        // key naming a non-entry field.
        if (!(entry instanceof EntryProp)) {
            throw new RestApiException(ResManager.loadKDString("表单没有子表%s", "EntryQueryService_0", "bos-nocode-service", entryKey));
        }
        // The entry's item type supplies the columns of every row.
        EntityType entryType = (EntityType) ((DynamicCollectionProperty) entry).getItemType();
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formNumber);
        // Every matching key, not one page, because the page is cut from the entry rows further
        // down.
        List<Object> ids = QueryApiUtil.queryIds(param, formNumber);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!ids.isEmpty()) {
            Map<Object, DynamicObject> records = new LinkedHashMap<>();
            // Keyed by primary key so the rows can follow the order of ids rather than the order
            // load returns.
            for (DynamicObject record : BusinessDataServiceHelper.load(formNumber, "id," + entryKey, new QFilter[]{new QFilter("id", "in", ids)})) {
                records.put(record.getPkValue(), record);
            }
            for (Object id : ids) {
                // Rows come record by record in the ids' order, and within a record in the entry's
                // own order.
                for (DynamicObject item : records.get(id).getDynamicObjectCollection(entryKey)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", item.getPkValue());
                    row.put("parentId", id);
                    for (IDataEntityProperty p : entryType.getProperties()) {
                        // The item's primary key is skipped because it is already output as id;
                        // fields hidden from the user are left out.
                        if (p != entryType.getPrimaryKey() && !hides.contains(p.getName())) {
                            // Each value is formatted by the property handle chosen for that
                            // property.
                            row.put(p.getName(), PropertyHandleFactory.getPropertyHandle("$", p).formatValue(item));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        // A page_no below 1 counts as 1, and from is clamped to the row count. For example, with
        // 23 rows, page 3 and size 10, from is 20 and rows 20 to 22 are returned.
        int from = Math.min(rows.size(), Math.max(param.getPage_no() - 1, 0) * param.getPage_size());
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + param.getPage_size()))));
        // The total counts entry rows, not records.
        result.setTotalCount(rows.size());
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        // In the example above, 20 + 10 ≥ 23, so page 3 is the last.
        result.setLastPage(from + param.getPage_size() >= rows.size());
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return new Pair<>(Boolean.TRUE, RestApiServiceData.ofTrue(response, start, System.currentTimeMillis()));
    }
}
