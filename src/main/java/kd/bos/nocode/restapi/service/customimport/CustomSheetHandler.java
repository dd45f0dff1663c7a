/*
 * Turns the SAX-parsed rows of one xlsx sheet into a preview made of a header and data rows,
 * caches it and hands one page of it to the import context. handleRow treats the row at startRow
 * as the header and fixes the column span from it. It then reads up to 1000 data rows below,
 * stopping at the first empty row or at the first merged cell that starts inside the header span.
 * Merged regions and uploaded picture names and anchors come from the CustomImportContext, so the
 * caller must fill them before parsing. endDocument stores the whole result as JSON for an hour
 * and puts the requested page into the context, and the public createPreviewData rebuilds the same
 * page from that cached form.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.impt.AbstractNoCodeSheetHandler;

import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.SAXException;

/**
 * Keeps all parse state in instance fields and appends to previewDataMap, so one instance serves
 * one parse of one sheet.
 */
public class CustomSheetHandler extends AbstractNoCodeSheetHandler {
    /**
     * 起始行数
     */
    private int startRow = 0;

    /**
     * 起始列数
     */
    private int startCol = 0;

    /**
     * 当前末尾列数，start和end取中间的
     */
    private int endCol = 0;

    /**
     * 首个有合并单元格的列数
     */
    private int headMergedCellIndex=16384;

    /**
     * 第一个有合并单元格的行数
     */
    private int rowMergedCellIndex = 0;

    /**
     * 空行停止解析
     */
    private int nullLineIndex=0;

    /**
     * 上下文
     */
    private CustomImportContext ctx;

    /**
     * 解析数据
     */
    private Map<String, List<ExcelRowMappingInformation>> previewDataMap;

    /**
     * 预览缓存key格式
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    /**
     * Key of the list holding the header row, used in previewDataMap, in the cached JSON and in
     * the page given to the context.
     */
    private static final String EXCEL_HEAD = "importHead";

    /**
     * Key of the list of data rows, which is the only list that gets paged.
     */
    private static final String EXCEL_ROW = "importRows";


    /**
     * Same named cache that NoCodeExcelReader opens to read the entries written in endDocument.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    public CustomSheetHandler(){}

    /**
     * startRow and startCol are compared with POI merged-region and picture-anchor indices, which
     * are zero-based.
     */
    public CustomSheetHandler(CustomImportContext ctx, int startRow, int startCol){
        this.ctx = ctx;
        this.startRow = startRow;
        this.startCol = startCol;
        // Both limits start at startRow + 1001, one past the header plus 1000 data rows, so
        // neither cuts anything until a merged cell or an empty row lowers it; with startRow 2 the
        // limit is 1003, so rows 2 to 1002 can be read.
        this.rowMergedCellIndex = startRow + 1000 + 1;
        this.nullLineIndex = startRow + 1000 + 1;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        int curRowIndex = row.getRowNum();

        // 1.不在解析区域内的行不做解析，空行停止解析，后续行不进行解析
        if(curRowIndex < this.startRow || curRowIndex > (1001 + this.startRow)  || curRowIndex >= this.nullLineIndex){
            return;
        }
        // This map is changed in place below: picture names are added and columns outside the area
        // are removed.
        Map<Integer,String> rowData = row.getData();
        // Pictures are merged in before the empty test, so a row whose only content is an image
        // still counts as non-empty, and the image name becomes that cell's value.
        fillPictures(curRowIndex, rowData);

        // 2.判断空行
        if(curRowIndex != this.startRow && isRowDataEmpty(rowData)){
            // The header row is exempt from the test and has already set endCol when data rows
            // arrive; recording this row makes the first guard drop it and every later row.
            this.nullLineIndex = curRowIndex;
            return;
        }

        // 只保留解析区域内的列
        rowData.keySet().removeIf(index -> index < this.startCol || index >= (this.startCol + 150));

        // 数据行到达首个合并单元格所在行后不再解析
        if(curRowIndex > this.startRow && curRowIndex >= this.rowMergedCellIndex){
            // rowMergedCellIndex is only set while the header is processed, so this check trims
            // data rows only, leaving out rows at and below the top of the earliest merged region
            // inside the header span.
            return;
        }

        // 3.构造表头和数据的预览
        buildPreviewData(curRowIndex, rowData);
    }

    /**
     * Puts each picture's uploaded name into the cell holding its top-left anchor; if a cell has
     * several pictures, the last one iterated wins the value, while buildRowPreviewData still
     * attaches all of them.
     */
    private void fillPictures(int curRowIndex, Map<Integer, String> rowData){
        // 计算picture的位置
        Set<PictureInformation> pictureInfos = this.ctx.getPictureInfo();
        for(PictureInformation pictureInfo : pictureInfos){
            if(curRowIndex != pictureInfo.getCurRow()) {
                continue;
            }
            rowData.put(pictureInfo.getCurCol(), pictureInfo.getName());
        }
    }

