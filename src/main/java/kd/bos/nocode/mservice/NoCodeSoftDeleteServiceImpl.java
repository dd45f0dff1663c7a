/*
 * Soft-deletes a no-code form by switching off its form and entity design rows and rewriting its
 * runtime metadata rows in T_META_ENTITY, and reports which referenced forms are soft-deleted.
 * softDelete runs four private steps in a fixed order, each against the meta route: first the two
 * design updates by id, then fdata is cleared on runtime rows keyed to the form under another
 * number, then the form's own runtime row has its isSoftDeleted flag flipped inside the stored
 * text. Both runtime steps read the matching key triples first and batch-update them only if any
 * were found.
 */
package kd.bos.nocode.mservice;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.KDException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcRuntimeMetaUtil;

/**
 * 无代码数据软删服务实现
 */
public class NoCodeSoftDeleteServiceImpl
        implements NoCodeSoftDeleteService {

    /**
     * Returns null on success and the exception message when any step throws KDException;
     * exceptions of other types propagate to the caller.
     */
    @Override
    public String softDelete(String refFormId) {
        try {
            this.disableFormDesignMeta(refFormId);
            this.disableEntitydesignMeta(refFormId);
            this.clearRefRuntimeMeta(refFormId);
            this.clearSelfRuntimeMeta(refFormId);

            return null;
        } catch (KDException ex) {
            return ex.getMessage();
        }
    }

    /**
     * Reads the form's runtime metadata and keeps only those refBillInfos entries whose value, a
     * referenced form id, reports as soft-deleted through isSoftDeleted(String); keys are kept as
     * they are. An absent or empty refBillInfos yields the immutable empty map, while a non-empty
     * one with no soft-deleted values yields an empty mutable HashMap.
     */
    @Override
    public Map<String, String> getSoftDeletedInfo(String formId) {
        Map<String, String> result = new HashMap<String, String>(10);
        Map<String, Object> data = NcRuntimeMetaUtil.getRuntimeMeta(formId);

        @SuppressWarnings("unchecked")
        Map<String, String> refBillInfos = (Map<String, String>)data.get("refBillInfos");
        if (refBillInfos == null || refBillInfos.isEmpty()) {
            return Collections.<String, String> emptyMap();
        }

        for (Map.Entry<String, String> entrySet : refBillInfos.entrySet()) {
            if (this.isSoftDeleted(entrySet.getValue())) {
                result.put(entrySet.getKey(), entrySet.getValue());
            }
        }

        return result;
    }

    /**
     * Delegates entirely to NcEntityTypeUtil; getSoftDeletedInfo calls this once per referenced
     * form.
     */
    @Override
    public boolean isSoftDeleted(String refFormId) {
        return NcEntityTypeUtil.isSoftDeleted(refFormId);
    }

    /**
     * 禁用formdesign
     */
    private void disableFormDesignMeta(String refFormId) {
        // Sets fenabled to '0' on the design row whose fid is the form id; if no row matches, the
        // update changes nothing and raises no error.
        String sqlU = "update t_meta_formdesign set fenabled = '0' where fid = ?";
        DB.execute(DBRoute.meta, sqlU,
                new SqlParameter[] {new SqlParameter("FID", java.sql.Types.VARCHAR, refFormId)});
    }

    /**
     * 禁用entitydesign
     */
    private void disableEntitydesignMeta(String refFormId) {
        String sqlU = "update t_meta_Entitydesign set fenabled = '0' where fid = ?";
        DB.execute(DBRoute.meta, sqlU,
                new SqlParameter[] {new SqlParameter("FID", java.sql.Types.VARCHAR, refFormId)});
    }

    /**
     * 清理引用单据运行态
     */
    private void clearRefRuntimeMeta(String refFormId) {
        final List<Object[]> sqlParams = new ArrayList<Object[]>();
        DBRoute dbRoute = DBRoute.meta;

        // Selects no-code runtime rows keyed to this form but stored under a different number; the
        // form's own row, where key equals number, is left to clearSelfRuntimeMeta.
        String readSql = "select fnumber, fkey, ftype from T_META_ENTITY where FTYPE = ? and FKEY = ? and FKEY <> fnumber";
        SqlParameter t1 = new SqlParameter("FTYPE", java.sql.Types.INTEGER, RuntimeMetaType.NOCODE.getValue());
        SqlParameter t2 = new SqlParameter("FKEY", java.sql.Types.VARCHAR, refFormId);
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // Each row becomes one parameter triple in the same order as the update's
                // placeholders: number, key, type.
                while (rs.next()) {
                    String number = rs.getString(1);
                    String key = rs.getString(2);
                    int type = rs.getInt(3);
                    SqlParameter[] params = new SqlParameter[3];
                    params[0] = new SqlParameter("FNUMBER", java.sql.Types.VARCHAR, number);
                    params[1] = new SqlParameter("FKEY", java.sql.Types.VARCHAR, key);
                    params[2] = new SqlParameter("FTYPE", java.sql.Types.INTEGER, type);
                    sqlParams.add(params);
                }
                return true;
            }
        };
        DB.query(dbRoute, readSql, new SqlParameter[] {t1, t2}, action);

        // The batch runs only when the read found rows, so a form with no such rows issues no
        // update.
        if (!sqlParams.isEmpty()) {
            // fdata is set to null outright, so each matched runtime row loses its whole stored
            // content.
            String clearDataSql = "update T_META_ENTITY set fdata = null where fnumber = ? and fkey = ? and ftype = ?";
            DB.executeBatch(dbRoute, clearDataSql, sqlParams);
        }
    }

    /**
     * 将自身运行态标记为软删
     */
    private void clearSelfRuntimeMeta(String refFormId) {
        final List<Object[]> sqlParams = new ArrayList<Object[]>();
        DBRoute dbRoute = DBRoute.meta;

        // Unlike the read in clearRefRuntimeMeta, this one matches only the form's own runtime
        // row, where key equals number.
        String readSql = "select fnumber, fkey, ftype from T_META_ENTITY where FTYPE = ? and FKEY = ? and FKEY = fnumber";
        SqlParameter t1 = new SqlParameter("FTYPE", java.sql.Types.INTEGER, RuntimeMetaType.NOCODE.getValue());
        SqlParameter t2 = new SqlParameter("FKEY", java.sql.Types.VARCHAR, refFormId);
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String number = rs.getString(1);
                    String key = rs.getString(2);
                    int type = rs.getInt(3);
                    SqlParameter[] params = new SqlParameter[3];
                    params[0] = new SqlParameter("FNUMBER", java.sql.Types.VARCHAR, number);
                    params[1] = new SqlParameter("FKEY", java.sql.Types.VARCHAR, key);
                    params[2] = new SqlParameter("FTYPE", java.sql.Types.INTEGER, type);
                    sqlParams.add(params);
                }
                return true;
            }
        };
        DB.query(dbRoute, readSql, new SqlParameter[] {t1, t2}, action);

        if (!sqlParams.isEmpty()) {
            // This is a plain text replacement inside fdata: only the exact substring
            // "isSoftDeleted":false, with no spaces, becomes true, and a row whose text lacks it
            // or already says true is left unchanged.
            String markSoftDeletedSql = "update T_META_ENTITY set fdata = replace(fdata,'\"isSoftDeleted\":false','\"isSoftDeleted\":true') where fnumber = ? and fkey = ? and ftype = ?";
            DB.executeBatch(dbRoute, markSoftDeletedSql, sqlParams);
        }
    }

    /**
     * 判断运行态是否是软删对象
     */
    private boolean isSoftDeleted(Map<String, Object> data) {
        // An empty map or a missing isSoftDeleted entry counts as not soft-deleted; otherwise the
        // value's string form decides, so Boolean true or the text "true" in any letter case gives
        // true and anything else gives false.
        if (data.isEmpty()) {
            return false;
        }
        Object isSoftDeletedObj = data.get("isSoftDeleted");
        if(isSoftDeletedObj == null){
            return false;
        }
        return Boolean.parseBoolean(isSoftDeletedObj.toString());
    }

}
