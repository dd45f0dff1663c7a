/*
 * Builds a fallback icon for an app or a form as a single SVG string. When appId is given it wins
 * and the app table is read; otherwise formId is required and the form metadata table is read. The
 * icon's colour depends only on the id, so an app or form keeps the same colour on every call, and
 * its text is the escaped first character of the name.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * GET .../common/svg?appId= | ?formId=: the SVG icon of an app or a form that has no image: a rounded
 * square in a colour picked by its id, with the first character of its name. One row {id, name, svg}.
 */
public class SvgServiceQueryImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/svg/?$");
    /**
     * Six fill colours; the id's hash picks one of them.
     */
    private static final String[] COLORS = {"#2f7cf6", "#15b4a6", "#f59a23", "#e8543e", "#8c5ae8", "#3fae49"};

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        String appId = query.get("appId");
        // If both appId and formId are given, only appId is used.
        String id = appId != null ? appId : ListConfigQueryImpl.required(query.get("formId"), "formId");
        DynamicObject named = BusinessDataServiceHelper.loadSingle(id, appId != null ? "bos_devportal_bizapp" : "bos_formmeta");
        // A missing record and a blank name lead to the same error.
        String name = named == null ? null : named.getString("name");
        if (StringUtils.isBlank(name)) {
            throw new RestApiException(ResManager.loadKDString("应用或表单不存在", "SvgServiceQueryImpl_0", "bos-nocode-service"));
        }
        // Takes a whole code point, so a character outside the BMP stays one character and is not
        // split into half of a surrogate pair. The escapes keep &, < and > from breaking the SVG
        // markup.
        String initial = new String(Character.toChars(name.trim().codePointAt(0)))
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // floorMod keeps the index within 0 to 5 even when hashCode is negative. For example, a
        // hash of -7 gives index 5, "#3fae49".
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                + "<rect width=\"48\" height=\"48\" rx=\"10\" fill=\"" + COLORS[Math.floorMod(id.hashCode(), COLORS.length)] + "\"/>"
                + "<text x=\"24\" y=\"32\" font-size=\"22\" text-anchor=\"middle\" fill=\"#ffffff\">" + initial + "</text></svg>";
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("svg", svg);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        // One row, so the total passed is 1.
        return ListConfigQueryImpl.answer(rows, 1, start);
    }
}
