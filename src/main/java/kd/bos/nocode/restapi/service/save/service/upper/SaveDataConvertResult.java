package kd.bos.nocode.restapi.service.save.service.upper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;

/**
 * The outcome of converting the rows of a save onto data entities: whether the row converted last
 * succeeded, the errors of the failed rows by their index in the request, and the time it took.
 */
public class SaveDataConvertResult {
    private final long startTime;
    private long endTime;
    private boolean success = true;
    private final Map<Integer, RestApiSaveRowErrorData> errorInfos = new HashMap<>();

    private SaveDataConvertResult(long startTime) {
        this.startTime = startTime;
    }

    /** A successful result begun at the given time (epoch milliseconds). */
    public static SaveDataConvertResult of(long startTime) {
        return new SaveDataConvertResult(startTime);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The errors by row index (the row's {@code _index_}); may be added to. */
    public Map<Integer, RestApiSaveRowErrorData> getErrorInfos() {
        return errorInfos;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
