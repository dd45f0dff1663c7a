package kd.bos.nocode.restapi.service.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.CustomImportContext;
import kd.bos.nocode.restapi.service.customimport.CustomSheetHandler;
import kd.bos.nocode.restapi.service.customimport.NoCodeExcelReader;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * GET .../{app}/common/excel_create/preview?url=[&amp;sheetName=]: the first rows of an uploaded workbook (its
 * temp-file URL; the first sheet unless named), read with NoCodeExcelReader (header on the first row, rows up
 * to the first blank one), and the form they make: one field per header column, as the Excel-created form
 * will have it (ExcelCreateFormSaveApiServiceImpl). One row {sheetNames, sheetName, fields, rows, totalCount}:
 * fields [{name: "field{n}", fieldName: the header text, fieldType: text | number | date[, formatType]}],
 * a column a number when each of its values in the first rows is one, a date when each is a date (formatType
 * "1" when one has a time, else "0"), else text; rows the first rows' texts; totalCount the data rows read.
 */
public class ExcelCreatePreviewApiServiceImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/excel_create/preview/?$");
    private static final int PREVIEW_ROWS = 10;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        String url = ListConfigQueryImpl.required(query.get("url"), "url");
        List<String> sheets = NoCodeExcelReader.getSheetName(url);
        String sheet = StringUtils.isBlank(query.get("sheetName")) && !sheets.isEmpty() ? sheets.get(0) : query.get("sheetName");
        if (!sheets.contains(sheet)) {
            throw new RestApiException(ResManager.loadKDString("无法读取Excel工作表", "ExcelCreatePreviewApiServiceImpl_0", "bos-nocode-service"));
        }
        CustomImportContext ctx = new CustomImportContext(url, sheet, 0, 0, PREVIEW_ROWS, 1);
        NoCodeExcelReader.getPreviewData(url, sheet, new CustomSheetHandler(ctx, 0, 0), ctx);
        Map<String, List<ExcelRowMappingInformation>> data = ctx.getPreviewData();
        if (data == null || data.get("importHead").isEmpty() || data.get("importHead").get(0).getCellInfos().isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("Excel首行没有表头", "ExcelCreatePreviewApiServiceImpl_1", "bos-nocode-service"));
        }
        List<List<String>> rows = new ArrayList<>();
        for (ExcelRowMappingInformation row : data.get("importRows")) {
            List<String> texts = new ArrayList<>();
            row.getCellInfos().values().forEach(cell -> texts.add(cell.getCellValue() == null ? "" : cell.getCellValue()));
            rows.add(texts);
        }
        List<Map<String, String>> fields = new ArrayList<>();
        int col = 0;
        for (CellMappingInformation head : data.get("importHead").get(0).getCellInfos().values()) {
            fields.add(propose(Integer.parseInt(head.getSeq()) + 1, head.getCellValue() == null ? "" : head.getCellValue().trim(), rows, col++));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("sheetNames", sheets);
        row.put("sheetName", sheet);
        row.put("fields", fields);
        row.put("rows", rows);
        row.put("totalCount", ctx.getTotalCount());
        List<Map<String, Object>> answer = new ArrayList<>();
        answer.add(row);
        return ListConfigQueryImpl.answer(answer, 1, start);
    }

    /** The field proposed for a column: number, date or text by the column's values in the rows. */
    private static Map<String, String> propose(int n, String caption, List<List<String>> rows, int col) {
        boolean number = true;
        boolean date = true;
        boolean time = false;
        boolean any = false;
        for (List<String> row : rows) {
            String value = col < row.size() ? row.get(col).trim() : "";
            if (value.isEmpty()) {
                continue;
            }
            any = true;
            number &= isNumber(value);
            boolean isDate = isDate(value);
            date &= isDate;
            time |= isDate && DateTimeUtils.isLongDate(value);
        }
        Map<String, String> field = new LinkedHashMap<>();
        field.put("name", "field" + n);
        field.put("fieldName", caption);
        field.put("fieldType", !any ? "text" : number ? "number" : date ? "date" : "text");
        if (any && !number && date) {
            field.put("formatType", time ? "1" : "0");
        }
        return field;
    }

    private static boolean isNumber(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isDate(String value) {
        return DateTimeUtils.loopParseSilent(value) != null && value.length() >= 8;
    }
}
