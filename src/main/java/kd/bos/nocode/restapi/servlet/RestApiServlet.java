/*
 * Serves the REST API over HTTP. service() checks the method and path, makes the caller the
 * thread's current user, builds a typed param from the path segments, query string and JSON body
 * (toParam), and passes it to dispatch. It then writes the returned RestApiServiceData as JSON,
 * with an HTTP status taken from its status code. RequestContext and RestApiContext are per-thread
 * state set for the request and removed in finally, so a pooled thread does not carry one caller's
 * user into the next request.
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.batch.api.BatchRestApiServiceImpl;
import kd.bos.nocode.restapi.service.delete.DeleteRestApiServiceImpl;
import kd.bos.nocode.restapi.service.query.QueryRestApiServiceImpl;
import kd.bos.nocode.restapi.service.save.service.SaveRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The REST API: /nocode/v2/{appNumber}/{formId}[/{tail}]. The request becomes a typed param (see README)
 * that is handed to the project's services; the answer is the JSON of their RestApiServiceData.
 * The header X-NoCode-User names the seeded user (bos_user number) who calls; without it, the administrator.
 */
public class RestApiServlet extends HttpServlet {
    private static final Log log = LogFactory.getLog(RestApiServlet.class);
    /**
     * The trailing slash means a bare /nocode/v2 does not match and gets a 404.
     */
    private static final String PREFIX = "/nocode/v2/";
    private static final String USER_HEADER = "X-NoCode-User";
    /**
     * The form segment of the common services: toParam reads any POST to it as a save, and
     * dispatch turns its empty answer into success.
     */
    private static final String COMMON = "common";

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Used only to report elapsed time in error answers.
        long start = System.currentTimeMillis();
        String path = req.getRequestURI();
        boolean post = "POST".equals(req.getMethod());
        // Only GET and POST are served; any other method, or a path outside the prefix, gets a
        // JSON 404 rather than a 405.
        if (!path.startsWith(PREFIX) || (!post && !"GET".equals(req.getMethod()))) {
            write(resp, HttpServletResponse.SC_NOT_FOUND, RestApiServiceData.ofFalse("404", "Not Found: " + req.getMethod() + " " + path, null, 0));
            return;
        }
        // split drops trailing empty strings, so /nocode/v2/app1/form1/delete gives [app1, form1,
        // delete] and /nocode/v2/app1/form1/ gives [app1, form1]. /nocode/v2/app1 or
        // /nocode/v2//form1 fails the check below.
        List<String> segments = Arrays.asList(path.substring(PREFIX.length()).split("/"));
        if (segments.size() < 2 || segments.get(0).isEmpty() || segments.get(1).isEmpty()) {
            write(resp, HttpServletResponse.SC_NOT_FOUND, RestApiServiceData.ofFalse("404", "Not Found: " + path, null, 0));
            return;
        }
        try {
            // The user is switched before the body is read, so an unknown X-NoCode-User gets a 401
            // without any parsing.
            if (!becomeUser(req.getHeader(USER_HEADER))) {
                write(resp, HttpServletResponse.SC_UNAUTHORIZED, RestApiServiceData.ofFalse("401", "Unknown user: " + req.getHeader(USER_HEADER), null, 0));
                return;
            }
            RestApiContext.set(req, resp);
            RestApiParam<?> param = toParam(req, segments, post);
            RestApiServiceData<?> data = dispatch(param);
            // exportApp writes the zip itself and returns null; without this check that null would
            // add a 404 body to a response that was already sent.
            if (!resp.isCommitted()) {
                write(resp, data == null ? HttpServletResponse.SC_NOT_FOUND : status(data.getStatusCode()),
                        data == null ? RestApiServiceData.ofFalse("404", "Not Found: " + path, null, 0) : data);
            }
        } catch (RestApiException e) {
            log.warn(e.getMessage());
            write(resp, status(e.getStatusCode()), RestApiServiceData.ofFalse(e.getStatusCode(), e.getMessage(), null, System.currentTimeMillis() - start));
        } catch (KDBizException e) {
            log.warn(e.getMessage());
            write(resp, HttpServletResponse.SC_BAD_REQUEST, RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), null, System.currentTimeMillis() - start));
        } catch (RuntimeException e) {
            // Only unexpected failures are logged as errors; RestApiException and KDBizException
            // are expected client errors and go to warn.
            log.error(e);
            // String.valueOf turns a missing message into the text "null" instead of failing while
            // the error answer is built.
            write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RestApiServiceData.ofFalse(
                    RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), String.valueOf(e.getMessage()), null, System.currentTimeMillis() - start));
        } finally {
            // Cleanup runs on every path inside the try, including the 401 and the error answers.
            RestApiContext.remove();
            RequestContext.remove();
        }
    }

    /** Makes the named seeded user (or the administrator) the current user; false for an unknown user. */
    private static boolean becomeUser(String number) {
        // A missing or empty header means the administrator.
        long userId = RequestContext.ADMIN_USER_ID;
        if (number != null && !number.isEmpty()) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,org", new QFilter[]{new QFilter("number", "=", number)});
            if (user == null) {
                return false;
            }
            userId = user.getLong("id");
        }
        // The user is loaded again by id to read its org; a user with no record gets org 0.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        RequestContext.create(userId, user == null ? 0L : user.getLong("org_id"));
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static RestApiServiceData<?> dispatch(RestApiParam<?> param) throws IOException {
        // Export is checked before the system handlers, so they never see app_export.
        if (APP_EXPORT.equals(param.getFormId()) && param instanceof RestApiQueryParam) {
            return exportApp(param);
        }
        // A key of true means a system service handled the request and its value is the answer.
        Pair<Boolean, RestApiServiceData<Object>> sys = SysServiceHelpHandle.sysCustomHandle((RestApiParam) param);
        if (Boolean.TRUE.equals(sys.getKey())) {
            // a common service that answers nothing (clearing a custom import's cache) has done its work
            return sys.getValue() == null && COMMON.equals(param.getFormId()) ? RestApiServiceData.ofTrue(new RestApiResponse<>(), 0) : sys.getValue();
        }
        // a form's records may be reached under its API alias
        param.setFormId(NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId()));
        // The alias was resolved above, after the system handlers, so they see the form id exactly
        // as requested. A param matched by none of the branches below gets null, which service
        // answers with 404.
        if (param instanceof RestApiSaveParam) {
            return new SaveRestApiServiceImpl().execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiBatchParam) {
            return new BatchRestApiServiceImpl().execute((RestApiBatchParam) param);
        }
        // a list query of a form that exists (a user's form, or a platform entity)
        if (param instanceof RestApiQueryParam && EntityMetadataCache.exists(param.getFormId())) {
            // A query on a form id that has no entity metadata falls through to the last line.
            return new QueryRestApiServiceImpl().execute((RestApiQueryParam) param);
        }
        return param instanceof RestApiDeleteParam ? new DeleteRestApiServiceImpl().execute((RestApiDeleteParam) param) : null;
    }

    @SuppressWarnings("unchecked")
    private static RestApiParam<?> toParam(HttpServletRequest req, List<String> segments, boolean post) throws IOException {
        // The whole body is read as UTF-8 before the request type is chosen, because the body
        // decides between a save and a query.
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = new LinkedHashMap<>();
        if (req.getQueryString() != null) {
            // For a repeated key, putIfAbsent keeps the first value: ?a=1&a=2 gives a=1. A key
            // without '=' maps to "", and URLDecoder reads '+' as a space.
            for (String pair : req.getQueryString().split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // A blank body becomes an empty object, so the data.getString calls below return null
        // instead of failing.
        JSONObject data = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        String full = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        RestApiRequest request = new RestApiRequest(req.getRequestURI(), full, query, data);
        String last = segments.get(segments.size() - 1);
        // A tail counts only as a third segment, so a form whose id is delete or batch is still
        // read as a form.
        boolean hasTail = segments.size() > 2;
        RestApiParam<?> param;
        // Delete and batch need POST; tree and print take either method. A POST whose body has a
        // data list, or any POST to common, is a save; everything else is a query. For example,
        // POST /app1/form1 with {"data":[...]} saves, and POST /app1/form1 with {"page_no":1}
        // queries.
        if (post && hasTail && "delete".equals(last)) {
            param = new RestApiDeleteParam();
        } else if (post && hasTail && "batch".equals(last)) {
            RestApiBatchParam batch = new RestApiBatchParam();
            batch.setOperation(data.getString("operation"));
            batch.setFields((List<Map<String, Object>>) (List<?>) data.getJSONArray("fields"));
            batch.setFilter(data.getString("filter"));
            batch.setQueryFilter(data.getString("queryFilter"));
            batch.setSearch(data.getString("search"));
            batch.setSchemaId(data.getString("schemaId"));
            batch.setOrderBy(data.getString("orderBy"));
            param = batch;
        } else if (hasTail && "tree".equals(last)) {
            param = new RestApiTreeQueryParam();
        } else if (hasTail && "print".equals(last)) {
            param = new RestApiPrintParam();
        } else if (post && (data.get("data") instanceof List || COMMON.equals(segments.get(1)))) {
            // a POST to the common services is a save; without a data list its body is the request data
            RestApiSaveParam save = new RestApiSaveParam();
            // A save to common without a data list keeps no list; its body is reached through the
            // request set below.
            save.setDataList(data.get("data") instanceof List ? (List<Map<String, Object>>) data.get("data") : null);
            param = save;
        } else {
            param = toQueryParam(query, data);
            // a list opened through a share of its form (shareId) skips the form permission check
            String shareId = value(query, data, "shareId");
            // The share is checked against the real entity number, because the alias in the path
            // is resolved only later, in dispatch.
            if (shareId != null && NoCodePermHelper.isShare(segments.get(0), NcEntityTypeUtil.getRealBillEntityNumber(segments.get(1)), shareId)) {
                ((RestApiQueryParam) param).setShareId(shareId);
            }
        }
        param.setRequest(request);
        param.setAppNumber(segments.get(0));
        // The raw path segment is stored here, and dispatch replaces it with the real entity
        // number.
        param.setFormId(segments.get(1));
        return param;
    }

    /** A query: page_no, page_size, order_by and select (comma separated) from the query string or the body. */
    private static RestApiQueryParam toQueryParam(Map<String, String> query, JSONObject data) {
        RestApiQueryParam param = new RestApiQueryParam();
        // Each setting comes from the query string first, and from the body only when the query
        // string lacks it.
        String pageNo = value(query, data, "page_no");
        String pageSize = value(query, data, "page_size");
        String select = value(query, data, "select");
        try {
            if (pageNo != null) {
                param.setPage_no(Integer.parseInt(pageNo));
            }
            if (pageSize != null) {
                param.setPage_size(Integer.parseInt(pageSize));
            }
        } catch (NumberFormatException e) {
            // KDBizException makes service answer 400 with this message.
            throw new KDBizException("page_no and page_size must be whole numbers");
        }
        param.setOrder_by(value(query, data, "order_by"));
        if (select != null && !select.trim().isEmpty()) {
            // Fields are trimmed and de-duplicated in order: select=a, b,a gives {a, b}.
            LinkedHashSet<String> fields = new LinkedHashSet<>();
            for (String field : select.split(",")) {
                fields.add(field.trim());
            }
            param.setSelect(fields);
        }
        // Selected ids come only from the body, and only when it holds a JSON array.
        if (data.get("selectedIds") instanceof List) {
            param.setSelectedIds(data.getJSONArray("selectedIds"));
        }
        return param;
    }

    private static String value(Map<String, String> query, JSONObject data, String key) {
        String value = query.get(key);
        return value != null ? value : data.getString(key);
    }

    /** The HTTP status of an answer's status code; 400 for a code that is none ("-1"). */
    private static int status(String statusCode) {
        try {
            // Examples: "200" gives 200, "700" and "-1" give 400, and non-numeric text gives 400
            // through the catch.
            int status = Integer.parseInt(statusCode);
            return status >= 100 && status < 600 ? status : HttpServletResponse.SC_BAD_REQUEST;
        } catch (NumberFormatException e) {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
    }

    private static void write(HttpServletResponse resp, int status, RestApiServiceData<?> data) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        // DisableCircularReferenceDetect writes an object that appears twice in full, instead of
        // as a fastjson $ref marker that clients would have to resolve.
        resp.getOutputStream().write(JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The form segment that asks for an app export instead of a form's records.
     */
    private static final String APP_EXPORT = "app_export";

    /**
     * GET /nocode/v2/{appId}/app_export[?withData=true]: the app's managers get it as a zip (forms, menus, rules,
     * roles, processes and, with data, the forms' records), written straight to the response; nothing is returned.
     */
    private static RestApiServiceData<?> exportApp(RestApiParam<?> param) throws IOException {
        // The manager check runs before any byte of the zip is written.
        NoCodePermHelper.verifyManage(param.getAppNumber());
        // Only the exact text "true" includes the records; "TRUE" or "1" exports without data.
        AppServiceHelper.exportAppToZip(param.getAppNumber(), "true".equals(param.getRequest().getHttpQueryString().get("withData")));
        return null;
    }
}
