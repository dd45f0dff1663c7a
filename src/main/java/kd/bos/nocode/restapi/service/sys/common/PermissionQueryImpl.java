package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * GET .../common/permission?appId=: the current user's rights on each form of an app (its no-code forms
 * in the form list): one row {formId, name, view, input, edit, delete, import} per form, each item true
 * when he may use it (NoCodePermHelper: as a manager of the app, or through one of its roles).
 */
public class PermissionQueryImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/permission/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String appId = ListConfigQueryImpl.required(param.getRequest().getHttpQueryString().get("appId"), "appId");
        QFilter forms = new QFilter("bizappid", "=", appId).and(new QFilter("modeltype", "=", "NoCodeModel"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "id,name", new QFilter[]{forms}, "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            String formId = form.getString("id");
            row.put("formId", formId);
            row.put("name", form.getString("name"));
            for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                row.put(item.getId(), NoCodePermHelper.checkFuncPerm(item, formId));
            }
            rows.add(row);
        }
        return ListConfigQueryImpl.answer(rows, rows.size(), start);
    }
}
