package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a save: one item per record, the counts of saved and failed records, and any
 * further values of the call as a whole.
 */
public class RestApiSaveResult {

    /** Counts set by a service; when null, they are counted from the items' statuses. */
    private Long successCount;
    private Long failCount;
    private List<RestApiSaveItemData> result = new ArrayList<>();
    private Map<String, Object> extra;

    public RestApiSaveResult() {
    }

    /**
     * A result of the given items; unless set, the counts come from their statuses.
     */
    public RestApiSaveResult(List<RestApiSaveItemData> result) {
        setResult(result);
    }

    public static RestApiSaveResult of(List<RestApiSaveItemData> result) {
        return new RestApiSaveResult(result);
    }

    /**
     * A result of the inserted items followed by the updated items; either list may be null.
     */
    public static RestApiSaveResult of(List<RestApiSaveItemData> inserted, List<RestApiSaveItemData> updated) {
        List<RestApiSaveItemData> all = new ArrayList<>();
        if (inserted != null) {
            all.addAll(inserted);
        }
        if (updated != null) {
            all.addAll(updated);
        }
        return new RestApiSaveResult(all);
    }

    public long getSuccessCount() {
        return successCount != null ? successCount : countSaved();
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount != null ? failCount : result.size() - countSaved();
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    /** The items, one per record; never null. */
    public List<RestApiSaveItemData> getResult() {
        return result;
    }

    public void setResult(List<RestApiSaveItemData> result) {
        this.result = result == null ? new ArrayList<>() : result;
    }

    private long countSaved() {
        return result.stream().filter(item -> item != null && item.isBillStatus()).count();
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
