/*
 * Tests the services under /nocode/v2/{app}/common/{tail} by calling them over REST, once as the
 * administrator (user null) and once as user01, then checking each answer's rows, data or refusal.
 * One app with the form 報销单 and three records (打车 30, 住宿 300, <餐费> 80) is built once before all
 * tests, and several tests rely on those exact values. The static field user is shared state:
 * query and save send it with every call, tests switch it to user01, and asAdministrator puts it
 * back to null after each test. Some tests also write platform rows directly with
 * SaveServiceHelper to set up what a service then reads.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.data;
import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.refused;
import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.rows;
import static kd.bos.nocode.restapi.service.sys.common.CommonServicesTest.url;
import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.service.sys.FormAuthTest;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The services the common service registers, called through the start: the first whose match(tail) is
 * true answers /nocode/v2/{app}/common/{tail}.
 */
class CommonSysServicesTest {
    /**
     * Taken from FormAuthTest.app(): appId is element 0 and is passed as a query value, while
     * appNumber is element 1 and goes into the URL path.
     */
    private static String appId;
    private static String appNumber;
    /**
     * The id designedForm returns for 报销单. It is used both as the formId query value and as the
     * form segment of record URLs.
     */
    private static String form;
    /** Who calls (a bos_user number; null: the administrator). */
    private static String user;

    /** An app the administrator manages with a form 报销单 holding three records. */
    @BeforeAll
    static void appWithAForm() throws Exception {
        String[] app = FormAuthTest.app();
        appId = app[0];
        appNumber = app[1];
        form = designedForm("报销单");
        // The amounts are chosen for later tests: amount BT 50 keeps 住宿 and <餐费> (2 rows), the
        // search 宿 finds only 住宿, and <餐费> shows the HTML escaping in print.
        JSONObject saved = post(null, "/nocode/v2/" + appNumber + "/" + form, Map.of("data", List.of(
                Map.of("title", "打车", "amount", 30), Map.of("title", "住宿", "amount", 300), Map.of("title", "<餐费>", "amount", 80))));
        // The whole answer is the failure message, so a setup error shows the server's reason.
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
    }

