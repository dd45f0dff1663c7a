package kd.bos.nocode.restapi.service.sys.common;

import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.query;
import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.request;
import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.save;
import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.RestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.impt.ExcelCreateFormSaveApiServiceImpl;
import kd.bos.nocode.restapi.service.impt.ExcelCreatePreviewApiServiceImpl;
import kd.bos.nocode.restapi.service.print.PrintRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.FormAuthTest;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The services the common service registers, called as it calls them: the first whose match(tail) is
 * true gets the param the servlet builds for /nocode/v2/{app}/common/{tail}.
 */
class CommonSysServicesTest {
    private static String appId;
    private static String appNumber;
    private static String form;

    /** An app the administrator manages with a form 报销单 holding three records. */
    @BeforeAll
    static void appWithAForm() throws Exception {
        String[] app = FormAuthTest.app();
        appId = app[0];
        appNumber = app[1];
        form = designedForm("报销单");
        JSONObject saved = post(null, "/nocode/v2/" + appNumber + "/" + form, Map.of("data", List.of(
                Map.of("title", "打车", "amount", 30), Map.of("title", "住宿", "amount", 300), Map.of("title", "<餐费>", "amount", 80))));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
    }

    /** A form of the app with title, amount and a business button approve. */
    @SuppressWarnings("unchecked")
    private static String designedForm(String name) throws Exception {
        String id = FormAuthTest.form(appNumber, name);
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(id);
        List<Object> fields = (List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        fields.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'" + id + "'}"));
        fields.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'a1','Key':'amount','Name':'金额','ParentId':'" + id + "'}"));
        ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(JSON.parseObject(
                "{'_Type_':'NoCodeBizButtonAp','Id':'b1','Key':'approve','Name':'审批','Index':1,'OperationType':'1'}"));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        return id;
    }

    @AfterEach
    void asAdministrator() {
        RequestContext.remove();
    }

    private static void asUser01() {
        RequestContext.create(100001L, 0L);
    }

    /** Sets the URL's app, then runs the service as the common service does: only when it matches the tail. */
    private static Object run(RestApiService service, RestApiParam<?> param) {
        param.setAppNumber(appNumber);
        String url = param.getRequest().getUrl();
        assertTrue(service.match(url.substring(url.indexOf("/common") + "/common".length())), url);
        RestApiServiceData<?> data = param instanceof RestApiSaveParam ? ((SaveRestApiService) service).execute((RestApiSaveParam) param)
                : param instanceof RestApiPrintParam ? ((PrintRestApiService) service).execute((RestApiPrintParam) param)
                : ((QueryRestApiService) service).execute((RestApiQueryParam) param);
        return data.getResponse().getData();
    }

    private static List<Map<String, Object>> rowsOf(RestApiService service, RestApiQueryParam param) {
        return ((RestApiQueryResult) run(service, param)).getRows();
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void listConfigurationsPerEnvAndUserAndTheSharedListSettings() throws Exception {
        String form = designedForm("配置单");
        ListConfigQueryImpl configs = new ListConfigQueryImpl();
        String[] keys = {"appid", appId, "formid", form, "env", "runtime"};
        Map<String, Object> byDefault = rowsOf(configs, query("/list_config", keys)).get(0);
        assertTrue(column((List<Map<String, Object>>) byDefault.get("listItemConfig"), "number").containsAll(List.of("title", "amount")));

        List<Map<String, Object>> design = List.of(Map.of("appid", appId, "formid", form,
                "listItemConfig", List.of(Map.of("number", "amount", "name", "金额"), Map.of("number", "gone")),
                "listFilterConfig", List.of(Map.of("fieldName", "title"))));
        asUser01();
        assertThrows(RestApiException.class, () -> run(new ListConfigSaveImpl(), save("/list_config", null, design, "env", "design")));
        RequestContext.remove();
        run(new ListConfigSaveImpl(), save("/list_config", null, design, "env", "design"));
        Map<String, Object> kept = rowsOf(configs, query("/list_config", keys)).get(0);
        assertEquals(List.of("amount"), column((List<Map<String, Object>>) kept.get("listItemConfig"), "number"), "a field the form lacks is left out");
        assertEquals(List.of("title"), column((List<Map<String, Object>>) kept.get("listFilterConfig"), "fieldName"));

        asUser01();
        run(new ListConfigSaveImpl(), save("/list_config", null, List.of(Map.of("appid", appId, "formid", form,
                "listItemConfig", List.of(Map.of("number", "title")))), "env", "runtime"));
        Map<String, Object> own = rowsOf(configs, query("/list_config", keys)).get(0);
        assertEquals(List.of("title"), column((List<Map<String, Object>>) own.get("listItemConfig"), "number"));
        assertTrue(((List<?>) own.get("listFilterConfig")).size() >= 2, "a list not kept is the form's default");
        RequestContext.remove();
        assertEquals(kept, rowsOf(configs, query("/list_config", keys)).get(0), "the administrator still reads the design's");

        ListCommonConfigQueryImpl common = new ListCommonConfigQueryImpl();
        assertEquals(20, rowsOf(common, query("/list_common_config", keys)).get(0).get("pageSize"));
        persist("bos_nocode_listpage", "appid", appId, "formid", form, "userid", 0L, "pagesize", 50);
        persist("bos_nocode_statconfig", "appid", appId, "formid", form, "userid", 0L,
                "statinfo", "[{\"fieldName\":\"amount\",\"rptType\":\"sum\",\"panelType\":\"number\"},{\"fieldName\":\"gone\"}]");
        Map<String, Object> settings = rowsOf(common, query("/list_common_config", keys)).get(0);
        assertEquals(50, settings.get("pageSize"));
        assertEquals(List.of("amount"), column((List<Map<String, Object>>) settings.get("statInfo"), "fieldName"));
    }

    private static void persist(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void aSharedListOpensWithoutTheViewRight() throws Exception {
        List<Map<String, Object>> share = List.of(Map.of("formId", form));
        String id = ((RestApiSaveResult) run(new ShareServiceSaveImpl(), save("/share", null, share))).getResult().get(0).getId();
        assertEquals(id, ((RestApiSaveResult) run(new ShareServiceSaveImpl(), save("/share", null, share))).getResult().get(0).getId());
        Map<String, Object> read = rowsOf(new ShareServiceQueryImpl(), query("/share/" + id)).get(0);
        assertEquals(form, read.get("formId"));
        assertEquals(appId, read.get("appId"));
        assertThrows(RestApiException.class, () -> run(new ShareServiceQueryImpl(), query("/share/nosuchshare")));

        String list = "/nocode/v2/" + appNumber + "/" + form;
        assertEquals("无表单权限", get("user01", list).getString("message"));
        assertEquals(3, rows(get("user01", list + "?shareId=" + id)).size());
        assertFalse(get("user01", list + "?shareId=x" + id).getBooleanValue("success"));
        asUser01();
        assertThrows(RestApiException.class, () -> run(new ShareServiceSaveImpl(), save("/share", null, share)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buttonsRightsUsersAndReferenceChoices() {
        List<Map<String, Object>> buttons = rowsOf(new BizButtonQueryImpl(), query("/biz_button", "formId", form));
        assertEquals(List.of("approve"), column(buttons, "id"));

        Map<String, Object> rights = rowsOf(new PermissionQueryImpl(), query("/permission", "appId", appId)).get(0);
        assertEquals(form, rights.get("formId"));
        assertEquals(true, rights.get("edit"));
        asUser01();
        assertEquals(false, rowsOf(new PermissionQueryImpl(), query("/permission", "appId", appId)).get(0).get("view"));
        assertThrows(RestApiException.class, () -> run(new BizButtonQueryImpl(), query("/biz_button", "formId", form)));
        Map<String, Object> me = rowsOf(new UserServiceQueryImpl(), query("/user")).get(0);
        assertEquals("user01", me.get("number"));
        assertEquals(false, me.get("platManager"));
        RequestContext.remove();
        RestApiQueryResult users = (RestApiQueryResult) run(new UserServiceQueryImpl(), query("/user/list", "search", "user0", "page_no", "1", "page_size", "5"));
        assertTrue(column(users.getRows(), "number").contains("user01"));

        List<Map<String, Object>> choices = rowsOf(new RefBillQueryImpl(), query("/ref_bill", "appId", appId));
        assertTrue(choices.contains(Map.of("label", "报销单", "value", form)) && column(choices, "value").contains("bos_user"), choices.toString());
        RestApiQueryResult picks = (RestApiQueryResult) run(new RefBillQueryImpl(), query("/ref_bill/" + form, "search", "宿", "page_no", "1", "page_size", "10"));
        assertEquals(List.of("住宿"), column(picks.getRows(), "name"));
    }

    @Test
    void templateCommentsExportPrintAndIcons() throws Exception {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
        tpl.set("appid", FormAuthTest.app()[0]);
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        String tail = "/template/comment/" + tpl.getPkValue();
        run(new TemplateInfoServiceSaveImpl(), save(tail, null, List.of(Map.of("score", 2, "comment", "一般"))));
        run(new TemplateInfoServiceSaveImpl(), save(tail, null, List.of(Map.of("score", 4, "comment", "好用"))));
        asUser01();
        run(new TemplateInfoServiceSaveImpl(), save(tail, null, List.of(Map.of("score", 5))));
        assertThrows(RestApiException.class, () -> run(new TemplateInfoServiceSaveImpl(), save(tail, null, List.of(Map.of("score", 6)))));
        RequestContext.remove();
        RestApiQuerySingleResult detail = (RestApiQuerySingleResult) run(new TemplateInfoServiceQueryImpl(), query("/template/view/" + tpl.getPkValue()));
        assertEquals(4.5, detail.getRow().get("avg"), "one comment per user: the administrator's second replaced his first");

        RestApiSaveResult export = (RestApiSaveResult) run(new ListExportServiceImpl(),
                save("/list_export", Map.of("formId", form, "filter", "amount BT 50", "select", "title,amount"), null));
        assertEquals(2, export.getSuccessCount());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) export.getExtra().get("url"));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(List.of("标题", "金额"), texts(sheet.getRow(0)));
            assertTrue(List.of(texts(sheet.getRow(1)), texts(sheet.getRow(2))).containsAll(List.of(List.of("住宿", "300"), List.of("<餐费>", "80"))));
        }

        DynamicObject[] records = BusinessDataServiceHelper.load(form, "id,title", new QFilter[]{new QFilter("title", "=", "<餐费>")});
        RestApiPrintParam print = new RestApiPrintParam();
        print.setRequest(request("/print", null, "formId", form, "ids", String.valueOf(records[0].getPkValue())));
        RestApiQuerySingleResult printed = (RestApiQuerySingleResult) run(new PrintRestApiServiceImpl(), print);
        assertEquals(1, printed.getTotalCount());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) printed.getRow().get("url"))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<th>标题</th><td>&lt;餐费&gt;</td>") && !html.contains("住宿"), html);
        }

        String svg = (String) rowsOf(new SvgServiceQueryImpl(), query("/svg", "formId", form)).get(0).get("svg");
        assertTrue(svg.startsWith("<svg") && svg.contains(">报</text>"), svg);
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        row.forEach(cell -> texts.add(cell.getStringCellValue()));
        return texts;
    }

    @Test
    @SuppressWarnings("unchecked")
    void anExcelSheetProposesItsFieldsAndBecomesAForm() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("费用");
            Object[][] cells = {{"事由", "金额", "日期"}, {"打车", 12.5, "2026-01-31"}, {"住宿", 300.0, "2026-02-01"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    if (cells[r][c] instanceof Double) {
                        row.createCell(c).setCellValue((Double) cells[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) cells[r][c]);
                    }
                }
            }
            wb.write(out);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("费用.xlsx", new ByteArrayInputStream(out.toByteArray()), 600);
        Map<String, Object> preview = rowsOf(new ExcelCreatePreviewApiServiceImpl(), query("/excel_create/preview", "url", url)).get(0);
        List<Map<String, Object>> fields = (List<Map<String, Object>>) preview.get("fields");
        assertEquals(List.of("事由", "金额", "日期"), column(fields, "fieldName"));
        assertEquals(List.of("text", "number", "date"), column(fields, "fieldType"));
        assertEquals(2, preview.get("totalCount"));

        RestApiSaveParam create = save("/excel_create", null, List.of(Map.of("name", "费用", "fields", fields, "menuInfo", Map.of("image", "x.png"))));
        String created = ((RestApiSaveResult) run(new ExcelCreateFormSaveApiServiceImpl(), create)).getResult().get(0).getNumber();
        assertEquals(appId, BusinessDataServiceHelper.loadSingle(created, "bos_formmeta").getString("bizappid"));
        assertEquals("金额", EntityMetadataCache.getDataEntityType(created).getProperty("field2").getDisplayName().getLocaleValue());
        assertTrue(EntityMetadataCache.getDataEntityType(created).getProperty("field3") != null);
        asUser01();
        assertThrows(RestApiException.class, () -> run(new ExcelCreateFormSaveApiServiceImpl(), save("/excel_create", null, List.of(Map.of("name", "x", "fields", fields)))));
    }
}
