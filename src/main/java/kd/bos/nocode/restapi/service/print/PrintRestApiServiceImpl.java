/*
 * Builds the page in a single pass. It checks the ids, takes the column map once, and queries only
 * the listed ids on one page sized to their count. It then writes one heading and one table per
 * returned row, in the column map's order, with every caption and value escaped. The UTF-8 bytes
 * are stored in the temp-file cache for an hour.
 */
package kd.bos.nocode.restapi.service.print;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListExportServiceImpl;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * GET .../{app}/common/print?formId=&amp;ids=1,2: a printable page of records of a form: an HTML document in
 * the temp-file cache with, per record, a table of the current user's list columns (caption, value as the
 * list shows it), read through the list query (view right, data rule, hidden fields). Answers
 * {url, fileName} with the number of records printed as totalCount.
 */
public class PrintRestApiServiceImpl implements PrintRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/print/?$");
    /**
     * Accepts digits separated by commas, with optional spaces around the commas, such as "1,
     * 2,3". Because nothing but digits and commas passes, the text can be placed directly into the
     * filter built below.
     */
    private static final Pattern IDS = Pattern.compile("\\d+(\\s*,\\s*\\d+)*");
    /**
     * Lifetime, in seconds, of the stored page in the temp-file cache.
     */
    private static final int KEEP_SECONDS = 3600;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQuerySingleResult> execute(RestApiPrintParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        String formId = ListConfigQueryImpl.required(query.get("formId"), "formId");
        // Trimmed first because matches() must cover the whole string, so leading or trailing
        // spaces would otherwise be refused.
        String ids = ListConfigQueryImpl.required(query.get("ids"), "ids").trim();
        if (!IDS.matcher(ids).matches()) {
            throw new RestApiException(ResManager.loadKDString("ids须为以逗号分隔的记录id", "PrintRestApiServiceImpl_0", "bos-nocode-service"));
        }
        // Field key to caption; its iteration order sets the order of both the query fields and
        // the table rows.
        Map<String, String> columns = ListExportServiceImpl.columns(formId, null);
        Map<String, String> filter = new LinkedHashMap<>();
        filter.put("filter", "id in (" + ids + ")");
        List<Map<String, Object>> records = ListExportServiceImpl.queryList(param.getAppNumber(), formId, filter, columns.keySet(),
                1, ids.split(",").length).getRows();
        String name = NcEntityTypeUtil.getDataEntityType(formId).getDisplayName().getLocaleValue();
        // The escaped name serves both the title and each heading, while fileName below uses the
        // unescaped name.
        String title = StringUtil.cleanXSSParam(name);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(title)
                .append("</title></head><body>");
        for (Map<String, Object> record : records) {
            html.append("<h2>").append(title).append("</h2><table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">");
            columns.forEach((field, caption) -> html.append("<tr><th>").append(StringUtil.cleanXSSParam(caption)).append("</th><td>")
                    .append(StringUtil.cleanXSSParam(ListExportServiceImpl.text(record.get(field)))).append("</td></tr>"));
            html.append("</table>");
        }
        html.append("</body></html>");
        String fileName = name + ".html";
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName,
                new ByteArrayInputStream(html.toString().getBytes(StandardCharsets.UTF_8)), KEEP_SECONDS);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("url", url);
        row.put("fileName", fileName);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        // Counts the records actually printed, which can be fewer than the ids asked for.
        result.setTotalCount(records.size());
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }
}
