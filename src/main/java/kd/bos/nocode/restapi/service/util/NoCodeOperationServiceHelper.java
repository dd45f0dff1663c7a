package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs the platform's operations (save, delete) of a no-code form.
 */
public final class NoCodeOperationServiceHelper {

    private NoCodeOperationServiceHelper() {
    }

    /**
     * Runs the operation on data entities (save) or keys (delete). A failure of the operation as a
     * whole is returned as a failed result with its message on every data entity, so callers
     * always report per record.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        } catch (KDException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            for (Object item : dataEntities) {
                Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityNumber, pk, e.getMessage()));
            }
            return result;
        }
    }
}
