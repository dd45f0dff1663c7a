/* Stand-in for the hosting platform: the service lookup; services are named in nocode-services.properties (the project's) and platform-services.properties. */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class ServiceFactory {
    private static final Properties REGISTRY = new Properties();

    static {
        for (String file : new String[]{"nocode-services.properties", "platform-services.properties"}) {
            try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    REGISTRY.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private ServiceFactory() {
    }

    /** A new instance of the service registered under the interface's simple name. */
    public static Object getService(Class<?> serviceInterface) {
        return getService(serviceInterface.getSimpleName());
    }

    /** A new instance of the service registered under the name. */
    public static Object getService(String name) {
        String impl = REGISTRY.getProperty(name);
        if (impl == null) {
            throw new KDBizException(String.format("服务 %s 未注册", name));
        }
        try {
            return Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
