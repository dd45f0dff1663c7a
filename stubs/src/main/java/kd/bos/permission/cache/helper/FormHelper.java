/* Stand-in for the hosting platform: form lookups of the permission cache, over the form designs in the store. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormHelper {
    private FormHelper() {
    }

    /** The name of the form (bos_formmeta), or null for an unknown form. */
    public static String getFormName(String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
        return form == null ? null : form.getString("name");
    }
}
