package kd.bos.nocode.restapi.api.result;

/**
 * Outcome of cancelling an import task: status "1" when the task was stopped, "-1" otherwise.
 */
public class RestApiImportCancelResult {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
