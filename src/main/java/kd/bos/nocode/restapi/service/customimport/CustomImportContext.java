package kd.bos.nocode.restapi.service.customimport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * One read of an uploaded xlsx for the custom import preview: the file, sheet, 0-based start row
 * and column and the page asked for; filled by the reader with the sheet's merged regions and
 * uploaded pictures, and by the sheet handler with the page of preview data and the row total.
 */
public class CustomImportContext {
    private final String url;
    private final String sheetName;
    private final int row;
    private final int col;
    private final int pageSize;
    private final int pageNo;
    private int totalCount;
    private Map<String, List<ExcelRowMappingInformation>> previewData;
    private List<CellRangeAddress> mergedRegions = new ArrayList<>();
    private Set<PictureInformation> pictureInfo = new LinkedHashSet<>();

    public CustomImportContext(String url, String sheetName, int row, int col, int pageSize, int pageNo) {
        this.url = url;
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.pageSize = pageSize;
        this.pageNo = pageNo;
    }

    public String getUrl() {
        return url;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, List<ExcelRowMappingInformation>> getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Map<String, List<ExcelRowMappingInformation>> previewData) {
        this.previewData = previewData;
    }

    /** Never null: an empty list until the reader sets the sheet's regions. */
    public List<CellRangeAddress> getMergedRegions() {
        return mergedRegions;
    }

    public void setMergedRegions(List<CellRangeAddress> mergedRegions) {
        this.mergedRegions = mergedRegions == null ? new ArrayList<>() : mergedRegions;
    }

    /** Never null: an empty set until the reader sets the uploaded pictures. */
    public Set<PictureInformation> getPictureInfo() {
        return pictureInfo;
    }

    public void setPictureInfo(Set<PictureInformation> pictureInfo) {
        this.pictureInfo = pictureInfo == null ? new LinkedHashSet<>() : pictureInfo;
    }
}
