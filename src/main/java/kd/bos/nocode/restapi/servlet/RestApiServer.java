package kd.bos.nocode.restapi.servlet;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import kd.bos.fileservice.FileServlet;

/**
 * Starts the REST API servlet in embedded Jetty on localhost. The port comes from the system property
 * {@code nocode.port}, else the environment variable {@code NOCODE_PORT}, else 8080. The platform's file routes
 * (/tempfile/..., /attachment/...) are served beside it, and {@code nocode.domainContextUrl}, when not given, names this server.
 */
public final class RestApiServer {
    private static final int DEFAULT_PORT = 8080;

    private RestApiServer() {
    }

    public static void main(String[] args) throws Exception {
        String env = System.getenv("NOCODE_PORT");
        int port = Integer.getInteger("nocode.port", env == null || env.isEmpty() ? DEFAULT_PORT : Integer.parseInt(env));
        start(port).join();
    }

    /** Starts the server on the given port (0: any free port) and returns it running. */
    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(RestApiServlet.class, "/*");
        context.addServlet(FileServlet.class, "/tempfile/*");
        context.addServlet(FileServlet.class, "/attachment/*");
        server.setHandler(context);
        server.start();
        if (System.getProperty("nocode.domainContextUrl") == null) {
            System.setProperty("nocode.domainContextUrl", "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        }
        return server;
    }
}
