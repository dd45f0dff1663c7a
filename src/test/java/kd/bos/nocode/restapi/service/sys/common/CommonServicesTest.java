package kd.bos.nocode.restapi.service.sys.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.sys.FormAuthTest;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The services under /nocode/v2/nocode_sys/common/..., called as the common service will call them: with
 * the params the servlet builds.
 */
class CommonServicesTest {
    private static final String COMMON = "/nocode/v2/nocode_sys/common";

    @AfterEach
    void asAdministrator() {
        RequestContext.remove();
    }

    static RestApiRequest request(String tail, Map<String, Object> body, String... query) {
        Map<String, String> qs = new LinkedHashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            qs.put(query[i], query[i + 1]);
        }
        String url = COMMON + tail;
        String full = qs.isEmpty() ? url : url + "?" + qs.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return new RestApiRequest(url, full, qs, body);
    }

    static RestApiQueryParam query(String tail, String... query) {
        RestApiQueryParam param = new RestApiQueryParam();
        param.setRequest(request(tail, null, query));
        param.setAppNumber("nocode_sys");
        param.setFormId("common");
        String pageNo = param.getRequest().getHttpQueryString().get("page_no");
        if (pageNo != null) {
            param.setPage_no(Integer.parseInt(pageNo));
            param.setPage_size(Integer.parseInt(param.getRequest().getHttpQueryString().get("page_size")));
        }
        return param;
    }

    static RestApiSaveParam save(String tail, Map<String, Object> body, List<Map<String, Object>> data, String... query) {
        RestApiSaveParam param = new RestApiSaveParam();
        param.setRequest(request(tail, body, query));
        param.setDataList(data);
        param.setAppNumber("nocode_sys");
        param.setFormId("common");
        return param;
    }

    static List<Map<String, Object>> rows(RestApiQueryParam param, QueryRestApiService service) {
        return service.execute(param).getResponse().getData().getRows();
    }

    private static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static int views(Object templateId) {
        return DB.query(DBRoute.of("sys"), "select fview from t_nocode_template_config where fid = ?", new Object[]{templateId},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void templatesShowTheirListsCommentsAndDetailAndAreSwitched() throws Exception {
        TemplateInfoServiceQueryImpl templates = new TemplateInfoServiceQueryImpl();
        String domain = "制造" + System.nanoTime();
        row("bos_nocode_tdomains", "name", domain);
        List<Map<String, Object>> lists = rows(query("/template/trades_domains"), templates);
        assertTrue(((List<Map<String, Object>>) lists.get(0).get("domains")).stream().anyMatch(d -> domain.equals(d.get("name"))));
        assertTrue(lists.get(1).containsKey("trades"));

        String[] app = FormAuthTest.app();
        FormAuthTest.form(app[1], "采购单");
        row("wf_template", "appid", app[0], "name", new LocaleString("采购审批"));
        Object tpl = row("bos_nocode_templateconfig", "appid", app[0], "type", "2", "view", 5).getPkValue();
        DynamicObject user01 = BusinessDataServiceHelper.loadSingle(100001L, "bos_user");
        user01.set("avatar", "/u/zs.png");
        SaveServiceHelper.save(new DynamicObject[]{user01});
        row("bos_nocode_tpl_comment", "templateid", tpl, "uid", 100000L, "score", 4, "comment", "好用");
        row("bos_nocode_tpl_comment", "templateid", tpl, "uid", 100001L, "score", 5, "comment", "很好");

        Map<String, Object> detail = ((RestApiQuerySingleResult) templates.execute(query("/template/view/" + tpl)).getResponse().getData()).getRow();
        assertEquals(List.of(Map.of("icon", "f.png", "name", "采购单")), detail.get("forms"));
        assertEquals(List.of("管理员"), detail.get("roles"));
        assertEquals(List.of("采购审批"), detail.get("flows"));
        assertEquals(4.5, detail.get("avg"));
        assertEquals(6, detail.get("view"));
        assertEquals(6, views(tpl));
        templates.execute(query("/template/view/" + tpl, "view", "false"));
        assertEquals(6, views(tpl));
        assertThrows(RestApiException.class, () -> templates.execute(query("/template/view/1")));

        RestApiQueryResult page = (RestApiQueryResult) templates.execute(query("/template/comment/" + tpl, "page_no", "1", "page_size", "1")).getResponse().getData();
        assertEquals(2, page.getTotalCount());
        assertFalse(page.isLastPage());
        Map<String, Object> uid = (Map<String, Object>) page.getRows().get(0).get("uid");
        assertTrue(Arrays.asList("管理员", "张三").contains(uid.get("name")));
        List<Map<String, Object>> all = rows(query("/template/comment/" + tpl, "page_no", "0", "page_size", "20"), templates);
        assertEquals(2, all.size());
        assertTrue(all.stream().anyMatch(c -> ((Map<String, Object>) c.get("uid")).get("avatar").toString().endsWith("/u/zs.png")));
        assertTrue(all.stream().anyMatch(c -> "/images/pc/emotion/default_person_82_82.png".equals(((Map<String, Object>) c.get("uid")).get("avatar"))));

        templates.execute(query("/template/enableTemplate/0"));
        QFilter[] flag = {new QFilter("number", "=", "template.enabled")};
        assertEquals("false", QueryServiceHelper.queryOne("bos_nocode_sysparam", "value", flag).getString("value"));
        templates.execute(query("/template/enableTemplate/1"));
        assertEquals("true", QueryServiceHelper.queryOne("bos_nocode_sysparam", "value", flag).getString("value"));
    }

    @Test
    void themeIsSavedPerPlatformManagerWithAShortName() {
        ThemeServiceSaveImpl theme = new ThemeServiceSaveImpl();
        assertTrue(theme.match("/theme"));
        assertTrue(theme.execute(save("/theme", Map.of("platformName", "我的平台", "color", "red"), List.of())).isSuccess());
        theme.execute(save("/theme", Map.of("platformName", "我的平台", "color", "blue"), List.of()));
        QFilter[] mine = {new QFilter("uid", "=", 100000L)};
        assertEquals(1, QueryServiceHelper.query("bos_nocode_theme_config", "config", mine).size());
        assertEquals("blue", JSON.parseObject(QueryServiceHelper.queryOne("bos_nocode_theme_config", "config", mine).getString("config")).getString("color"));
        RestApiException tooLong = assertThrows(RestApiException.class, () -> theme.execute(save("/theme", Map.of("platformName", "一二三四五六七八九十一二三"), List.of())));
        assertEquals("平台名称不合法", tooLong.getMessage());
        RequestContext.create(100001L, 100002L);
        assertEquals("您没有平台管理权限", assertThrows(RestApiException.class, () -> theme.execute(save("/theme", Map.of("platformName", "x"), List.of()))).getMessage());
    }

    /** A form of a real app with a text, a number and a combo field, designed as the designer saves it; {appId, formId}. */
    @SuppressWarnings("unchecked")
    private static String[] designedForm() throws Exception {
        String[] app = FormAuthTest.app();
        String formId = FormAuthTest.form(app[1], "订单");
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        List<Object> items = (List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        items.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'" + formId + "'}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'t2','Key':'amount','Name':'金额','ParentId':'" + formId + "'}"));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        return new String[]{app[0], formId};
    }

    /** The one section the API doc answers for the type. */
    private static Map<String, Object> doc(String... query) {
        return rows(query("/api_doc", query), new ApiDocServiceQueryImpl()).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> section) {
        return (List<Map<String, Object>>) section.get("items");
    }

    @SuppressWarnings("unchecked")
    private static String preview(Map<String, Object> section, int index) {
        return (String) ((List<Map<String, Object>>) section.get("previewInfos")).get(index).get("content");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> field(Map<String, Object> formInfo, String number) {
        return ((List<Map<String, Object>>) items(formInfo).get(2).get("value")).stream().filter(f -> number.equals(f.get("number"))).findFirst().orElseThrow();
    }

    private static void saveAlias(String type, String key, String id, Map<String, Object> item) {
        new ApiDocServiceSaveImpl().execute(save("/api_doc", Map.of(), List.of(new LinkedHashMap<>(item)), "type", type, key, id));
    }

    @Test
    void apiDocsDescribeEveryTypeForARealForm() throws Exception {
        String[] form = designedForm();
        String app = form[0];
        String formId = form[1];
        assertTrue(new ApiDocServiceQueryImpl().match("/api_doc") && !new ApiDocServiceQueryImpl().match("/api_docs"));
        assertTrue(rows(query("/api_doc"), new ApiDocServiceQueryImpl()).isEmpty(), "no type: an empty document");
        assertEquals("请求格式", doc("type", "request_info").get("title"));

        String url = JSON.parseObject(preview(doc("type", "auth"), 0)).getString("url");
        DecodedJWT sign = JWT.require(Algorithm.HMAC256(OpenApiAuthUtil.getOrCreateSC())).build().verify(url.substring(url.indexOf("sign=") + 5));
        assertEquals("nocode", sign.getClaim("tenantId").asString());
        assertTrue(sign.getExpiresAt().getTime() > System.currentTimeMillis() + 700L * 24 * 3600 * 1000);

        Map<String, Object> info = doc("type", "formInfo", "formId", formId);
        assertEquals(formId, items(info).get(0).get("value"));
        assertEquals(Map.of("number", "title", "alias", "", "name", "标题", "type", "文本", "desc", "string"), field(info, "title"));
        assertEquals("double", field(info, "amount").get("desc"));
        assertEquals("数字", field(info, "amount").get("type"));

        String base = "/nocode/v2/" + app + "/" + formId;
        assertTrue(items(doc("type", "formGetQuery", "appId", app, "formId", formId)).get(0).get("value").toString().endsWith(base));
        assertTrue(preview(doc("type", "formPostQuery", "appId", app, "formId", formId), 1).contains("\"title\":\"文本\""));
        String add = preview(doc("type", "formAdd", "appId", app, "formId", formId), 0);
        assertTrue(add.contains("\"amount\":\"111.11\"") && add.contains("triggerWf") && !add.contains("\"id\""));
        assertTrue(preview(doc("type", "formUpdate", "appId", app, "formId", formId), 0).contains("\"id\""));
        assertTrue(items(doc("type", "formDelete", "appId", app, "formId", formId)).get(0).get("value").toString().endsWith(base + "/delete"));
        assertEquals("流程信息", doc("type", "wfInfo", "wfModelId", "1").get("title"));
        assertTrue(preview(doc("type", "wfTrigger", "appId", app, "wfModelId", "77"), 0).contains("\"wfModelId\":\"77\""));
        for (String appendix : new String[]{"appendix_filter", "appendix_order", "appendix_error", "appendix_picture", "appendix_attachment"}) {
            assertFalse(((String) doc("type", appendix).get("title")).isEmpty());
        }
        assertEquals(FilterVisitor.operatorsDesc.size(), ((List<?>) items(doc("type", "appendix_compare")).get(0).get("value")).size());
    }

    @Test
    void aliasesAreMadeInBatchOrOneByOneAndKeptUnique() throws Exception {
        String[] form = designedForm();
        String formId = form[1];
        saveAlias("formInfo", "formId", formId, Map.of("batchAlias", true));
        Map<String, Object> info = doc("type", "formInfo", "formId", formId);
        assertEquals("BT", field(info, "title").get("alias"));
        assertEquals("JE", field(info, "amount").get("alias"));

        String formAlias = "orders" + System.nanoTime();
        saveAlias("formInfo", "formId", formId, Map.of(formId, formAlias, "title", "subject"));
        info = doc("type", "formInfo", "formId", formId);
        assertEquals(formAlias, items(info).get(1).get("value"));
        assertEquals("subject", field(info, "title").get("alias"));
        assertEquals("JE", field(info, "amount").get("alias"), "one alias changes, the others stay");
        assertTrue(items(doc("type", "formGetQuery", "appId", form[0], "formId", formId)).get(0).get("value").toString().endsWith("/" + formAlias));
        assertEquals("该别名已存在", assertThrows(RestApiException.class,
                () -> saveAlias("formInfo", "formId", formId, Map.of("amount", "subject"))).getMessage());
        String other = designedForm()[1];
        assertThrows(RestApiException.class, () -> saveAlias("formInfo", "formId", other, Map.of(other, formAlias)));

        String model = String.valueOf(System.nanoTime());
        saveAlias("wfInfo", "wfModelId", model, Map.of(model, "flow" + model));
        assertEquals("flow" + model, items(doc("type", "wfInfo", "wfModelId", model)).get(1).get("value"));
        assertEquals("流程别名重复了", assertThrows(RestApiException.class,
                () -> saveAlias("wfInfo", "wfModelId", model + "1", Map.of(model + "1", "flow" + model))).getMessage());
    }

    @Test
    void apiMenusLeadFromTheRootToEachDoc() throws Exception {
        String[] form = designedForm();
        String app = form[0];
        DynamicObject model = row("wf_model", "appid", app, "type", "NoCodeFlow", "name", new LocaleString("审批"));
        ApiMenuServiceQueryImpl menus = new ApiMenuServiceQueryImpl();
        assertEquals(5, rows(query("/api_menu", "appId", app), menus).size());
        assertTrue(rows(query("/api_menu/form", "appId", app), menus).stream().anyMatch(m -> m.get("url").toString().contains("/form/" + form[1] + "?")));
        assertTrue(rows(query("/api_menu/wf", "appId", app), menus).get(0).get("url").toString().contains("/wf/" + model.getPkValue()));
        assertEquals(6, rows(query("/api_menu/appendix"), menus).size());
        assertEquals("formInfo", rows(query("/api_menu/form/" + form[1], "appId", app), menus).get(0).get("apiType"));
        assertEquals(2, rows(query("/api_menu/wf/" + model.getPkValue(), "appId", app), menus).size());
        for (String bad : new String[]{"/api_menu/other", "/api_menu/app/1", "/api_menu/form/1/2"}) {
            assertEquals("illegal url path", assertThrows(RestApiException.class, () -> menus.execute(query(bad))).getMessage());
        }
    }
}
