package kd.bos.nocode.restapi.service.wf;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.List;

/**
 * The workflow data that the no-code platform keeps about the records of its forms (the process
 * triggers of the workflow engine, entity wf_nocode_trigger).
 */
public class WfProcessDataService {
    private static final String TRIGGER = "wf_nocode_trigger";
    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String INSTANCE = "wf_procinst";

    public static WfProcessDataService create() {
        return new WfProcessDataService();
    }

    /** Drops the workflow data of one record of a form, once the record is gone. */
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        DeleteServiceHelper.delete(TRIGGER, new QFilter[]{new QFilter(ENTITY_NUMBER, "=", entityNumber),
            new QFilter("businesskey", "=", businessKey)});
    }

    /** Drops the workflow data of every record of the form. */
    public void deleteWfInfoByEntityNumber(String entityNumber) {
        DeleteServiceHelper.delete(TRIGGER, new QFilter[]{new QFilter(ENTITY_NUMBER, "=", entityNumber)});
    }

    /** Deletes the runs on records of the forms. */
    public void deleteWfInfoByEntityNumbers(List<String> entityNumbers) {
        DeleteServiceHelper.delete(INSTANCE, new QFilter[]{new QFilter("entitynumber", "in", entityNumbers)});
    }

    /** Deletes the runs of a model. */
    public void deleteWfInfoByModelId(Long modelId) {
        DeleteServiceHelper.delete(INSTANCE, new QFilter[]{new QFilter("modelid", "=", modelId)});
    }
}
