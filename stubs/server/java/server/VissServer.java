// Stand-in for the app's backend and web services: an HTTP server on 127.0.0.1 that the app reaches through the JVM's http.proxyHost/http.proxyPort.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Routes by host: api.service.example (default API root), checkout.service.example (checkout
 * root), service.example/api/magazine, data.api.example/.../filter.json, the viss.me pages, and
 * a plain page for any other host. /images/<name> is served on every host.
 * <p>
 * ensureStarted() and reset() are JVM-wide: the first class loader that starts the server leaves a
 * Runnable reset hook in System.getProperties(), which later loads of this class (Robolectric
 * loads it again per sandbox) find and use.
 */
public class VissServer {
    private static final String STARTED = "server.VissServer.started";
    private static final String RESET_HOOK = "server.VissServer.resetHook";

    private static volatile Store store;
    private static HttpServer http;

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Replacement server listening on 127.0.0.1:" + port() + " (data from " + serverDir().getPath() + ")");
        new CountDownLatch(1).await();
    }

    public static int port() {
        String value = System.getProperty("server.port", "");
        try {
            return value.trim().length() == 0 ? 18080 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 18080;
        }
    }

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    public static void ensureStarted() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if ("true".equals(properties.getProperty(STARTED)) && properties.get(RESET_HOOK) instanceof Runnable) {
                return;
            }
            try {
                start();
            } catch (IOException e) {
                throw new IllegalStateException("The replacement server cannot listen on 127.0.0.1:" + port(), e);
            }
            properties.put(RESET_HOOK, new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
            properties.setProperty(STARTED, "true");
        }
    }

    /** Reloads the seed data (and drops uploads) in the running server. */
    public static void reset() {
        ensureStarted();
        ((Runnable) System.getProperties().get(RESET_HOOK)).run();
    }

    private static void start() throws IOException {
        store = Store.load(serverDir());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "viss-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    private static void reload() {
        try {
            Store fresh = Store.load(serverDir());
            synchronized (VissServer.class) {
                store = fresh;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot reload the seed data", e);
        }
    }

    /** stubs/server, from the system property server.dir or found from the working directory up. */
    static File serverDir() {
        String configured = System.getProperty("server.dir");
        if (configured != null && configured.length() != 0) {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/server");
            if (new File(candidate, "seed.json").isFile()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return new File("stubs/server");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = Request.read(exchange);
            Store current = store;
            synchronized (current) {
                reply = route(current, request);
            }
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply = new Reply(500, "text/plain; charset=utf-8", trace.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(reply.body);
        } finally {
            out.close();
            exchange.close();
        }
    }

    static Reply route(Store store, Request request) {
        String host = request.host;
        // Paths under /images/ are answered from the store before the host is checked, so any
        // proxied host's /images/ request gets a stored image here, where a real request would be
        // served by that host itself.
        if (request.path.startsWith("/images/")) {
            return Web.image(store, request.path.substring("/images/".length()));
        }
        if ("api.service.example".equals(host)) {
            return Api.handle(store, request);
        } else if ("checkout.service.example".equals(host)) {
            return Checkout.handle(store, request);
        } else if (("service.example".equals(host) || "demo.service.example".equals(host)) && request.path.startsWith("/api/magazine")) {
            return Web.magazine(store, request);
        } else if (("data.api.example".equals(host) || "staging.data.api.example".equals(host))
                && request.path.equals("/merchant/product-filter/filter.json")) {
            return Web.productFilter(store);
        } else if ("viss.me".equals(host) || "www.viss.me".equals(host)) {
            return Web.page(store, request);
        }
        // Every host not matched above gets a plain page from Web.other here, where a real request
        // would reach that host and get its own content.
        return Web.other(request);
    }
}
