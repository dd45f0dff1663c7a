/* Stand-in for the hosting platform: stores app designs (t_meta_appdesign) and their runtime menus (T_META_MENURUNTIME). */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;

public final class AppMetaServiceHelper {
    static {
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS t_meta_appdesign (fid VARCHAR PRIMARY KEY, fdata VARCHAR)");
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS T_META_MENURUNTIME (fid VARCHAR, fappid VARCHAR, fformid VARCHAR, fparentid VARCHAR, fseq INT, fvisible VARCHAR)");
    }

    private AppMetaServiceHelper() {
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        String json = DB.query(DBRoute.meta, "SELECT fdata FROM t_meta_appdesign WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
        return json == null ? null : JSON.parseObject(json, AppMetadata.class);
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean fromCache) {
        return loadAppMetadataById(appId);
    }

    /** Stores the design and rewrites its runtime menus, a menu id once (the last of its menus): {success, message}. */
    public static Map<String, Object> save(AppMetadata meta) {
        Map<String, Object> result = new HashMap<>();
        if (meta.getId() == null || meta.getId().isEmpty()) {
            result.put("success", false);
            result.put("message", "应用标识不能为空");
            return result;
        }
        Map<String, AppMenuElement> menus = new LinkedHashMap<>();
        meta.getAppMenus().forEach(m -> menus.put(m.getId(), m));
        meta.getAppMenus().clear();
        meta.getAppMenus().addAll(menus.values());
        String json = JSON.toJSONString(meta, SerializerFeature.DisableCircularReferenceDetect);
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_appdesign (fid, fdata) KEY (fid) VALUES (?, ?)", new Object[]{meta.getId(), json});
        DB.execute(DBRoute.meta, "DELETE FROM T_META_MENURUNTIME WHERE fappid = ?", new Object[]{meta.getId()});
        for (AppMenuElement menu : meta.getAppMenus()) {
            DB.execute(DBRoute.meta, "INSERT INTO T_META_MENURUNTIME (fid, fappid, fformid, fparentid, fseq, fvisible) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{menu.getId(), meta.getId(), menu.getFormId(), menu.getParentId(), menu.getSeq(), menu.getVisible()});
        }
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    public static void delete(String appId) {
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_appdesign WHERE fid = ?", new Object[]{appId});
        DB.execute(DBRoute.meta, "DELETE FROM T_META_MENURUNTIME WHERE fappid = ?", new Object[]{appId});
    }
}
