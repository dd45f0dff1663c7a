package kd.bos.nocode.utils;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RuntimeMetaType;

/**
 * The runtime metadata the platform keeps of a no-code form (its own T_META_ENTITY row).
 */
public final class NcRuntimeMetaUtil {
    private NcRuntimeMetaUtil() {
    }

    /** The form's runtime metadata: refBillInfos (field key -> referenced form), isSoftDeleted; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getRuntimeMeta(String formId) {
        String data = DB.query(DBRoute.meta, "select fdata from T_META_ENTITY where fnumber = ? and fkey = ? and ftype = ?",
                new Object[]{formId, formId, RuntimeMetaType.NOCODE.getValue()}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? Collections.emptyMap() : JSON.parseObject(data, Map.class);
    }
}
