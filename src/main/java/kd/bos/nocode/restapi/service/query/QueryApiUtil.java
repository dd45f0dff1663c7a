package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * List queries whose conditions read fields of entries: a record is listed once when rows of its
 * entries meet them, so the page is cut from the distinct record keys, not from joined rows.
 */
public final class QueryApiUtil {

    private QueryApiUtil() {
    }

    /**
     * The page (page_no, page_size) of the records that meet the request's conditions (its filter,
     * the user's view data rule, the list view schemaId), in its order (by default id descending).
     */
    public static List<DynamicObject> query(RestApiQueryParam param) {
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        List<Object> ids = queryIds(param, formNumber);
        int from = Math.min(ids.size(), Math.max(param.getPage_no() - 1, 0) * param.getPage_size());
        List<Object> page = ids.subList(from, Math.min(ids.size(), from + param.getPage_size()));
        if (page.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(formNumber, String.join(",", ComparatorUtil.getSelect(param.getSelect())),
                new QFilter[]{new QFilter("id", "in", page)});
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(records));
        rows.sort(Comparator.comparingInt(r -> page.indexOf(r.getPkValue())));
        return rows;
    }

    /** The keys of every record that meets the request's conditions, in its order. */
    public static List<Object> queryIds(RestApiQueryParam param, String formNumber) {
        QFilter[] filters = FilterUtil.getQFilters(param, ComparatorUtil.getSelect(param.getSelect())).getValue();
        boolean share = NoCodePermHelper.isShare(null, null, param.getShareId());
        filters = ListSchemaUtils.getListDataFilter(param.getAppNumber(), formNumber,
                param.getRequest().getHttpQueryString().get("schemaId"), filters, share);
        String orderBy = StringUtils.isBlank(param.getOrder_by()) ? "id desc" : param.getOrder_by();
        return QueryServiceHelper.queryPrimaryKeys(formNumber, filters, orderBy, -1);
    }
}
