package kd.bos.nocode.restapi.service.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The records of a form's list as a list view (schema) shows them: those the user may see (his
 * view data rule) that meet the request's filters and, when a view is named, the view's filter.
 */
public final class ListSchemaUtils {

    private ListSchemaUtils() {
    }

    /**
     * The filters of the list data: the given ones, the user's view data rule (not for a list opened
     * through a share) and those of the view when one is named.
     *
     * @throws RestApiException when the view does not exist
     */
    public static QFilter[] getListDataFilter(String appNumber, String formId, String schemaId, QFilter[] filters, boolean share) {
        QFilter[] all = share ? filters : NoCodePermHelper.combinePermFilter(appNumber, formId, filters);
        if (StringUtils.isBlank(schemaId)) {
            return all;
        }
        if (!schemaId.trim().matches("\\d+")) {
            throw new RestApiException(ResManager.loadKDString("列表视图%s不存在", "ListSchemaUtils_0", "bos-nocode-service", schemaId));
        }
        return ArrayUtils.addAll(all, ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId.trim())));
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
