/* Stand-in for the hosting platform: the apps' runtime information, read from bos_devportal_bizapp. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with that id or number, or null. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        QFilter filter = new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber));
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name", new QFilter[]{filter});
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"),
                new LocaleString(app.getString("name")));
    }
}
