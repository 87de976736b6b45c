package com.telraria.bailataan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-only: answers https://service.example/... from a plain-HTTP com.sun.net.httpserver on 127.0.0.1, without
 * touching the app's code. URL.setURLStreamHandlerFactory works once per JVM and java.net.URL is shared by every
 * Robolectric sandbox, while this class is loaded again by each sandbox's class loader; so the server's path->body
 * map is kept in System.getProperties() (a JDK object every sandbox sees), not in a static field.
 */
public final class LocalHttps {
    public static final String HOST = "service.example";
    private static final String KEY = LocalHttps.class.getName() + ".bodies";
    /** Key prefix under which the map records each path it answered. */
    public static final String SERVED = "served ";

    private LocalHttps() {}

    /** Starts the server and installs the URL handler once per JVM; returns the path -> body map it serves. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> install() throws IOException {
        synchronized (System.getProperties()) {
            Object existing = System.getProperties().get(KEY);
            if (existing != null) return (Map<String, String>) existing;
            Map<String, String> bodies = new ConcurrentHashMap<>();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String body = bodies.get(ex.getRequestURI().getPath());
                byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(b); }
                bodies.put(SERVED + ex.getRequestURI().getPath(), "");
            });
            server.start();
            int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equals(u.getHost())) throw new IOException("no network in tests: " + u);
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
            System.getProperties().put(KEY, bodies);
            return bodies;
        }
    }
}
