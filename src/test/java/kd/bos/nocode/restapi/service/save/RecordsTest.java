/*
 * Drives the no-code REST API for a form's records and checks the stored results. Each test first
 * designs a fresh form, and may add alias, role or template rows straight into the data store. It
 * then posts rows or delete filters through the REST client and compares the JSON answer with the
 * records loaded back through the service helpers. The row helper builds both request bodies and
 * persisted rows, and the form numbers come from a static counter.
 */
package kd.bos.nocode.restapi.service.save;

import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * Saving and deleting the records of a user's form through the REST API.
 */
class RecordsTest {
    /**
     * Shared by every form number and by the role ids derived in the template test, so each
     * increment gives a fresh suffix within one run.
     */
    private static final AtomicInteger FORMS = new AtomicInteger();

    /** Designs a form of the app with text "title", decimal "amount", date "day", combo "level" and the extra fields. */
    @SuppressWarnings("unchecked")
    private static String designForm(String appId, String... extraFields) {
        // The number joins a time part with the counter, so a time part of 12345678 and counter 3
        // give "rec123456783"; the counter keeps forms unique inside one run.
        String number = "rec" + System.nanoTime() % 100000000 + FORMS.incrementAndGet();
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> params = new HashMap<>();
        params.put("id", number);
        params.put("name", "订单");
        params.put("bizappid", appId);
        params.put("modelType", "NoCodeModel");
        Map<String, Object> content = designer.createBlankModel(params);
        // Fields are added straight into the blank model's entity item list, so they must be in
        // place before save is called.
        List<Object> items = ((Map<String, List<Object>>) content.get("entitymeta")).get("Items");
        // The string closes the quoted Name value and appends ParentId, so "'Name':'标题" + parent +
        // "}" ends as "...'Name':'标题','ParentId':'rec…'}", tying each field to this form's entity;
        // the JSON uses single quotes, which fastjson's parser accepts.
        String parent = "','ParentId':'" + number + "'";
        items.add(JSON.parseObject("{'_Type_':'NoCodeTextField','Id':'f1','Key':'title','Name':'标题" + parent + "}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeDecimalField','Id':'f2','Key':'amount','Name':'金额" + parent + "}"));
        // The date field appends FormatType after the parent part, inside the same object.
        items.add(JSON.parseObject("{'_Type_':'NoCodeDateField','Id':'f3','Key':'day','Name':'日期" + parent + ",'FormatType':'0'}"));
        items.add(JSON.parseObject("{'_Type_':'NoCodeComboField','Id':'f4','Key':'level','Name':'级别" + parent
                + ",'CustomContent':{'Ops':[{'Value':'A','Label':{'zh_CN':'高'}},{'Value':'B','Label':{'zh_CN':'低'}}]}}"));
        for (String field : extraFields) {
            // Extra field definitions write "$P" where the form number belongs, because the caller
            // does not know the number yet.
            items.add(JSON.parseObject(field.replace("$P", number)));
        }
        // A design that fails to save stops the test here rather than in a later, less clear
        // request.
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        return number;
    }

