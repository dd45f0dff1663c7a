/*
 * Builds one form in a fresh app once for all tests: title, amount, day, combo level, password pwd
 * and an items entry. Four records are saved through the REST API and read back through the list
 * endpoint and the list-view, statistics and page-size entities. The static form, app and IDS
 * fields carry this setup into every test. Tests add views, aliases, roles and statistics to the
 * same form in no fixed order, so some checks look only at the tail of a list or switch aliases on
 * explicitly.
 */
package kd.bos.nocode.restapi.service.query;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Lists of a form's records through the REST API: paging, the filter language, aliases, list views,
 * entry conditions, field statistics, the statistics panel and the page size.
 */
class ListQueryTest {
    private static String form;
    private static String app;
    private static final List<Long> IDS = new ArrayList<>();

    /** A form of a new app (the administrator manages it) with title, amount, day, level (A 高 / B 低), a password text pwd and an entry items (qty), with four records. */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void designAndSave() throws Exception {
        // The remainder keeps the form id short while nanoTime still makes it differ from run to
        // run.
        form = "lst" + System.nanoTime() % 100000000;
        app = "LSTAPP" + form;
        Map<String, Object> params = new HashMap<>(Map.of("id", form, "name", "清单", "bizappid", app, "modelType", "NoCodeModel"));
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> content = designer.createBlankModel(params);
        List<Object> items = ((Map<String, List<Object>>) content.get("entitymeta")).get("Items");
        // Each string is the body of a designer item after its type key; $P becomes the form id so
        // the field hangs on the main entity, and qty's parent e1 puts it inside the items entry.
        for (String item : new String[]{"'NoCodeTextField','Id':'f1','Key':'title','Name':'标题','ParentId':'$P'",
            "'NoCodeDecimalField','Id':'f2','Key':'amount','Name':'金额','ParentId':'$P'",
            "'NoCodeDateField','Id':'f3','Key':'day','Name':'日期','ParentId':'$P','FormatType':'0'",
            "'NoCodeComboField','Id':'f4','Key':'level','Name':'级别','ParentId':'$P','CustomContent':{'Ops':[{'Value':'A','Label':{'zh_CN':'高'}},{'Value':'B','Label':{'zh_CN':'低'}}]}",
            "'NoCodeTextField','Id':'f5','Key':'pwd','Name':'密码','ParentId':'$P','Password':true",
            "'NoCodeEntryEntity','Id':'e1','Key':'items','Name':'明细','ParentId':'$P'",
            "'NoCodeDecimalField','Id':'f6','Key':'qty','Name':'数量','ParentId':'e1'"}) {
            // The JSON parser accepts the single quotes used in these literals.
            items.add(JSON.parseObject("{'_Type_':" + item.replace("$P", form) + "}"));
        }
        assertEquals(Boolean.TRUE, designer.save(content).get("success"));
        // An administrator role of the new app, bound to the admin user, so that user may read and
        // write the form.
        long adminRole = 980000000L + System.nanoTime() % 1000000;
        persist("perm_nocoderole", "id", adminRole, "appid", app, "number", app + "_admin", "issystem", true);
        persist("perm_nocoderoleuser", "role", adminRole, "user", RequestContext.ADMIN_USER_ID);
        // Amounts are 5, 12.5, 20 and none, with levels A, B, A, B; banana's day carries a time
        // and two entry rows, apple pie has one row, and only the two apple records have a
        // password.
        JSONObject saved = post(null, "/nocode/v2/nocode_sys/" + form, Map.of("data", List.of(
            Map.of("title", "apple pie", "amount", 5, "day", "2026-01-31", "level", "A", "pwd", "x", "items", List.of(Map.of("qty", 3))),
            Map.of("title", "banana", "amount", 12.5, "day", "2026-02-01 10:00:00", "level", "B", "items", List.of(Map.of("qty", 7), Map.of("qty", 1))),
            Map.of("title", "apple tart", "amount", 20, "day", "2026-03-15", "level", "A", "pwd", "y"),
            Map.of("title", "cherry", "level", "B"))));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        // IDS keeps the result order, which the tests take as request order: IDS.get(0) is apple
        // pie and IDS.get(1) is banana.
        saved.getJSONObject("response").getJSONObject("data").getJSONArray("result").forEach(r -> IDS.add(((JSONObject) r).getLong("id")));
    }

