package kd.bos.nocode.restapi.api.result;

/**
 * A started import: the id of the background task to poll.
 */
public class RestApiImportResult {

    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
