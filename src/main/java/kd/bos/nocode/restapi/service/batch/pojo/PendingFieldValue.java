package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * One value of a batch edit: the value to write, and for {@code replace} the text it replaces.
 */
public class PendingFieldValue {
    private Object fieldValue;
    private String search;

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
