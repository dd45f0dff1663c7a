/*
 * Serves read requests under /template/ by matching the request URL against one pattern and
 * dispatching on the action it captures. trades_domains lists every domain and trade record.
 * comment pages through a template's comments, with each author's name and avatar. view bumps a
 * template's view counter and returns it with the app's forms, roles, flows and average score.
 * enableTemplate passes a true/false flag to TemplateEnabledUtil. The numeric segment in group 3
 * is the template id for comment and view, and the on/off status for enableTemplate. Each handler
 * times itself and wraps its result through RestApiServiceData.ofTrue.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.TemplateEnabledUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessTemplate;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 设计器-模板相关配置
 */
public class TemplateInfoServiceQueryImpl implements QueryRestApiService {

    /**
     * Group 1 picks the action, optional group 2 holds "/<digits>" and group 3 the digits alone,
     * so "/template/comment/42" yields action "comment" and id "42", while
     * "/template/trades_domains" leaves group 3 null.
     */
    private final static String REGEX = "/template/(trades_domains|comment|view|enableTemplate)(/(\\d+))?";

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    private final static String BOS_NOCODE_TPL_COMMENT = "bos_nocode_tpl_comment";

    private final static Log log= LogFactory.getLog(TemplateInfoServiceQueryImpl.class);

