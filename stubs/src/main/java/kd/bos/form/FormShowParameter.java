/* Stand-in for the hosting platform: what a form is opened with (its formId and other parameters). */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private final Map<String, Object> params = new HashMap<>();

    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.params.putAll(params);
        return parameter;
    }

    public String getFormId() {
        return (String) params.get("formId");
    }

    /** A view of the form without a client, as the web API uses it; initialize it before use. */
    public IFormView createViewForWebApi() {
        return new FormView();
    }
}
