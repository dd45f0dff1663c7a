package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation over the records a filter chose: counts, the filter used and one
 * item per reported record.
 */
public class RestBaseFilterResult {

    private long successCount;
    private long failCount;
    private long totalCount;
    private String filter;
    private List<RestBaseFilterItemData> result = new ArrayList<>();

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    /** The number of records the filter chose. */
    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /** Text of the filter that chose the records. */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** One item per reported record; never null. */
    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result == null ? new ArrayList<>() : result;
    }
}
