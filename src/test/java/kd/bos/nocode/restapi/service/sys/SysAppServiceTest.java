/*
 * Drives the app route through RestApiClient, as the administrator (null user) and as "user01",
 * and then checks what was stored through the platform service helpers: app rows, app metadata,
 * roles and workflow processes. Every save is one POST whose "data" array holds items, and the
 * keys of an item pick the action: no id creates, id updates, "collect" toggles a favourite, appId
 * with createrId moves the owner, and "saveAsTemplate" or "templateId" work with templates. Every
 * app name carries a nanoTime tag, so runs against a shared store do not match each other's apps.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.design.NoCodeDesignerDataTest;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/** The apps route /nocode/v2/nocode_sys/bos_devportal_bizapp, as the administrator and as user01. */
class SysAppServiceTest {
    private static final String APPS = "/nocode/v2/nocode_sys/bos_devportal_bizapp";
    /**
     * Requests sent with a null user act as this id: apps created that way have ADMIN as creator
     * and as the only member of their admin role.
     */
    private static final long ADMIN = 100000L;
    private static final long USER01 = 100001L;

    /**
     * A decimal nanoTime string; appended to app names so that each test and each run gets names
     * no earlier app has.
     */
    private static String tag() {
        return String.valueOf(System.nanoTime());
    }

    /**
     * The varargs array is serialized as the JSON array under "data", so several items can go in
     * one request, as the mixed-batch check does.
     */
    private static JSONObject save(String user, Object... items) throws Exception {
        return post(user, APPS, Collections.singletonMap("data", items));
    }

