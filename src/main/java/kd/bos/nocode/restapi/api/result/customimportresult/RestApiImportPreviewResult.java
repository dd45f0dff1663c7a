package kd.bos.nocode.restapi.api.result.customimportresult;

/**
 * A page of the rows an import would write, after mapping, with an optional summary message.
 */
public class RestApiImportPreviewResult {

    private String promptMessage;
    private boolean importDataError;
    private Object importpreviewData;
    private long totalCount;

    public String getPromptMessage() {
        return promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    /** True when some rows cannot be imported. */
    public boolean isImportDataError() {
        return importDataError;
    }

    public void setImportDataError(boolean importDataError) {
        this.importDataError = importDataError;
    }

    /** The rows: CSV data or Excel rows grouped by kind, as the reader produced them. */
    public Object getImportpreviewData() {
        return importpreviewData;
    }

    public void setImportpreviewData(Object importpreviewData) {
        this.importpreviewData = importpreviewData;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
