/* Stand-in for the hosting platform: the checks an operation ran before its work, by validator. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** True when no check failed. */
    public boolean isSuccess() {
        return validateErrors.stream().allMatch(v -> v.getAllErrorInfo().isEmpty());
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
