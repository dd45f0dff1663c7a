/* Stand-in for the hosting platform: the outcome of a permission change: its errors. */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

public class PermResult {
    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
