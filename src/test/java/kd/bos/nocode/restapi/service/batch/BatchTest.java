/*
 * Runs batch operations on a user's form records through the REST /batch route. design builds a
 * form in a given app with a text field "title", extra entity fields and optional buttons. save
 * and view create records and a list view over bos_nocode_listschema, and batch posts an operation
 * with an optional filter, the view id and field changes. The tests check success and fail counts,
 * per-record errors with their position (billIndex), which records changed, how field values are
 * set, added and replaced, role-based edit permission, and a button that starts a workflow
 * process. The FORMS counter keeps the generated names, apps and role ids of one run apart.
 */
package kd.bos.nocode.restapi.service.batch;

import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * Batch edits and business buttons on the records of a user's form, through the REST API.
 */
class BatchTest {
    /**
     * Shared counter for form names, app names and role ids, so two calls in one run never produce
     * the same value.
     */
    private static final AtomicInteger FORMS = new AtomicInteger();

    /** Designs a form of the app with a text field "title" and the given entity items and form items (buttons). */
    @SuppressWarnings("unchecked")
    private static String design(String app, List<String> fields, List<String> buttons) {
        // nanoTime 5123456789 leaves 23456789, and with counter value 1 the form becomes
        // "bat234567891".
        String form = "bat" + System.nanoTime() % 100000000 + FORMS.incrementAndGet();
        // The parameters are copied into a HashMap rather than passed as the immutable Map.of.
        Map<String, Object> params = new HashMap<>(Map.of("id", form, "name", "订单", "bizappid", app, "modelType", "NoCodeModel"));
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> content = designer.createBlankModel(params);
        List<Object> items = ((Map<String, List<Object>>) content.get("entitymeta")).get("Items");
        // "$P" in the title field and in the callers' field JSON becomes the form number, so each
        // field's ParentId points at the form; button JSON is not rewritten.
        items.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'f1','Key':'title','Name':'标题','ParentId':'$P'}".replace("$P", form)));
        fields.forEach(f -> items.add(JSON.parseObject(f.replace("$P", form))));
        // Buttons go to the form layout's items ("formmeta"), not to the entity's.
        buttons.forEach(b -> ((Map<String, List<Object>>) content.get("formmeta")).get("Items").add(JSON.parseObject(b)));
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        return form;
    }

    /** Saves the rows through the save route; their ids. */
    private static List<Long> save(String form, Map<?, ?>... rows) throws Exception {
        JSONObject answer = post(null, "/nocode/v2/nocode_sys/" + form, Map.of("data", List.of(rows)));
        // Any failed save stops the test, and the whole answer is shown as the assertion text.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        List<Long> ids = new ArrayList<>();
        data(answer).getJSONArray("result").forEach(r -> ids.add(((JSONObject) r).getLong("id")));
        return ids;
    }

    /** Adds a list view of the form (the administrator's) with the filter; its id. */
    private static String view(String form, String filter) throws Exception {
        // The view is itself a record of bos_nocode_listschema saved through the same route; its
        // filter text limits the records a batch on that view touches.
        JSONObject added = post(null, "/nocode/v2/nocode_sys/bos_nocode_listschema",
                Map.of("data", List.of(Map.of("name", "视图", "formId", form, "filter", filter))));
        return data(added).getJSONArray("result").getJSONObject(0).getString("id");
    }

    private static JSONObject batch(String user, String form, Map<String, Object> body) throws Exception {
        // A null user is used for most calls, and "user01" only for the permission checks.
        return post(user, "/nocode/v2/nocode_sys/" + form + "/batch", body);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> field(String field, String mode, Object... values) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v instanceof Map ? (Map<String, Object>) v : Map.of("fieldValue", v));
        }
        return Map.of("field", field, "updateMode", mode, "value", list);
    }

    private static JSONObject data(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data");
    }

    private static String value(String form, long id, String field) {
        // Each call reloads the record, so it shows what the batch saved.
        return BusinessDataServiceHelper.loadSingle(id, form).getString(field);
    }

    @Test
    void setsAddsAndReplacesFieldValuesOnTheRecordsTheFilterAndViewMatch() throws Exception {
        String form = design("NOCODE_SYS", List.of("{'_Type_':'NoCodeTextField','Id':'f2','Key':'note','Name':'备注','ParentId':'$P'}",
                "{'_Type_':'NoCodeTextField','Id':'f3','Key':'status','Name':'状态','ParentId':'$P'}",
                "{'_Type_':'NoCodeDateField','Id':'f5','Key':'day','Name':'日期','ParentId':'$P','FormatType':'0'}",
                "{'_Type_':'NoCodeMulComboField','Id':'f4','Key':'tags','Name':'标签','ParentId':'$P','CustomContent':{'Ops':"
                        + "[{'Value':'A','Label':{'zh_CN':'甲'}},{'Value':'B','Label':{'zh_CN':'乙'}},{'Value':'C','Label':{'zh_CN':'丙'}}]}}"),
                List.of());
        // Filter note CS 'red' matches apple, apricot and cherry, and view title CS 'p' matches
        // apple, apricot and pear, so only apple and apricot are edited.
        List<Long> ids = save(form, Map.of("title", "apple", "note", "old red", "tags", "A"), Map.of("title", "apricot", "note", "red car", "tags", "B"),
                Map.of("title", "pear", "status", "new"), Map.of("title", "cherry", "note", "red", "status", "new"));
        String view = view(form, "title CS 'p'");
        // update overwrites status, add merges values into the multi combo without repeating them,
        // and replace swaps the substring red for blue inside note.
        JSONObject answer = batch(null, form, Map.of("operation", "edit", "filter", "note CS 'red'", "schemaId", view, "fields", List.of(
                field("status", "update", "done"), field("tags", "add", "C", "A"),
                field("note", "replace", Map.of("search", "red", "fieldValue", "blue")))));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        assertEquals(2, data(answer).getIntValue("successCount"));
        assertEquals(0, data(answer).getIntValue("failCount"));
        // Apple's tags A plus C and A become "A,C", and "old red" becomes "old blue".
        assertEquals(List.of("done", "A,C", "old blue"), List.of(value(form, ids.get(0), "status"), value(form, ids.get(0), "tags"), value(form, ids.get(0), "note")));
        // Apricot's tags B plus C and A become "A,B,C".
        assertEquals(List.of("done", "A,B,C", "blue car"), List.of(value(form, ids.get(1), "status"), value(form, ids.get(1), "tags"), value(form, ids.get(1), "note")));
        assertEquals("new", value(form, ids.get(2), "status"), "outside the filter");
        assertEquals("red", value(form, ids.get(3), "note"), "outside the view");

        // a replace over the whole view; an empty (null) field has nothing to replace
        JSONObject all = batch(null, form, Map.of("operation", "EDIT", "schemaId", view, "fields", List.of(
                field("note", "replace", Map.of("search", "blue", "fieldValue", "green")), field("day", "replace", Map.of("search", "1", "fieldValue", "2")))));
        assertEquals(3, data(all).getIntValue("successCount"), all.toJSONString());
        assertEquals("green car", value(form, ids.get(1), "note"));
        // Pear's day was never set, so the replace leaves it null.
        assertNull(value(form, ids.get(2), "day"));
    }

    @Test
    void recordsABatchEditMayNotChangeFailWithTheirRowNumbersAndTheOthersAreEdited() throws Exception {
        // A fresh app per run, so roles created here apply only to this form.
        String app = "BATAPP" + FORMS.incrementAndGet();
        long role = 910000L + FORMS.incrementAndGet();
        // A system role of the app given to user 100000 makes that user the app's administrator.
        persist("perm_nocoderole", "id", role, "appid", app, "number", app + "_admin", "issystem", true);
        persist("perm_nocoderoleuser", "role", role, "user", 100000L);
        // code is a required field (FieldRequired '2'), and wflockstatus is an ordinary text field
        // set directly on save.
        String form = design(app, List.of("{'_Type_':'NoCodeTextField','Id':'f2','Key':'code','Name':'编码','ParentId':'$P','FieldRequired':'2'}",
                "{'_Type_':'NoCodeTextField','Id':'f3','Key':'wflockstatus','Name':'锁定','ParentId':'$P'}"), List.of());
        // Only the first record is saved with wflockstatus "1".
        List<Long> ids = save(form, Map.of("title", "a", "code", "c1", "wflockstatus", "1"), Map.of("title", "b", "code", "c2"),
                Map.of("title", "c", "code", "c3"));
        String view = view(form, "");
        // Record ids by id descending, and a failed record's billIndex is expected to be its index
        // in this order.
        List<Object> order = QueryServiceHelper.queryPrimaryKeys(form, null, "id desc", -1);

        // The locked record fails while the other two are edited, and any failure makes the whole
        // answer unsuccessful.
        JSONObject locked = batch(null, form, Map.of("operation", "edit", "schemaId", view, "fields", List.of(field("title", "update", "new"))));
        assertFalse(locked.getBooleanValue("success"));
        assertEquals(2, data(locked).getIntValue("successCount"));
        JSONObject failed = data(locked).getJSONArray("result").getJSONObject(0);
        // The failure entry carries the record id as text, its billIndex and the list of error
        // messages.
        assertEquals(List.of(ids.get(0).toString(), order.indexOf(ids.get(0)), List.of("流程锁定中，不可编辑")),
                List.of(failed.getString("id"), failed.getIntValue("billIndex"), failed.getJSONArray("errors")));
        assertEquals(List.of("a", "new", "new"), List.of(value(form, ids.get(0), "title"), value(form, ids.get(1), "title"), value(form, ids.get(2), "title")));

        // Replacing c2 by an empty text would leave record b without its required code, so the
        // result holds two failures: the locked record and b.
        JSONArray emptied = data(batch(null, form, Map.of("operation", "edit", "schemaId", view,
                "fields", List.of(field("code", "replace", Map.of("search", "c2", "fieldValue", "")))))).getJSONArray("result");
        assertEquals(2, emptied.size(), "the locked record and the one whose code would be empty");
        assertTrue(emptied.stream().anyMatch(r -> ids.get(1).toString().equals(((JSONObject) r).getString("id"))
                && ((JSONObject) r).getJSONArray("errors").contains("“编码”不能为空")));
        // The refused record keeps its old code.
        assertEquals("c2", value(form, ids.get(1), "code"));
        // An update with no value fails on all three records.
        assertEquals(3, data(batch(null, form, Map.of("operation", "edit", "schemaId", view, "fields", List.of(field("code", "update")))))
                .getIntValue("failCount"));

        // An unknown field rejects the whole request with HTTP 400 before any record is processed.
        JSONObject missing = batch(null, form, Map.of("operation", "edit", "schemaId", view, "fields", List.of(field("nosuch", "update", "x"))));
        assertEquals(400, missing.getIntValue("http"));
        assertEquals("字段[nosuch]可能已经被删除或者属性不存在，请刷新列表后重试", missing.getString("message"));
        // The creator field is refused for batch edit, and the text field title accepts no add
        // mode.
        assertEquals("字段[创建人]不支持批量编辑", batch(null, form, Map.of("operation", "edit", "schemaId", view,
                "fields", List.of(field("creator", "update", "1")))).getString("message"));
        assertEquals("字段[标题]不支持该更新模式", batch(null, form, Map.of("operation", "edit", "schemaId", view,
                "fields", List.of(field("title", "add", "x")))).getString("message"));

        // user01 may see the form's records but not change them, until a role gives him the edit item
        role = 910000L + FORMS.incrementAndGet();
        // A non-system role for user 100001 that holds only the view item on this form.
        persist("perm_nocoderole", "id", role, "appid", app, "number", app + "_r", "issystem", false);
        persist("perm_nocoderoleuser", "role", role, "user", 100001L);
        persist("perm_nocoderoleperm", "role", role, "entitynumber", form, "permitem", "view");
        Map<String, Object> retitle = Map.of("operation", "edit", "schemaId", view, "fields", List.of(field("title", "update", "user01")));
        // With view only, all three records fail with the missing edit permission message and none
        // changes.
        JSONObject denied = data(batch("user01", form, retitle));
        assertEquals(3, denied.getIntValue("failCount"));
        assertEquals("没有编辑权限，不可编辑", denied.getJSONArray("result").getJSONObject(0).getJSONArray("errors").getString(0));
        assertEquals("new", value(form, ids.get(1), "title"));
        // Once the edit item is added, the two unlocked records are edited and the locked one
        // still fails.
        persist("perm_nocoderoleperm", "role", role, "entitynumber", form, "permitem", "edit");
        assertEquals(2, data(batch("user01", form, retitle)).getIntValue("successCount"));
        assertEquals("user01", value(form, ids.get(1), "title"));
    }

    @Test
    void aProcessButtonStartsItsProcessOnEachRecordThatShowsIt() throws Exception {
        // The process is triggered by a business operation; saveProcess assigns the id the button
        // refers to.
        ProcessModel process = new ProcessModel();
        process.setAppId("NOCODE_SYS");
        process.setData("{\"triggerMode\":\"bizOperate\"}");
        NoCodeWorkflowServiceHelper.saveProcess(process);
        // The button's key approve becomes the batch operation name, and its EnableFilter shows it
        // only on records whose title is not closed.
        String form = design("NOCODE_SYS", List.of(), List.of("{'_Type_':'NoCodeBizButtonAp','Id':'b1','Key':'approve','Name':'审批',"
                + "'OperationType':'1','TriggerProcess':'" + process.getId() + "','EnableFilter':\"title NQ 'closed'\"}"));
        List<Long> ids = save(form, Map.of("title", "open"), Map.of("title", "closed"), Map.of("title", "open too"));
        String view = view(form, "");
        // The record titled closed is refused with 不支持审批 at billIndex 1, and the other two
        // succeed.
        JSONObject answer = batch(null, form, Map.of("operation", "approve", "schemaId", view));
        assertEquals(2, data(answer).getIntValue("successCount"), answer.toJSONString());
        JSONObject refused = data(answer).getJSONArray("result").getJSONObject(0);
        assertEquals(List.of(ids.get(1).toString(), 1, List.of("不支持审批")),
                List.of(refused.getString("id"), refused.getIntValue("billIndex"), refused.getJSONArray("errors")));

        QFilter runs = new QFilter("modelid", "=", process.getId());
        // Polls up to 100 times, 20 ms apart, until two process instances of the model exist,
        // since they may appear after the batch answer.
        for (int i = 0; i < 100 && QueryServiceHelper.query("wf_procinst", "id", new QFilter[]{runs}).size() < 2; i++) {
            Thread.sleep(20);
        }
        List<String> keys = new ArrayList<>();
        QueryServiceHelper.query("wf_procinst", "businesskey", new QFilter[]{runs}).forEach(r -> keys.add(r.getString("businesskey")));
        // Business keys are the record ids as text, sorted so the order of the query does not
        // matter.
        keys.sort(null);
        assertEquals(List.of(ids.get(0).toString(), ids.get(2).toString()), keys);
        // An operation key the form has no button for gets the deleted-operation message.
        assertEquals("该业务操作已不存在，可能已被删除", batch(null, form, Map.of("operation", "nosuch", "schemaId", view)).getString("message"));
    }

    /**
     * The arguments must come in key, value pairs; each pair is set on a new object of the entity,
     * which is then saved.
     */
    private static void persist(String entity, Object... keysAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            obj.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
