package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of saving one record.
 */
public class RestApiSaveItemData {

    private String id;
    private String number;
    private Integer billIndex;
    private boolean billStatus;
    private String type;
    private final List<RestApiSaveRowErrorData> errors = new ArrayList<>();
    private final Map<String, Object> extra = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Position of the record in the request's data list, when known. */
    public Integer getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(Integer billIndex) {
        this.billIndex = billIndex;
    }

    /** True when the record was saved. */
    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    /** "Add" or "Update", where a service tells them apart. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The errors of the record; never null, and may be added to. */
    public List<RestApiSaveRowErrorData> getErrors() {
        return errors;
    }

    /** Further values a service returns for the record; never null, and may be added to. */
    public Map<String, Object> getExtra() {
        return extra;
    }

    /**
     * Adds the exception's message (its class name when it has none) as an error of the record.
     * The status is left as it is.
     */
    public void addError(Exception e) {
        String msg = e == null ? null : e.getMessage();
        if (msg == null) {
            msg = e == null ? "error" : e.getClass().getName();
        }
        Set<String> rowMsg = new LinkedHashSet<>();
        rowMsg.add(msg);
        errors.add(new RestApiSaveRowErrorData(null, null, rowMsg));
    }
}
