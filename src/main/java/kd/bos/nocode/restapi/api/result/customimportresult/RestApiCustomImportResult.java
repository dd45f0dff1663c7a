package kd.bos.nocode.restapi.api.result.customimportresult;

/**
 * Outcome of importing the rows of an Excel or CSV file into a form.
 */
public class RestApiCustomImportResult {

    private boolean success;
    private String message;
    private String errorReportUrl;

    /** True when every row was imported. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Where the report of the failed rows can be downloaded; null when none failed. */
    public String getErrorReportUrl() {
        return errorReportUrl;
    }

    public void setErrorReportUrl(String errorReportUrl) {
        this.errorReportUrl = errorReportUrl;
    }
}
