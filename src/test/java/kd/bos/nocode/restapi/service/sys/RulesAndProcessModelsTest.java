/*
 * Tests form rules saved through the /rule route and process models through the /wfmodel route.
 * Apps come from FormsAndMenusTest.app, item reads the first result row of an answer, and rule
 * reads one form's stored rule. The rule test checks the columns derived from the saved conditions
 * and actions, shows that the delete route leaves the rule, and checks that a form copy keeps it.
 * The process test creates, renames and reads a model, then binds and publishes it through the
 * workflow helper. It starts runs by model id and by an alias registered through api_doc, and
 * finally discards the model together with its runs.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.mservice.ExpressionsTest;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * Form rules at /rule and process models at /wfmodel, from the start.
 */
class RulesAndProcessModelsTest {

    private static JSONObject item(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0);
    }

    private static DynamicObject rule(String formId) {
        // queryOne returns one row for the form; each form in this test has a single rule.
        return QueryServiceHelper.queryOne("bos_nocode_rule", "name,expression,ruletype,depfldkeys,affectfldkeys,trueaction",
                new QFilter[]{new QFilter("formid", "=", formId)});
    }

    @Test
    void savesAFormRuleThatACopyOfTheFormKeeps() throws Exception {
        String app = "rapp" + FormMetaUtil.genIdUrlFriendly();
        FormsAndMenusTest.app(app);
        JSONObject form = post(null, "/nocode/v2/" + app + "/bos_formmeta", Map.of("data", List.of(Map.of("name", "订单"))));
        String formId = item(form).getString("id");
        // depfldkeys is taken from the preCondition field, amount. affectfldkeys is taken from the
        // trueAction "filedName", level; that key spelling is the one the route reads here.
        Map<String, Object> data = Map.of("ruleType", "0", "formId", formId, "name", "大额",
                "preCondition", List.of(Map.of("fieldName", "amount", "compareType", ">", "fieldValue", Map.of("value", 100))),
                "trueAction", List.of(Map.of("filedName", "level", "value", "A")));
        JSONObject saved = post(null, "/nocode/v2/" + app + "/rule", Map.of("data", List.of(data)));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        DynamicObject rule = rule(formId);
        assertEquals("0", rule.getString("ruletype"));
        assertEquals("amount", rule.getString("depfldkeys"));
        assertEquals("level", rule.getString("affectfldkeys"));
        assertTrue(rule.getString("expression").contains("\"fieldName\":\"amount\""));

        JSONObject query = get(null, "/nocode/v2/" + app + "/rule");
        assertTrue(query.getBooleanValue("success"));
        JSONObject deleted = post(null, "/nocode/v2/" + app + "/rule/delete", Map.of("data", List.of(Map.of("id", "1"))));
        assertEquals(1, deleted.getJSONObject("response").getJSONObject("data").getIntValue("totalCount"));
        assertEquals("大额", rule(formId).getString("name"), "the rule delete route removes nothing");

        JSONObject copied = post(null, "/nocode/v2/" + app + "/bos_formmeta", Map.of("data", List.of(Map.of("sourceFormId", formId, "name", "副本"))));
        DynamicObject copy = rule(item(copied).getString("id"));
        assertEquals("大额", copy.getString("name"));
        // The copied rule keeps the same trueAction text as the source rule.
        assertEquals(rule.getString("trueaction"), copy.getString("trueaction"));
    }

    @Test
    void createsRenamesQueriesTriggersAndDiscardsAProcessModel() throws Exception {
        String app = "wapp" + FormMetaUtil.genIdUrlFriendly();
        FormsAndMenusTest.app(app);
        String path = "/nocode/v2/" + app + "/wfmodel";
        JSONObject created = item(post(null, path, Map.of("data", List.of(Map.of("name", "报销审批", "description", "金额审批")))));
        String id = created.getString("id");
        // Created models get a number that starts with "Proc_".
        assertTrue(created.getString("number").startsWith("Proc_"));
        assertTrue(post(null, path, Map.of("data", List.of(Map.of("id", id, "name", "报销流程")))).getBooleanValue("success"));
        // The management check applies to wfmodel saves too.
        assertEquals("您没有该应用的管理权限", post("user01", path, Map.of("data", List.of(Map.of("name", "x")))).getString("message"));

        JSONObject model = rows(get(null, path + "?id=" + id)).getJSONObject(0);
        assertEquals("报销流程", model.getString("name"));
        // The rename changed only the name and kept the description given when the model was
        // created.
        assertEquals("金额审批", model.getString("description"));
        assertEquals(app, model.getJSONObject("app").getString("number"));

        // the designer puts the process on a form and publishes it
        String form = ExpressionsTest.form("wfm");
        // The model runs on a form with one saved record; save returns the record ids, and the
        // first one is used.
        long record = ExpressionsTest.save(form, Map.of("title", "t"))[0];
        ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(id));
        process.setFormId(form);
        NoCodeWorkflowServiceHelper.saveProcess(process);
        // The model has to be bound to the form and published before trigger can start a run.
        NoCodeWorkflowServiceHelper.publishProcess(process.getId(), null);
        QFilter runs = new QFilter("modelid", "=", Long.parseLong(id));
        // The batch pairs the real record with record "1". The answer fails as a whole, yet a run
        // is still started for the real record.
        JSONObject trigger = post(null, path + "?type=trigger", Map.of("data", List.of(Map.of("wfModelId", id, "businessKey", String.valueOf(record)),
                Map.of("wfModelId", id, "businessKey", "1"))));
        assertFalse(trigger.getBooleanValue("success"), "a record that does not exist is refused");
        DynamicObject run = QueryServiceHelper.queryOne("wf_procinst", "entitynumber,businesskey", new QFilter[]{runs});
        assertEquals(form, run.getString("entitynumber"));
        assertEquals(String.valueOf(record), run.getString("businesskey"));
        // The api_doc wfInfo call registers "flow" + id as an alias of the model id, and the
        // trigger below uses that alias.
        post(null, "/nocode/v2/nocode_sys/common/api_doc?type=wfInfo&wfModelId=" + id, Map.of("data", List.of(Map.of(id, "flow" + id))));
        trigger = post(null, path + "?type=trigger", Map.of("data", List.of(Map.of("wfModelId", "flow" + id, "businessKey", String.valueOf(record)))));
        assertTrue(trigger.getBooleanValue("success"), trigger.toJSONString());
        // Two runs now exist for the model: one from the mixed batch and one from the alias
        // trigger.
        assertEquals(2, QueryServiceHelper.query("wf_procinst", "id", new QFilter[]{runs}).size());

        JSONObject discarded = post(null, path + "/delete?id=" + id, Map.of());
        assertTrue(discarded.getBooleanValue("success"), discarded.toJSONString());
        assertNull(NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(id)));
        // Discarding the model removes its process runs as well.
        assertFalse(QueryServiceHelper.exists("wf_procinst", new QFilter[]{runs}));
    }
}
