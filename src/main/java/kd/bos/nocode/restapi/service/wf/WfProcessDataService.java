package kd.bos.nocode.restapi.service.wf;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The workflow data kept for the records of no-code forms (bos_nocode_wfinfo: entitynumber,
 * businesskey, modelid).
 */
public class WfProcessDataService {
    private static final String WF_INFO = "bos_nocode_wfinfo";

    public static WfProcessDataService create() {
        return new WfProcessDataService();
    }

    /** Drops the workflow data of every record of the form. */
    public void deleteWfInfoByEntityNumber(String entityNumber) {
        DeleteServiceHelper.delete(WF_INFO, new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
    }
}
