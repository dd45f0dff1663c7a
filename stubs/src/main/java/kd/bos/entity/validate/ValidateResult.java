/* Stand-in for the hosting platform: the failed checks of one validator of an operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** One per data entity and failed check. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
