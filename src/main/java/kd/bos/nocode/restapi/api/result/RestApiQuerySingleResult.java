package kd.bos.nocode.restapi.api.result;

import java.util.Map;

/**
 * A query answered with one record (the "row"), or with a page of rows like a list query.
 */
public class RestApiQuerySingleResult extends RestApiQueryResult {

    private Map<String, Object> row;

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }
}
