package kd.bos.nocode.restapi.service.batch;

import java.util.List;

import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;

/**
 * An operation run on many records of a list at once.
 */
public interface ListDataBatchProcessor {

    /** Runs the operation on the records of the form with the given ids. */
    BatchProcessResult process(String appId, String entityNumber, List<Object> idList);
}
