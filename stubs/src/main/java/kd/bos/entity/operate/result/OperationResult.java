/* Stand-in for the hosting platform: the outcome of an operation: the keys it carried out and the errors of the others. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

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

    /** The keys of the data entities the operation carried out, as they were given. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors and failed checks, one per data entity and message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    /** The checks run before the work (such as required fields); their failures are also among {@link #getAllErrorOrValidateInfo()}. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
