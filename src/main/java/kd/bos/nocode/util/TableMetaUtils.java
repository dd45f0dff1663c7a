package kd.bos.nocode.util;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The table metas of reference tables: what a form keeps, in its runtime metadata, of the forms its
 * fields reference.
 */
public final class TableMetaUtils {
    private TableMetaUtils() {
    }

    /**
     * Rebuilds the runtime metadata of the forms, so that what they keep of the referenced form is
     * current, and records their references. Forms that no longer exist are skipped.
     */
    public static void updateTableMetas(List<String> formIds, String refFormId) {
        for (String formId : formIds) {
            Map<String, Object> content = NcEntityTypeUtil.isFormExist(formId) ? MetadataDao.loadDesignerMetadata(formId) : null;
            if (content != null && !formId.equals(refFormId)) {
                NoCodeDesignerData designer = new NoCodeDesignerData();
                designer.setSaveTableMetas(true);
                designer.setSyncTableMetas(false);
                designer.save(content);
            }
        }
    }
}
