/*
 * Handles two routes. A plain /user returns a single row for the current user, with a
 * platform-manager flag added. /user/list queries every matching user in one call sorted by
 * number, then slices out the requested page in memory. The total count in the answer is the full
 * match count, not the page length.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * GET .../common/user: the current user {id, number, name, phone, email, avatar, orgid, orgname,
 * platManager}. GET .../common/user/list[?search=&amp;page_no=&amp;page_size=]: the users to pick from
 * {id, number, name, avatar}, by number, those whose name or number contains search, paged (page_no 0: all).
 */
public class UserServiceQueryImpl implements QueryRestApiService {
    /**
     * Both /user and /user/list match here; execute tells them apart by the URL.
     */
    private static final Pattern ROUTE = Pattern.compile("^/user(/list)?/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Checked against the full request URL; anything that does not end in /user/list is
        // treated as the current-user request.
        if (!param.getRequest().getUrl().matches(".*/user/list/?$")) {
            DynamicObject user = UserServiceHelper.getCurrentUser("id,number,name,phone,email,avatar,org.id as orgid,org.name as orgname");
            Map<String, Object> row = toMap(user, "id", "number", "name", "phone", "email", "avatar", "orgid", "orgname");
            row.put("platManager", NoCodePermHelper.checkUserPlatManageInNoCode());
            rows.add(row);
            return ListConfigQueryImpl.answer(rows, 1, start);
        }
        String search = param.getRequest().getHttpQueryString().get("search");
        // With no search, an empty filter array means every user is queried.
        QFilter[] filters = StringUtils.isBlank(search) ? new QFilter[0]
                : new QFilter[]{new QFilter("name", "like", "%" + search + "%").or(new QFilter("number", "like", "%" + search + "%"))};
        int pageNo = param.getPage_no();
        int pageSize = param.getPage_size();
        List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id,number,name,avatar", filters, "number");
        // Page n covers indexes (n-1)*size to n*size-1. For example, page 2 of size 10 over 25
        // users gives rows 10 to 19, and page 3 gives 20 to 24. Page 0 returns all rows.
        for (int i = pageNo == 0 ? 0 : (pageNo - 1) * pageSize; i < users.size() && (pageNo == 0 || i < pageNo * pageSize); i++) {
            rows.add(toMap(users.get(i), "id", "number", "name", "avatar"));
        }
        RestApiServiceData<RestApiQueryResult> answer = ListConfigQueryImpl.answer(rows, users.size(), start);
        // For the example above, page 2 gives 20 >= 25, false; page 3 gives 30 >= 25, true. Page 0
        // is always the last page.
        answer.getResponse().getData().setLastPage(pageNo == 0 || pageNo * pageSize >= users.size());
        return answer;
    }

    private static Map<String, Object> toMap(DynamicObject row, String... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : fields) {
            Object value = row.get(field);
            // Multilingual values are replaced by their locale value, so the JSON carries plain
            // strings.
            map.put(field, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        return map;
    }
}
