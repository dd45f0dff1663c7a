/*
 * Exercises the system routes of the REST API over real HTTP through RestApiClient, whose server
 * starts on first use and then serves every test. Records are saved straight into the store with
 * the service helpers and then read back through the routes. A null user sends no user header and
 * is treated as the administrator, while a named user is sent in X-NoCode-User. Counts are checked
 * as differences from a snapshot taken first, so records saved by other tests do not change the
 * outcome.
 */
package kd.bos.nocode.restapi.servlet;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SystemRoutesTest {

    /**
     * Builds an unsaved app record with the given number and visibility and a fixed bizcloud
     * value; callers save it.
     */
    private static DynamicObject app(String number, boolean visible) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", number);
        app.set("bizcloud", "2HGKCE94QELW");
        app.set("visible", visible);
        return app;
    }

    @Test
    void platformCountsFollowTheStoreForTheAdministratorOnly() throws Exception {
        // Snapshot before saving, so the assertions below hold however many apps and forms the
        // shared store already holds.
        JSONObject before = rows(get(null, "/nocode/v2/nocode_sys/platform")).getJSONObject(0);
        DynamicObject first = app("count_a", true);
        // Saving gives first its primary key, which the form below stores in bizappid.
        SaveServiceHelper.save(new DynamicObject[]{first, app("count_b", true), app("count_hidden", false)});
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("number", "count_form");
        form.set("bizappid", first.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{form});

        JSONObject after = rows(get(null, "/nocode/v2/nocode_sys/platform")).getJSONObject(0);
        // Three apps are saved but only two are expected in appNums: count_hidden has visible set
        // to false.
        assertEquals(before.getIntValue("appNums") + 2, after.getIntValue("appNums"));
        assertEquals(before.getIntValue("formNums") + 1, after.getIntValue("formNums"));
        // recordNums is checked as an absolute zero, not as a difference from the snapshot.
        assertEquals(0, after.getIntValue("recordNums"));

        // A non-administrator gets success false and the permission message; its HTTP status is
        // not asserted here.
        JSONObject refused = get("user01", "/nocode/v2/nocode_sys/platform");
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("您没有平台管理权限", refused.getString("message"));
    }

    @Test
    void orgTreeNestsChildrenAndScopesToTheUsersOrg() throws Exception {
        JSONArray all = rows(get(null, "/nocode/v2/nocode_sys/adminorg/tree"));
        assertEquals(1, all.size());
        JSONObject root = all.getJSONObject(0);
        assertEquals("总公司", root.getString("name"));
        assertFalse(root.getBooleanValue("isleaf"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(2, children.size());
        assertEquals("研发部", children.getJSONObject(0).getString("name"));
        // A child names its parent in parentname and, having no children of its own, has isleaf
        // true.
        assertEquals("总公司", children.getJSONObject(0).getString("parentname"));
        assertTrue(children.getJSONObject(0).getBooleanValue("isleaf"));

        // With the lowercase flag, user01 sees only their own org, 销售部, as the single row.
        JSONArray scoped = rows(get("user01", "/nocode/v2/nocode_sys/adminorg/tree?withScope=true"));
        assertEquals(1, scoped.size());
        assertEquals("销售部", scoped.getJSONObject(0).getString("name"));
        // With TRUE in upper case, the test expects the unscoped answer, the single root 总公司.
        assertEquals(1, rows(get("user01", "/nocode/v2/nocode_sys/adminorg/tree?withScope=TRUE")).size());
        assertEquals("总公司", rows(get("user01", "/nocode/v2/nocode_sys/adminorg/tree?withScope=TRUE")).getJSONObject(0).getString("name"));
    }

    @Test
    void unknownRoutesAndMethodsAreRefused() throws Exception {
        // The platform route answers GET; a POST to it is expected to give the unsupported message
        // with status 400.
        JSONObject save = post(null, "/nocode/v2/nocode_sys/platform", Collections.singletonMap("data", new Object[]{new JSONObject()}));
        assertEquals("请求不支持", save.getString("message"));
        assertEquals(400, save.getIntValue("http"));
        assertEquals("请求不支持", get(null, "/nocode/v2/nocode_sys/adminorg").getString("message"));
        // send parses every body as JSON, so these 404 answers must carry a JSON body as well.
        assertEquals(404, get(null, "/nocode/v2/nocode_sys/no_such_route").getIntValue("http"));
        assertEquals(404, get(null, "/elsewhere").getIntValue("http"));
        // A user number with no matching user is expected to give 401.
        assertEquals(401, get("nobody", "/nocode/v2/nocode_sys/platform").getIntValue("http"));
    }
}
