/*
 * Tests how an app's forms and menus are handled through the bos_formmeta and menu routes, and
 * reaches designer micro-services through ServiceFactory. The fixtures are built directly. row
 * saves a new dynamic object from key/value pairs. app writes an app record, its design with one
 * function packet, and an admin role with a role user. createForm posts through the forms route.
 * redesign appends designer items to a saved form and saves the result through NoCodeDesignerData.
 * Each test makes an app with a unique number, so tests share no app state. The REST answers are
 * then compared with the metadata cache, the app menus and the stored rows.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.restapi.servlet.RestApiClient.get;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static kd.bos.nocode.restapi.servlet.RestApiClient.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.mservice.NoCodeRefBillTableService;
import kd.bos.nocode.mservice.NoCodeSoftDeleteService;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Forms and menus of an app through the start (routes bos_formmeta and menu), and the designer's
 * micro-services through the lookup.
 */
class FormsAndMenusTest {

    /**
     * keyValues alternates field name and value: row("x", "a", 1, "b", 2) sets a=1 and b=2. An odd
     * count throws on the last key. The row is saved at once, so the returned object carries its
     * primary key.
     */
    private static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** A new app, as the apps code makes one: its record, its design with one function packet, its admin role held by the administrator. */
    static String app(String number) {
        // One generated id serves as both the bizapp record id and the AppMetadata id, so the
        // record and the design refer to the same app.
        String id = FormMetaUtil.genIdUrlFriendly();
        row("bos_devportal_bizapp", "id", id, "number", number, "name", number, "bizcloud", "NOCODE_CLOUD", "visible", true);
        AppMetadata meta = new AppMetadata();
        meta.setId(id);
        meta.setNumber(number);
        meta.setName(new LocaleString(number));
        AppFunctionPacketElement packet = new AppFunctionPacketElement();
        packet.setId(FormMetaUtil.genIdUrlFriendly());
        meta.getAppFunctionPackets().add(packet);
        AppMetaServiceHelper.save(meta);
        DynamicObject role = row("perm_nocoderole", "appid", id, "number", id + "_admin", "issystem", true);
        row("perm_nocoderoleuser", "role", role.getPkValue(), "user", 100000L);
        return id;
    }

    private static String unique(String prefix) {
        return prefix + FormMetaUtil.genIdUrlFriendly();
    }

    private static JSONObject data(Object... rows) {
        // The round trip through a JSON string turns nested Java maps and lists into fastjson
        // objects. With no rows, the body is an empty data list.
        return JSON.parseObject(JSON.toJSONString(Map.of("data", List.of(rows))));
    }

    private static JSONArray result(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result");
    }

    /** Creates a form in the app through the start; its id. */
    private static String createForm(String app, String name, Object menuInfo) throws Exception {
        JSONObject answer = post(null, "/nocode/v2/" + app + "/bos_formmeta", data(Map.of("name", name, "menuInfo", menuInfo)));
        // The whole answer text is the assertion message, so a refused create shows why it failed.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return result(answer).getJSONObject(0).getString("id");
    }

