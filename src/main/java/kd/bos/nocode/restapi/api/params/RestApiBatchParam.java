package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A batch operation over the records of a list: "edit" writes field values, any other operation
 * names a business button to run.
 */
public class RestApiBatchParam extends RestApiParam<Map<String, Object>> {

    private String operation;
    private List<Map<String, Object>> fields = new ArrayList<>();
    private String filter;
    private String queryFilter;
    private String search;
    private String schemaId;
    private String orderBy;

    /** "edit", or the key of a business button. */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** For "edit": the fields to write, each a map such as {field, value, ...}; never null. */
    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
    }

    /** The filter choosing the records to process. */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The filter of the list the user sees, used to number the records in error messages. */
    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /** The id of the list schema whose filters apply; must parse as a long. */
    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
