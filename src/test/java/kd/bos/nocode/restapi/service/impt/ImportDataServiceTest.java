/*
 * Drives the template import: the form's template is downloaded, rows are written under its key
 * row, and the workbook is uploaded again. importdata then starts a background task that poll
 * follows until progress reaches 100. One test covers a normal import, a cancelled large import
 * and the refusal of another form's template, using the request and record helpers of the custom
 * import test.
 */
package kd.bos.nocode.restapi.service.impt;

import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.call;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.data;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.map;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.records;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.nocode.utils.NoCodePermHelper;

/** Template import (tail /import/{action} under nocode_sys/common): the template, the background import, its progress and cancel. */
class ImportDataServiceTest {
    /** The template, downloaded by its URL, with the rows filled in the columns of its key row, uploaded; its temp-file URL. */
    private String filled(String formId, int copies, String[]... rows) throws Exception {
        // Layout checked here: row 0 names the form, row 2 holds the display names with a * on
        // required fields and the field type as a cell comment, row 3 holds the field keys, and
        // data starts at row 4.
        String url = ((JSONObject) data(call("import/downloadTemplate", map("formId", formId)))).getString("templateUrl");
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(RestApiClient.download(url).body()));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheet("sheet1");
            assertEquals("订单 # " + formId, sheet.getRow(0).getCell(0).getStringCellValue());
            List<String> keys = new ArrayList<>();
            // keys lists row 3 in column order, so keys.indexOf maps a field key to its column; an
            // unknown key gives -1, which createCell rejects.
            sheet.getRow(3).forEach(c -> keys.add(c.getStringCellValue()));
            assertEquals("*标题", sheet.getRow(2).getCell(keys.indexOf("title")).getStringCellValue());
            assertEquals("文本", sheet.getRow(2).getCell(keys.indexOf("title")).getCellComment().getString().getString());
            for (int i = 0; i < rows.length * copies; i++) {
                Row row = sheet.createRow(4 + i);
                // The given rows repeat cyclically; with copies above 1 the loop index is appended
                // to every value, so 1500 copies of 戊 and 5 give titles 戊0 to 戊1499 and amounts 50
                // to 51499.
                String[] values = rows[i % rows.length];
                for (int k = 0; k < values.length; k += 2) {
                    row.createCell(keys.indexOf(values[k])).setCellValue(values[k + 1] + (copies > 1 ? i : ""));
                }
            }
            wb.write(out);
            return upload("模板.xlsx", out.toByteArray());
        }
    }

    private JSONObject importData(String formId, String url) throws Exception {
        return call("import/importdata", map("fileUrl", url, "appId", "NOCODE_SYS", "formId", formId));
    }

    /** Polls the task until it reports 100. */
    private JSONObject finished(String taskId) throws Exception {
        // At most 300 polls 50 ms apart, about 15 seconds, before the test fails.
        for (int i = 0; i < 300; i++) {
            JSONObject progress = (JSONObject) data(call("import/poll", map("taskId", taskId)));
            if (progress.getIntValue("progress") == 100) {
                return progress;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("import did not end");
    }

    @Test
    void templateImportProgressCancelAndRefusal() throws Exception {
        // Grants the administrator role of the app before importing.
        NoCodePermHelper.genAdminRole("NOCODE_SYS");
        String formId = CustomImportServiceTest.form();
        // The third row has an amount but no title, so with title required it is the one error
        // row.
        String url = filled(formId, 1, new String[]{"title", "丙", "amount", "3", "day", "2026-02-01", "level", "高"},
                new String[]{"title", "丁", "amount", "4", "day", "2026/02/02", "level", "低"}, new String[]{"amount", "9"});
        String taskId = ((JSONObject) data(importData(formId, url))).getString("taskId");
        JSONObject done = finished(taskId);
        assertEquals("1", done.getString("status"), done.toJSONString());
        assertEquals("导入成功，共新增2条记录，有1条错误记录", done.getString("message"));
        // Three records: the seeded 乙 plus the two good rows; the record at index 1 in title order
        // has level A, the stored value of a 高 label.
        assertEquals(3, records(formId).length);
        assertEquals("A", records(formId)[1].getString("level"));

        String many = filled(formId, 1500, new String[]{"title", "戊", "amount", "5"});
        // Cancelling right after the start reports status "1"; the task still reaches progress
        // 100, and fewer than all 1500 rows are saved.
        String cancelled = ((JSONObject) data(importData(formId, many))).getString("taskId");
        assertEquals("1", ((JSONObject) data(call("import/cancel", map("taskId", cancelled)))).getString("status"));
        finished(cancelled);
        assertTrue(records(formId).length < 3 + 1500);

        // A template made for another form is refused at once, without starting a task.
        String other = filled(CustomImportServiceTest.form(), 1, new String[]{"title", "己"});
        JSONObject refused = importData(formId, other);
        assertFalse(refused.getBooleanValue("success"));
        assertTrue(refused.getString("message").startsWith("数据模板格式错误"), refused.getString("message"));
    }
}
