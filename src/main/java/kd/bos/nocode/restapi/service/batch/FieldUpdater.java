package kd.bos.nocode.restapi.service.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

/**
 * Writes a batch edit's field into one record (in memory; the caller saves it).
 */
public interface FieldUpdater {

    void execute(DynamicObject dynObj, PendingField pendingField);
}
