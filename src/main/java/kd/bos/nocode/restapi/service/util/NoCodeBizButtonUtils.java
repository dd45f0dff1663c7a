package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of the business buttons of no-code forms.
 */
public final class NoCodeBizButtonUtils {
    private NoCodeBizButtonUtils() {
    }

    /** True when the button shows on the record: it has no enable filter, or the record matches it. */
    public static boolean isVisibleByEnableFilterSetting(NoCodeBizButtonAp button, String formId, String pkId) {
        String filter = button.getEnableFilter();
        if (StringUtils.isBlank(filter)) {
            return true;
        }
        QFilter[] filters = FilterUtil.getQFilters(formId, filter);
        QFilter[] withPk = java.util.Arrays.copyOf(filters, filters.length + 1);
        withPk[filters.length] = new QFilter("id", "=", Long.parseLong(pkId));
        return QueryServiceHelper.exists(formId, withPk);
    }
}
