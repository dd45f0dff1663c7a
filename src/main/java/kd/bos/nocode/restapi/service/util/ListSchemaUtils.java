package kd.bos.nocode.restapi.service.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The records of a form's list as a list view (schema) shows them. No list views are kept yet, so
 * a request without a view sees the list as its own filters choose it, and a request that names a
 * view is refused.
 */
public final class ListSchemaUtils {

    private ListSchemaUtils() {
    }

    /**
     * The filters of the list data: the given ones, and those of the view when one is named.
     *
     * @throws RestApiException when the view does not exist
     */
    public static QFilter[] getListDataFilter(String appNumber, String formId, String schemaId, QFilter[] filters, boolean share) {
        if (StringUtils.isBlank(schemaId)) {
            return filters;
        }
        throw new RestApiException(ResManager.loadKDString("列表视图%s不存在", "ListSchemaUtils_0", "bos-nocode-service", schemaId));
    }

    /** The position (from 0) of each record in the list, in the given order. */
    public static Map<Object, Integer> getId2NumberMap(String appNumber, String formId, String schemaId, String orderBy, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(formId, getListDataFilter(appNumber, formId, schemaId, filters, false), orderBy, -1);
        Map<Object, Integer> id2Number = new HashMap<>(pks.size());
        for (int i = 0; i < pks.size(); i++) {
            id2Number.put(pks.get(i), i);
        }
        return id2Number;
    }
}