    @Override
    public boolean match(String path) {

        // find() rather than matches(), so the pattern may appear anywhere in the path, for
        // example after a prefix.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiQueryParam param) {

        String url = param.getRequest().getFullRequestUrl();

        // The URL is matched again here because execute receives only the parameters, not the path
        // that match() accepted.
        Matcher matcher = PATTERN.matcher(url);
        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }
        assert action != null;
        switch (action) {
            case "trades_domains":
                return getExtraData();
            case "comment":
                String id = matcher.group(3);
                // Long.parseLong throws NumberFormatException when group 3 is null, so a comment
                // or view request needs the numeric segment.
                return getComment(Long.parseLong(id), param);
            case "view":
                String viewId = matcher.group(3);
                return getView(Long.parseLong(viewId), param);

            case "enableTemplate":
                String status = matcher.group(3);
                // Only status "1" enables; "/template/enableTemplate/0" or a URL with no status
                // segment both pass "false".
                String enableTemplate = "1".equals(status)? "true":"false";
                return enableTemplate(enableTemplate);
            default:
                throw new RestApiException("unknown request");
        }
    }

    /**
     * Stores the flag and answers with an empty query result carrying only timing.
     */
    private RestApiServiceData enableTemplate(String enableTemplate) {
        long start = System.currentTimeMillis();

        TemplateEnabledUtil.setEnableTemplate(enableTemplate);

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        long end = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(response, start, end);
    }

    private RestApiServiceData getView(long id, RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
        if (template == null) {
            throw new RestApiException("unknown template");
        }
        boolean canViewAdd = true;
        // The counter is bumped unless the query string has view set to exactly "false"; a missing
        // parameter or any other value counts as a view.
        if (param.getRequest().getHttpQueryString().containsKey("view")) {
            if ("false".equals(param.getRequest().getHttpQueryString().get("view"))) {
                canViewAdd = false;
            }
        }
        if (canViewAdd) {
            try {
                // The increment is done in SQL on the table itself, so concurrent views each add
                // one; a failure is only logged at debug level and the response still goes out.
                String sql = "update t_nocode_template_config set fview = fview + 1 where fid = ?";
                DB.execute(DBRoute.of("sys"), sql, new Object[]{id});
            } catch (Exception e) {
                log.debug("模板查次数增加失败:"+e.getMessage());
            }
        }
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        QFilter filter = new QFilter("templateid", "=", id);
        double score = 0d;
        // Comments are filtered to this one template, so grouping by templateid gives at most one
        // row holding the average score; with no comments score stays 0.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("tpl_comment", BOS_NOCODE_TPL_COMMENT, "score,templateid", new QFilter[]{filter}, "createdate desc")) {
            try (DataSet finish = dataSet.groupBy(new String[]{"templateid"}).avg("score").finish()) {
                if (!finish.isEmpty()) {
                    Iterator<Row> iterator = finish.iterator();
                    Row next = iterator.next();
                    score = next.getDouble("score");
                }
            }
        }
        HashMap<String, Object> row = new HashMap<>();
        String appid = template.getString("appid");
        row.put("forms", getForms(appid));
        row.put("roles", getRoles(appid));
        row.put("flows", getFlows(appid));
        // Rounds to two decimals: 3.456 becomes 345.6, rounds to 346, then 3.46.
        row.put("avg", (double) Math.round(score * 100) / 100);
        // The reported count is taken from the record loaded before the update, plus one when
        // incremented, rather than read back after the SQL.
        if(canViewAdd) {
            row.put("view", template.getInt("view") + 1);
        }else{
            row.put("view", template.getInt("view") );
        }
        result.setRow(row);
        result.setTotalCount(1);
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, end);
    }

    private List<String> getFlows(String appid) {
        // Returns the localized names of the app's process templates, in the order the helper
        // gives them.
        List<ProcessTemplate> templates = NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);
        return templates.stream().map(t -> t.getName().getLocaleValue()).collect(Collectors.toList());
    }

    private List<String> getRoles(String appid) {
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        // Roles are sorted by ascending sort code, then mapped to display names through
        // NoCodePermHelper.
        return roles.stream().sorted(Comparator.comparingInt(Role::getSortCode)).map(r -> NoCodePermHelper.getRoleName(r.getName())).collect(Collectors.toList());
    }

    private RestApiServiceData getComment(long id, RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
        if (template == null) {
            throw new RestApiException("unknown template");
        }
        RestApiQueryResult result = new RestApiQueryResult();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        QFilter filter = new QFilter("templateid", "=", id);
        String select = "uid,score,comment,createdate";
        DynamicObject[] comments;
        int pageIndex = param.getPage_no();
        // page_no 0 loads every comment unpaged, newest first. Otherwise the one-based page number
        // is shifted down by one before it goes to the loader, so page 1 is the first page.
        if (pageIndex == 0) {
            comments = BusinessDataServiceHelper.load(BOS_NOCODE_TPL_COMMENT, select, new QFilter[]{filter}, "createdate desc");
        } else {
            comments = BusinessDataServiceHelper.load(BOS_NOCODE_TPL_COMMENT, select, new QFilter[]{filter}, "createdate desc", pageIndex-1, param.getPage_size());
        }
        String imgURL;
        for (DynamicObject comment : comments) {
            HashMap<String, Object> row = new HashMap<>();

            rows.add(row);
            // Copies the four selected fields; the "uid" entry is replaced below by a map holding
            // only name and avatar.
            for (String key : select.split(",")) {
                row.put(key, comment.get(key));
            }
            DynamicObject user = comment.getDynamicObject("uid");
            String name = user.getString("name");
            long userId = user.getLong("id");
            // Avatar paths are looked up one user at a time, once per comment.
            Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), false);
            String avatar;
            imgURL = userAvatarPathMap.get(userId);
            // A user with no stored avatar path gets the fixed default person image.
            if (StringUtils.isEmpty(imgURL)) {
                avatar = "/images/pc/emotion/default_person_82_82.png";
            } else {
                avatar = getFullImageUrl(imgURL);
            }
            HashMap<String, Object> uid = new HashMap<>();
            uid.put("name", name);
            uid.put("avatar", avatar);
            row.put("uid", uid);
        }

        // The total comes from a separate count over all of the template's comments, so it does
        // not depend on paging.
        int count = ORM.create().count("tpl_comment_count",BOS_NOCODE_TPL_COMMENT,new QFilter[]{filter});
        result.setRows(rows);
        result.setTotalCount(count);
        // The last page is flagged when this page came back short, or when page_no × page_size
        // reaches the total; for example, page 3 of size 10 with 25 comments gives 30 ≥ 25, so it
        // is true.
        result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no()*param.getPage_size()>=count);
        result.setPageSize(param.getPage_size());
        result.setPageNo(param.getPage_no());
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, end);
    }

    /**
     * 获取应用菜单中的表单（图标与名称），排除应用首页
     */
    private List<Map<String, Object>> getForms(String appid) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
        // Keeps menus whose form number is not bas_appstarted (case-insensitive) and that have a
        // form id, and maps each to its icon and name.
        return appMetadata.getAppMenus().stream().filter(menu -> !"bas_appstarted".equalsIgnoreCase(menu.getFormNumber())).filter(menu -> StringUtils.isNotEmpty(menu.getFormId())).map(menu -> {
            Map<String, Object> map = new HashMap<>();
            Object icon = getParameterImage(menu);
            map.put("icon", icon == null ? "" : icon);
            map.put("name", menu.getName().toString());
            return map;
        }).collect(Collectors.toList());
    }

    private Object getParameterImage(AppMenuElement menu) {
        String parameter = menu.getParameter();
        // The menu parameter is parsed as a JSON object, and its "image" entry becomes the icon;
        // an absent entry gives an empty string.
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameter, Map.class);
        Object image = paramMap.get("image");
        return Objects.isNull(image) ? "" : image;
    }

    /**
     * 获取头像完整路径
     *
     * @param avatarPath 头像路径
     * @return 头像路径
     */
    private String getFullImageUrl(String avatarPath) {
        // URLs starting with http in any case, and the five listed built-in administrator images,
        // are returned unchanged; every other path goes through UrlService.getCheckAuthImageUrl.
        if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")
            && !"/icons/pc/other/superAdministrators_38_38.png".equals(avatarPath)
            && !"/private/universe_ad.png".equals(avatarPath)
            && !"/private/super_ad.png".equals(avatarPath)
            && !"/private/audit_ad.png".equals(avatarPath)
            && !"/private/safe_ad.png".equals(avatarPath)) {
            avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
        }

        return avatarPath;
    }

    @NotNull
    private static RestApiServiceData<RestApiQueryResult> getExtraData() {

        long start = System.currentTimeMillis();
        // Loads all domain and trade records with no filter and returns them as two rows, first
        // {domains: list} then {trades: list}, so the total count is fixed at 2.
        DynamicObject[] domains = BusinessDataServiceHelper.load("bos_nocode_tdomains", "id,name", new QFilter[0]);
        List<Map<String, Object>> dl = new ArrayList<>(domains.length);
        for (DynamicObject domain : domains) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", domain.get("id"));
            map.put("name", domain.get("name"));
            dl.add(map);
        }
        DynamicObject[] trades = BusinessDataServiceHelper.load("bos_nocode_ttrades", "id,name", new QFilter[0]);
        List<Map<String, Object>> tl = new ArrayList<>(domains.length);
        for (DynamicObject trade : trades) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", trade.get("id"));
            map.put("name", trade.get("name"));
            tl.add(map);
        }
        RestApiQueryResult result = new RestApiQueryResult();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("domains", dl);
        rows.add(map);
        map = new HashMap<>();
        map.put("trades", tl);
        rows.add(map);
        result.setRows(rows);
        result.setTotalCount(2);
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, end);
    }


}
