/*
 * Tests the no-code REST endpoints for card views and for the card layouts of pages and views.
 * View requests go through saveView and the VIEWS path. Layout tests create cards directly with
 * card, place them with place, post layouts for a page or a view, and read them back. Results and
 * errors are pulled out of the JSON answers by the small helpers, and card links and cards are
 * checked in the data store after deletes.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Card views (bos_nocode_cardschema) and card layouts of pages and views (bos_nocode_cardcontainer) through the start. */
class CardsTest {
    /**
     * Base path of the card-view form in the system app; "/delete" is appended for removals.
     */
    private static final String VIEWS = "/nocode/v2/nocode_sys/bos_nocode_cardschema";

    private static JSONArray result(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result");
    }

    private static JSONObject saveView(String user, Map<String, Object> item) throws Exception {
        // Sends one view per request inside the "data" list, the same body shape as a record save.
        return post(user, VIEWS, Map.of("data", List.of(item)));
    }

    private static String error(JSONObject answer) {
        // Takes the first message of the first error of the first result row, the shape that save
        // errors use.
        return result(answer).getJSONObject(0).getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0);
    }

    private static JSONObject view(JSONArray views, String id) {
        // Looks a view up by id in a listing and yields null when the listing lacks it, which the
        // visibility checks rely on.
        return views.stream().map(v -> (JSONObject) v).filter(v -> id.equals(v.getString("id"))).findFirst().orElse(null);
    }

    /** A card as the card designer keeps it; its id. */
    private static String card(String type, String title) {
        // Cards are saved straight to the store, bypassing the API, so layouts can refer to
        // existing card ids.
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
        card.set("type", type);
        card.set("title", title);
        card.set("config", "{\"size\":1}");
        SaveServiceHelper.save(new DynamicObject[]{card});
        return String.valueOf(card.getPkValue());
    }

    private static Map<String, Object> place(String cardId, int x) {
        // A grid placement: card id "i", column x, row 0, width 6, height 4.
        return Map.of("i", cardId, "x", x, "y", 0, "w", 6, "h", 4);
    }

    @Test
    void viewsAreAddedRenamedCopiedListedAndDeletedByTheirCreator() throws Exception {
        // A view is created, renamed by id, then copied by copySchemaId with no name.
        String id = result(saveView(null, Map.of("name", "看板"))).getJSONObject(0).getString("id");
        assertTrue(saveView(null, Map.of("id", id, "name", "销售看板")).getBooleanValue("success"));
        JSONObject copied = saveView(null, Map.of("copySchemaId", id));
        String copy = result(copied).getJSONObject(0).getString("id");
        JSONArray mine = rows(get(null, VIEWS));
        assertEquals("销售看板", view(mine, id).getString("name"));
        assertEquals("销售看板-副本", view(mine, copy).getString("name"));
        // The copy is the active view and the original is not.
        assertTrue(view(mine, copy).getBooleanValue("active") && !view(mine, id).getBooleanValue("active"));
        // Listings are per user, so another user's listing lacks this view.
        assertNull(view(rows(get("user01", VIEWS)), id), "user01 sees only his views");

        // A name of only blanks counts as empty.
        JSONObject blank = saveView(null, Map.of("name", " "));
        assertFalse(blank.getBooleanValue("success"));
        assertEquals("视图名称不能为空", error(blank));
        assertEquals("仅允许创建人修改该视图", error(saveView("user01", Map.of("id", id, "name", "x"))));
        // Delete errors are plain strings in "errors", unlike the rowMsg shape of save errors.
        JSONObject foreign = post("user01", VIEWS + "/delete", Map.of("filter", "id in (" + id + ")"));
        assertEquals("仅允许创建人删除该视图", foreign.getJSONObject("response").getJSONObject("data").getJSONArray("result")
                .getJSONObject(0).getJSONArray("errors").getString(0));
        assertTrue(post(null, VIEWS + "/delete", Map.of("filter", "id in (" + id + ", " + copy + ")")).getBooleanValue("success"));
        assertNull(view(rows(get(null, VIEWS)), copy));
    }

    @Test
    void pageAndViewLayoutsAreSavedReadWithSizeLimitsAndRemoved() throws Exception {
        String[] app = FormAuthTest.app();
        JSONObject created = post(null, "/nocode/v2/" + app[1] + "/bos_formmeta",
                Map.of("data", List.of(Map.of("name", "首页", "type", "custom", "menuInfo", Map.of("image", "p.png")))));
        String pageId = result(created).getJSONObject(0).getString("id");
        String list = card("FORM_LIST", "订单列表");
        String stat = card("STATISTICS", "统计");
        String layouts = "/nocode/v2/" + app[1] + "/bos_nocode_cardcontainer";

        // The second placement names a card id that the test never created.
        JSONArray saved = result(post(null, layouts, Map.of("data", List.of(Map.of("pageId", pageId,
                "layout", List.of(place(list, 0), place("999999999", 6)))))));
        assertEquals("Add", saved.getJSONObject(0).getString("type"));
        assertFalse(saved.getJSONObject(1).getBooleanValue("billStatus"), "an unknown card is refused");
        // Posting again for the same page is reported as an update, not as a new layout.
        assertEquals("Update", result(post(null, layouts, Map.of("data", List.of(Map.of("pageId", pageId,
                "layout", List.of(place(list, 3))))))).getJSONObject(0).getString("type"));
        // user01 is refused for the whole request with a general failure message.
        assertEquals("保存卡片容器失败", post("user01", layouts, Map.of("data", List.of(Map.of("pageId", pageId,
                "layout", List.of(place(list, 0)))))).getString("message"));
        JSONObject page = rows(get(null, layouts + "?pageId=" + pageId)).getJSONObject(0);
        JSONObject placed = page.getJSONArray("layout").getJSONObject(0);
        assertEquals(list, placed.getString("i"));
        // x is 3 from the update, and the expected width limits 4 and 12 are read back with the
        // placement.
        assertEquals(3, placed.getIntValue("x"));
        assertEquals(4, placed.getIntValue("minW"));
        assertEquals(12, placed.getIntValue("maxW"));
        assertEquals("订单列表", page.getJSONArray("cardInfo").getJSONObject(0).getString("title"));

        String viewId = result(saveView(null, Map.of("name", "我的看板"))).getJSONObject(0).getString("id");
        // The layout has no pageId; the test then reads it under the view it just created.
        assertTrue(post(null, layouts, Map.of("data", List.of(Map.of("layout", List.of(place(stat, 0)))))).getBooleanValue("success"));
        JSONObject view = rows(get(null, layouts + "?schemaId=" + viewId)).getJSONObject(0);
        assertEquals(3, view.getJSONArray("layout").getJSONObject(0).getIntValue("minH"));
        // A card link row ties the view to the statistics card.
        QFilter[] ref = {new QFilter("schemaid", "=", Long.valueOf(viewId)), new QFilter("cardid", "=", Long.valueOf(stat))};
        assertTrue(QueryServiceHelper.exists("bos_nocode_cardref", ref));

        // Deleting from a view removes only the link, so the card itself remains.
        assertTrue(post(null, layouts + "/delete", Map.of("filter", "cardid in (" + stat + ")")).getBooleanValue("success"));
        assertFalse(QueryServiceHelper.exists("bos_nocode_cardref", ref));
        assertTrue(QueryServiceHelper.exists("bos_nocode_card", Long.valueOf(stat)), "a view's card stays");
        // With a pageId the delete removes the card too, and the page's layout is left empty.
        assertTrue(post(null, layouts + "/delete", Map.of("filter", "cardid in (" + list + ")", "pageId", pageId)).getBooleanValue("success"));
        assertFalse(QueryServiceHelper.exists("bos_nocode_card", Long.valueOf(list)), "a page's card goes with it");
        assertEquals(0, rows(get(null, layouts + "?pageId=" + pageId)).getJSONObject(0).getJSONArray("layout").size());
    }
}
