/*
 * Calls the services under nocode_sys/common over HTTP as a client does and checks their answers
 * against stored rows: template lists, template detail with its view counter, template comments,
 * the template switch, per-user theme config, the API doc sections with their aliases, and the API
 * menus. Helpers build URLs with encoded query values, unwrap the rows of an answer, assert 400
 * refusals, and insert records directly through the ORM. Forms come from FormAuthTest and are
 * extended with text, number and attachment fields before the doc tests read them.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.data;
import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.sys.FormAuthTest;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The services under /nocode/v2/nocode_sys/common/..., called through the start as a client calls them.
 */
class CommonServicesTest {
    /** /nocode/v2/{app}/common{tail} with the query's keys and values. */
    static String url(String app, String tail, String... query) {
        // The query arrives as alternating key and value; only values are encoded. For example
        // url("nocode_sys", "/x", "a", "1 2") gives "/nocode/v2/nocode_sys/common/x?a=1+2". An odd
        // count throws on query[i + 1].
        StringBuilder url = new StringBuilder("/nocode/v2/" + app + "/common" + tail);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    /** GET nocode_sys/common{tail} as the administrator. */
    static JSONObject query(String tail, String... query) throws Exception {
        return get(null, url("nocode_sys", tail, query));
    }

    /** POST nocode_sys/common{tail} with the body as the user (null: the administrator). */
    static JSONObject save(String user, String tail, Object body, String... query) throws Exception {
        return post(user, url("nocode_sys", tail, query), body);
    }

    /** The rows of a successful answer. */
    static List<JSONObject> rows(JSONObject answer) {
        return ((JSONObject) data(answer)).getJSONArray("rows").toJavaList(JSONObject.class);
    }

    /** The message of a refused answer (a business error: 400). */
    static String refused(JSONObject answer) {
        assertFalse(answer.getBooleanValue("success"), answer.toJSONString());
        assertEquals(400, answer.getIntValue("http"), answer.toJSONString());
        return answer.getString("message");
    }

    /**
     * Pairs of key and value, saved at once, so the returned object already has its primary key
     * for later references.
     */
    private static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Reads the counter with plain SQL on the sys route, so the check sees the stored value
     * itself; -1 when no row has that id.
     */
    private static int views(Object templateId) {
        return DB.query(DBRoute.of("sys"), "select fview from t_nocode_template_config where fid = ?", new Object[]{templateId},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void templatesShowTheirListsCommentsAndDetailAndAreSwitched() throws Exception {
        // A nanoTime suffix keeps the new domain's name unique among those from earlier runs.
        String domain = "制造" + System.nanoTime();
        row("bos_nocode_tdomains", "name", domain);
        // Rows 0 and 1 of the answer hold the domain list and the trade list.
        List<JSONObject> lists = rows(query("/template/trades_domains"));
        assertTrue(((List<Map<String, Object>>) lists.get(0).get("domains")).stream().anyMatch(d -> domain.equals(d.get("name"))));
        assertTrue(((List<Map<String, Object>>) lists.get(1).get("trades")).stream().anyMatch(t -> "制造业".equals(t.get("name"))), "seeded");

        String[] app = FormAuthTest.app();
        FormAuthTest.form(app[1], "采购单");
        row("wf_template", "appid", app[0], "name", new LocaleString("采购审批"));
        // The config starts at 5 views, so the detail call can be checked to add exactly one.
        Object tpl = row("bos_nocode_templateconfig", "appid", app[0], "type", "2", "view", 5).getPkValue();
        DynamicObject user01 = BusinessDataServiceHelper.loadSingle(100001L, "bos_user");
        user01.set("avatar", "/u/zs.png");
        SaveServiceHelper.save(new DynamicObject[]{user01});
        row("bos_nocode_tpl_comment", "templateid", tpl, "uid", 100000L, "score", 4, "comment", "好用");
        // The pause gives the second comment a later time, since the comment pages put the newest
        // first.
        Thread.sleep(5);
        row("bos_nocode_tpl_comment", "templateid", tpl, "uid", 100001L, "score", 5, "comment", "很好");

        JSONObject detail = ((JSONObject) data(query("/template/view/" + tpl))).getJSONObject("row");
        assertEquals(List.of(Map.of("icon", "f.png", "name", "采购单")), detail.get("forms"));
        assertEquals(List.of("管理员"), detail.get("roles"));
        assertEquals(List.of("采购审批"), detail.get("flows"));
        // The two scores 4 and 5 average to 4.5.
        assertEquals(4.5, detail.getDoubleValue("avg"));
        // Opening the detail raised the counter from 5 to 6 both in the answer and in the table;
        // view=false opens it without counting, and an unknown id is refused.
        assertEquals(6, detail.get("view"));
        assertEquals(6, views(tpl));
        query("/template/view/" + tpl, "view", "false");
        assertEquals(6, views(tpl));
        refused(query("/template/view/1"));

        // One per page over two comments: totalCount 2, lastPage false, and the first row is
        // user01's later comment.
        JSONObject page = (JSONObject) data(query("/template/comment/" + tpl, "page_no", "1", "page_size", "1"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertFalse(page.getBooleanValue("lastPage"));
        Map<String, Object> uid = page.getJSONArray("rows").getJSONObject(0).getJSONObject("uid");
        assertEquals("张三", uid.get("name"), "the newest comment first");
        // page_no 0 with size 20 returns both comments.
        List<JSONObject> all = rows(query("/template/comment/" + tpl, "page_no", "0", "page_size", "20"));
        assertEquals(2, all.size());
        assertTrue(all.stream().anyMatch(c -> ((Map<String, Object>) c.get("uid")).get("avatar").toString().endsWith("/u/zs.png")));
        // The administrator has no avatar set and gets the default image path; user01's avatar
        // ends with the path saved above.
        assertTrue(all.stream().anyMatch(c -> "/images/pc/emotion/default_person_82_82.png".equals(((Map<String, Object>) c.get("uid")).get("avatar"))));

        // The path's last segment sets the sysparam template.enabled: 0 stores "false" and 1
        // stores "true".
        query("/template/enableTemplate/0");
        QFilter[] flag = {new QFilter("number", "=", "template.enabled")};
        assertEquals("false", QueryServiceHelper.queryOne("bos_nocode_sysparam", "value", flag).getString("value"));
        query("/template/enableTemplate/1");
        assertEquals("true", QueryServiceHelper.queryOne("bos_nocode_sysparam", "value", flag).getString("value"));
    }

    @Test
    void themeIsSavedPerPlatformManagerWithAShortName() throws Exception {
        assertTrue(save(null, "/theme", Map.of("platformName", "我的平台", "color", "red")).getBooleanValue("success"));
        // Saving twice leaves one config row for the administrator, holding the later colour.
        save(null, "/theme", Map.of("platformName", "我的平台", "color", "blue"));
        QFilter[] mine = {new QFilter("uid", "=", 100000L)};
        assertEquals(1, QueryServiceHelper.query("bos_nocode_theme_config", "config", mine).size());
        assertEquals("blue", JSON.parseObject(QueryServiceHelper.queryOne("bos_nocode_theme_config", "config", mine).getString("config")).getString("color"));
        // A 13-character platform name is refused, and user01 lacks platform management.
        assertEquals("平台名称不合法", refused(save(null, "/theme", Map.of("platformName", "一二三四五六七八九十一二三"))));
        assertEquals("您没有平台管理权限", refused(save("user01", "/theme", Map.of("platformName", "x"))));
    }

    /** A form of a real app with a text, a number and an attachment field, designed as the designer saves it; {appId, formId}. */
    @SuppressWarnings("unchecked")
    private static String[] designedForm() throws Exception {
        // The form is extended in the entitymeta items, each field's ParentId being the form id,
        // and saved the way the designer saves.
        String[] app = FormAuthTest.app();
        String formId = FormAuthTest.form(app[1], "订单");
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        List<Object> items = (List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        items.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'" + formId + "'}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'t2','Key':'amount','Name':'金额','ParentId':'" + formId + "'}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeAttachmentUploadField','Id':'t3','Key':'att','Name':'附件','ParentId':'" + formId + "'}"));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        return new String[]{app[0], formId};
    }

    /** The one section the API doc answers for the type. */
    private static JSONObject doc(String... query) throws Exception {
        // Each call for one type answers with a single section, taken as the first row.
        return rows(query("/api_doc", query)).get(0);
    }

    private static List<JSONObject> items(JSONObject section) {
        return section.getJSONArray("items").toJavaList(JSONObject.class);
    }

    private static String preview(JSONObject section, int index) {
        return section.getJSONArray("previewInfos").getJSONObject(index).getString("content");
    }

    private static JSONObject field(JSONObject formInfo, String number) {
        // Items 0, 1 and 2 of a formInfo section are the form id, the form alias and the field
        // list; this finds a field by its number.
        return items(formInfo).get(2).getJSONArray("value").toJavaList(JSONObject.class).stream().filter(f -> number.equals(f.get("number"))).findFirst().orElseThrow();
    }

    private static JSONObject saveAlias(String type, String key, String id, Map<String, Object> item) throws Exception {
        // The type and the id are sent as query values; the body's single item maps form ids or
        // field keys to aliases, or holds batchAlias.
        return save(null, "/api_doc", Map.of("data", List.of(item)), "type", type, key, id);
    }

    @Test
    void apiDocsDescribeEveryTypeForARealForm() throws Exception {
        String[] form = designedForm();
        String app = form[0];
        String formId = form[1];
        // An unknown path is refused, while /api_doc with no type answers with no rows.
        assertEquals("请求不支持", refused(query("/api_docs")));
        assertTrue(rows(query("/api_doc")).isEmpty(), "no type: an empty document");
        assertEquals("请求格式", doc("type", "request_info").get("title"));

        String url = JSON.parseObject(preview(doc("type", "auth"), 0)).getString("url");
        // The auth preview's URL carries a signed token after "sign="; it is verified with HMAC256
        // over the secret from OpenApiAuthUtil.
        DecodedJWT sign = JWT.require(Algorithm.HMAC256(OpenApiAuthUtil.getOrCreateSC())).build().verify(url.substring(url.indexOf("sign=") + 5));
        assertEquals("nocode", sign.getClaim("tenantId").asString());
        // The expiry must lie more than 700 days ahead: 700 × 24 × 3600 × 1000 = 60,480,000,000
        // ms, computed as a long because of 700L.
        assertTrue(sign.getExpiresAt().getTime() > System.currentTimeMillis() + 700L * 24 * 3600 * 1000);

        JSONObject info = doc("type", "formInfo", "formId", formId);
        assertEquals(formId, items(info).get(0).get("value"));
        // A text field is typed "文本" with desc "string"; the number field's desc is "double"; no
        // alias is set yet.
        assertEquals(Map.of("number", "title", "alias", "", "name", "标题", "type", "文本", "desc", "string"), field(info, "title"));
        assertEquals("double", field(info, "amount").get("desc"));
        assertEquals("数字", field(info, "amount").get("type"));

        String base = "/nocode/v2/" + app + "/" + formId;
        assertTrue(items(doc("type", "formGetQuery", "appId", app, "formId", formId)).get(0).get("value").toString().endsWith(base));
        assertTrue(preview(doc("type", "formPostQuery", "appId", app, "formId", formId), 1).contains("\"title\":\"文本\""));
        // Whitespace is stripped before matching. The add example sends amount as "111.11",
        // includes triggerWf, and uses "id" only inside the attachment placeholder.
        String add = preview(doc("type", "formAdd", "appId", app, "formId", formId), 0).replaceAll("\\s", "");
        String attachment = "\"att\":[{\"id\":\"附件内码\"}]";
        assertTrue(add.contains("\"amount\":\"111.11\"") && add.contains("triggerWf") && add.contains(attachment) && !add.replace(attachment, "").contains("\"id\""));
        assertTrue(preview(doc("type", "formUpdate", "appId", app, "formId", formId), 0).contains("\"id\""));
        assertTrue(items(doc("type", "formDelete", "appId", app, "formId", formId)).get(0).get("value").toString().endsWith(base + "/delete"));
        assertEquals("流程信息", doc("type", "wfInfo", "wfModelId", "1").get("title"));
        assertTrue(preview(doc("type", "wfTrigger", "appId", app, "wfModelId", "77"), 0).contains("\"wfModelId\":\"77\""));
        for (String appendix : new String[]{"appendix_filter", "appendix_order", "appendix_error", "appendix_picture", "appendix_attachment"}) {
            assertFalse(((String) doc("type", appendix).get("title")).isEmpty());
        }
        // The compare appendix lists one entry per operator known to FilterVisitor.
        assertEquals(FilterVisitor.operatorsDesc.size(), ((List<?>) items(doc("type", "appendix_compare")).get(0).get("value")).size());
    }

    @Test
    void aliasesAreMadeInBatchOrOneByOneAndKeptUnique() throws Exception {
        String[] form = designedForm();
        String formId = form[1];
        // batchAlias fills in generated aliases for every field of the form.
        saveAlias("formInfo", "formId", formId, Map.of("batchAlias", true));
        JSONObject info = doc("type", "formInfo", "formId", formId);
        assertEquals("BT", field(info, "title").get("alias"));
        assertEquals("JE", field(info, "amount").get("alias"));

        String formAlias = "orders" + System.nanoTime();
        // One item sets the form's alias (keyed by the form id) and the alias of title; amount
        // keeps its generated alias.
        saveAlias("formInfo", "formId", formId, Map.of(formId, formAlias, "title", "subject"));
        info = doc("type", "formInfo", "formId", formId);
        assertEquals(formAlias, items(info).get(1).get("value"));
        assertEquals("subject", field(info, "title").get("alias"));
        assertEquals("JE", field(info, "amount").get("alias"), "one alias changes, the others stay");
        // After aliasing, the doc's URLs and the data routes use the form alias in place of the
        // form id.
        assertTrue(items(doc("type", "formGetQuery", "appId", form[0], "formId", formId)).get(0).get("value").toString().endsWith("/" + formAlias));
        String byAlias = "/nocode/v2/" + form[0] + "/" + formAlias;
        assertTrue(post(null, byAlias, Map.of("data", List.of(Map.of("subject", "a1")))).getBooleanValue("success"));
        // alias=true keys the returned rows by field alias; the delete filter still names the
        // field number title.
        assertEquals("a1", rows(get(null, byAlias + "?alias=true")).get(0).get("subject"));
        assertEquals(1, ((JSONObject) data(post(null, byAlias + "/delete", Map.of("filter", "title EQ 'a1'")))).getIntValue("successCount"));
        assertTrue(rows(get(null, byAlias)).isEmpty());
        // A field alias already used in the form is refused, and so is a form alias another form
        // already has.
        assertEquals("该别名已存在", refused(saveAlias("formInfo", "formId", formId, Map.of("amount", "subject"))));
        String other = designedForm()[1];
        refused(saveAlias("formInfo", "formId", other, Map.of(other, formAlias)));

        String model = String.valueOf(System.nanoTime());
        saveAlias("wfInfo", "wfModelId", model, Map.of(model, "flow" + model));
        assertEquals("flow" + model, items(doc("type", "wfInfo", "wfModelId", model)).get(1).get("value"));
        // Workflow aliases are unique across models: a second model may not reuse one.
        assertEquals("流程别名重复了", refused(saveAlias("wfInfo", "wfModelId", model + "1", Map.of(model + "1", "flow" + model))));
    }

    @Test
    void apiMenusLeadFromTheRootToEachDoc() throws Exception {
        String[] form = designedForm();
        String app = form[0];
        DynamicObject model = row("wf_model", "appid", app, "type", "NoCodeFlow", "name", new LocaleString("审批"));
        // The root menu for an app has 5 entries and the appendix menu 6.
        assertEquals(5, rows(query("/api_menu", "appId", app)).size());
        assertTrue(rows(query("/api_menu/form", "appId", app)).stream().anyMatch(m -> m.get("url").toString().contains("/form/" + form[1] + "?")));
        assertTrue(rows(query("/api_menu/wf", "appId", app)).get(0).get("url").toString().contains("/wf/" + model.getPkValue()));
        assertEquals(6, rows(query("/api_menu/appendix")).size());
        assertEquals("formInfo", rows(query("/api_menu/form/" + form[1], "appId", app)).get(0).get("apiType"));
        assertEquals(2, rows(query("/api_menu/wf/" + model.getPkValue(), "appId", app)).size());
        // Paths with an unknown section or too many segments are refused.
        for (String bad : new String[]{"/api_menu/other", "/api_menu/app/1", "/api_menu/form/1/2"}) {
            assertEquals("illegal url path", refused(query(bad)));
        }
    }
}
