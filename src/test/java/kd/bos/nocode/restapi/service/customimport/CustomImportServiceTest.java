/*
 * Runs the custom import endpoints end to end on a freshly designed form. A workbook or a GBK CSV
 * is built in memory, uploaded to the temp-file cache, and its URL is handed to getsheet,
 * datapreview, getpropertyconfig, impreview, dataimport and clear in turn. form seeds the record
 * 乙, so update-mode previews and imports can match a file row by title and count it as a
 * replacement. Results are checked in the JSON answers, in the saved records and in the downloaded
 * error report. The public static helpers are also used by the template import test.
 */
package kd.bos.nocode.restapi.service.customimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.design.NoCodeDesignerDataTest;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Custom import (tail /customimport/{action} under nocode_sys/common) of xlsx and CSV files into a form. */
public class CustomImportServiceTest {
    /** POSTs {data: [data]} to /nocode/v2/nocode_sys/common/{tail} as the administrator; the answer with "http". */
    public static JSONObject call(String tail, Map<String, Object> data) throws Exception {
        // Every call sends exactly one record, so an action's parameters travel as the fields of
        // that record.
        return RestApiClient.post(null, "/nocode/v2/nocode_sys/common/" + tail, Map.of("data", List.of(data)));
    }

    /** The data of a successful answer (null when it has none). */
    public static Object data(JSONObject answer) {
        // A failed answer fails the test at once, with the whole answer as the message, so callers
        // never read data from an error.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        // A missing response object gives null instead of an exception; the clear checks depend on
        // this.
        return answer.getJSONObject("response") == null ? null : answer.getJSONObject("response").get("data");
    }

    /** Uploads the file to the temp-file cache through the server; its URL. */
    public static String upload(String name, byte[] bytes) throws Exception {
        // The returned URL both locates the file for later calls and prefixes a server cache key,
        // as the check after clear shows.
        return RestApiClient.upload("/tempfile/upload.do", name, bytes).getString("url");
    }

    /** A form (designForm's title, amount, day, level) whose title is required, holding one record 乙. */
    public static String form() {
        // The nanoTime suffix gives each test its own form, so records of one test never show up
        // in another.
        String formId = NoCodeDesignerDataTest.designForm("imp" + System.nanoTime());
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        // Marking title as MustInput is what makes the blank-title row fail at import and appear
        // in the error report.
        for (Object item : (List<?>) ((Map<?, ?>) content.get("entitymeta")).get("Items")) {
            if ("title".equals(((Map<String, Object>) item).get("Key"))) {
                ((Map<String, Object>) item).put("MustInput", true);
            }
        }
        // The metadata is saved before the record, so the entity exists and already carries the
        // required flag.
        new NoCodeDesignerData().save(content);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(formId);
        // 乙 with amount 1 is the record that title-matched updates replace; after import its
        // amount is 7, the file's value.
        record.set("title", "乙");
        record.set("amount", "1");
        SaveServiceHelper.save(new DynamicObject[]{record});
        return formId;
    }

    public static DynamicObject[] records(String formId) {
        // Results are sorted by title and the tests index the array in that order; with two
        // records, saved[0] is 乙 and saved[1] is 甲 in the checks below.
        return BusinessDataServiceHelper.load(formId, "id,title,amount,day,level,createtime", new QFilter[0], "title");
    }

