package kd.bos.nocode.restapi.service.batch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;

/**
 * The steps of a batch operation: {@link #init} loads what it needs, {@link #validate} names the
 * records it may not run on, and {@link #doProcess} runs it on the others. A step may throw to
 * refuse the whole batch.
 */
public abstract class AbstractListDataBatchProcessor implements ListDataBatchProcessor {

    @Override
    public BatchProcessResult process(String appId, String entityNumber, List<Object> idList) {
        init(appId, entityNumber, idList);
        List<ErrorInfo> errors = new ArrayList<>(validate(appId, entityNumber, idList));
        Set<Object> failed = errors.stream().map(ErrorInfo::getId).collect(Collectors.toSet());
        List<Object> valid = idList.stream().filter(id -> !failed.contains(id)).collect(Collectors.toList());
        if (!valid.isEmpty()) {
            errors.addAll(doProcess(appId, entityNumber, valid));
        }
        return new BatchProcessResult(errors);
    }

    protected abstract void init(String appId, String entityNumber, List<Object> idList);

    /** The records (of idList) the operation may not run on. */
    protected abstract List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList);

    /** Runs the operation on the valid records; the errors of those where it failed. */
    protected abstract List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList);
}
