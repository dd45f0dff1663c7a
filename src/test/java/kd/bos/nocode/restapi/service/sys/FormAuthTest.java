/*
 * Tests cross-app form authorization through the form_auth REST routes, checking the REST answers,
 * the stored request row and the permission helper at each step. The helpers app and form create
 * fixtures through the apps and forms routes, save posts one item to a form_auth route, and status
 * and granted read back the stored status and the applied-app permission set. The first test takes
 * one request through apply, a duplicate refusal, agreement, abstain and a refused revoke, then
 * runs a second apply, agreement and revoke. The second test reads the apply and audit list
 * configurations.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/** Form access between apps through /nocode/v2/{app}/form_auth/{route}. */
public class FormAuthTest {

    /** An app made through the apps route; {id, number}. */
    public static String[] app() throws Exception {
        // The nanoTime suffix keeps names distinct when one test makes two apps, as
        // appliesAuditsAbstainsAndRevokes does.
        JSONObject answer = post(null, "/nocode/v2/nocode_sys/bos_devportal_bizapp",
                Map.of("data", List.of(Map.of("name", "应用" + System.nanoTime(), "image", "a.png"))));
        String id = answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        // The id comes from response.data.result[0] of the answer, and the number is loaded from
        // the saved bizapp record by that id.
        return new String[]{id, BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizapp").getString("number")};
    }

    /** A form with its menu in the app, made through the forms route; its id. */
    public static String form(String appNumber, String name) throws Exception {
        JSONObject answer = post(null, "/nocode/v2/" + appNumber + "/bos_formmeta", Map.of("data", List.of(Map.of("name", name, "menuInfo", Map.of("image", "f.png")))));
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    private static JSONObject save(String user, String appNumber, String route, Map<String, Object> item) throws Exception {
        // Wraps the item in a one-element data list. Apply and abstain go through the requesting
        // app's number, while audit and revoke go through the owning app's number.
        return post(user, "/nocode/v2/" + appNumber + "/form_auth/" + route, Map.of("data", List.of(item)));
    }

    private static String status(String id) {
        // The id is parsed with Long.valueOf, so a non-numeric id throws; a missing row gives
        // null.
        return DB.query(DBRoute.of("sys"), "select fstatus from t_nocode_form_auth where fid = ?", new Object[]{Long.valueOf(id)},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static boolean granted(String appId, String formId) {
        // An app missing from the helper's map counts as an empty set, so the answer is false
        // rather than a NullPointerException.
        return NoCodePermissionServiceHelper.getAppliedAppPerm(List.of(appId)).getOrDefault(appId, Set.of()).contains(formId);
    }

    private static Set<String> column(JSONArray rows, String key) {
        // Every row must be a JSONObject. Collecting into a set drops both order and duplicates.
        return rows.stream().map(r -> ((JSONObject) r).getString(key)).collect(Collectors.toSet());
    }

    @Test
    void appliesAuditsAbstainsAndRevokes() throws Exception {
        // App a owns the form and app b asks for it; base uses b's number for every form_auth
        // call.
        String[] a = app();
        String[] b = app();
        String formId = form(a[1], "客户");
        String base = "/nocode/v2/" + b[1] + "/form_auth/";
        assertTrue(column(rows(get(null, base + "list_form/" + a[0] + "?x=1")), "formId").contains(formId));
        // The app list seen from b must offer a and must leave out b itself.
        Set<String> apps = column(rows(get(null, base + "list_app/" + b[0] + "?x=1")), "id");
        assertTrue(apps.contains(a[0]) && !apps.contains(b[0]));

        Map<String, Object> apply = Map.of("appId", a[0], "applyAppId", b[0], "formId", formId, "applyReason", "共享客户");
        assertTrue(save(null, b[1], "apply", apply).getBooleanValue("success"));
        assertEquals("已存在审核状态中的申请", save(null, b[1], "apply", apply).getString("message"));
        // Swapping appId and applyAppId names b as the owner of a's form, so the ownership check
        // refuses it.
        assertEquals("表单不属于当前应用", save(null, b[1], "apply", Map.of("appId", b[0], "applyAppId", a[0], "formId", formId)).getString("message"),
                "a form is asked of the app it belongs to");
        assertEquals("您没有该应用的管理权限", get("user01", base + "list_audit/" + a[0]).getString("message"));

        // A is new and has only this one request, so row 0 of the first page is the one just made.
        JSONObject request = rows(get(null, base + "list_audit/" + a[0] + "?page_no=1&page_size=2")).getJSONObject(0);
        assertEquals("待审核", request.getString("status"));
        assertEquals(formId, request.getString("formid"));
        assertEquals("客户", request.getString("formname"));
        String id = request.getString("id");
        assertTrue(save(null, a[1], "audit", Map.of("id", id, "agree", true, "auditText", "同意")).getBooleanValue("success"));
        // After agreement the stored status is 3; abstain later moves it to 4 and revoke to 5.
        assertEquals("3", status(id));
        assertTrue(granted(b[0], formId));
        assertEquals("已授权", rows(get(null, base + "list_apply/" + b[0] + "?page_no=1&page_size=2")).getJSONObject(0).getString("status"));
        // A new apply is refused once access is granted, just as it was while the request was
        // pending.
        assertEquals("已获得该表单授权", save(null, b[1], "apply", apply).getString("message"));

        // The requester gives up the access itself, and the status and permission are checked
        // after that.
        assertTrue(save(null, b[1], "abstain", Map.of("id", id)).getBooleanValue("success"));
        assertEquals("4", status(id));
        assertFalse(granted(b[0], formId));
        assertFalse(save(null, a[1], "revoke", Map.of("id", id)).getBooleanValue("success"), "only granted access is revoked");

        assertTrue(save(null, b[1], "apply", apply).getBooleanValue("success"));
        String second = rows(get(null, base + "list_apply/" + b[0])).getJSONObject(0).getString("id");
        assertNotEquals(id, second, "the newest request first");
        // The answer of this audit is not checked; the revoke that follows succeeds only if the
        // access was granted.
        save(null, a[1], "audit", Map.of("id", second, "agree", true));
        assertTrue(save(null, a[1], "revoke", Map.of("id", second)).getBooleanValue("success"));
        assertEquals("5", status(second));
        assertFalse(granted(b[0], formId));
    }

    @Test
    void listConfigsHideTheirOwnAppColumns() throws Exception {
        String base = "/nocode/v2/nocode_sys/form_auth/";
        // Row 0 of the apply_config answer holds the column list and the filter list of the
        // requester's view.
        JSONObject apply = rows(get(null, base + "apply_config")).getJSONObject(0);
        Set<String> columns = column(apply.getJSONArray("listItemConfig"), "number");
        assertTrue(columns.containsAll(Set.of("formname", "appname", "status")));
        // The apply view belongs to the requesting app, so its own app columns and the form id
        // column stay hidden.
        assertFalse(columns.contains("applyappid") || columns.contains("applyappname") || columns.contains("formid"));
        assertTrue(column(apply.getJSONArray("listItemConfig"), "name").containsAll(Set.of("表单名称", "申请原因", "状态")));
        assertFalse(column(apply.getJSONArray("listFilterConfig"), "fieldName").contains("appid"));
        Set<String> audit = column(rows(get(null, base + "audit_config")).getJSONObject(0).getJSONArray("listItemConfig"), "number");
        // The audit view shows the opposite app column: the requester's name, not the owner's.
        assertTrue(audit.contains("applyappname") && !audit.contains("appname"));
        assertEquals("unknown request", get(null, base + "list_all").getString("message"));
    }
}