    public static Map<String, Object> map(Object... kv) {
        // A HashMap rather than Map.of, because preview passes null for fileType or sheetName.
        // Keys must be strings and come in pairs, or a cast or index exception ends the test; a
        // repeated key keeps its last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The mapping of columns from first on to title, amount, day, level. */
    static String config(int first) {
        // Column numbers are sent as strings; config(0) maps title to "0", amount to "1", day to
        // "2" and level to "3", the first four columns in file order.
        return JSON.toJSONString(map("title", map("seq", "" + first), "amount", map("seq", "" + (first + 1)),
                "day", map("seq", "" + (first + 2)), "level", map("seq", "" + (first + 3))));
    }

    static Map<String, Object> preview(String formId, String url, String fileType, String sheet, int row, boolean update) {
        // Always asks for page 1 of 10 from column 1, matches existing records by title when
        // update is true, and maps columns with config(0); row is the header row, 2 for input
        // whose first line is a caption.
        return map("fileUrl", url, "formId", formId, "fileType", fileType, "sheetName", sheet, "row", row, "col", 1, "pageSize", 10,
                "pageNo", 1, "isNeedMsg", true, "isUpdate", update, "updateCond", "[\"title\"]", "config", config(0));
    }

    private static byte[] workbook() throws Exception {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 客户 has a header and three data rows, the last with no title, so importing it yields
            // two good rows and one error.
            fill(wb.createSheet("客户"), new String[][]{{"名称", "数量", "日期", "等级"}, {"甲", "5", "2026-01-05", "高"},
                {"乙", "7", "2026/01/06", "低"}, {"", "3", "2026-01-07", "高"}});
            // 检查 starts with a caption, so its header is row 2; 丙, 丁 and 戊 each break one check
            // (amount as text, impossible date, option not offered), while 己 with its
            // Chinese-style date passes as a new row.
            fill(wb.createSheet("检查"), new String[][]{{"核对表"}, {"名称", "数量", "日期", "等级"}, {"丙", "abc", "2026-01-08", "高"},
                {"丁", "2", "2026-13-45", "低"}, {"戊", "3", "2026-01-09", "中"}, {"己", "4", "2026年1月10日", "高"}});
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Every value is written as a string cell, so numbers and dates reach the server as text.
     */
    private static void fill(Sheet sheet, String[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // An empty string creates no cell at all, leaving a truly blank title rather than
                // an empty text cell.
                if (!rows[r][c].isEmpty()) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
    }

    @Test
    void excelSheetsPreviewMappingImportAndClear() throws Exception {
        String formId = form();
        String url = upload("客户.xlsx", workbook());
        JSONObject sheets = (JSONObject) data(call("customimport/getsheet", map("fileUrl", url)));
        // Sheet names come back in workbook order; totalCount 3 counts the rows under the header
        // of the first sheet.
        assertEquals(Arrays.asList("客户", "检查"), sheets.getJSONArray("sheetNames"));
        assertEquals(3, sheets.getIntValue("totalCount"));
        // For xlsx, cellInfos is an object keyed by the column index as a string; the CSV answers
        // below use an array instead.
        assertEquals("名称", sheets.getJSONObject("previewData").getJSONArray("importHead").getJSONObject(0)
                .getJSONObject("cellInfos").getJSONObject("0").getString("cellValue"));

        // With the header on row 2, 检查 has four data rows 丙, 丁, 戊, 己; page 2 of size 2 therefore
        // starts at 戊.
        JSONObject second = (JSONObject) data(call("customimport/datapreview",
                map("fileUrl", url, "sheetName", "检查", "row", 2, "col", 1, "pageSize", 2, "pageNo", 2)));
        assertEquals(4, second.getIntValue("totalCount"));
        assertEquals("戊", second.getJSONObject("previewData").getJSONArray("importRows").getJSONObject(0)
                .getJSONObject("cellInfos").getJSONObject("0").getString("cellValue"));

        JSONArray fields = (JSONArray) data(call("customimport/getpropertyconfig",
                map("formId", formId, "fileUrl", url, "isBack", false, "row", 1, "col", 1, "sheetName", "客户")));
        // get() fails the test if day is not among the listed fields.
        JSONObject day = fields.stream().map(f -> (JSONObject) f).filter(f -> "day".equals(f.getString("id"))).findFirst().get();
        assertEquals("date", day.getString("fieldType"));
        assertEquals("0", day.getJSONObject("config").getString("formatType"));
        assertTrue(fields.stream().anyMatch(f -> "combo".equals(((JSONObject) f).getString("fieldType"))));

        JSONObject checked = (JSONObject) data(call("customimport/impreview", preview(formId, url, null, "检查", 2, false)));
        // In insert mode only 己 counts as new; the faulty rows are numbered from the first data
        // row, giving 1~3.
        assertEquals("新增1条数据，替换0条数据；\n存在3条错误数据，错误行号分别是：1~3", checked.getString("promptMessage"));
        assertTrue(checked.getBooleanValue("importDataError"));
        JSONArray rows = checked.getJSONObject("importpreviewData").getJSONArray("importRows");
        // Keys "1", "2" and "3" are the amount, day and level columns under config(0); rowTag
        // holds each row's verdict, 错误 for an error row and 新增 for a new one.
        assertEquals("数值格式错误", rows.getJSONObject(0).getJSONObject("cellInfos").getJSONObject("1").getString("errMessage"));
        assertEquals("日期格式错误", rows.getJSONObject(1).getJSONObject("cellInfos").getJSONObject("2").getString("errMessage"));
        assertEquals("选项不存在", rows.getJSONObject(2).getJSONObject("cellInfos").getJSONObject("3").getString("errMessage"));
        assertEquals("新增", rows.getJSONObject(3).getJSONObject("cellInfos").getJSONObject("rowTag").getString("cellValue"));
        assertEquals("错误", rows.getJSONObject(0).getJSONObject("cellInfos").getJSONObject("rowTag").getString("cellValue"));

        // In update mode 乙 matches the seeded record by title and counts as replaced, while 甲 and
        // the blank-title row count as new; the preview raises no error for the blank title.
        JSONObject tagged = (JSONObject) data(call("customimport/impreview", preview(formId, url, null, "客户", 1, true)));
        assertEquals("新增2条数据，替换1条数据；", tagged.getString("promptMessage"));

        // This call carries no mapping or update flag of its own, yet the result shows 乙 updated
        // in place rather than added a second time.
        JSONObject imported = (JSONObject) data(call("customimport/dataimport",
                map("formId", formId, "appId", "NOCODE_SYS", "fileUrl", url, "sheetName", "客户", "row", 1, "col", 1)));
        assertFalse(imported.getBooleanValue("success"));
        assertEquals("成功导入2条记录，\n存在1条错误记录导入失败", imported.getString("message"));
        DynamicObject[] saved = records(formId);
        // Two records remain: the updated 乙 and the new 甲; the blank-title row was not saved.
        assertEquals(2, saved.length);
        assertEquals(7, saved[0].getBigDecimal("amount").intValue());
        assertEquals("甲", saved[1].getString("title"));
        // The label 高 in the file is stored as the option value A, and createtime is filled in by
        // the server.
        assertEquals("A", saved[1].getString("level"));
        assertNotNull(saved[1].getDate("createtime"));
        // The report's first column holds the error text, followed by the row's own values, so
        // column 2 is its amount 3.
        try (Workbook report = new XSSFWorkbook(new ByteArrayInputStream(RestApiClient.download(imported.getString("errorReportUrl")).body()))) {
            assertEquals("错误描述", report.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("“标题”不能为空", report.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals("3", report.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }

        // getpropertyconfig runs again to put the form's settings back in the cache, so the null
        // check after clear proves that clear removed them.
        call("customimport/getpropertyconfig", map("formId", formId, "fileUrl", url, "isBack", false, "row", 1, "col", 1, "sheetName", "客户"));
        assertNull(data(call("customimport/clear", map("fileUrl", url, "sheetName", "客户", "formId", formId))));
        assertNull(CustomImportHelper.getCache().get(url + CustomImportHelper.FORM_CONFIG + formId));
    }

    @Test
    void csvPreviewMappingImportAndClear() throws Exception {
        String formId = form();
        Charset gbk = Charset.forName("GBK");
        // The caption line makes row 2 the header; the last line has no title.
        String url = upload("客户.csv", "核对\n名称,数量,日期,等级\n甲,5,2026-01-05,高\n乙,7,2026/01/06,低\n,3,2026-01-07,高\n".getBytes(gbk));
        JSONObject first = (JSONObject) data(call("customimport/getsheet", map("fileUrl", url, "fileType", "csv")));
        // Without a header row given, the caption is taken as the head and the four lines under it
        // as rows; the head has a single cell.
        assertEquals(4, first.getIntValue("totalCount"));
        assertEquals(1, first.getJSONObject("previewData").getJSONObject("importHead").getJSONArray("cellInfos").size());
        JSONObject second = (JSONObject) data(call("customimport/datapreview",
                map("fileUrl", url, "fileType", "csv", "row", 2, "col", 1, "pageSize", 10, "pageNo", 1)));
        // With row 2 as the header, three data rows remain and the fourth head cell is 等级.
        assertEquals(3, second.getIntValue("totalCount"));
        assertEquals("等级", second.getJSONObject("previewData").getJSONObject("importHead").getJSONArray("cellInfos").getJSONObject(3).getString("cellValue"));
        JSONArray fields = (JSONArray) data(call("customimport/getpropertyconfig",
                map("formId", formId, "fileUrl", url, "fileType", "csv", "isBack", true, "row", 2, "col", 1)));
        assertTrue(fields.stream().anyMatch(f -> "amount".equals(((JSONObject) f).getString("id")) && "number".equals(((JSONObject) f).getString("fieldType"))));

        // This file repeats the 检查 rows without 己, so no row is left to add: 0 new and 3 errors.
        String bad = upload("核对.csv", "核对表\n名称,数量,日期,等级\n丙,abc,2026-01-08,高\n丁,2,2026-13-45,低\n戊,3,2026-01-09,中\n".getBytes(gbk));
        JSONObject checked = (JSONObject) data(call("customimport/impreview", preview(formId, bad, "csv", null, 2, false)));
        assertEquals("新增0条数据，替换0条数据；\n存在3条错误数据，错误行号分别是：1~3", checked.getString("promptMessage"));
        JSONArray rows = checked.getJSONObject("importpreviewData").getJSONArray("importRows");
        assertEquals("数值格式错误", rows.getJSONObject(0).getJSONArray("cellInfos").getJSONObject(1).getString("errMessage"));
        assertEquals("日期格式错误", rows.getJSONObject(1).getJSONArray("cellInfos").getJSONObject(2).getString("errMessage"));
        assertEquals("选项不存在", rows.getJSONObject(2).getJSONArray("cellInfos").getJSONObject(3).getString("errMessage"));

        // Cell 4, after the four mapped columns, is the row tag; row 1 is 乙, matched by title, so
        // it reads 替换.
        JSONObject tagged = (JSONObject) data(call("customimport/impreview", preview(formId, url, "csv", null, 2, true)));
        assertEquals("替换", tagged.getJSONObject("importpreviewData").getJSONArray("importRows").getJSONObject(1)
                .getJSONArray("cellInfos").getJSONObject(4).getString("cellValue"));
        JSONObject imported = (JSONObject) data(call("customimport/dataimport",
                map("formId", formId, "appId", "NOCODE_SYS", "fileUrl", url, "fileType", "csv", "row", 2, "col", 1)));
        assertEquals("成功导入2条记录，\n存在1条错误记录导入失败", imported.getString("message"));
        DynamicObject[] saved = records(formId);
        assertEquals(2, saved.length);
        assertEquals(7, saved[0].getBigDecimal("amount").intValue());
        // 乙's label 低 is stored as the option value B.
        assertEquals("B", saved[0].getString("level"));
        String report = new String(RestApiClient.download(imported.getString("errorReportUrl")).body(), gbk);
        // The CSV report is GBK as well; its header names the error column, then the form's field
        // names, then the tag column.
        assertTrue(report.startsWith("错误描述,标题,金额,日期,级别,标签"), report);
        assertTrue(report.contains("“标题”不能为空,,3,2026-01-07,高,新增"), report);
        assertNull(data(call("customimport/clear", map("fileUrl", url, "sheetName", "", "formId", formId))));

        JSONObject badImported = (JSONObject) data(call("customimport/dataimport",
                map("formId", formId, "appId", "NOCODE_SYS", "fileUrl", bad, "fileType", "csv", "row", 2, "col", 1)));
        // Importing the faulty file directly saves all three rows; the non-numeric amount of 丙 is
        // left empty.
        assertEquals("成功导入3条记录", badImported.getString("message"));
        assertNull(records(formId)[1].get("amount"), "丙's number is left empty");
    }
}
