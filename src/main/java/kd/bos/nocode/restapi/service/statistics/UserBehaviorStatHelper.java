package kd.bos.nocode.restapi.service.statistics;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counts of what users did in the apps, from the uses kept in the store (bos_nocode_userbehavior: a user
 * filled in a form of an app at a time).
 */
public class UserBehaviorStatHelper {
    private UserBehaviorStatHelper() {
    }

    /** The current user's uses of each app since the time: app id to count. */
    public static Map<String, Long> countUsedAppId(LocalDateTime since) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("createdate", ">=", Timestamp.valueOf(since)));
        return QueryServiceHelper.query("bos_nocode_userbehavior", "appid", new QFilter[]{filter}).stream()
                .collect(Collectors.groupingBy(r -> r.getString("appid"), Collectors.counting()));
    }
}
