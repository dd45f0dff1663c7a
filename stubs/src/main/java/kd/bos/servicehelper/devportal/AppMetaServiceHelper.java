/* Stand-in for the hosting platform: stores app designs (t_meta_appdesign) and their runtime menus (T_META_MENURUNTIME). */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps each app design as fastjson text in t_meta_appdesign, keyed by app id, and its menus as
 * rows of T_META_MENURUNTIME; the static block creates both tables when the class is first loaded.
 * A save first writes the design's app element to its bos_devportal_bizapp record, then copies
 * mapMenus into appMenus, upserts the JSON and replaces all menu rows of the app, while a load
 * lays the current app record back over the stored design. Nothing is cached in this stub, so the
 * fromCache flags are ignored. deployAppMetadata saves each deployed design with bizcloud set and
 * throws at the first save that fails.
 */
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
        return json == null ? null : withRecord(JSON.parseObject(json, AppMetadata.class));
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean fromCache) {
        return loadAppMetadataById(appId);
    }

    /** Stores the design and rewrites its runtime menus: {success, message}. */
    public static Map<String, Object> save(AppMetadata meta) {
        Map<String, Object> result = new HashMap<>();
        if (meta.getId() == null || meta.getId().isEmpty()) {
            result.put("success", false);
            result.put("message", "应用标识不能为空");
            return result;
        }
        if (meta.getAppElement() != null) {
            saveRecord(meta);
        }
        Collection<AppMenuElement> menus = meta.getMapMenus().values();
        meta.getAppMenus().clear();
        meta.getAppMenus().addAll(menus);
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

    private static final String BIZ_APP = "bos_devportal_bizapp";

    /** The design with the current values of its app record. */
    private static AppMetadata withRecord(AppMetadata meta) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(meta.getId(), BIZ_APP);
        if (app != null) {
            meta.setAppElement(AppElement.of(app));
        }
        return meta;
    }

    /** Writes the design's app element to its app record; a new record is created by the current user, now. */
    private static void saveRecord(AppMetadata meta) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(meta.getId(), BIZ_APP);
        boolean isNew = app == null;
        if (isNew) {
            app = BusinessDataServiceHelper.newDynamicObject(BIZ_APP);
        }
        meta.getAppElement().applyTo(app);
        app.set("id", meta.getId());
        long userId = RequestContext.get().getCurrUserId();
        if (isNew) {
            app.set("creater", userId);
            app.set("createdate", new Date());
        }
        app.set("modifier", userId);
        app.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{app});
    }

    /** Saves an app record, and its name into its design. */
    public static Map<String, Object> save(DynamicObject app) {
        AppMetadata meta = loadAppMetadataById(app.getString("id"));
        if (meta == null) {
            meta = new AppMetadata();
            meta.setId(app.getString("id"));
            meta.setNumber(app.getString("number"));
        }
        meta.setName(LocaleString.fromMap(app.getLocaleString("name")));
        meta.setAppElement(AppElement.of(app));
        return save(meta);
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean fromCache) {
        return loadAppMetadataById(appId);
    }

    /** Designs are read from the store on every load, so there is no cached design to drop. */
    public static void cleanAppMetaCache(String appId) {
        // nothing is cached
    }

    /** Deletes an app: its record, design, runtime menus and form links: {result: success|fail, message}. */
    public static Map<String, Object> deleteApp(String appId) {
        Map<String, Object> result = new HashMap<>();
        if (BusinessDataServiceHelper.loadSingle(appId, BIZ_APP) == null) {
            result.put("result", "fail");
            result.put("message", "应用不存在：" + appId);
            return result;
        }
        delete(appId);
        DeleteServiceHelper.delete(BIZ_APP, new QFilter[]{new QFilter("id", "=", appId)});
        DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("bizapp", "=", appId)});
        result.put("result", "success");
        return result;
    }

    /** Stores the app designs of deployable metadata into the cloud; returns their app ids. */
    public static List<String> deployAppMetadata(String text, String cloudId) {
        DeployAppMetadata deploy = (DeployAppMetadata) new DcxmlSerializer(DeployAppMetadata.getDCBinder()).deserializeFromString(text, null);
        List<String> ids = new ArrayList<>();
        for (AbstractDesignMeta design : deploy.getDesignMetas()) {
            AppMetadata meta = (AppMetadata) new MetadataSerializer("AppModel").deserializeFromXml(design.getDataXml(), null);
            if (meta.getAppElement() == null) {
                meta.setAppElement(new AppElement());
            }
            meta.getAppElement().getFields().put("bizcloud", cloudId);
            Map<String, Object> result = save(meta);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                throw new KDBizException(String.valueOf(result.get("message")));
            }
            ids.add(meta.getId());
        }
        return ids;
    }
}