    /**
     * Writes straight through the data layer rather than the REST API, for setup rows such as
     * roles and aliases.
     */
    private static void persist(String entity, Object... keysAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            obj.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static JSONObject list(String query) throws Exception {
        return get(null, "/nocode/v2/nocode_sys/" + form + "?" + query);
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Unlike the helper of the custom import test, this one checks no success flag and throws when
     * the answer has no response.
     */
    private static JSONObject data(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data");
    }

    private static List<String> titles(JSONObject answer) {
        List<String> titles = new ArrayList<>();
        rows(answer).forEach(r -> titles.add(((JSONObject) r).getString("title")));
        return titles;
    }

    /**
     * Counts by totalCount rather than by the rows returned, so the page size cannot cut the
     * result.
     */
    private static int count(String filter) throws Exception {
        JSONObject answer = list("filter=" + enc(filter));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return data(answer).getIntValue("totalCount");
    }

    @Test
    void listsPagesWithSelectOrderAndSearch() throws Exception {
        // Ordered by amount descending: apple tart 20, banana 12.5, apple pie 5; cherry, with no
        // amount, comes last and is left for page 2.
        JSONObject first = list("page_no=1&page_size=3&order_by=" + enc("amount desc") + "&select=title,amount");
        assertEquals(List.of("apple tart", "banana", "apple pie"), titles(first));
        assertEquals(4, data(first).getIntValue("totalCount"));
        assertFalse(data(first).getBooleanValue("lastPage"));
        // The id is returned beside the two selected fields.
        assertEquals(Set.of("id", "title", "amount"), rows(first).getJSONObject(1).keySet());
        assertEquals("12.5", rows(first).getJSONObject(1).getString("amount"));
        JSONObject second = list("page_no=2&page_size=3&order_by=" + enc("amount desc"));
        assertEquals(List.of("cherry"), titles(second));
        assertTrue(data(second).getBooleanValue("lastPage"));
        JSONObject row = rows(list("filter=" + enc("title EQ 'banana'"))).getJSONObject(0);
        // banana's day was saved with a time of day, but the list shows only the day.
        assertEquals("2026-02-01", row.getString("day"), "a date field shows its day");
        assertEquals("B", row.getString("level"));
        assertEquals(List.of("apple tart", "apple pie"), titles(list("search=apple")));

        // user01 holds no role in this app yet, so the list is refused.
        JSONObject denied = get("user01", "/nocode/v2/nocode_sys/" + form);
        assertFalse(denied.getBooleanValue("success"));
        assertEquals("无表单权限", denied.getString("message"));
        long role = 970000000L + System.nanoTime() % 1000000;
        persist("perm_nocoderole", "id", role, "appid", app, "number", app + "_view", "issystem", false);
        persist("perm_nocoderoleuser", "role", role, "user", 100001L);
        // The view role hides amount from its users; asking for it drops it from the rows while
        // all four records stay visible.
        persist("perm_nocoderoleperm", "role", role, "entitynumber", form, "permitem", "view", "nopermprops", "amount");
        JSONObject seen = get("user01", "/nocode/v2/nocode_sys/" + form + "?select=title,amount");
        assertEquals(4, data(seen).getIntValue("totalCount"));
        assertEquals(Set.of("id", "title"), rows(seen).getJSONObject(0).keySet(), "a field hidden from the user is left out");
    }

    @Test
    void filtersInTheRestFilterLanguage() throws Exception {
        // Level A keeps the two apple records: tart passes amount BT 15 and pie passes the day
        // bound, giving 2. With AND both bounds must hold, and only pie (5 above 3) does, giving
        // 1.
        assertEquals(2, count("(level EQ 'A') AND ((amount BT 15) OR (day LQ '2026-01-31'))"));
        assertEquals(1, count("(level EQ 'A') AND ((amount BT 3) AND (day LQ '2026-01-31'))"));
        // IN and NI, in either letter case, both pick banana and cherry by level.
        assertEquals(2, count("level IN ('B')"));
        assertEquals(2, count("level ni ('A')"));
        // BG matches a prefix only, so 'pie' finds nothing although apple pie ends with it; CS
        // finds banana by a substring, and NC keeps banana and cherry.
        assertEquals(2, count("title BG 'apple'"));
        assertEquals(0, count("title BG 'pie'"));
        assertEquals(1, count("title CS 'nan'"));
        assertEquals(2, count("title NC 'apple'"));
        // A day-only value matches the whole day; a value with a time must match that time
        // exactly.
        assertEquals(1, count("day EQ '2026-02-01'"));
        assertEquals(1, count("day EQ '2026-02-01 10:00:00'"));
        assertEquals(0, count("day EQ '2026-02-01 09:00:00'"));
        // BQ admits days at or after its bound; a year-month bound starts at that month's first
        // day, admitting banana and apple tart.
        assertEquals(2, count("day BQ '2026-02'"));
        assertEquals(2, count("id in (" + IDS.get(0) + ", " + IDS.get(1) + ")"));
        // The empty text matches banana and cherry, which were saved without a password.
        assertEquals(2, count("pwd EQ ''"));
        // Unbalanced brackets, and a text bound for BT on a number, both give HTTP 400.
        JSONObject bad = list("filter=" + enc("(title EQ 'a'"));
        assertEquals(400, bad.getIntValue("http"));
        assertTrue(bad.getString("message").startsWith("not supported filter"), bad.getString("message"));
        assertEquals(400, list("filter=" + enc("amount BT 'many'")).getIntValue("http"));
    }

    @Test
    void aliasesDisplayPropertiesDefaultRowsAndListViews() throws Exception {
        // Aliases are written straight to the alias entity and take effect only with alias=true.
        for (String[] alias : new String[][]{{"title", "ttl"}, {"amount", "amt"}, {"level", "ay"}}) {
            persist("bos_nc_forminfo_alias", "entityNumber", form, "source", alias[0], "alias", alias[1], "type", "0");
        }
        // With aliases, select, order and filter use them, and row keys come back as ttl and amt;
        // amount above 10 with an "a" in the title leaves banana, then apple tart by ascending
        // amount.
        JSONObject aliased = list("alias=true&select=ttl,amt&order_by=amt&filter=" + enc("(amt BT 10) AND (ttl CS 'a')"));
        assertEquals(Set.of("id", "ttl", "amt"), rows(aliased).getJSONObject(0).keySet());
        assertEquals("banana", rows(aliased).getJSONObject(0).getString("ttl"));
        assertEquals("20", rows(aliased).getJSONObject(1).getString("amt"));
        // A field without an alias keeps its own name, even though the alias ay appears inside
        // day.
        assertEquals(1, data(list("alias=true&filter=" + enc("day EQ '2026-03-15'"))).getIntValue("totalCount"), "day holds the alias ay");
        // displayProperty limits the keys as select does, with the id again included.
        assertEquals(Set.of("id", "title", "level"), rows(list("displayProperty=title,level")).getJSONObject(0).keySet());
        // Each default row gives a field, a compare type and either a list of fieldValue objects
        // or plain text; level B with amount above 10 leaves banana, as cherry has no amount.
        String defaults = "[{'fieldName':'level','compareType':'EQ','value':[{'fieldValue':'B'}]},{'fieldName':'amount','compareType':'BT','value':'10'}]";
        assertEquals(List.of("banana"), titles(list("defaultFilterRows=" + enc(defaults.replace('\'', '"')))));
        String quoted = "[{\"fieldName\":\"title\",\"compareType\":\"EQ\",\"value\":[{\"fieldValue\":\"banana's\"}]}]";
        assertEquals(List.of(), titles(list("defaultFilterRows=" + enc(quoted))), "a quote in a value stays part of the text");

        // The view's filter and the request's filter both apply: level A and amount below 10 leave
        // apple pie.
        String view = addView(null, "A级", "level EQ 'A'");
        JSONObject viewed = list("schemaId=" + view + "&filter=" + enc("amount LT 10"));
        assertEquals(List.of("apple pie"), titles(viewed));
        // An unknown view id gives HTTP 400.
        assertEquals(400, list("schemaId=999").getIntValue("http"));
    }

    private static String addView(String user, String name, String filter) throws Exception {
        JSONObject added = post(user, "/nocode/v2/nocode_sys/bos_nocode_listschema", Map.of("data", List.of(Map.of("name", name, "formId", form, "filter", filter))));
        assertTrue(added.getBooleanValue("success"), added.toJSONString());
        // The new view's id is the first entry of the save result.
        return data(added).getJSONArray("result").getJSONObject(0).getString("id");
    }

    @Test
    void filtersOnEntryFieldsKeepTheRecordsWhoseRowsMeetThem() throws Exception {
        // A record meets an entry condition when one of its rows does; banana has a row with qty 7
        // and is listed once.
        assertEquals(List.of("banana"), titles(list("filter=" + enc("qty BT 5"))));
        // The entry field can also be named with its entry key, as items.qty.
        assertEquals(List.of("apple pie"), titles(list("filter=" + enc("(items.qty EQ 3) AND (level EQ 'A')"))));
        assertEquals(4, count("qty LT 5"), "records without rows count as smaller");
        // entryKey lists the entry rows themselves, each with the parentId of its record; banana
        // has two, the first with qty 7.
        JSONArray rows = rows(list("entryKey=items&filter=" + enc("title EQ 'banana'")));
        assertEquals(2, rows.size());
        assertEquals(IDS.get(1), rows.getJSONObject(0).getLong("parentId"));
        assertEquals("7", rows.getJSONObject(0).getString("qty"));
    }

    @Test
    void fieldStatisticsOfTheFilteredList() throws Exception {
        // One field's statistic comes back as a single row; the combo gives a TEXT panel with one
        // group per option, here 2 of 4 records each, 50.00 percent.
        JSONObject level = rows(list("stat=level")).getJSONObject(0);
        assertEquals("TEXT", level.getString("panelType"));
        JSONObject group = level.getJSONObject("details").getJSONArray("group").getJSONObject(0);
        assertEquals(2, group.getJSONObject("value").getIntValue("count"));
        assertEquals("50.00", group.getJSONObject("value").getString("percentage"));
        assertTrue(List.of("高", "低").contains(group.getString("label")));
        // The sum is 5 + 12.5 + 20 = 37.50; the average divides by all four records, 37.5 / 4 =
        // 9.375, shown as 9.38, and cherry's missing amount makes the minimum 0.00.
        JSONObject amount = rows(list("stat=amount")).getJSONObject(0).getJSONObject("details");
        assertEquals(List.of("37.50", "9.38", "20.00", "0.00"), List.of(amount.getJSONObject("sum").getString("value"),
            amount.getJSONObject("avg").getString("value"), amount.getJSONObject("max").getString("value"), amount.getJSONObject("min").getString("value")));
        // The filter applies first: level A leaves 5 + 20 = 25.00.
        assertEquals("25.00", rows(list("stat=amount&filter=" + enc("level EQ 'A'"))).getJSONObject(0)
            .getJSONObject("details").getJSONObject("sum").getString("value"));
        // A password field is counted as filled or empty, two records each.
        JSONObject pwd = rows(list("stat=pwd")).getJSONObject(0);
        assertEquals("FILLED", pwd.getString("panelType"));
        for (Object g : pwd.getJSONObject("details").getJSONArray("group")) {
            assertEquals(2, ((JSONObject) g).getJSONObject("value").getIntValue("count"));
        }
        // Only one field may be counted per request.
        assertEquals("暂不支持同时统计多个字段", list("stat=level,amount").getString("message"));
        // an unknown field gives the record count
        JSONObject total = rows(list("stat=nosuchfield&filter=" + enc("level EQ 'B'"))).getJSONObject(0);
        assertEquals("2", total.getJSONObject("details").getJSONObject("total").getString("value"));
    }

    @Test
    void statisticsPanelKeepsOneFieldsStatisticForTheDesignAndEachUser() throws Exception {
        // env=design keeps the form's default statistic, env=runtime the calling user's own
        // choices.
        String path = "/nocode/v2/nocode_sys/bos_nocode_statconfig?env=";
        String query = "&appid=NOCODE_SYS&formid=" + form;
        assertTrue(post(null, path + "design", statInfo("amount", "sum", "DECIMAL", null)).getBooleanValue("success"));
        // user01 has no runtime setting, so the design default, the sum of amount, applies over
        // level A: 25.00.
        JSONArray runtime = rows(get("user01", path + "runtime" + query + "&filter=" + enc("level EQ 'A'")));
        assertEquals("25.00", runtime.getJSONObject(0).getJSONObject("details").getString("value"));
        assertEquals("sum", runtime.getJSONObject(0).getJSONObject("details").getString("rptType"));

        // The admin keeps one statistic per field: the count of level A records, 2, and the
        // maximum amount, 20.00.
        assertTrue(post(null, path + "runtime", statInfo("level", "group", "TEXT", "A")).getBooleanValue("success"));
        assertTrue(post(null, path + "runtime", statInfo("amount", "max", "DECIMAL", null)).getBooleanValue("success"));
        JSONArray mine = rows(get(null, path + "runtime" + query));
        assertEquals(2, mine.size());
        assertEquals(2, mine.getJSONObject(0).getJSONObject("details").getJSONObject("value").getIntValue("count"));
        assertEquals("20.00", mine.getJSONObject(1).getJSONObject("details").getString("value"));
        // rptType none removes that field's statistic and leaves one, while user01 still gets the
        // design sum; an unknown rptType gives HTTP 400.
        assertTrue(post(null, path + "runtime", statInfo("amount", "none", "DECIMAL", null)).getBooleanValue("success"));
        assertEquals(1, rows(get(null, path + "runtime" + query)).size());
        assertEquals("sum", rows(get("user01", path + "runtime" + query)).getJSONObject(0).getJSONObject("details").getString("rptType"));
        assertEquals(400, post(null, path + "runtime", statInfo("amount", "bogus", "DECIMAL", null)).getIntValue("http"));
    }

    /**
     * A mutable map, so fieldValue is added only when a group value is given.
     */
    private static Map<String, Object> statInfo(String field, String rptType, String panelType, String value) {
        Map<String, Object> stat = new HashMap<>(Map.of("fieldName", field, "rptType", rptType, "panelType", panelType));
        if (value != null) {
            stat.put("fieldValue", value);
        }
        return Map.of("data", List.of(Map.of("appid", "NOCODE_SYS", "formid", form, "statinfo", List.of(stat))));
    }

    @Test
    void listViewsOfTheCurrentUserAreAddedCopiedSortedAndDeleted() throws Exception {
        String path = "/nocode/v2/nocode_sys/bos_nocode_listschema";
        String first = addView(null, "v1", "level EQ 'A'");
        String second = addView(null, "v2", "");
        // copySchemaId copies a view; the copy's name gets the suffix -副本 and keeps the filter.
        JSONObject copied = post(null, path, Map.of("data", List.of(Map.of("copySchemaId", first, "formId", form))));
        String copy = data(copied).getJSONArray("result").getJSONObject(0).getString("id");
        // Saving with an existing id updates that view and reports the type Update.
        JSONObject updated = post(null, path, Map.of("data", List.of(Map.of("id", second, "name", "v2新", "columns", List.of("title")))));
        assertEquals("Update", data(updated).getJSONArray("result").getJSONObject(0).getString("type"));
        // sort stores the given order of view ids.
        assertTrue(post(null, path + "/sort", Map.of("data", List.of(Map.of("formId", form, "schemaIds", List.of(second, copy, first)))))
            .getBooleanValue("success"));
        JSONArray views = rows(get(null, path + "?formId=" + form));
        List<String> names = new ArrayList<>();
        views.forEach(v -> names.add(((JSONObject) v).getString("name")));
        // Only the last three names are checked, because views from other tests of this form may
        // come first.
        assertEquals(List.of("v2新", "v1-副本", "v1"), names.subList(names.size() - 3, names.size()));
        assertEquals("level EQ 'A'", views.getJSONObject(views.size() - 2).getString("filter"));
        assertEquals(List.of("title"), views.getJSONObject(views.size() - 3).getJSONArray("columns").toJavaList(String.class));
        // Views belong to the user who saved them, so user01 sees none of these.
        assertEquals(0, rows(get("user01", path + "?formId=" + form)).size());

        // user01 cannot delete the admin's view, and a view with an unbalanced filter is not
        // saved.
        JSONObject refused = post("user01", path + "/delete", Map.of("filter", "id in (" + first + ")"));
        assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        JSONObject badFilter = post(null, path, Map.of("data", List.of(Map.of("name", "bad", "formId", form, "filter", "(level EQ 'A'"))));
        assertFalse(badFilter.getBooleanValue("success"));
        // The admin's delete removes exactly one view.
        assertTrue(post(null, path + "/delete", Map.of("filter", "id in (" + first + ")")).getBooleanValue("success"));
        assertEquals(names.size() - 1, rows(get(null, path + "?formId=" + form)).size());
    }

    @Test
    void pageSizeIsKeptPerAppFormAndUser() throws Exception {
        String path = "/nocode/v2/nocode_sys/bos_nocode_listpage?env=";
        // The design size is stored under user id 0 and each runtime size under its user; the
        // admin's later 60 overwrites 50, leaving three rows.
        for (Object[] save : new Object[][]{{null, "runtime", 50}, {"user01", "runtime", 30}, {null, "design", 10}, {null, "runtime", 60}}) {
            JSONObject answer = post((String) save[0], path + save[1], Map.of("data", List.of(Map.of("appId", "NOCODE_SYS", "formId", form, "pageSize", save[2]))));
            assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        }
        Map<Long, Integer> sizes = new HashMap<>();
        QueryServiceHelper.query("bos_nocode_listpage", "userid,pagesize", new QFilter[]{new QFilter("formid", "=", form)})
            .forEach(r -> sizes.put(r.getLong("userid"), r.getInt("pagesize")));
        assertEquals(3, sizes.size());
        assertEquals(10, sizes.get(0L));
        assertEquals(60, sizes.get(RequestContext.ADMIN_USER_ID));
        // A page size of 0 gives HTTP 400.
        assertEquals(400, post(null, path + "runtime", Map.of("data", List.of(Map.of("appId", "NOCODE_SYS", "formId", form, "pageSize", 0)))).getIntValue("http"));
    }
}
