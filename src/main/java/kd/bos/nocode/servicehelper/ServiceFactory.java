package kd.bos.nocode.servicehelper;

/**
 * Looks up the no-code micro-services by name (the simple name of their interface), through the platform's lookup.
 */
public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(String name) {
        return kd.bos.service.ServiceFactory.getService(name);
    }
}
