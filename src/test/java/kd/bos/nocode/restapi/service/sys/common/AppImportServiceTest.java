/*
 * Exports an app as a zip through app_export and imports it back through app_import, then checks
 * that the new app got fresh ids everywhere and that every reference was rebound to them: forms,
 * records, menus, roles and the role id inside the process data. Helpers create the app's forms
 * through the REST routes and read back the records' titles. A last check rewrites the zip so that
 * one data script also changes another table, and the import must refuse it.
 */
package kd.bos.nocode.restapi.service.sys.common;

import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.call;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.data;
import static kd.bos.nocode.restapi.service.customimport.CustomImportServiceTest.map;
import static kd.bos.nocode.restapi.servlet.RestApiClient.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/** App export (GET /nocode/v2/{app}/app_export) and import (tail /app_import under nocode_sys/common). */
class AppImportServiceTest {

    /**
     * Asserts success first, so a refused save fails here with the full answer as its message;
     * then reads response.data.result[0].id.
     */
    private static String id(JSONObject answer) {
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    /** A form of the app with a text field title and one record per given title. */
    @SuppressWarnings("unchecked")
    private static String form(String app, String name, String... titles) throws Exception {
        // The form is created through the app's bos_formmeta route with a menu image; its metadata
        // is then extended with a text field "title" (ParentId set to the form id) and saved, and
        // after that one record is posted per title.
        String formId = id(post(null, "/nocode/v2/" + app + "/bos_formmeta", Map.of("data", List.of(Map.of("name", name, "menuInfo", Map.of("image", "m.png"))))));
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        ((List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(JSON.parseObject(
                "{'_Type_':'NoCodeTextField','Id':'t1','Key':'title','Name':'标题','ParentId':'" + formId + "'}"));
        new NoCodeDesignerData().save(content);
        for (String title : titles) {
            assertTrue(post(null, "/nocode/v2/" + app + "/" + formId, Map.of("data", List.of(Map.of("title", title)))).getBooleanValue("success"));
        }
        return formId;
    }

    private static Set<String> titles(String formId) {
        // A set, so the comparison ignores record order and repeated titles.
        return Arrays.stream(BusinessDataServiceHelper.load(formId, "title", new QFilter[0])).map(r -> r.getString("title")).collect(Collectors.toSet());
    }

    @Test
    void exportedAppImportsAsANewApp() throws Exception {
        String app = id(post(null, "/nocode/v2/nocode_sys/bos_devportal_bizapp", Map.of("data", List.of(Map.of("name", "进销存", "image", "shop.png", "description", "采购与销售")))));
        // The second title holds a newline, to check that line breaks survive the export script
        // and the import.
        String goods = form(app, "商品", "苹果", "第一行\n第二行");
        String orders = form(app, "订单", "订单1");
        // A role with no users, granting view on goods, so the import must remap both its entity
        // id and its own id.
        RolePerm role = new RolePerm();
        role.setAppId(app);
        role.setName("业务员");
        EntityPerm perm = new EntityPerm(goods, goods);
        perm.getPermItemMap().put("view", new PermItem("view"));
        role.getEntityNumberPermMap().put(goods, perm);
        NoCodePermissionServiceHelper.saveRolePerm(role);
        ProcessModel process = new ProcessModel();
        process.setAppId(app);
        process.setFormId(goods);
        // The process data embeds the role id as text, so it only matches after import if the
        // import rewrites that id.
        process.setData("{\"approver\":\"" + role.getId() + "\"}");
        NoCodeWorkflowServiceHelper.saveProcess(process);

        // user01 does not manage the app and is refused the export.
        JSONObject refused = RestApiClient.get("user01", "/nocode/v2/" + app + "/app_export");
        assertEquals("您没有该应用的管理权限", refused.getString("message"));
        HttpResponse<byte[]> zip = RestApiClient.download("/nocode/v2/" + app + "/app_export?withData=true");
        assertEquals(200, zip.statusCode());
        // The import takes the path of an uploaded attachment, not the zip bytes.
        String file = RestApiClient.upload("/attachment/upload.do", app + ".zip", zip.body()).getString("path");
        // pre=true only reads the file's app info (name, description, whether data is included)
        // without creating anything.
        JSONObject pre = ((JSONObject) data(call("app_import", map("file", file, "pre", "true")))).getJSONObject("extra");
        assertEquals("进销存", pre.getString("name"));
        assertEquals("采购与销售", pre.getString("description"));
        assertEquals(true, pre.getBoolean("withData"));

        // A real import under a new name; the answer's extra.appId is the new app, which must
        // differ from the source.
        JSONObject extra = ((JSONObject) data(call("app_import", map("file", file, "withData", "true", "name", "进销存二")))).getJSONObject("extra");
        String copy = extra.getString("appId");
        assertNotEquals(app, copy);
        assertEquals("进销存二", BusinessDataServiceHelper.loadSingle(copy, "bos_devportal_bizapp").getString("name"));
        Map<String, String> forms = QueryServiceHelper.query("bos_formmeta", "id,name", new QFilter[]{new QFilter("bizappid", "=", copy)})
                .stream().collect(Collectors.toMap(f -> f.getString("name"), f -> f.getString("id")));
        assertEquals(Set.of("商品", "订单"), forms.keySet());
        assertNotEquals(goods, forms.get("商品"));
        assertEquals(Set.of("苹果", "第一行\n第二行"), titles(forms.get("商品")));
        assertEquals(Set.of("订单1"), titles(forms.get("订单")));
        // Every menu of the copy points at one of the copy's forms, and each copied form has a
        // menu.
        assertEquals(Set.copyOf(forms.values()), AppMetaServiceHelper.loadAppMetadataById(copy).getAppMenus().stream()
                .map(AppMenuElement::getFormId).collect(Collectors.toSet()));
        Role imported = NoCodePermissionServiceHelper.getRoleByAppId(copy).stream().filter(r -> "业务员".equals(r.getName())).findFirst().get();
        EntityPerm importedPerm = NoCodePermissionServiceHelper.getRolePerm(imported.getId()).getEntityNumberPermMap().values().iterator().next();
        assertEquals(forms.get("商品"), importedPerm.getEntityId());
        // The process data now names the imported role's id in place of the source role's id.
        assertEquals("{\"approver\":\"" + imported.getId() + "\"}", NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", copy).get(0).getData());
        DynamicObject copied = BusinessDataServiceHelper.loadSingle(copy, "bos_devportal_bizapp");
        // The copy's creator is the importing user, the administrator (100000).
        assertEquals(100000L, copied.getDynamicObject("creater").getLong("id"));

        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        // Each entry is copied unchanged under its own name; only the goods table's SQL entry gets
        // an extra UPDATE statement aimed at the orders table, using the script's own delimiter
        // marker.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body())); ZipOutputStream out = new ZipOutputStream(edited)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.readAllBytes());
                if (entry.getName().endsWith("t_nc_" + goods + ".sql")) {
                    out.write(("UPDATE t_nc_" + orders + " SET ftitle = '改';#{delimiter}\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        String editedFile = RestApiClient.upload("/attachment/upload.do", app + "b.zip", edited.toByteArray()).getString("path");
        // The edited file is refused with the message for statements that do not insert into their
        // own table.
        assertEquals("应用文件中有不是向其表插入数据的SQL语句，无法导入",
                call("app_import", map("file", editedFile, "withData", "true")).getString("message"), "only the exported inserts run");
    }
}