    /** Adds designer items (JSON texts) to a saved form's entity and layout and saves it, as the designer does. */
    @SuppressWarnings("unchecked")
    private static void redesign(String formId, List<String> entityItems, List<String> formItems) {
        // The loaded content holds entitymeta and formmeta, each with an Items list. A missing key
        // or list fails with a NullPointerException here.
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        entityItems.forEach(i -> ((List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items"))
                .add(JSON.parseObject(i.replace("$root", formId))));
        formItems.forEach(i -> ((List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items")).add(JSON.parseObject(i)));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
    }

    private static String title() {
        // The text uses single-quoted JSON, which fastjson's parseObject accepts; "$root" is
        // replaced in redesign.
        return "{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'$root'}";
    }

    private static String fdata(String number, String key) {
        return DB.query(DBRoute.meta, "select fdata from T_META_ENTITY where fnumber = ? and fkey = ?", new Object[]{number, key},
                rs -> rs.next() ? rs.getString(1) : "none");
    }

    @Test
    void createsFormsWithTheirMenuAndCutsLongNames() throws Exception {
        String app = unique("app");
        String appId = app(app);
        String longName = "表".repeat(60);
        String formId = createForm(app, longName, Map.of("image", "a.png"));
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
        // A 60-character name is cut to its first 47 characters plus "...", which makes 50
        // characters.
        assertEquals("表".repeat(47) + "...", form.getString("name"));
        assertEquals(appId, form.getString("bizappid"));
        // The data table alias is "t_nc_" followed by the form id.
        assertEquals("t_nc_" + formId, EntityMetadataCache.getDataEntityType(formId).getAlias());
        assertTrue(QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{
            new QFilter("form", "=", formId)}));
        assertTrue(AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().stream().anyMatch(m -> formId.equals(m.getFormId())));

        String page = result(post(null, "/nocode/v2/" + app + "/bos_formmeta", data(Map.of("name", "看板", "type", "custom",
            "menuInfo", Map.of("image", "p.png"))))).getJSONObject(0).getString("id");
        // The "custom" type makes a page with model type DynamicFormModel instead of a bill form.
        assertEquals("DynamicFormModel", BusinessDataServiceHelper.loadSingle(page, "bos_formmeta").getString("modeltype"));
        String pageMenu = AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().stream()
            .filter(m -> page.equals(m.getFormId()) && "custom".equals(m.getMenuType())).findFirst().orElseThrow().getId();
        Object card = row("bos_nocode_card", "title", "卡片").getPkValue();
        // The card is linked to the page through a card container row so the menu delete has
        // something to cascade to.
        row("bos_nocode_cardcontainer", "pageid", Long.parseLong(page), "cardid", card);
        // Deleting the page's menu deletes the page form itself and the cards placed on it.
        assertTrue(post(null, "/nocode/v2/" + app + "/menu/delete?id=" + pageMenu, new JSONObject()).getBooleanValue("success"));
        assertNull(BusinessDataServiceHelper.loadSingle(page, "bos_formmeta"));
        assertFalse(QueryServiceHelper.exists("bos_nocode_card", card));

        // An empty data list still yields one result, a form with the default untitled name.
        JSONObject blank = post(null, "/nocode/v2/" + app + "/bos_formmeta", data());
        String blankId = result(blank).getJSONObject(0).getString("id");
        assertEquals("未命名表单", BusinessDataServiceHelper.loadSingle(blankId, "bos_formmeta").getString("name"));
        // Reusing blankId as innerFormNumber collides with the existing form, so the error is
        // reported in that result row's errors.
        JSONObject taken = post(null, "/nocode/v2/" + app + "/bos_formmeta", data(Map.of("name", "重号", "innerFormNumber", blankId, "menuInfo", Map.of("image", "a.png"))));
        assertTrue(result(taken).getJSONObject(0).getJSONArray("errors").toString().contains("Duplicate entry"), taken.toJSONString());
        // The failed create leaves the existing form's name unchanged and adds no menu for it.
        assertEquals("未命名表单", BusinessDataServiceHelper.loadSingle(blankId, "bos_formmeta").getString("name"));
        assertTrue(AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().stream().noneMatch(m -> blankId.equals(m.getFormId())), "no menu is added to it");

        assertEquals("您没有该应用的管理权限", post("user01", "/nocode/v2/" + app + "/bos_formmeta", data()).getString("message"));
        // A templateconfig row of type "2" for the app makes later forms posts fail with the
        // template message.
        row("bos_nocode_templateconfig", "appid", appId, "type", "2");
        assertEquals("模板应用不允许修改", post(null, "/nocode/v2/" + app + "/bos_formmeta", data()).getString("message"));
    }

    @Test
    void copiesAFormWithItsFieldsAndRulesUnderANewTable() throws Exception {
        String app = unique("app");
        app(app);
        String source = createForm(app, "订单", Map.of());
        // The source gets a text field, an inner table pointing at the source itself, an
        // attachment field and a bos_user reference, so the copy can be checked for each field
        // kind.
        redesign(source, List.of(title(), "{'_Type_':'NoCodeRefBillTable','Id':'r1','Key':'inner','SourceForm':'1','BillEntityIdEx':'"
                + source + "','ParentId':'$root'}", "{'_Type_':'NoCodeAttachmentUploadField','Id':'a1','Key':'att','ParentId':'$root'}",
                "{'_Type_':'NoCodeRefBillField','Id':'u1','Key':'owner','BillEntityIdEx':'bos_user','ParentId':'$root'}"), List.of());
        // The rule's expression names the source id, which the copy must rewrite.
        row("bos_nocode_rule", "name", "r", "formid", source, "expression", "{'form':'" + source + "'}", "ruletype", "0");

        JSONObject answer = post(null, "/nocode/v2/" + app + "/bos_formmeta", data(Map.of("sourceFormId", source, "name", "订单副本",
                "menuInfo", Map.of("image", "b.png"))));
        JSONObject copy = result(answer).getJSONObject(0);
        String copyId = copy.getString("id");
        assertFalse(source.equals(copyId));
        // The copy's result row reports the id of the new menu in extra.menuId.
        assertNotNull(copy.getJSONObject("extra").getString("menuId"));
        MainEntityType type = EntityMetadataCache.getDataEntityType(copyId);
        assertEquals("t_nc_" + copyId, type.getAlias());
        assertNotNull(type.getProperty("title"));
        assertInstanceOf(NoCodeAttachmentProp.class, type.getProperty("att"));
        assertInstanceOf(NoCodeRefBillProp.class, type.getProperty("owner"));
        assertInstanceOf(NoCodeRefBillTableProp.class, type.getProperty("inner"));
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(copyId);
        // The copy's inner table no longer points at the source form.
        assertFalse(JSON.toJSONString(design).contains("\"BillEntityIdEx\":\"" + source + "\""), "the inner table is cleared");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_nocode_rule", "id",
            new QFilter[]{new QFilter("formid", "=", copyId)});
        // The copied rule's expression names the copy's id in place of the source's.
        assertEquals("{'form':'" + copyId + "'}", rule.getString("expression"));

        String[] other = FormAuthTest.app();
        // The bizapp post changes the other app's creator fields from 100000 to 100001 before
        // user01 tries the copy.
        post(null, "/nocode/v2/nocode_sys/bos_devportal_bizapp", data(Map.of("appId", other[0], "createrId", 100001L, "oldCreatorId", 100000L)));
        JSONObject refused = post("user01", "/nocode/v2/" + other[1] + "/bos_formmeta", data(Map.of("sourceFormId", source, "name", "他人的副本")));
        assertEquals("您没有该应用的管理权限", refused.getString("message"), "a manager of another app copies no form of this one");
    }

    @Test
    void queriesFormsWithTheirAppImageAndDesign() throws Exception {
        String app = unique("app");
        String appId = app(app);
        String ref = createForm(app, "客户", Map.of());
        redesign(ref, List.of(title()), List.of());
        String formId = createForm(app, "订单", Map.of("image", "o.png"));
        redesign(formId, List.of("{'_Type_':'NoCodeRefBillTable','Id':'r1','Key':'cust','SourceForm':'2','BillEntityIdEx':'" + ref
                + "','ParentId':'$root'}"), List.of());
        // The filter expression is URL-encoded because it holds spaces and quotes.
        String filter = URLEncoder.encode("id EQ '" + formId + "'", StandardCharsets.UTF_8);
        // metadata=true adds the designer metadata to each row, and tableMetas lists the fields of
        // each form that an inner table refers to.
        JSONObject row = rows(get(null, "/nocode/v2/" + app + "/bos_formmeta?metadata=true&filter=" + filter)).getJSONObject(0);
        assertEquals(formId, row.getString("id"));
        assertEquals(app, row.getJSONObject("app").getString("number"));
        assertEquals(appId, row.getJSONObject("app").getString("id"));
        assertFalse(row.getBooleanValue("istemplate"));
        assertEquals("o.png", row.getString("image"));
        assertEquals("/ncp/images/background_1.png", row.getString("backImage"));
        assertEquals(formId, row.getJSONObject("metadata").getJSONObject("formmeta").getString("Id"));
        // The cust inner table refers to ref, so its table meta lists ref's title field.
        JSONObject tableMeta = row.getJSONArray("tableMetas").getJSONObject(0);
        assertEquals(ref, tableMeta.getString("formId"));
        assertTrue(tableMeta.getJSONArray("fields").stream().anyMatch(f -> "title".equals(((JSONObject) f).getString("id"))));

        // Re-saving with no added items confirms the form saves as it is before the layout setting
        // is edited.
        redesign(formId, List.of(), List.of());
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        @SuppressWarnings("unchecked")
        Map<String, Object> formAp = ((List<Map<String, Object>>) ((Map<String, Object>) content.get("formmeta")).get("Items")).get(0);
        // Setting is stored as a JSON string, and the query returns it parsed, as a setting
        // object.
        formAp.put("Setting", "{\"color\":\"red\"}");
        new NoCodeDesignerData().save(content);
        row = rows(get(null, "/nocode/v2/" + app + "/bos_formmeta?filter=" + filter)).getJSONObject(0);
        assertEquals("red", row.getJSONObject("setting").getString("color"));
        assertEquals("/ncp/images/background_1.png", row.getString("backImage"), "a form without background image gets the default");
        // Without metadata=true, rows carry no metadata.
        assertNull(row.get("metadata"));
        String inApp = URLEncoder.encode("bizappid EQ '" + appId + "'", StandardCharsets.UTF_8);
        JSONObject page = get(null, "/nocode/v2/" + app + "/bos_formmeta?page_size=1&page_no=2&filter=" + inApp);
        // The app holds two forms, ref and formId, so page 2 of size 1 holds only the later one.
        assertEquals(List.of(formId), rows(page).stream().map(r -> ((JSONObject) r).getString("id")).toList(), "one form a page");
    }

    @Test
    void deletesEachMatchedFormOnItsOwnRow() throws Exception {
        String app = unique("app");
        String appId = app(app);
        String first = createForm(app, "一", Map.of("image", "1.png"));
        String second = createForm(app, "二", Map.of());
        JSONObject body = JSON.parseObject("{'filter':\"bizappid EQ '" + appId + "'\"}");

        // The non-manager still gets one result row per matched form, each marked as failed, and
        // no form is deleted.
        JSONObject refused = post("user01", "/nocode/v2/" + app + "/bos_formmeta/delete", body);
        assertEquals(2, result(refused).size());
        assertFalse(result(refused).getJSONObject(1).getBooleanValue("billStatus"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(first, "bos_formmeta"));

        JSONObject answer = post(null, "/nocode/v2/" + app + "/bos_formmeta/delete", body);
        JSONObject data = answer.getJSONObject("response").getJSONObject("data");
        assertEquals(2, data.getIntValue("successCount"));
        // Both matched forms are deleted, each in its own result row; sorting removes any
        // dependence on row order.
        assertEquals(List.of(first, second), result(answer).stream().map(r -> ((JSONObject) r).getString("id")).sorted().toList());
        assertNull(BusinessDataServiceHelper.loadSingle(second, "bos_formmeta"));
        assertTrue(AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().isEmpty());
        // The deleted form's entity is gone from the metadata cache too.
        assertFalse(EntityMetadataCache.exists(first));
    }

    @Test
    void listsTheBusinessButtonsTheUserMaySeeOnARecord() throws Exception {
        String app = unique("app");
        String appId = app(app);
        String formId = createForm(app, "订单", Map.of());
        // Buttons are ordered by Index and not by declaration. reopen carries an enable filter
        // that needs title to be 'closed'.
        redesign(formId, List.of(title()), List.of(
            "{'_Type_':'NoCodeBizButtonAp','Id':'b1','Key':'approve','Name':'审批','Index':2,'OperationType':'1','TriggerProcess':'7'}",
            "{'_Type_':'NoCodeBizButtonAp','Id':'b2','Key':'close','Name':'关闭','Index':1,'OperationType':'1'}",
            "{'_Type_':'NoCodeBizButtonAp','Id':'b3','Key':'reopen','Name':'重开','Index':3,'EnableFilter':\"title EQ 'closed'\"}"));
        DynamicObject record = row(formId, "title", "open");
        String path = "/nocode/v2/" + app + "/bos_formmeta/" + formId + "/bizbuttons/" + record.getPkValue();
        JSONArray buttons = rows(get(null, path));
        // The record's title is "open", so reopen is left out; close (Index 1) comes before
        // approve (Index 2).
        assertEquals(List.of("close", "approve"), buttons.stream().map(b -> ((JSONObject) b).getString("id")).toList());
        assertEquals("审批", buttons.getJSONObject(1).getString("name"));

        // user01 has no role in the app yet and sees no button.
        assertTrue(rows(get("user01", path)).isEmpty());
        DynamicObject role = row("perm_nocoderole", "appid", appId, "number", unique("r"), "issystem", false);
        row("perm_nocoderoleuser", "role", role.getPkValue(), "user", 100001L);
        // The role grants view on the form but lists approve in nopermprops, which hides that
        // button from its users.
        row("perm_nocoderoleperm", "role", role.getPkValue(), "entitynumber", formId, "permitem", "view", "nopermprops", "approve");
        assertEquals(List.of("close"), rows(get("user01", path)).stream().map(b -> ((JSONObject) b).getString("id")).toList());
    }

    @Test
    void keepsTheMenuTreeAndRefusesToDeleteAGroupHoldingAForm() throws Exception {
        String app = unique("app");
        String appId = app(app);
        String menus = "/nocode/v2/" + app + "/menu";
        String group = result(post(null, menus, data(Map.of("name", "分组")))).getJSONObject(0).getString("id");
        // The form's menu goes under the group at seq 5.
        String formId = createForm(app, "订单", Map.of("parentId", group, "seq", 5));
        // At this point the app's only top menu is the group, so its first child is the form's
        // menu.
        String formMenu = rows(get(null, menus)).getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id");
        post(null, menus, data(Map.of("name", "分组二", "seq", 1)));
        JSONArray tree = rows(get(null, menus));
        // The tree has two top entries, both groups, and the form's menu stays nested under the
        // first one.
        assertEquals(2, tree.size());
        JSONObject child = tree.stream().map(JSONObject.class::cast).filter(m -> group.equals(m.getString("id"))).findFirst()
            .orElseThrow().getJSONArray("children").getJSONObject(0);
        assertEquals(formId, child.getString("formId"));
        assertEquals(5, child.getIntValue("seq"));

        // A group holding a form's menu cannot be deleted; the reason is the first error of its
        // result row.
        JSONObject refused = post(null, menus + "/delete?id=" + group, new JSONObject());
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("分组下面存在表单，请移出或删除表单后再删除分组", result(refused).getJSONObject(0).getJSONArray("errors").getString(0));

        // Saving the form's menu with the app id as parent moves it to the top level, and its new
        // name is written to the form.
        assertTrue(post(null, menus, data(Map.of("id", formMenu, "name", "新订单", "formId", formId, "parentId", appId))).getBooleanValue("success"));
        assertEquals("新订单", BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta").getString("name"));
        assertTrue(post(null, menus + "/delete?id=" + group, new JSONObject()).getBooleanValue("success"));
        JSONArray moved = rows(get(null, menus));
        assertEquals(2, moved.size());
        // After the move the form's menu sits at seq 2 rather than the 5 it had under the group.
        assertEquals(2, moved.stream().map(JSONObject.class::cast).filter(m -> formMenu.equals(m.getString("id"))).findFirst().orElseThrow().getIntValue("seq"));
        // Deleting a form's menu deletes the form as well, leaving only the second group.
        assertTrue(post(null, menus + "/delete?id=" + formMenu, new JSONObject()).getBooleanValue("success"));
        assertNull(BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta"));
        assertEquals(1, rows(get(null, menus)).size());

        // One bad row does not stop the batch. The bad parent is reported in the first row's
        // rowMsg, and the good menu is still saved, giving two top menus.
        JSONObject badParent = post(null, menus, data(Map.of("name", "坏父", "parentId", "nosuch"), Map.of("name", "好菜单")));
        assertEquals("parentId有误:nosuch", result(badParent).getJSONObject(0).getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));
        assertEquals(2, rows(get(null, menus)).size());
    }

    @Test
    void paletteListsTheFormsOfTheAppAsBusinessContent() throws Exception {
        String app = unique("app");
        app(app);
        String formId = createForm(app, "订单", Map.of());
        redesign(formId, List.of(title()), List.of());
        String other = createForm(app, "客户", Map.of());
        NoCodeDesignMetadataService service = (NoCodeDesignMetadataService) ServiceFactory.getService(NoCodeDesignMetadataService.class);
        // Category 1 is the business-content category, with one reference element for each form of
        // the app followed by bos_user and bos_adminorg.
        JSONArray categories = JSON.parseObject(service.getNoCodeDomainModel("NoCodeModel", formId)).getJSONArray("Categories");
        JSONObject biz = categories.getJSONObject(1);
        assertEquals("业务内容", biz.getJSONObject("Name").getString("zh_CN"));
        JSONArray types = biz.getJSONArray("ElementTypes");
        assertEquals(List.of("NoCodeMulRefBillField_" + formId, "NoCodeMulRefBillField_" + other, "NoCodeMulRefBillField_bos_user",
            "NoCodeMulRefBillField_bos_adminorg"), types.stream().map(t -> ((JSONObject) t).getString("Id")).toList());
        JSONObject props = types.getJSONObject(0).getJSONArray("Properties").stream().map(JSONObject.class::cast)
            .filter(p -> "PropsDisplay".equals(p.getString("PropertyName"))).findFirst().orElseThrow();
        // The reference to the designed form displays the system fields by default, followed by
        // its own title field.
        assertEquals("creator,createtime,modifier,modifytime,title", props.getJSONObject("Editor").getString("default"));
        assertTrue(categories.getJSONObject(0).getJSONArray("ElementTypes").stream().map(JSONObject.class::cast)
            .anyMatch(t -> "NoCodeLocationField".equals(t.getString("Id")) && Boolean.FALSE.equals(t.get("Visible"))));
        assertTrue(categories.getJSONObject(0).getJSONArray("ElementTypes").stream().map(t -> ((JSONObject) t).getString("Id")).toList()
            .containsAll(List.of("NoCodeAttachmentUploadField", "NoCodeRichTextField", "NoCodeGraphicDisplayField")));
    }

    @Test
    void softDeletedFormIsDisabledAndReportedToTheFormsReferencingIt() throws Exception {
        String app = unique("app");
        app(app);
        String customer = createForm(app, "客户", Map.of());
        String order = createForm(app, "订单", Map.of());
        redesign(order, List.of("{'_Type_':'NoCodeRefBillTable','Id':'r1','Key':'cust','BillEntityIdEx':'" + customer + "','ParentId':'$root'}"),
            List.of());
        NoCodeSoftDeleteService service = (NoCodeSoftDeleteService) ServiceFactory.getService(NoCodeSoftDeleteService.class);
        // Before the delete, the order form reports no soft-deleted reference.
        assertTrue(service.getSoftDeletedInfo(order).isEmpty());
        assertNull(service.softDelete(customer));
        assertTrue(service.isSoftDeleted(customer));
        assertFalse(service.isSoftDeleted(order));
        // The soft-deleted info maps each referencing field key, here cust, to the deleted form
        // id.
        assertEquals(Map.of("cust", customer), service.getSoftDeletedInfo(order));
        assertFalse(BusinessDataServiceHelper.loadSingle(customer, "bos_formmeta").getBoolean("enabled"));
        assertFalse(BusinessDataServiceHelper.loadSingle(customer, "bos_entitymeta").getBoolean("enabled"));
        // The order's table-meta row for the customer exists but holds null data until
        // updateTableMetas runs.
        assertNull(fdata(order, customer));

        ((NoCodeRefBillTableService) ServiceFactory.getService(NoCodeRefBillTableService.class)).updateTableMetas(List.of(order), customer);
        // updateTableMetas fills that data with the cust field and records the order-to-customer
        // link in bos_nc_reftable.
        assertTrue(fdata(order, customer).contains("cust"));
        assertTrue(QueryServiceHelper.exists("bos_nc_reftable", new QFilter[]{
            new QFilter("formid", "=", order).and(new QFilter("refformid", "=", customer))}));
    }
}
