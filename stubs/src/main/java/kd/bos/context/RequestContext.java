/* Stand-in for the hosting platform: the current request's user, org and language. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /** The seeded administrator, the user of every request that names no other. */
    public static final long ADMIN_USER_ID = 100000L;
    private static final long ROOT_ORG_ID = 100000L;

    private long currUserId = ADMIN_USER_ID;
    private long orgId = ROOT_ORG_ID;
    private String accountId = "nocode";
    private String tenantId = "nocode";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes the given user, with his org, the current user of this thread. */
    public static RequestContext create(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        CURRENT.set(ctx);
        return ctx;
    }

    public static void remove() {
        CURRENT.remove();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return Lang.get();
    }

    /** The current request's context, made for the administrator if the thread has none. */
    public static RequestContext getOrCreate() {
        return get();
    }
}
