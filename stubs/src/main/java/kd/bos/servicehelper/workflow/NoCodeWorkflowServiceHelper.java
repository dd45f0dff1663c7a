/* Stand-in for the hosting platform: the no-code workflow engine; a trigger is kept in the store (wf_nocode_trigger). */
package kd.bos.servicehelper.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class NoCodeWorkflowServiceHelper {
    private NoCodeWorkflowServiceHelper() {
    }

    /**
     * Offers a record to the processes of its form that start on the given trigger mode (a new or a
     * changed record); the stand-in records the trigger for them.
     */
    public static void tryTriggerProcessByTriggerMode(String entityNumber, String businessKey, String triggerMode) {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("wf_nocode_trigger");
        trigger.set("entitynumber", entityNumber);
        trigger.set("businesskey", businessKey);
        trigger.set("triggermode", triggerMode);
        trigger.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }
}
