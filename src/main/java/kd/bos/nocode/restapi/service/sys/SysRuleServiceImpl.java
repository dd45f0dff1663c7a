/*
 * Handles no-code form rules through one entry point that dispatches on the parameter class to a
 * nested save, query or delete service, creating a new instance per call. Saving turns each
 * incoming map into a bos_nocode_rule object. Its precondition and action lists are stored as
 * JSON, and field keys derived from them are stored as dependency and affected-field lists. Items
 * are checked and built one by one with failures recorded per item, and all successfully built
 * objects are then saved in one batch.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SysRuleServiceImpl {
    private static final String PROP_NAME = "name";

    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            RuleServiceSaveImpl ruleServiceSave = new RuleServiceSaveImpl();
            return (RestApiServiceData<R>) ruleServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            RuleServiceQueryImpl ruleServiceQuery = new RuleServiceQueryImpl();
            return (RestApiServiceData<R>) ruleServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            RuleDeleteServiceImpl ruleServiceDelete = new RuleDeleteServiceImpl();
            return (RestApiServiceData<R>) ruleServiceDelete.execute((RestApiDeleteParam) param);
        }
        // Reached by any parameter that is not a save, query or delete parameter.
        throw new RestApiException(ResManager.loadKDString("请求不支持", "SysRuleServiceImpl_0", "bos-nocode-service"));

    }


    private static final Log log = LogFactory.getLog(SysRuleServiceImpl.class);

    public static class RuleServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            checkParam(param);
            List<RestApiSaveItemData> saveIds = executeSave(param.getDataList());
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveIds);
            // Time is measured before the response is built, so it covers building every item and
            // the database save.
            long modelTimeCost = System.currentTimeMillis() - startTime;

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);

            // The call counts as successful only when every item succeeded; one failed item makes
            // the whole call return DATA_INVALID, still carrying the per-item results.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch((RestApiSaveItemData::isBillStatus));

            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }

            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                    RestApiConstant.getOperationfalsemessage(), response, modelTimeCost);
        }

        private void checkParam(RestApiSaveParam param) {

        }

        /**
         * Results keep input order with one entry per source map, because each item is added to
         * results before it is processed.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            List<DynamicObject> save = new ArrayList<>(sourceDatas.size());

            for (Map<String, Object> data : sourceDatas) {
                RestApiSaveItemData item = new RestApiSaveItemData();
                results.add(item);
                DynamicObject dy = null;
                try {
                    String ruleType = (String) data.get("ruleType");

                    // Only ruleType "0" is accepted; any other or missing ruleType throws here, is
                    // caught below and marks just that item as failed.
                    if ("0".equals(ruleType)) {
                        dy = dealWithFormRule(data);
                    } else {
                        throw new RestApiException(ResManager.loadKDString("请求不支持", "SysRuleServiceImpl_0", "bos-nocode-service"));
                    }
                } catch (Exception e) {
                    // Any exception from building is turned into an item error and the object is
                    // left out of the batch. This includes a ClassCastException from a wrongly
                    // typed value and a NullPointerException from a missing list.
                    item.setBillStatus(false);
                    item.addError(e);
                    continue;
                }
                save.add(dy);
                item.setBillStatus(true);
            }

            // One batch save covers every object built successfully; an exception from the save
            // itself is not caught here and propagates to the caller.
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
            return results;
        }

        /**
         * Reads formId, ruleType, name, preCondition and trueAction from the map. preCondition and
         * trueAction must be non-null lists of maps, because both are iterated below.
         */
        private DynamicObject dealWithFormRule(Map<String, Object> data) {
            String formId = (String) data.get("formId");
            String ruleType = (String) data.get("ruleType");
            String name = (String) data.get("name");
            List<Map<String, Object>> preCondition = (List<Map<String, Object>>) data.get("preCondition");

            // The full condition and action lists are kept as JSON in expression and trueaction,
            // separate from the derived key lists computed below.
            String conditionExpr = SerializationUtils.toJsonString(preCondition);

            List<Map<String, Object>> trueAction = (List<Map<String, Object>>) data.get("trueAction");
            String actionExpr = SerializationUtils.toJsonString(trueAction);

            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");

            dy.set("name", name);
            dy.set("formid", formId);
            dy.set("expression", conditionExpr);
            dy.set("trueaction", actionExpr);
            dy.set("ruletype", ruleType);

            // The creator is the user of the current request context.
            dy.set("creater", RequestContext.get().getCurrUserId());

            StringBuilder expression = new StringBuilder();

            // Each condition becomes fieldName plus compareType, plus fieldValue.value when a
            // value map is present, followed by " and ". For example, conditions amount/">"/100
            // and qty/"<"/5 yield "amount>100 and qty<5 and ".
            for (Map<String, Object> map : preCondition) {
                if (null == map.get("fieldValue")) {
                    expression.append(map.get("fieldName")).append(map.get("compareType")).append(" and ");
                } else {
                    Map<String, Object> valueMap = (Map<String, Object>) map.get("fieldValue");
                    expression.append(map.get("fieldName")).append(map.get("compareType")).append(valueMap.get("value")).append(" and ");
                }
            }

            // A blank builder means there were no conditions, and depfldkeys is then left unset.
            // Otherwise the last five characters, exactly one trailing " and ", are cut before
            // parsing.
            if (StringUtils.isNotBlank(expression.toString())) {
                // 去掉最后一个 " and "
                expression = new StringBuilder(expression.substring(0, expression.length() - 5));
                // The formula engine extracts the variable names from the condition text, and they
                // are joined with commas into depfldkeys.
                String[] vars = FormulaEngine.extractVariables(expression.toString());

                String depfldkeys = String.join(",", Arrays.asList(vars));
                dy.set("depfldkeys", depfldkeys);
            }

            StringBuilder affectfldkeys = new StringBuilder();
            // Affected keys are read from each action's "filedName" entry and joined with commas.
            // The trailing comma is then removed, so actions for f1 and f2 give "f1,f2"; with no
            // actions, affectfldkeys stays unset.
            for (Map<String, Object> action : trueAction) {
                String fieldKey = (String) action.get("filedName");
                affectfldkeys.append(fieldKey).append(",");
            }
            if (!StringUtils.isBlank(affectfldkeys.toString())) {
                affectfldkeys = new StringBuilder(affectfldkeys.substring(0, affectfldkeys.length() - 1));
                dy.set("affectfldkeys", affectfldkeys.toString());
            }

            return dy;
        }
    }

    public static class RuleServiceQueryImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Returns a successful response wrapping an empty RestApiQueryResult, and the
            // parameter is not read.
            long startTime = System.currentTimeMillis();
            RestApiQueryResult result = new RestApiQueryResult();
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    public static class RuleDeleteServiceImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();
            // The request body's "data" entry is read as a list of maps.
            Map<String, Object> data = param.getRequest().getData();
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");
            RestApiDeleteResult ret = new RestApiDeleteResult();
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            resultsData.add(item);
            long end = System.currentTimeMillis();
            ret.setTotalCount(1L);
            ret.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(ret);
            // The response holds one result item with total count 1, and the success flag is that
            // item's bill status as created here.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
    }
}