    /**
     * A row is empty when it has no key in startCol..endCol inclusive; a key with blank text still
     * counts as content. Example: with span 2..3, a row holding only column 5 is empty.
     */
    private boolean isRowDataEmpty(Map<Integer,String> rowData){
        Set<Integer> cols = rowData.keySet();
        for(int curCol=this.startCol;curCol<=this.endCol;curCol++){
            if(cols.contains(curCol)){
                return false;
            }
        }
        return true;
    }

    /**
     * Creates both lists on first use, then appends this row to the header or the data list,
     * giving each row its own cell map.
     */
    private void buildPreviewData(int currRowNum, Map<Integer,String> rowData){
        if(this.previewDataMap == null){
            this.previewDataMap = new LinkedHashMap<>();
            List<ExcelRowMappingInformation> excelRowInformations = new LinkedList<>();
            List<ExcelRowMappingInformation> excelHeadInformations = new LinkedList<>();
            this.previewDataMap.put(EXCEL_HEAD, excelHeadInformations);
            this.previewDataMap.put(EXCEL_ROW, excelRowInformations);
        }
        //组装预览数据
        Map<String, CellMappingInformation> cellInfors = new LinkedHashMap<>();
        //表头数据
        if(currRowNum == this.startRow){
            // Trims the header and sets endCol before any data row is shaped by setDefault.
            rowData = collateTableHead(rowData);
            ExcelRowMappingInformation excelHeadInformation = buildRowPreviewData(currRowNum,rowData, cellInfors);
            excelHeadInformation.setRowSeq(String.valueOf(currRowNum));
            this.previewDataMap.get(EXCEL_HEAD).add(excelHeadInformation);
        }
        //数据行
        else {
            rowData = setDefault(rowData);
            ExcelRowMappingInformation excelRowInformation = buildRowPreviewData(currRowNum, rowData, cellInfors);
            excelRowInformation.setRowSeq(String.valueOf(currRowNum));
            this.previewDataMap.get(EXCEL_ROW).add(excelRowInformation);
        }

    }

    /**
     * Keys each cell by its column number as text, in rowData's order, and attaches every picture
     * anchored at that same row and column.
     */
    private ExcelRowMappingInformation buildRowPreviewData(int curRowIndex, Map<Integer,String> rowData, Map<String, CellMappingInformation> cellInfos){
        //逐个单元格构造映射信息
        for(Map.Entry<Integer, String> entry : rowData.entrySet()){
            Integer curCol = entry.getKey();
            CellMappingInformation cellMappingInformation = new CellMappingInformation(String.valueOf(curCol), rowData.get(curCol));
            cellInfos.put(String.valueOf(curCol), cellMappingInformation);

            // 计算picture的位置
            Set<PictureInformation> pictureInformations = this.ctx.getPictureInfo();
            Set<PictureInformation> cellpics = new LinkedHashSet<>();
            for(PictureInformation pictureInformation : pictureInformations){
                if( (curRowIndex != pictureInformation.getCurRow()) || (!curCol.equals(pictureInformation.getCurCol())) ){
                    continue;
                }
                // 一个单元格可能有多张图片
                cellpics.add(pictureInformation);
            }
            cellMappingInformation.setPictureInformations(cellpics);
        }
        return new ExcelRowMappingInformation(cellInfos);
    }


    /**
     * Finds the leftmost merged region whose top-left cell is on the header row at or right of
     * startCol. When there is none, 16384 remains, which no header column can equal because header
     * keys stay below startCol + 150.
     */
    private void setHeadMergedCellIndex(){
        List<CellRangeAddress> mergedRegions = this.ctx.getMergedRegions();
        for(CellRangeAddress mergedRegion : mergedRegions){
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            // 获取第一个单元格左上角列标
            if(firstRow == this.startRow && firstColumn>=this.startCol){
                this.headMergedCellIndex = Math.min(this.headMergedCellIndex, firstColumn);
            }
        }
    }

    /**
     * Takes the smallest top row among merged regions that start at or below the header row with
     * their first column in startCol..endCol. Regions starting on the header row cannot qualify,
     * because endCol is already cut below the first such column.
     */
    private void setRowMergedCellIndex(){
        List<CellRangeAddress> mergedRegions = this.ctx.getMergedRegions();
        for(CellRangeAddress mergedRegion : mergedRegions){
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn = mergedRegion.getFirstColumn();
            if(firstRow >= this.startRow && firstColumn >= this.startCol && firstColumn <= this.endCol){
                this.rowMergedCellIndex = Math.min(this.rowMergedCellIndex, firstRow);
            }
        }
    }

