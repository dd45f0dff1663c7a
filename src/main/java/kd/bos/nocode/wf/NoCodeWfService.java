package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.BillEntityType;

/**
 * The node actions of no-code workflows, which the workflow engine calls with a node's settings
 * (inParams rows) and its out variables (outParams {number, type}); each gives the out values by
 * number.
 */
public interface NoCodeWfService {
    Map<String, Object> queryByRela(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> queryByFilter(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> queryByApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> calc(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> updateBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> innerUpdateBill(String businessFormId, Object businessKey, String refFormId, Object pkId,
                                        String triggerProcess, List<Tuple<String, Object>> updateSetting, BillEntityType refDt);

    Map<String, Object> newBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> innerNewBill(String businessFormId, Object businessKey, String refFormId, String triggerProcess,
                                     List<Map<String, Object>> setting);

    /** The records a time-triggered process starts on: {entityNumber, businessKey, initiator}. */
    List<Map<String, Object>> queryStartNodeFormData(Map<String, Object> inParams);

    Map<String, Object> invokeApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> parseCustomJson(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey);
}