    /** A form of the app with title, amount and a business button approve. */
    @SuppressWarnings("unchecked")
    private static String designedForm(String name) throws Exception {
        // Loads the designer metadata of a new form and appends to its Items lists in place, so
        // the same content map that gets saved carries the fields title and amount and the button
        // approve. Each field's ParentId is the form id.
        String id = FormAuthTest.form(appNumber, name);
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(id);
        List<Object> fields = (List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        fields.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'" + id + "'}"));
        fields.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'a1','Key':'amount','Name':'金额','ParentId':'" + id + "'}"));
        ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(JSON.parseObject(
                "{'_Type_':'NoCodeBizButtonAp','Id':'b1','Key':'approve','Name':'审批','Index':1,'OperationType':'1'}"));
        // Setup stops here unless the designer reports success, so no test runs on a form without
        // these fields.
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        return id;
    }

    /**
     * Resets the caller even when a test fails after switching to user01, so the next test starts
     * as the administrator again.
     */
    @AfterEach
    void asAdministrator() {
        user = null;
    }

    private static void asUser01() {
        user = "user01";
    }

    /** GET {app}/common{tail} as the user. */
    private static JSONObject query(String tail, String... query) throws Exception {
        // Call sites pass the varargs as alternating query names and values, for example "appid",
        // appId.
        return get(user, url(appNumber, tail, query));
    }

    /** POST {app}/common{tail} as the user: the body, or {data} when body is null. */
    private static JSONObject save(String tail, Map<String, Object> body, List<Map<String, Object>> data, String... query) throws Exception {
        // Map.of rejects a null value, so data must be non-null whenever body is null. When body
        // is given, data is ignored and may be null, as in the export call.
        return post(user, url(appNumber, tail, query), body != null ? body : Map.of("data", data));
    }

    /**
     * Gives null for a row without the key, so a missing key shows up as a null in the compared
     * list.
     */
    private static List<Object> column(List<? extends Map<String, Object>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    /**
     * Expects the key to hold a JSON array. If the key is absent, getJSONArray gives null and the
     * conversion fails.
     */
    private static List<JSONObject> list(JSONObject row, String key) {
        return row.getJSONArray(key).toJavaList(JSONObject.class);
    }

    @Test
    void listConfigurationsPerEnvAndUserAndTheSharedListSettings() throws Exception {
        // A fresh form, so the list configuration saved below starts with no stored rows from
        // other tests.
        String form = designedForm("配置单");
        String[] keys = {"appid", appId, "formid", form, "env", "runtime"};
        // With nothing stored, the runtime configuration lists the form's own fields.
        JSONObject byDefault = rows(query("/list_config", keys)).get(0);
        assertTrue(column(list(byDefault, "listItemConfig"), "number").containsAll(List.of("title", "amount")));
        assertEquals("实体 nosuch 的元数据不存在", refused(query("/list_config", "appid", appId, "formid", "nosuch", "env", "runtime")));

        // "gone" is not a field of the form. It checks that stored configuration is filtered
        // against the form's fields on read.
        List<Map<String, Object>> design = List.of(Map.of("appid", appId, "formid", form,
                "listItemConfig", List.of(Map.of("number", "amount", "name", "金额"), Map.of("number", "gone")),
                "listFilterConfig", List.of(Map.of("fieldName", "title"))));
        asUser01();
        // Only the administrator may save the design configuration.
        refused(save("/list_config", null, design, "env", "design"));
        user = null;
        data(save("/list_config", null, design, "env", "design"));
        JSONObject kept = rows(query("/list_config", keys)).get(0);
        assertEquals(List.of("amount"), column(list(kept, "listItemConfig"), "number"), "a field the form lacks is left out");
        assertEquals(List.of("title"), column(list(kept, "listFilterConfig"), "fieldName"));

        asUser01();
        // In runtime mode user01 saves only listItemConfig, so the filter list is not stored for
        // that user.
        data(save("/list_config", null, List.of(Map.of("appid", appId, "formid", form,
                "listItemConfig", List.of(Map.of("number", "title")))), "env", "runtime"));
        JSONObject own = rows(query("/list_config", keys)).get(0);
        assertEquals(List.of("title"), column(list(own, "listItemConfig"), "number"));
        // The form has at least title and amount, so a default filter list has two or more
        // entries.
        assertTrue(own.getJSONArray("listFilterConfig").size() >= 2, "a list not kept is the form's default");
        user = null;
        // user01's runtime row does not affect what the administrator reads.
        assertEquals(kept, rows(query("/list_config", keys)).get(0), "the administrator still reads the design's");

        // 20 is the page size returned when no bos_nocode_listpage row exists.
        assertEquals(20, rows(query("/list_common_config", keys)).get(0).get("pageSize"));
        // Rows written directly with userid 0 are what the service reads for the administrator:
        // pageSize becomes 50, and statinfo drops the entry for the unknown field "gone".
        persist("bos_nocode_listpage", "appid", appId, "formid", form, "userid", 0L, "pagesize", 50);
        persist("bos_nocode_statconfig", "appid", appId, "formid", form, "userid", 0L,
                "statinfo", "[{\"fieldName\":\"amount\",\"rptType\":\"sum\",\"panelType\":\"number\"},{\"fieldName\":\"gone\"}]");
        JSONObject settings = rows(query("/list_common_config", keys)).get(0);
        assertEquals(50, settings.get("pageSize"));
        assertEquals(List.of("amount"), column(list(settings, "statInfo"), "fieldName"));
    }

    /**
     * keyValues alternate between a property name (which must be a String) and its value. An odd
     * count fails at keyValues[i + 1].
     */
    private static void persist(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String firstId(JSONObject answer) {
        // Reads data.result[0].id from the answer. It needs data to be a JSON object with a
        // non-empty result array.
        return ((JSONObject) data(answer)).getJSONArray("result").getJSONObject(0).getString("id");
    }

    @Test
    void aSharedListOpensWithoutTheViewRight() throws Exception {
        List<Map<String, Object>> share = List.of(Map.of("formId", form));
        String id = firstId(save("/share", null, share));
        // Sharing the same form twice gives back the same share id, not a new one.
        assertEquals(id, firstId(save("/share", null, share)));
        JSONObject read = rows(query("/share/" + id)).get(0);
        assertEquals(form, read.get("formId"));
        assertEquals(appId, read.get("appId"));
        assertTrue(read.getLongValue("createdate") > 0, "a share keeps its date");
        refused(query("/share/nosuchshare"));

        String list = "/nocode/v2/" + appNumber + "/" + form;
        // Without a share, user01 has no right to the form's list.
        assertEquals("无表单权限", get("user01", list).getString("message"));
        assertEquals(3, rows(get("user01", list + "?shareId=" + id)).size());
        assertFalse(get("user01", list + "?shareId=x" + id).getBooleanValue("success"));
        asUser01();
        // user01, who has no right to the form, cannot create a share.
        refused(save("/share", null, share));
    }

    @Test
    void buttonsRightsUsersAndReferenceChoices() throws Exception {
        // The only business button is approve, added in designedForm.
        assertEquals(List.of("approve"), column(rows(query("/biz_button", "formId", form)), "id"));

        JSONObject rights = rows(query("/permission", "appId", appId)).get(0);
        assertEquals(form, rights.get("formId"));
        assertEquals(true, rights.get("edit"));
        asUser01();
        assertEquals(false, rows(query("/permission", "appId", appId)).get(0).get("view"));
        refused(query("/biz_button", "formId", form));
        JSONObject me = rows(query("/user")).get(0);
        assertEquals("user01", me.get("number"));
        assertEquals(false, me.get("platManager"));
        user = null;
        // The user list is searched by number with paging: page 1, 5 per page.
        assertTrue(column(rows(query("/user/list", "search", "user0", "page_no", "1", "page_size", "5")), "number").contains("user01"));

        List<JSONObject> choices = rows(query("/ref_bill", "appId", appId));
        // Reference choices hold the app's forms as label/value pairs, plus bos_user.
        assertTrue(choices.contains(Map.of("label", "报销单", "value", form)) && column(choices, "value").contains("bos_user"), choices.toString());
        // The search 宿 over the form's records matches only the title 住宿.
        assertEquals(List.of("住宿"), column(rows(query("/ref_bill/" + form, "search", "宿", "page_no", "1", "page_size", "10")), "name"));
    }

    @Test
    void templateCommentsExportPrintAndIcons() throws Exception {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
        tpl.set("appid", FormAuthTest.app()[0]);
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        // The comment and view paths end with the template's primary key.
        String tail = "/template/comment/" + tpl.getPkValue();
        // The administrator scores 2 and then 4, and user01 scores 5. The average is (4 + 5) / 2 =
        // 4.5, so the administrator's first score no longer counts.
        data(save(tail, null, List.of(Map.of("score", 2, "comment", "一般"))));
        data(save(tail, null, List.of(Map.of("score", 4, "comment", "好用"))));
        asUser01();
        data(save(tail, null, List.of(Map.of("score", 5))));
        // A score of 6 is refused, so 5 is accepted but 6 is not.
        refused(save(tail, null, List.of(Map.of("score", 6))));
        user = null;
        JSONObject detail = (JSONObject) data(query("/template/view/" + tpl.getPkValue()));
        assertEquals(4.5, detail.getJSONObject("row").getDoubleValue("avg"), "one comment per user: the administrator's second replaced his first");

        // The filter amount BT 50 keeps 300 and 80 but not 30, which gives successCount 2. Only
        // title and amount are exported.
        JSONObject export = (JSONObject) data(save("/list_export", Map.of("formId", form, "filter", "amount BT 50", "select", "title,amount"), null));
        assertEquals(2, export.getIntValue("successCount"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(RestApiClient.download(export.getJSONObject("extra").getString("url")).body()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // The header row holds the fields' display names. The order of data rows is not
            // asserted, only that both are present.
            assertEquals(List.of("标题", "金额"), texts(sheet.getRow(0)));
            // texts reads every cell with getStringCellValue, so this passes only if the amounts
            // are written as text cells ("300", "80").
            assertTrue(List.of(texts(sheet.getRow(1)), texts(sheet.getRow(2))).containsAll(List.of(List.of("住宿", "300"), List.of("<餐费>", "80"))));
        }

        DynamicObject[] records = BusinessDataServiceHelper.load(form, "id,title", new QFilter[]{new QFilter("title", "=", "<餐费>")});
        // Prints the single <餐费> record by its primary key.
        JSONObject printed = (JSONObject) data(query("/print", "formId", form, "ids", String.valueOf(records[0].getPkValue())));
        assertEquals(1, printed.getIntValue("totalCount"));
        String html = new String(RestApiClient.download(printed.getJSONObject("row").getString("url")).body(), StandardCharsets.UTF_8);
        // The title is HTML-escaped in a table row, and the other records' titles do not appear.
        assertTrue(html.contains("<th>标题</th><td>&lt;餐费&gt;</td>") && !html.contains("住宿"), html);

        String svg = rows(query("/svg", "formId", form)).get(0).getString("svg");
        // The form icon is an SVG whose text is the first character of the form name, 报.
        assertTrue(svg.startsWith("<svg") && svg.contains(">报</text>"), svg);
    }

    private static List<String> texts(Row row) {
        // Row.forEach visits only cells that exist, so gaps in a row are skipped, not returned as
        // empty strings.
        List<String> texts = new ArrayList<>();
        row.forEach(cell -> texts.add(cell.getStringCellValue()));
        return texts;
    }

    @Test
    void anExcelSheetProposesItsFieldsAndBecomesAForm() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("费用");
            // Doubles become numeric cells and everything else becomes string cells, so the dates
            // reach the server as text.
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
        // The service reads the sheet from the temporary-file URL returned by the upload, not from
        // the bytes directly.
        String url = RestApiClient.upload("/tempfile/upload.do", "费用.xlsx", out.toByteArray()).getString("url");
        JSONObject preview = rows(query("/excel_create/preview", "url", url)).get(0);
        List<JSONObject> fields = list(preview, "fields");
        assertEquals(List.of("事由", "金额", "日期"), column(fields, "fieldName"));
        // Types are inferred from the values: text, numbers as number, and yyyy-MM-dd strings as
        // date. totalCount 2 does not count the header row.
        assertEquals(List.of("text", "number", "date"), column(fields, "fieldType"));
        assertEquals(2, preview.get("totalCount"));

        // The preview's fields are sent back unchanged to create the form, and the answer's
        // result[0].number is the new form's number.
        JSONObject created = (JSONObject) data(save("/excel_create", null, List.of(Map.of("name", "费用", "fields", fields, "menuInfo", Map.of("image", "x.png")))));
        String number = created.getJSONArray("result").getJSONObject(0).getString("number");
        assertEquals(appId, BusinessDataServiceHelper.loadSingle(number, "bos_formmeta").getString("bizappid"));
        // Created fields are keyed by column position: the second column 金额 becomes field2, and
        // the third (date) column becomes field3.
        assertEquals("金额", EntityMetadataCache.getDataEntityType(number).getProperty("field2").getDisplayName().getLocaleValue());
        assertTrue(EntityMetadataCache.getDataEntityType(number).getProperty("field3") != null);
        asUser01();
        // user01 may not create forms from Excel.
        refused(save("/excel_create", null, List.of(Map.of("name", "x", "fields", fields))));
    }
}
