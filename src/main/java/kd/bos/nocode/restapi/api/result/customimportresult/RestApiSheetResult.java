package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.List;

/**
 * The sheets of an uploaded file and a page of preview rows.
 */
public class RestApiSheetResult {

    private List<String> sheetNames;
    private Object previewData;
    private long totalCount;

    /** Names of the sheets of an Excel file; null for CSV. */
    public List<String> getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    /** The preview rows: CSV data or Excel rows grouped by kind, as the reader produced them. */
    public Object getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Object previewData) {
        this.previewData = previewData;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
