/*
 * Applies one pending field change to a record by choosing a hook from the field's update mode:
 * add, update or replace. Subclasses write the hooks against a DynamicObject, and
 * getConvertedFieldValues gives them the pending values as converted by FieldValueHelper.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

public abstract class AbstractFieldUpdater implements FieldUpdater {
    @Override
    public void execute(DynamicObject dynObj, PendingField pendingField) {
        FieldUpdateModeEnum mode = pendingField.getUpdateMode();
        // A null mode makes the switch throw NullPointerException; any other constant not listed
        // here ends in RestApiException.
        switch (mode) {
            case add:
                doAdd(dynObj, pendingField);
                break;
            case update:
                doUpdate(dynObj, pendingField);
                break;
            case replace:
                doReplace(dynObj, pendingField);
                break;
            default:
                throw new RestApiException(ResManager.loadKDString("无效的更新模式", "AbstractFieldUpdater_0", "bos-nocode-service"));
        }
    }

    protected abstract void doAdd(DynamicObject dynObj, PendingField pendingField);

    protected abstract void doUpdate(DynamicObject dynObj, PendingField pendingField);

    protected abstract void doReplace(DynamicObject dynObj, PendingField pendingField);

    /**
     * Protected, so a subclass can override how the pending values are converted before they are
     * stored.
     */
    protected List<Object> getConvertedFieldValues(PendingField pendingField) {
        return FieldValueHelper.getConvertedFieldValues(pendingField);
    }
}