    /**
     * The header ends at its first blank cell or its first merged cell, whichever comes first.
     * Example: startCol 2 with cells 2 A, 3 B, 4 blank and 6 D gives maxCol 6 and stops at 4, so
     * endCol is 3 and the header is {2 A, 3 B}. An empty row gives endCol startCol - 1 and no
     * header cells.
     */
    private Map<Integer, String> collateTableHead(Map<Integer, String> rowData){
        Map<Integer, String> realHead = new LinkedHashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        // Takes the last key as the rightmost column, which relies on the map iterating columns in
        // ascending order.
        Integer maxCol = integers.length == 0 ? this.startCol - 1 : integers[integers.length - 1];
        this.endCol = maxCol;
        setHeadMergedCellIndex();
        for(int i=this.startCol; i<=maxCol; i++){
            String colVal = rowData.get(i);
            if(StringUtils.isBlank(colVal) || i == this.headMergedCellIndex){
                this.endCol = i-1;
                break;
            }
            realHead.put(i, colVal);
        }
        // Must run after endCol is final, because its region filter uses endCol.
        setRowMergedCellIndex();
        return realHead;
    }

    /**
     * Gives a data row exactly the header columns startCol..endCol in order, fills gaps with empty
     * strings and drops cells outside; when endCol is below startCol the result is empty.
     */
    private Map<Integer, String> setDefault(Map<Integer, String> rowData){
        Map<Integer, String> realRowData = new LinkedHashMap<>(rowData.size());
        for(int i=this.startCol; i<=this.endCol; i++){
            rowData.putIfAbsent(i, "");
            realRowData.put(i, rowData.get(i));
        }
        return realRowData;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Creates both lists when no row reached buildPreviewData, so the cache and the page
        // always hold both keys.
        if(this.previewDataMap == null){
            this.previewDataMap = new LinkedHashMap<>();
            this.previewDataMap.put(EXCEL_HEAD, new LinkedList<>());
            this.previewDataMap.put(EXCEL_ROW, new LinkedList<>());
        }
        // The key joins the file url, sheet name and the context's row and column in the format
        // NoCodeExcelReader.getPreviewData reads, so a later request for the same sheet and start
        // cell skips parsing for one hour.
        cache.put(ctx.getUrl()+ PREVIEW_DATA +ctx.getSheetName()+"_row_"+ctx.getRow()+"_col_"+ctx.getCol(), SerializationUtils.toJsonString(this.previewDataMap), 1, TimeUnit.HOURS);
        createPreviewData();
    }

    /**
     * Used on a cache hit, where the map comes from generic JSON. Each list is written back to
     * JSON and read as ExcelRowMappingInformation to get typed entries before paging. The given
     * map is changed in place and kept as previewDataMap.
     */
    public void createPreviewData(Map<String, List<ExcelRowMappingInformation>> cacheData){
        this.previewDataMap = cacheData;
        List<ExcelRowMappingInformation> headInformations = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(cacheData.get(EXCEL_HEAD)), ExcelRowMappingInformation.class);
        List<ExcelRowMappingInformation> rowInformations = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(cacheData.get(EXCEL_ROW)), ExcelRowMappingInformation.class);
        this.previewDataMap.replace(EXCEL_HEAD,headInformations);
        this.previewDataMap.replace(EXCEL_ROW,rowInformations);
        createPreviewData();
    }

    /**
     * Pages the data rows with a one-based pageNo, and every page carries the header list.
     * Example: 45 rows with pageSize 20 and pageNo 3 give indexes 40 to 44; a pageNo past the last
     * page gives an empty list.
     */
    private void createPreviewData(){
        int pageSize = this.ctx.getPageSize();
        int pageNo = this.ctx.getPageNo();
        int excelDataTotal = this.previewDataMap.get(EXCEL_ROW).size();
        // The total counts every parsed data row, not only this page.
        this.ctx.setTotalCount(excelDataTotal);
        // pageSize must be non-zero, or this division throws ArithmeticException.
        int pageTotal = excelDataTotal / pageSize;
        if(excelDataTotal % pageSize!=0){
            pageTotal++;
        }
        // This local offset shadows the startRow field and counts data rows, not sheet rows.
        int startRow = pageSize*(pageNo-1); //起始行
        int endRow = Math.min(pageSize*pageNo, excelDataTotal);
        Map<String, List<ExcelRowMappingInformation>> previewData = new LinkedHashMap<>();
        previewData.put(EXCEL_HEAD, this.previewDataMap.get(EXCEL_HEAD));
        List<ExcelRowMappingInformation> rowList = new LinkedList<>();
        for (int i = startRow; i < endRow; i++) {
            rowList.add(this.previewDataMap.get(EXCEL_ROW).get(i));
        }
        previewData.put(EXCEL_ROW, rowList);
        this.ctx.setPreviewData(previewData);
    }

}