    /**
     * Reads response.data.result[0]; only meaningful on an answer that carries a result array,
     * i.e. a successful save.
     */
    private static JSONObject item(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0);
    }

    private static String createApp(String name) throws Exception {
        // The creator is not sent; the service records the calling user, here ADMIN.
        JSONObject answer = save(null, Map.of("name", name, "image", "icon.png", "description", "描述"));
        // Asserting before reading the id makes a refused create fail here, with the whole answer
        // as its message, instead of failing later on a null.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return item(answer).getString("id");
    }

    /**
     * The query is appended as given, so callers must URL-encode any value that needs it (see
     * enc).
     */
    private static JSONArray list(String user, String query) throws Exception {
        return rows(get(user, APPS + "?" + query));
    }

    /**
     * Linear search by id; returns null when the app is not in the rows, which the filter tests
     * use to assert that an app is hidden.
     */
    private static JSONObject row(JSONArray rows, String id) {
        return rows.stream().map(r -> (JSONObject) r).filter(r -> id.equals(r.getString("id"))).findFirst().orElse(null);
    }

    private static String enc(String text) {
        // Filter and order values hold spaces, quotes and CJK text; these are encoded as UTF-8
        // percent escapes, with spaces becoming '+'.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** A form designed by the no-code designer, moved into the app. */
    @SuppressWarnings("unchecked")
    private static String formIn(String appId, String... fields) {
        // A fresh URL-friendly id keeps forms from separate calls apart; the field JSON strings
        // are passed through to the designer.
        String formId = NoCodeDesignerDataTest.designForm(FormMetaUtil.genIdUrlFriendly(), fields);
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(formId);
        ((Map<String, Object>) design.get("formmeta")).put("BizappId", appId);
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(design).get("success"));
        return formId;
    }

    /** Gives the user a role in the app that grants the items on the form. */
    private static void grant(String appId, long user, String formId, String... items) {
        // A role that is not an admin role, holding one user and one EntityPerm keyed by the form
        // id; with no items given, the perm map stays empty.
        RolePerm role = new RolePerm();
        role.setAppId(appId);
        role.setName("成员");
        role.getAssignUserIds().add(user);
        EntityPerm perm = new EntityPerm(formId, formId);
        for (String item : items) {
            perm.getPermItemMap().put(item, new PermItem(item));
        }
        role.getEntityNumberPermMap().put(formId, perm);
        NoCodePermissionServiceHelper.saveRolePerm(role);
        // saveRolePerm reports problems through the role's error list rather than by throwing, so
        // that list is what shows the grant took effect.
        assertTrue(role.getErrors().isEmpty());
    }

    @Test
    void createdAppIsListedWithItsDesignAndAdminRole() throws Exception {
        String id = createApp("采购" + tag());
        // page_size=1000 gives one page large enough to hold the new app among those left by
        // earlier tests.
        JSONObject row = row(list(null, "page_no=1&page_size=1000"), id);
        assertEquals("icon.png", row.getString("image"));
        // The creator column shows the creator's display name, not the id.
        assertEquals("管理员", row.getString("creater"));
        assertTrue(row.getBooleanValue("manage"));
        // A new app starts with exactly one function packet and exactly one role, whose only
        // assigned user is the creator.
        assertEquals(1, AppMetaServiceHelper.loadAppMetadataById(id).getAppFunctionPackets().size());
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(id);
        assertEquals(1, roles.size());
        assertEquals(Collections.singleton(ADMIN), NoCodePermissionServiceHelper.getRolePerm(roles.get(0).getId()).getAssignUserIds());

        // An item with no name, and then one with no image, are each refused with their own
        // message.
        assertEquals("应用名称不能为空", save(null, Map.of("image", "i.png")).getString("message"));
        assertEquals("应用图标不能为空", save(null, Map.of("name", "无图标")).getString("message"));
        // a favourite toggle first does not let the items after it skip their checks
        JSONObject mixed = save(null, Map.of("id", id, "collect", true), Map.of("image", "i.png"));
        // The batch is refused as a whole with HTTP 400, and the message is the one for the
        // nameless second item.
        assertEquals(400, mixed.getIntValue("http"));
        assertEquals("应用名称不能为空", mixed.getString("message"));
        // user01 has no right to create apps at all.
        assertEquals("您没有权限创建应用", save("user01", Map.of("name", "x", "image", "i.png")).getString("message"));
    }

    @Test
    void updateChangesNameDescriptionImageAndDeployStatus() throws Exception {
        String id = createApp("旧名" + tag());
        assertTrue(save(null, Map.of("id", id, "name", "新名", "description", "新描述", "image", "new.png")).getBooleanValue("success"));
        JSONObject row = row(list(null, "page_no=1&page_size=1000"), id);
        assertEquals("新名", row.getString("name"));
        assertEquals("新描述", row.getString("description"));
        assertEquals("new.png", row.getString("image"));
        // deploystatus reads "2" after an update that did not send it; the next save sets "1"
        // explicitly and the list follows.
        assertEquals("2", row.getString("deploystatus"));

        assertTrue(save(null, Map.of("id", id, "deploystatus", "1")).getBooleanValue("success"));
        assertEquals("1", row(list(null, "page_no=1&page_size=1000"), id).getString("deploystatus"));

        // user01 has no manage right on an app the administrator created; the refusal is a 400 and
        // the name stays as it was.
        JSONObject refused = save("user01", Map.of("id", id, "name", "他人改名", "image", "x.png"));
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("您没有该应用的管理权限", refused.getString("message"));
        assertEquals(400, refused.getIntValue("http"));
        assertEquals("新名", row(list(null, "page_no=1&page_size=1000"), id).getString("name"));
    }

    @Test
    void favouriteToggleShowsInTheListAndTheFavouritesFilter() throws Exception {
        String id = createApp("收藏" + tag());
        assertTrue(save(null, Map.of("id", id, "collect", true)).getBooleanValue("success"));
        assertTrue(row(list(null, "page_no=1&page_size=1000"), id).getBooleanValue("collect"));
        // app_filter=2 lists only favourites, so the row is present while collect is true and
        // absent (null) after it is cleared.
        assertTrue(row(list(null, "app_filter=2&page_no=1&page_size=1000"), id).getBooleanValue("collect"));

        assertTrue(save(null, Map.of("id", id, "collect", false)).getBooleanValue("success"));
        assertFalse(row(list(null, "page_no=1&page_size=1000"), id).getBooleanValue("collect"));
        assertNull(row(list(null, "app_filter=2&page_no=1&page_size=1000"), id));
        // Even a favourite needs the use right, which user01 does not yet have on this app.
        assertEquals("您没有该应用的使用权限", save("user01", Map.of("id", id, "collect", true)).getString("message"));
    }

    @Test
    void changeCreatorMovesTheOwnerAndTheAdminRole() throws Exception {
        String id = createApp("转交" + tag());
        // An item is read as an owner change when it has appId, createrId and oldCreatorId; the
        // answer counts it in successCount.
        JSONObject changed = save(null, Map.of("appId", id, "createrId", USER01, "oldCreatorId", ADMIN));
        assertTrue(changed.getBooleanValue("success"));
        assertEquals(1, changed.getJSONObject("response").getJSONObject("data").getIntValue("successCount"));
        assertEquals(USER01, BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizapp").getLong("creater"));
        // The manage right moves with the owner: the new owner gains it and the old owner loses
        // it.
        assertTrue(NoCodePermissionServiceHelper.getManageAppIds(USER01).contains(id));
        assertFalse(NoCodePermissionServiceHelper.getManageAppIds(ADMIN).contains(id));
        // app_filter=1 lists the apps the user manages, so user01 now sees the app there, with his
        // own display name as creator.
        assertEquals("张三", row(list("user01", "app_filter=1&page_no=1&page_size=1000"), id).getString("creater"));

        // user01, as the owner now, may try a further change, but an unknown target id is refused
        // by name and the owner stays user01.
        JSONObject unknown = save("user01", Map.of("appId", id, "createrId", 999L, "oldCreatorId", USER01));
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("用户不存在：999", unknown.getString("message"));
        assertTrue(NoCodePermissionServiceHelper.getManageAppIds(USER01).contains(id));
    }

    @Test
    void listPagesOrdersFiltersAndShowsAUserOnlyTheAppsHeMayUse() throws Exception {
        String tag = tag();
        String first = createApp("列表" + tag + "1");
        String second = createApp("列表" + tag + "2");
        String third = createApp("列表" + tag + "3");
        // The name filter matches exactly this run's three apps. Ordered by name descending with
        // two per page, page 1 is [third, second] with totalCount 3 and lastPage false, and page 2
        // holds only first, with lastPage true.
        String filter = "filter=" + enc("name BG '列表" + tag + "'") + "&order_by=" + enc("name desc") + "&page_size=2";
        JSONObject page = get(null, APPS + "?" + filter + "&page_no=1").getJSONObject("response").getJSONObject("data");
        assertEquals(List.of(third, second), page.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("id")).collect(Collectors.toList()));
        assertEquals(3, page.getIntValue("totalCount"));
        assertFalse(page.getBooleanValue("lastPage"));
        page = get(null, APPS + "?" + filter + "&page_no=2").getJSONObject("response").getJSONObject("data");
        assertEquals(first, page.getJSONArray("rows").getJSONObject(0).getString("id"));
        assertTrue(page.getBooleanValue("lastPage"));
        // The administrator manages all three, so app_filter=1 with room for ten still returns 3.
        assertEquals(3, list(null, filter.replace("page_size=2", "page_size=10") + "&page_no=1&app_filter=1").size());

        // Before any grant user01 sees none of the three.
        assertEquals(0, list("user01", filter + "&page_no=1").size());
        // Here "none" is the form id and no items follow, so the role has an empty perm for a
        // non-existent form; membership alone makes the app visible.
        grant(second, USER01, "none");
        JSONArray mine = list("user01", filter + "&page_no=1");
        assertEquals(1, mine.size());
        assertEquals(second, mine.getJSONObject(0).getString("id"));
        // A plain member sees the app without the manage flag, and app_filter=1 (managed apps)
        // gives him nothing.
        assertFalse(mine.getJSONObject(0).getBooleanValue("manage"));
        assertEquals(0, list("user01", filter + "&page_no=1&app_filter=1").size());
    }

    @Test
    void usualAppsComeByFavouriteThenUseAndTheAppTreeFollowsPermissions() throws Exception {
        String used = createApp("常用" + tag());
        String other = createApp("其他" + tag());
        // Two behaviour records for the administrator on "used", so its usedCount is 2 while
        // "other" has none.
        for (int i = 0; i < 2; i++) {
            DynamicObject use = BusinessDataServiceHelper.newDynamicObject("bos_nocode_userbehavior");
            use.set("user", ADMIN);
            use.set("appid", used);
            use.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{use});
        }
        List<String> usual = rows(get(null, APPS + "?getUsualApp=true")).stream().map(r -> ((JSONObject) r).getString("id")).collect(Collectors.toList());
        // Without favourites the usual-apps list ranks by use, so "used" comes before "other".
        assertTrue(usual.indexOf(used) < usual.indexOf(other));
        assertEquals(2, row(rows(get(null, APPS + "?getUsualApp=true")), used).getIntValue("usedCount"));
        save(null, Map.of("id", other, "collect", true));
        usual = rows(get(null, APPS + "?getUsualApp=true")).stream().map(r -> ((JSONObject) r).getString("id")).collect(Collectors.toList());
        // Marking "other" as a favourite puts it ahead of "used" despite fewer uses, so favourites
        // outrank use count; the next line clears it again.
        assertTrue(usual.indexOf(other) < usual.indexOf(used));
        save(null, Map.of("id", other, "collect", false));

        // App-tree nodes carry the app id under "value", not "id".
        JSONObject plain = rows(get(null, APPS + "?getAppTree=true")).stream().map(r -> (JSONObject) r)
                .filter(r -> used.equals(r.getString("value"))).findFirst().orElseThrow();
        assertEquals("icon.png", plain.getString("image"));
        String form = formIn(used);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        // A blank DynamicFormModel in the same app serves as a custom page, not a form.
        String page = FormMetaUtil.genIdUrlFriendly();
        Map<String, Object> params = new HashMap<>(Map.of("id", page, "name", "首页", "bizappid", used, "modelType", "DynamicFormModel"));
        assertEquals(Boolean.TRUE, designer.save(designer.createBlankModel(params)).get("success"));
        // By default the tree lists only forms under the app; includeCustomPage=true adds the
        // page, giving 2 children.
        assertEquals(List.of(form), children(null, "", used));
        assertEquals(2, children(null, "&includeCustomPage=true", used).size());

        grant(used, USER01, form, "view");
        assertEquals(List.of(form), children("user01", "", used));
        // user01's role grants only "view", so a tree asked for op=input leaves the app out
        // entirely and children returns null.
        assertNull(children("user01", "&op=input", used));
    }

    /** The form ids under the app in the app tree with forms; null when the app is not in it. */
    private static List<String> children(String user, String query, String appId) throws Exception {
        // The tree nodes key on "value", so each one gets its value copied into "id" first,
        // letting row() find the app; each child's "value" is a form id.
        JSONObject node = row(rows(get(user, APPS + "?getAppTree=true&withFormData=true" + query)).stream()
                .map(r -> (JSONObject) r).peek(r -> r.put("id", r.get("value"))).collect(Collectors.toCollection(JSONArray::new)), appId);
        return node == null ? null : node.getJSONArray("children").stream().map(c -> ((JSONObject) c).getString("value")).collect(Collectors.toList());
    }

    @Test
    void deleteByFilterChecksManageRightAndForce() throws Exception {
        String id = createApp("删除" + tag());
        String form = formIn(id);
        grant(id, USER01, form, "view");
        // The body selects apps by a filter expression, not by an id list.
        Map<String, Object> body = Map.of("filter", "id EQ '" + id + "'");
        // user01 is a member with view but not a manager; the refusal is per item, with its errors
        // list and failCount 1.
        JSONObject refused = post("user01", APPS + "/delete", body);
        assertFalse(refused.getBooleanValue("success"));
        JSONObject data = refused.getJSONObject("response").getJSONObject("data");
        assertEquals(List.of("权限不足"), data.getJSONArray("result").getJSONObject(0).getJSONArray("errors").toJavaList(String.class));
        assertEquals(1, data.getIntValue("failCount"));

        // With force=false an app that still has a page is kept, and the item's error begins with
        // the existing page's name.
        JSONObject kept = post(null, APPS + "/delete?force=false", body);
        assertTrue(kept.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0)
                .getJSONArray("errors").getString(0).startsWith("存在页面：订单"));
        assertTrue(QueryServiceHelper.exists("bos_devportal_bizapp", id));

        // Without the force parameter the delete removes the app row, its form metadata, its app
        // metadata and its roles.
        JSONObject deleted = post(null, APPS + "/delete", body);
        assertTrue(deleted.getBooleanValue("success"), deleted.toJSONString());
        assertEquals(1, deleted.getJSONObject("response").getJSONObject("data").getIntValue("successCount"));
        assertFalse(QueryServiceHelper.exists("bos_devportal_bizapp", id));
        assertFalse(QueryServiceHelper.exists("bos_formmeta", form));
        assertNull(AppMetaServiceHelper.loadAppMetadataById(id));
        assertTrue(NoCodePermissionServiceHelper.getRoleByAppId(id).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void appFromATemplateHasTheTemplatesFormsMenusDataAndProcesses() throws Exception {
        String tag = tag();
        String source = createApp("源应用" + tag);
        // The form gets an attachment field and a reference field to users, so the copy can be
        // checked for those property types.
        String form = formIn(source, "{'_Type_':'NoCodeAttachmentUploadField','Id':'a1','Key':'att'}",
                "{'_Type_':'NoCodeRefBillField','Id':'u1','Key':'owner','BillEntityIdEx':'bos_user'}");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(form);
        record.set("title", "第一单");
        // The attachment is saved as its own record first, because the entry row on the form
        // stores the attachment's primary key in fbasedataid.
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        file.set("name", "合同.pdf");
        SaveServiceHelper.save(new DynamicObject[]{file});
        record.getDynamicObjectCollection("att").addNew().set("fbasedataid", file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Three references point at the form: a menu entry, a process whose data text embeds the
        // form id, and a button whose TriggerProcess holds the process id; the copy must rebind
        // all three.
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(source);
        AppMenuElement menu = new AppMenuElement();
        menu.setId("m" + tag);
        menu.setParentId(source);
        menu.setFormId(form);
        menu.setName(new LocaleString("订单"));
        menu.setParameter("{\"image\":\"menu.png\"}");
        meta.getAppMenus().add(menu);
        AppMetaServiceHelper.save(meta);
        ProcessModel process = new ProcessModel();
        process.setAppId(source);
        process.setFormId(form);
        process.setData("{\"form\":\"" + form + "\"}");
        NoCodeWorkflowServiceHelper.saveProcess(process);
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(form);
        ((List<Object>) ((Map<String, Object>) design.get("formmeta")).get("Items")).add(new HashMap<>(Map.of(
                "_Type_", "NoCodeBizButtonAp", "Id", "btn", "Key", "btn", "TriggerProcess", process.getId().toString())));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(design).get("success"));

        // Saving as a template yields a new template app, whose id is in the answer; copyData=true
        // carries the records along.
        JSONObject saved = save(null, Map.of("id", source, "saveAsTemplate", true,
                "templateConfig", Map.of("name", "模板" + tag, "desc", "说明", "copyData", true)));
        assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
        String templateApp = item(saved).getString("id");
        // The template config is found through that template app's id; its id is what a create
        // from template sends.
        DynamicObject config = QueryServiceHelper.queryOne("bos_nocode_templateconfig", "id,usetimes", new QFilter[]{new QFilter("appid", "=", templateApp)});

        // A create from template is recognized by templateId; copyData=true copies the records.
        JSONObject created = save(null, Map.of("templateId", config.getString("id"), "name", "来自模板" + tag, "copyData", true));
        assertTrue(created.getBooleanValue("success"), created.toJSONString());
        String app = item(created).getString("id");
        assertEquals("来自模板" + tag, row(list(null, "page_no=1&page_size=1000"), app).getString("name"));
        // The new app has exactly one form, under a new id, and its fields keep the attachment and
        // user-reference property types.
        List<Object> forms = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", new QFilter[]{new QFilter("bizappid", "=", app)}, null, -1);
        assertEquals(1, forms.size());
        String copy = forms.get(0).toString();
        assertNotEquals(form, copy);
        assertInstanceOf(NoCodeAttachmentProp.class, EntityMetadataCache.getDataEntityType(copy).getProperty("att"));
        assertInstanceOf(NoCodeRefBillProp.class, EntityMetadataCache.getDataEntityType(copy).getProperty("owner"));
        List<AppMenuElement> menus = AppMetaServiceHelper.loadAppMetadataById(app).getAppMenus();
        // The copied menu points at the copied form and hangs under the new app.
        assertEquals(copy, menus.get(0).getFormId());
        assertEquals(app, menus.get(0).getParentId());
        DynamicObject copied = BusinessDataServiceHelper.load(copy, "id", null)[0];
        assertEquals("第一单", copied.getString("title"));
        // The copied record keeps its title, and its attachment row still resolves to an
        // attachment with the original name.
        assertEquals("合同.pdf", copied.getDynamicObjectCollection("att").get(0).getDynamicObject("fbasedataid").getString("name"));
        List<ProcessModel> processes = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", app);
        assertEquals(copy, processes.get(0).getEntityNumber());
        // The copied process is bound to the copied form, and its data text now names the copy.
        assertTrue(processes.get(0).getData().contains(copy));
        Map<String, Object> button = ((List<Map<String, Object>>) ((Map<String, Object>) MetadataDao.loadDesignerMetadata(copy).get("formmeta")).get("Items"))
                .stream().filter(i -> "btn".equals(i.get("Key"))).findFirst().orElseThrow();
        // The copied button triggers the copied process, not the source one.
        assertEquals(processes.get(0).getId().toString(), button.get("TriggerProcess"));
        // One create from the template raised usetimes to 1.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(config.get("id"), "bos_nocode_templateconfig").getInt("usetimes"));

        // An unknown template id is refused with a message naming that id, and saving as a
        // template without an app id is refused too.
        JSONObject unknown = save(null, Map.of("templateId", "1", "name", "无模板"));
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("读取应用模板id失败:1", unknown.getString("message"));
        assertEquals("应用id必须录入", save(null, Map.of("saveAsTemplate", true, "templateConfig", Map.of("name", "t"))).getString("message"));
    }
}
