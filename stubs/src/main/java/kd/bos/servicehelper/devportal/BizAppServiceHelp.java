/* Stand-in for the hosting platform: lookups on apps (bos_devportal_bizapp). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the app with the number, or null. */
    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }
}
