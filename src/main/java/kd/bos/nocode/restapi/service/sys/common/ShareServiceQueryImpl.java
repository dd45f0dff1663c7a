/*
 * Reads a share record by the id taken from the request URL and returns it as one row. In that
 * row, the creator's id is replaced by the user information UserServiceHelper gives for it. The
 * entity name comes from ShareServiceSaveImpl.ENTITY, so the reader and the writer use the same
 * record type.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * GET .../common/share/{shareId}: the share ShareServiceSaveImpl made, for whoever opens it:
 * {id, appId, formId, schemaId, creator: {id, number, name}, createdate}; the list is then read with
 * GET /nocode/v2/{app}/{formId}?shareId={shareId}[&amp;schemaId=...].
 */
public class ShareServiceQueryImpl implements QueryRestApiService {
    /**
     * \w+ admits only letters, digits and underscore, so an id with any other character does not
     * match the route.
     */
    private static final Pattern ROUTE = Pattern.compile("^/share/(\\w+)/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String url = param.getRequest().getUrl();
        // Matching from the last "/share/" drops whatever prefix the URL has:
        // ".../common/share/123" is matched as "/share/123", and group 1 is "123".
        Matcher matcher = ROUTE.matcher(url.substring(url.lastIndexOf("/share/")));
        // A failed match and an unknown id end in the same not-found error.
        DynamicObject share = matcher.find() ? BusinessDataServiceHelper.loadSingle(matcher.group(1), ShareServiceSaveImpl.ENTITY) : null;
        if (share == null) {
            throw new RestApiException(ResManager.loadKDString("分享不存在", "ShareServiceQueryImpl_0", "bos-nocode-service"));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", share.getPkValue());
        row.put("appId", share.getString("appid"));
        row.put("formId", share.getString("formid"));
        row.put("schemaId", share.getString("schemaid"));
        // The stored creator is a user id; the row carries the user info looked up for it instead
        // of the id.
        row.put("creator", UserServiceHelper.getUserInfoByID(share.getLong("creator")));
        row.put("createdate", share.get("createdate"));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return ListConfigQueryImpl.answer(rows, 1, start);
    }
}
