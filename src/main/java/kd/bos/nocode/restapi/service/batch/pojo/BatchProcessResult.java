package kd.bos.nocode.restapi.service.batch.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a batch operation: successful when no record failed; the errors of those that did.
 */
public class BatchProcessResult {
    private boolean success;
    private final List<ErrorInfo> errorInfoList;

    public BatchProcessResult(List<ErrorInfo> errorInfoList) {
        this.errorInfoList = new ArrayList<>(errorInfoList);
        this.success = errorInfoList.isEmpty();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<ErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
