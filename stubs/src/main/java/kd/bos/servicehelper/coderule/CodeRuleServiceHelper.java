/* Stand-in for the hosting platform: the code rule of bill numbers. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The next bill number of the form, as saving a record without one would give it. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return OperationServiceHelper.nextBillNumber((MainEntityType) dataEntity.getDataEntityType());
    }
}
