/*
 * Stores one rating per user and template. The template id is taken from the request URL and
 * checked once, before any item is read. Each posted item is validated, then written over the
 * user's existing row, or into a new row when there is none. When several items are posted in one
 * request, each one overwrites the same row, so the last item wins and its id is repeated in the
 * result.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * POST .../common/template/comment/{templateId} {data:[{score, comment}]}: the current user's score (1 to 5)
 * and comment on an app template, kept in bos_nocode_tpl_comment, where TemplateInfoServiceQueryImpl reads
 * them (comments, average score). A user has one comment on a template: commenting again replaces it.
 */
public class TemplateInfoServiceSaveImpl implements SaveRestApiService {
    /**
     * group(1) captures the numeric template id.
     */
    private static final Pattern ROUTE = Pattern.compile("^/template/comment/(\\d+)/?$");
    private static final String ENTITY = "bos_nocode_tpl_comment";
    private static final int MAX_COMMENT = 255;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        String url = param.getRequest().getUrl();
        // The route is anchored at ^, so it is matched against the URL's tail from its last
        // "/template/". For example, ".../common/template/comment/42" becomes
        // "/template/comment/42", which yields 42.
        Matcher matcher = ROUTE.matcher(url.substring(url.lastIndexOf("/template/")));
        // A tail that does not match falls back to id 0, which then goes to the template existence
        // check below.
        long templateId = matcher.find() ? Long.parseLong(matcher.group(1)) : 0L;
        if (BusinessDataServiceHelper.loadSingle(templateId, "bos_nocode_templateconfig") == null) {
            throw new RestApiException("unknown template");
        }
        long userId = RequestContext.get().getCurrUserId();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> data : param.getDataList()) {
            Object given = data.get("score");
            // Any value that is not a Number, such as the string "4", becomes 0. That value is
            // then rejected, and the cast below is never reached for it.
            int score = given instanceof Number ? ((Number) given).intValue() : 0;
            // Rejects fractions: 4.5 has intValue 4, and 4.5 != 4.0, so it fails.
            if (score < 1 || score > 5 || ((Number) given).doubleValue() != score) {
                throw new RestApiException(ResManager.loadKDString("评分须为1到5的整数", "TemplateInfoServiceSaveImpl_0", "bos-nocode-service"));
            }
            String comment = data.get("comment") == null ? "" : data.get("comment").toString().trim();
            // The limit applies after trimming and counts UTF-16 chars.
            if (comment.length() > MAX_COMMENT) {
                throw new RestApiException(ResManager.loadKDString("评论不能超过%s个字", "TemplateInfoServiceSaveImpl_1", "bos-nocode-service", MAX_COMMENT));
            }
            QFilter mine = new QFilter("templateid", "=", templateId).and(new QFilter("uid", "=", userId));
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,score,comment", new QFilter[]{mine});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("templateid", templateId);
                row.set("uid", userId);
            }
            row.set("score", score);
            row.set("comment", comment);
            SaveServiceHelper.save(new DynamicObject[]{row});
            // The primary key is read after save, so a newly created row reports the id it was
            // given on saving.
            ids.add(String.valueOf(row.getPkValue()));
        }
        return ListConfigSaveImpl.saved(ids, start);
    }
}
