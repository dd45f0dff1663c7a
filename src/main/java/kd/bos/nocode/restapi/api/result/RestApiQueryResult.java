/*
 * Holds one page of a query answer: the rows, the count of matches over all pages, the page number
 * and size, and a last-page flag, each set by the service through plain setters.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a list query.
 */
public class RestApiQueryResult {

    private List<Map<String, Object>> rows = new ArrayList<>();
    private long totalCount;
    private int pageNo;
    private int pageSize;
    private boolean lastPage;

    /** The rows of the page; never null. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        // A null list becomes a new empty one so getRows never returns null; a non-null list is
        // kept as given, not copied, so later changes to it show here.
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /** The number of records matching the query, over all pages. */
    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
