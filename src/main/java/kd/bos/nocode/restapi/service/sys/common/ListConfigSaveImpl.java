/*
 * Saves list configurations one body row at a time. Each row must have appid and formid, and the
 * env query parameter picks the owning user id for all rows. The code then loads the
 * bos_nocode_listconfig record for that appid, formid and user, or creates one, and stores the
 * item and filter lists as JSON text. The saved primary keys are collected in body order and
 * turned into the answer by saved.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * POST .../common/list_config?env=design|runtime {data:[{appid, formid, listItemConfig, listFilterConfig}]}:
 * keeps the list configuration of a form (bos_nocode_listconfig), in the designer for every user (only the
 * managers of the form's app), at runtime for the current user. A list left out is not kept, so the form's
 * default applies to it. One item {id, billStatus} per row.
 */
public class ListConfigSaveImpl implements SaveRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/list_config/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // One user id serves the whole body; the value 0 is the case that requires manage right
        // below.
        long userId = ListConfigUtils.getDBUserIdByEnv(param.getRequest().getHttpQueryString().get("env"));
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> data : param.getDataList()) {
            String appId = (String) data.get("appid");
            String formId = (String) data.get("formid");
            // A blank appid or formid stops the whole call, but rows saved earlier in the loop
            // stay saved because each row is saved on its own.
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(formId)) {
                throw new RestApiException(ResManager.loadKDString("appid和formid不能为空", "ListConfigSaveImpl_0", "bos-nocode-service"));
            }
            // User id 0 needs manage right on the app that owns the form, and that app is looked
            // up from formId rather than taken from the given appid.
            if (userId == 0L) {
                NoCodePermHelper.verifyManage(FormMetaUtil.getAppIdByFormId(formId));
            }
            // Only id is loaded. Reusing a found record means that repeated saves for the same
            // appid, formid and user update that record instead of adding another.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ListConfigQueryImpl.ENTITY, "id", ListConfigUtils.getQFilters(appId, formId, userId));
            if (row == null) {
                // The key fields are set only on a new record, since a loaded one already matched
                // them through the filter.
                row = BusinessDataServiceHelper.newDynamicObject(ListConfigQueryImpl.ENTITY);
                row.set("appid", appId);
                row.set("formid", formId);
                row.set("userid", userId);
            }
            // A missing list is written as null. The reader (ListConfigQueryImpl.getConfig) treats
            // null as blank and falls back to the form's list columns.
            row.set("listitemconfig", toJson(data.get(ListConfigQueryImpl.ITEMS)));
            row.set("listfilterconfig", toJson(data.get(ListConfigQueryImpl.FILTERS)));
            // Each row is saved by itself before its key is read for the answer.
            SaveServiceHelper.save(new DynamicObject[]{row});
            ids.add(String.valueOf(row.getPkValue()));
        }
        return saved(ids, start);
    }

    /** A successful save answer of one saved item per id; start is when the call began. */
    static RestApiServiceData<RestApiSaveResult> saved(List<String> ids, long start) {
        // Items follow the order of the ids, each with billStatus true; an empty id list gives an
        // answer with no items.
        List<RestApiSaveItemData> items = new ArrayList<>();
        for (String id : ids) {
            RestApiSaveItemData item = new RestApiSaveItemData();
            item.setId(id);
            item.setBillStatus(true);
            items.add(item);
        }
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(RestApiSaveResult.of(items));
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private static String toJson(Object list) {
        // Only null or a List is accepted, so a JSON object or a string given for listItemConfig
        // is refused and the stored text is a JSON array or null.
        if (list != null && !(list instanceof List)) {
            throw new RestApiException(ResManager.loadKDString("列表配置须为数组", "ListConfigSaveImpl_1", "bos-nocode-service"));
        }
        return list == null ? null : JSON.toJSONString(list);
    }
}
