package kd.bos.nocode.restapi.service.util;

/**
 * The states of a request by one app to use a form of another (bos_nocode_form_auth.status): pending,
 * rejected, granted, abstained (given up by the requesting app) and revoked (withdrawn by the form's app).
 */
public enum FormAuthStatus {
    STATUS_1("1"), STATUS_2("2"), STATUS_3("3"), STATUS_4("4"), STATUS_5("5");

    private final String value;

    FormAuthStatus(String value) {
        this.value = value;
    }

    /** The stored value of the state. */
    public String getValue() {
        return value;
    }
}
