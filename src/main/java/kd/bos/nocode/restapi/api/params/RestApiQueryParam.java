package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list query (GET, or POST with a filter).
 */
public class RestApiQueryParam extends RestApiParam<Map<String, String>> {

    /** Documented defaults of page_no and page_size. */
    private static final int DEFAULT_PAGE_NO = 1;
    private static final int DEFAULT_PAGE_SIZE = 20;

    private int pageNo = DEFAULT_PAGE_NO;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private String orderBy;
    private Set<String> select;
    private boolean dyObjResult;
    private List<Object> selectedIds = new ArrayList<>();
    private String shareId;
    private String formNumber;

    /** 1-based page number; 0 asks some services for all rows. */
    public int getPage_no() {
        return pageNo;
    }

    public void setPage_no(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPage_size() {
        return pageSize;
    }

    public void setPage_size(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getOrder_by() {
        return orderBy;
    }

    public void setOrder_by(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The fields to return, or null when the request named none. The set may be changed.
     */
    public Set<String> getSelect() {
        return select;
    }

    /**
     * Keeps a mutable copy of the given fields, in their order; null means none named.
     */
    public void setSelect(Set<String> select) {
        this.select = select == null ? null : new LinkedHashSet<>(select);
    }

    /** True when rows are to be returned as serialised entity objects rather than display rows. */
    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    /**
     * Ids of records to put ahead of the page rows; never null.
     */
    public List<Object> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Object> selectedIds) {
        this.selectedIds = selectedIds == null ? new ArrayList<>() : new ArrayList<>(selectedIds);
    }

    /** The share the list is opened through, or null; a share skips the form permission check. */
    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    /**
     * The number of the form queried; the form id of the request unless set otherwise.
     */
    public String getFormNumber() {
        return formNumber == null ? getFormId() : formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }
}
