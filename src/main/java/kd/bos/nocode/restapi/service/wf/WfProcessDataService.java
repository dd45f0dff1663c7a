package kd.bos.nocode.restapi.service.wf;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The data of process runs (wf_procinst: the model that ran, on which form's record).
 */
public class WfProcessDataService {
    private static final String INSTANCE = "wf_procinst";

    public static WfProcessDataService create() {
        return new WfProcessDataService();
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
