/* Stand-in for the hosting platform: an app's id, number and name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String appId;
    private final String number;
    private final LocaleString name;

    public AppInfo(String appId, String number, LocaleString name) {
        this.appId = appId;
        this.number = number;
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
