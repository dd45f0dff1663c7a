package kd.bos.nocode.restapi.service.sys;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records what users do in the no-code apps (bos_nocode_applog).
 */
public final class SysLogServiceHelper {
    private SysLogServiceHelper() {
    }

    /** Records that the current user opened the app now. */
    public static void clickApp(String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_nocode_applog");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("appid", appId);
        log.set("opentime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