    private static String designForm() {
        // Uses the same app that the save and delete paths address as "nocode_sys".
        return designForm("NOCODE_SYS");
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, a non-String key throws ClassCastException, and a repeated key keeps its last
     * value.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static JSONObject save(String user, String form, Map<?, ?>... rows) throws Exception {
        // Every row is wrapped into one body {"data": [rows...]}, so a call with several rows is a
        // single batch request; the user is passed to the client unchanged.
        return post(user, "/nocode/v2/nocode_sys/" + form, row("data", List.of(rows)));
    }

    private static JSONArray items(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result");
    }

    private static DynamicObject record(String form, Object id) {
        // Returns null once a record is gone, which the delete test relies on.
        return BusinessDataServiceHelper.loadSingle(id, form);
    }

    private static void persist(String entity, Object... keysAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Each key must be a property of the entity, because the values are set by name.
        row(keysAndValues).forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Test
    void addsRecordsWithTheirValuesNumbersAndProcessTriggers() throws Exception {
        // The extra bill-number field lets the test check the numbers the save assigns.
        String form = designForm("NOCODE_SYS", "{'_Type_':'NoCodeBillNoField','Id':'f0','Key':'billno','Name':'单号','ParentId':'$P'}");
        // The rows cover a double and a numeric string for amount, a date and a date-time, a combo
        // value and a combo caption, and a row with only a title.
        JSONObject answer = save(null, form, row("title", "a", "amount", 12.5, "day", "2026-01-02", "level", "A"),
                row("title", "b", "amount", "7", "day", "2026-02-03 10:20:30", "level", "低"), row("title", "c"));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        JSONArray items = items(answer);
        assertEquals(3, items.size());
        for (int i = 0; i < 3; i++) {
            JSONObject item = items.getJSONObject(i);
            assertTrue(item.getBooleanValue("billStatus"));
            assertEquals(i, item.getIntValue("billIndex"));
            assertEquals("Add", item.getString("type"));
            // For form "rec12" and row 0 the expected number is "REC12-<today as yyyyMMdd>-0001";
            // the fixed "-000" prefix holds only for the first nine rows.
            String number = form.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-000" + (i + 1);
            assertEquals(number, item.getString("number"));
            assertEquals(number, record(form, item.getLong("id")).getString("billno"));
        }
        DynamicObject first = record(form, items.getJSONObject(0).getLong("id"));
        assertEquals("a", first.getString("title"));
        assertEquals(0, new BigDecimal("12.5").compareTo(first.getBigDecimal("amount")));
        assertEquals("2026-01-02", new SimpleDateFormat("yyyy-MM-dd").format(first.getDate("day")));
        assertEquals("A", first.getString("level"));
        assertEquals("管理员", first.getDynamicObject("creator").getString("name"));
        DynamicObject second = record(form, items.getJSONObject(1).getLong("id"));
        assertEquals("2026-02-03 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(second.getDate("day")));
        assertEquals("B", second.getString("level"), "an option may be given by its caption");
        assertEquals("c", record(form, items.getJSONObject(2).getLong("id")).getString("title"));

        // every saved record is offered to the form's processes as a new submit (on a pool thread)
        QFilter triggers = new QFilter("entitynumber", "=", form).and(new QFilter("triggermode", "=", "newSubmit"));
        // Polls up to 50 times at 20 ms, about one second, and stops as soon as three triggers
        // exist; the assertion after it then requires exactly three.
        for (int i = 0; i < 50 && QueryServiceHelper.query("wf_nocode_trigger", "id", new QFilter[]{triggers}).size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, QueryServiceHelper.query("wf_nocode_trigger", "id", new QFilter[]{triggers}).size());
    }

    @Test
    void updatesOnlyTheGivenFieldsOfARecord() throws Exception {
        String form = designForm();
        long id = items(save(null, form, row("title", "old", "amount", 5, "day", "2026-03-04", "level", "A")))
                .getJSONObject(0).getLongValue("id");
        // Only the id, sent as a string, and amount are given, so the other stored values must
        // survive the update.
        JSONObject answer = save(null, form, row("id", String.valueOf(id), "amount", 99));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        JSONObject item = items(answer).getJSONObject(0);
        assertEquals("Update", item.getString("type"));
        assertEquals(String.valueOf(id), item.getString("id"));
        DynamicObject record = record(form, id);
        assertEquals(0, new BigDecimal("99").compareTo(record.getBigDecimal("amount")));
        assertEquals("old", record.getString("title"));
        assertEquals("A", record.getString("level"));
        assertEquals("2026-03-04", new SimpleDateFormat("yyyy-MM-dd").format(record.getDate("day")));
        // A single record shows the update did not add a row.
        assertEquals(1, QueryServiceHelper.query(form, "id", null).size());
    }

    @Test
    void aRowWithABadValueFailsAloneAndTheRowsAfterItAreSaved() throws Exception {
        // The extra "code" field is mandatory, so the row that omits it fails validation.
        String form = designForm("NOCODE_SYS", "{'_Type_':'NoCodeTextField','Id':'f5','Key':'code','Name':'编码','ParentId':'$P','MustInput':true}");
        // Rows 2 to 4 each break one rule: a non-numeric amount, a missing code, and a level that
        // is neither a value nor a caption.
        JSONObject answer = save(null, form, row("title", "ok1", "code", "c1"), row("title", "bad", "code", "c2", "amount", "abc"),
                row("title", "nocode"), row("title", "badlevel", "code", "c3", "level", "Z"), row("title", "ok2", "code", "c4"));
        assertFalse(answer.getBooleanValue("success"));
        // A partial failure turns the whole answer unsuccessful with status 422, while each row
        // still reports its own outcome.
        assertEquals("422", answer.getString("statusCode"));
        JSONArray items = items(answer);
        assertEquals(5, items.size());
        boolean[] saved = {true, false, false, false, true};
        // Each entry is a substring expected in that row's first message; null marks a row that
        // saved.
        String[] errors = {null, "金额", "“编码”不能为空", "级别", null};
        for (int i = 0; i < 5; i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals(i, item.getIntValue("billIndex"));
            assertEquals(saved[i], item.getBooleanValue("billStatus"), item.toJSONString());
            if (errors[i] != null) {
                String message = item.getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0);
                assertTrue(message.contains(errors[i]), message);
            }
        }
        List<String> titles = new ArrayList<>();
        QueryServiceHelper.query(form, "title", null).forEach(r -> titles.add(r.getString("title")));
        // Sorting removes any dependence on the order in which the query returns rows.
        titles.sort(null);
        assertEquals(List.of("ok1", "ok2"), titles);
    }

    @Test
    void fieldsSentUnderTheirApiAliasAreSavedIntoTheirFields() throws Exception {
        String form = designForm();
        // Alias rows map an alias to a source field key for one entity number.
        persist("bos_nc_forminfo_alias", "entityNumber", form, "source", "title", "alias", "biaoti", "type", "0");
        persist("bos_nc_forminfo_alias", "entityNumber", form, "source", "amount", "alias", "jine", "type", "0");
        // This alias is registered for a different entity, so "jibie" must not reach this form's
        // level field.
        persist("bos_nc_forminfo_alias", "entityNumber", "other", "source", "level", "alias", "jibie", "type", "0");
        JSONObject answer = save(null, form, row("biaoti", "by alias", "jine", "3.5", "jibie", "A"));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        DynamicObject record = record(form, items(answer).getJSONObject(0).getLong("id"));
        assertEquals("by alias", record.getString("title"));
        assertEquals(0, new BigDecimal("3.5").compareTo(record.getBigDecimal("amount")));
        assertEquals("", record.getString("level"), "an alias of another form's field means nothing here");
    }

    @Test
    void deletesTheRecordsAFilterMatchesAndRefusesEmptyFiltersAndUsersWithoutTheRight() throws Exception {
        String form = designForm();
        // Two rows share the title "z", so the field filter later deletes two records at once.
        JSONArray added = items(save(null, form, row("title", "x"), row("title", "y"), row("title", "z"), row("title", "z")));
        String path = "/nocode/v2/nocode_sys/" + form + "/delete";
        // Produces "id in (a, b)" from the first two added ids.
        String ids = added.getJSONObject(0).getString("id") + ", " + added.getJSONObject(1).getString("id");

        JSONObject byIds = post(null, path, row("filter", "id in (" + ids + ")"));
        assertTrue(byIds.getBooleanValue("success"), byIds.toJSONString());
        JSONObject result = byIds.getJSONObject("response").getJSONObject("data");
        assertEquals(2, result.getIntValue("successCount"));
        assertEquals(0, result.getIntValue("failCount"));
        assertEquals(2, result.getIntValue("totalCount"));
        JSONArray rows = result.getJSONArray("result");
        assertEquals(2, rows.size());
        assertTrue(rows.getJSONObject(0).getBooleanValue("billStatus"));
        assertNull(record(form, added.getJSONObject(0).getLong("id")));

        JSONObject byField = post(null, path, row("filter", "title EQ 'z'"));
        assertEquals(2, byField.getJSONObject("response").getJSONObject("data").getIntValue("successCount"));
        assertNull(record(form, added.getJSONObject(2).getLong("id")));
        assertEquals(0, QueryServiceHelper.query(form, "id", null).size());

        // The same filter after everything is gone reports that nothing was found.
        JSONObject none = post(null, path, row("filter", "title EQ 'z'"));
        assertEquals("未找到要删除的数据", none.getString("message"));
        // An empty filter is refused with HTTP 400 rather than matching every row.
        JSONObject empty = post(null, path, row("filter", ""));
        assertEquals(400, empty.getIntValue("http"));
        assertEquals("删除操作的条件不能为空", empty.getString("message"));
        // The test gives user01 no delete right on this form, so the request is refused.
        JSONObject refused = post("user01", path, row("filter", "title EQ 'x'"));
        assertEquals(400, refused.getIntValue("http"));
        assertEquals("您没有该表单的delete权限", refused.getString("message"));
    }

    @Test
    void refusesSavesToTemplateAppsAndChangesByUsersWithoutTheRight() throws Exception {
        // A separate app keeps this test's roles and template flag away from the forms of the
        // default app.
        String app = "RECAPP" + FORMS.incrementAndGet();
        String form = designForm(app);
        // The role id is 900000 plus the counter after the form was designed, so counter 7 gives
        // 900007; the next two rows read the counter again and must see the same value.
        persist("perm_nocoderole", "id", 900000L + FORMS.get(), "appid", app, "number", app + "_input", "issystem", false);
        persist("perm_nocoderoleuser", "role", 900000L + FORMS.get(), "user", 100001L);
        // The role grants only "input" on this form, which lets user01 add a record but not change
        // one.
        persist("perm_nocoderoleperm", "role", 900000L + FORMS.get(), "entitynumber", form, "permitem", "input");

        JSONObject added = save("user01", form, row("title", "mine"));
        assertTrue(added.getBooleanValue("success"), added.toJSONString());
        String id = items(added).getJSONObject(0).getString("id");
        JSONObject update = save("user01", form, row("id", id, "title", "changed"));
        JSONObject denied = items(update).getJSONObject(0);
        assertFalse(denied.getBooleanValue("billStatus"));
        // The refusal is per row and names the record's id; the stored title stays as first saved.
        assertEquals("没有修改该表单记录[" + id + "]的权限", denied.getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));
        assertEquals("mine", record(form, Long.valueOf(id)).getString("title"));
        // A form of the default app has no role for user01, so even adding is refused for the
        // whole request.
        assertEquals("没有新增表单记录权限", save("user01", designForm(), row("title", "x")).getString("message"));

        // Once the app is marked as a template, both saving and deleting are refused even for a
        // request with no user, and the one record remains.
        persist("bos_nocode_templateconfig", "appid", app);
        assertEquals("模板应用不允许修改", save(null, form, row("title", "t")).getString("message"));
        JSONObject delete = post(null, "/nocode/v2/nocode_sys/" + form + "/delete", row("filter", "id in (" + id + ")"));
        assertEquals("模板应用不允许修改", delete.getString("message"));
        assertEquals(1, QueryServiceHelper.query(form, "id", null).size());
    }
}
