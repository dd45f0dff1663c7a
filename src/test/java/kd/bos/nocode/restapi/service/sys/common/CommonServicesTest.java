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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.FormAuthTest;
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
}
