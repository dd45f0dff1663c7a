/*
 * Persists one page-size row per app, form and user. save updates the row found by those three
 * keys, or creates a new one when there is none. find reads the pagesize field through a shared
 * per-user loader and returns null when no row comes back.
 */
package kd.bos.nocode.restapi.service.sys.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps list page sizes in the store (bos_nocode_listpage: appid, formid, userid, pagesize).
 */
public class ListPageRepositoryImpl implements ListPageRepository {
    private static final String ENTITY = "bos_nocode_listpage";

    @Override
    public void save(String appId, String formId, long userId, int pageSize) {
        // Only positive sizes are stored; 0 and negatives fail before the store is touched.
        if (pageSize <= 0) {
            throw new RestApiException(ResManager.loadKDString("每页条数必须大于0", "ListPageRepositoryImpl_0", "bos-nocode-service"));
        }
        // The lookup filter is built by ListConfigUtils from the app, form and user keys, so the
        // update hits the same row that would be created otherwise.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,pagesize", ListConfigUtils.getQFilters(appId, formId, userId));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("appid", appId);
            row.set("formid", formId);
            row.set("userid", userId);
        }
        row.set("pagesize", pageSize);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Override
    public Integer find(String appId, String formId, long userId) {
        DynamicObject row = ListConfigUtils.loadForUser(ENTITY, "pagesize", appId, formId, userId);
        // Returns null only when no row is found; a row that exists returns its stored size.
        return row == null ? null : row.getInt("pagesize");
    }
}
