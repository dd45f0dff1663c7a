package kd.bos.nocode.restapi.service.sys.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.service.query.QueryRestApiServiceImpl;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * POST .../{app}/common/list_export {formId[, filter, search, schemaId, select]}: writes the form's list as
 * the current user sees it (the list query: view right, data rule, filter, search, list view; at most
 * 10000 records) to an xlsx in the temp-file cache and answers its URL (extra {url, fileName}; successCount
 * the records written). Its columns are the user's list columns (list configuration) that select names (all
 * without select), less the fields hidden from him. The header row holds the columns' captions, one column
 * each, in bold.
 */
public class ListExportServiceImpl implements SaveRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/list_export/?$");
    private static final int MAX_ROWS = 10000;
    /** Seconds the exported file stays in the temp-file cache. */
    private static final int KEEP_SECONDS = 3600;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> body = param.getRequest().getData();
        String formId = ListConfigQueryImpl.required((String) body.get("formId"), "formId");
        Object select = body.get("select");
        Set<String> wanted = select == null ? null : new LinkedHashSet<>(select instanceof Collection ? (Collection<String>) select
                : Arrays.asList(select.toString().split("\\s*,\\s*")));
        Map<String, String> columns = columns(formId, wanted);
        Map<String, String> query = new LinkedHashMap<>();
        for (String key : new String[]{"filter", "search", "schemaId"}) {
            if (body.get(key) != null) {
                query.put(key, body.get(key).toString());
            }
        }
        List<Map<String, Object>> rows = queryList(param.getAppNumber(), formId, query, columns.keySet(), 1, MAX_ROWS).getRows();
        String formName = NcEntityTypeUtil.getDataEntityType(formId).getDisplayName().getLocaleValue();
        String fileName = formName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
        String url;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(formName));
            CellStyle title = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            title.setFont(bold);
            Row header = sheet.createRow(0);
            int col = 0;
            for (String caption : columns.values()) {
                header.createCell(col).setCellValue(caption);
                header.getCell(col).setCellStyle(title);
                sheet.setColumnWidth(col++, Math.min(255, Math.max(10, caption.length() * 2 + 2)) * 256);
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                col = 0;
                for (String field : columns.keySet()) {
                    row.createCell(col++).setCellValue(text(rows.get(r).get(field)));
                }
            }
            wb.write(out);
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, new ByteArrayInputStream(out.toByteArray()), KEEP_SECONDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        RestApiSaveResult result = new RestApiSaveResult();
        result.setSuccessCount(rows.size());
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("url", url);
        extra.put("fileName", fileName);
        result.setExtra(extra);
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * The columns (field, caption) of the current user's list of the form, in its order: those that wanted
     * names (all when null), less the fields hidden from him.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> columns(String formId, Set<String> wanted) {
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
        Map<String, Object> config = ListConfigQueryImpl.getConfig(FormMetaUtil.getAppIdByFormId(formId), formId, NoCodeEnvironmentEnum.RUNTIME.getCode());
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) config.get(ListConfigQueryImpl.ITEMS)) {
            String number = String.valueOf(item.get("number"));
            if ((wanted == null || wanted.contains(number)) && !hides.contains(number)) {
                columns.put(number, item.get("name") == null ? number : item.get("name").toString());
            }
        }
        return columns;
    }

    /**
     * A page (1-based) of the form's list with the selected columns, as the list query
     * (QueryRestApiServiceImpl) answers the current user for the query keys (filter, search, schemaId, ...);
     * refused as it refuses.
     */
    public static RestApiQueryResult queryList(String appNumber, String formId, Map<String, String> query, Set<String> select, int pageNo, int pageSize) {
        String url = "/nocode/v2/" + appNumber + "/" + formId;
        RestApiQueryParam param = new RestApiQueryParam();
        param.setRequest(new RestApiRequest(url, url, query, null));
        param.setAppNumber(appNumber);
        param.setFormId(formId);
        param.setSelect(select);
        param.setPage_no(pageNo);
        param.setPage_size(pageSize);
        RestApiServiceData<RestApiQueryResult> data = new QueryRestApiServiceImpl().execute(param);
        if (!data.isSuccess()) {
            throw new RestApiException(data.getMessage());
        }
        return data.getResponse().getData();
    }

    /** A list value as cell text: nothing for none, the items of a list joined with ",", an attachment row its file, an entry row as JSON. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ListExportServiceImpl::text).collect(Collectors.joining(","));
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("fbasedataid")) {
            return text(((Map<?, ?>) value).get("fbasedataid"));
        }
        return value instanceof Map ? JSON.toJSONString(value) : value.toString();
    }
}
