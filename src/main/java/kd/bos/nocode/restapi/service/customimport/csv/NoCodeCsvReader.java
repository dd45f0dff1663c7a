/*
 * Builds a paged preview of a CSV file held in the temp file cache, starting from a caller-chosen
 * row and column. On a cache miss it parses the whole file as GBK and takes the start row as the
 * header. It keeps at most 1000 following rows of at most 150 columns and stores the result as
 * JSON in a distributed cache for one hour. Every call, cached or not, then cuts one page out of
 * that stored result with pagingPreviewData.
 */
package kd.bos.nocode.restapi.service.customimport.csv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public class NoCodeCsvReader {

    private static final Log log = LogFactory.getLog(NoCodeCsvReader.class);
    /**
     * Shared by all calls; holds each parsed preview as a JSON string under a key built from url,
     * start row and start column, so later page requests skip re-reading the file.
     */
    private static final DistributeSessionlessCache csvInfoCacheInRedis = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CSV_IMPORT",
        new DistributeCacheHAPolicy(true, true));

    public static CsvDataInfo getPreviewDataByCsv(String url, int startRow, int startCol, int pageSize, int pageNo) {
        CsvDataInfo csvDataInfo = new CsvDataInfo();
        // A different startRow or startCol gives a different key, so each start position is parsed
        // and cached separately, while pageSize and pageNo never affect the cached data.
        String cacheDataStr = (String) csvInfoCacheInRedis.get(url + "_row_" + startRow + "_col_" + startCol);
        if (cacheDataStr != null) {
            csvDataInfo = SerializationUtils.fromJsonString(cacheDataStr, CsvDataInfo.class);
            return pagingPreviewData(pageSize, pageNo, csvDataInfo);
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        try {
            // GBK为中文编码
            CSVParser parser = CSVParser.parse(in, Charset.forName("GBK"), CSVFormat.DEFAULT);
            log.debug("get file available is:" + in.available());
            List<CsvRowInfo> csvRowInfoList =  new ArrayList<>();
            List<CSVRecord> csvRecords = parser.getRecords();
            int maxImportRows = 0;
            // Column limit for every row: it starts 150 columns past startCol and drops to the
            // first empty header cell, so the header row fixes how wide each data row is read.
            int breakColumns = 150 + startCol;
            //依据起始行列进行预览
            for (int i = startRow; i < csvRecords.size(); i++) {
                CsvRowInfo csvRowInfo =  new CsvRowInfo();
                CSVRecord csvRecord = csvRecords.get(i);
                List<CsvCellInfo> csvCellInfoList = new ArrayList<>();
                int maxImportColumns = 0;
                //依据起始行列进行预览
                for (int j = startCol; j < csvRecord.size(); j++) {
                    // Only the header row can move the limit. With startCol 2, header cells 2 to 4
                    // filled and cell 5 empty, breakColumns becomes 5, and every row keeps cells
                    // 2, 3 and 4 with seq "0" to "2".
                    if (i == startRow && StringUtils.isEmpty(csvRecord.get(j))) {
                        breakColumns = j;
                    }
                    if (breakColumns <= j) {
                        break;
                    }
                    maxImportColumns += 1;
                    CsvCellInfo csvCellInfo = new CsvCellInfo();
                    //起始行列之前的行列单元格的值都不应该存在
                    csvCellInfo.setSeq(String.valueOf(j - startCol));
                    csvCellInfo.setCellValue(csvRecord.get(j));
                    csvCellInfoList.add(csvCellInfo);
                    if (maxImportColumns == 150) {
                        break;
                    }
                }
                csvRowInfo.setCellInfos(csvCellInfoList);
                // 起始行之前的行不需要入库
                csvRowInfo.setRowSeq(String.valueOf(i - startRow));

                if (i == startRow) {
                    csvDataInfo.setImportHead(csvRowInfo);
                } else {
                    // A data row whose kept cells are all empty, or that has no cells at or past
                    // startCol, ends the preview; later rows are ignored even if they hold data.
                    boolean isNotEmptyRow = csvRowInfo.getCellInfos().stream().anyMatch(item -> StringUtils.isNotEmpty(item.getCellValue()));
                    if (!isNotEmptyRow) {
                        break;
                    }
                    csvRowInfoList.add(csvRowInfo);
                    maxImportRows += 1;
                    if (maxImportRows == 1000) {
                        break;
                    }
                }
            }
            csvDataInfo.setImportRows(csvRowInfoList);
            csvDataInfo.setTotalRow(csvRowInfoList.size());
            // totalRow is the capped row count, not the file's record count; if startRow is past
            // the last record, the header stays unset, the rows are empty, and that result is
            // cached too.
            csvInfoCacheInRedis.put(url + "_row_" + startRow + "_col_" + startCol, SerializationUtils.toJsonString(csvDataInfo), 1, TimeUnit.HOURS);
            return pagingPreviewData(pageSize, pageNo, csvDataInfo);
        } catch (Exception e) {
            // Any failure surfaces as one localized parse-failure error; the cause is only logged.
            log.warn(e);
            throw new KDBizException(ResManager.loadKDString("数据解析失败", "NoCodeCsvReader_0", "bos-nocode-service",  new Object[0]));
        } finally {
            FileSecurityUtil.safeClose(in);
        }
    }

    /**
     * 对预览数据分页处理
     */
    private static CsvDataInfo pagingPreviewData(int pageSize, int pageNo, CsvDataInfo csvDataInfo){
        CsvDataInfo pagingData = new CsvDataInfo();
        // Skips (pageNo - 1) * pageSize rows, computed in long, so pageNo is 1-based: pageNo 3
        // with pageSize 20 returns preview rows 40 to 59, or fewer near the end. Every page
        // carries the header and the full totalRow.
        List<CsvRowInfo> csvRows = csvDataInfo.getImportRows().stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
        pagingData.setImportHead(csvDataInfo.getImportHead());
        pagingData.setImportRows(csvRows);
        pagingData.setTotalRow(csvDataInfo.getTotalRow());
        return pagingData;
    }

}
