package kd.bos.nocode.restapi.api.result;

/**
 * Progress of an import task: percent done, status ("0" running, "1" done, "-1" every row failed)
 * and, when done, a summary message.
 */
public class RestApiImportProgress {

    private int progress;
    private String status;
    private String message;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
