package kd.bos.nocode.util;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;

/**
 * The business buttons of a form's design.
 */
public final class BizButtonUtil {

    private BizButtonUtil() {
    }

    /** The design of the form's business button with the key, or null when the form has none such. */
    public static NoCodeBizButtonAp getBizButtonDesignMeta(String formId, String key) {
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        return form == null ? null : form.getItems().stream()
                .filter(i -> i instanceof NoCodeBizButtonAp && key != null && key.equals(i.getKey()))
                .map(NoCodeBizButtonAp.class::cast).findFirst().orElse(null);
    }
}
