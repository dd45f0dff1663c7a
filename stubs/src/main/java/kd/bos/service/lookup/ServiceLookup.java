/* Stand-in for the hosting platform: which deployed app serves a route; here one process serves them all. */
package kd.bos.service.lookup;

public final class ServiceLookup {
    private ServiceLookup() {
    }

    /** The app that serves the route: the route's own app, as every app runs in this process. */
    public static String getServiceAppId(String appId) {
        return appId;
    }
}
