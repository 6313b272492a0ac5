/*
 * Stand-in for the SDK's server, which can't be had here; written from the SDK's own calls.
 * It serves HTTPS with a key made by the build, and answers:
 *   POST /report/events/          keeps and prints the newline-joined events (header "sec" must be the secret key)
 *   GET  /config/<secret key>/    the campaigns of a JSON file as {"success":true,"inapp":[...]}, with an ETag (304 when it matches)
 *   POST /register/testdevice/    registers the device of header "tduuid" under the form's name
 *   GET  /images/<file>           the files of an image folder
 * Run alone: java stubs/stubserver/StubServer.java KEYSTORE CAMPAIGNS_JSON IMAGE_DIR SECRET_KEY [PORT]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Method, path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Test devices by their tduuid, with the names they were registered under. */
    public final Map<String, String> devices = Collections.synchronizedMap(new HashMap<String, String>());

    private final HttpsServer server;
    private final Path campaigns;
    private final Path images;
    private final String secretKey;

    public StubServer(String keystore, Path campaigns, Path images, String secretKey, int port) throws Exception {
        this.campaigns = campaigns;
        this.images = images.toAbsolutePath().normalize();
        this.secretKey = secretKey;
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, "changeit".toCharArray());
        // The JDK's own TLS, whatever provider the host (Robolectric installs Conscrypt) puts first.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/images/")) {
                Path file = images.resolve(path.substring("/images/".length())).normalize();
                if (!file.startsWith(images) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "{\"success\":false,\"error_message\":\"No such image\"}");
                } else {
                    byte[] bytes = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            } else if (path.equals("/config/" + secretKey + "/")) {
                String inapp = new String(Files.readAllBytes(campaigns), StandardCharsets.UTF_8).trim();
                String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(inapp.getBytes(StandardCharsets.UTF_8))).substring(0, 16) + "\"";
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                } else {
                    exchange.getResponseHeaders().set("ETag", etag);
                    send(exchange, 200, "{\"success\":true,\"inapp\":" + inapp + "}");
                }
            } else if (!secretKey.equals(exchange.getRequestHeaders().getFirst("sec"))) {
                send(exchange, 200, "{\"success\":false,\"error_message\":\"Invalid secret key\"}");
            } else if (path.equals("/report/events/") && exchange.getRequestMethod().equals("POST")) {
                for (String event : body.split("\n")) {
                    events.add(event);
                    System.out.println("event: " + event);
                }
                send(exchange, 200, "{\"success\":true}");
            } else if (path.equals("/register/testdevice/") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, registerDevice(exchange.getRequestHeaders().getFirst("tduuid"), form(body)));
            } else {
                send(exchange, 404, "{\"success\":false,\"error_message\":\"Not found\"}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"success\":false,\"error_message\":\"" + e + "\"}");
        }
    }

    private String registerDevice(String device, Map<String, String> form) {
        String name = form.get("name");
        synchronized (devices) {
            if (device == null || name == null || form.get("token") == null) {
                return "{\"success\":false,\"error_message\":\"Device, name and token are required\"}";
            }
            if (devices.containsKey(device) || devices.containsValue(name)) {
                return "{\"success\":false,\"error_message\":\"Device already registered or name in use\"}";
            }
            devices.put(device, name);
        }
        System.out.println("test device: " + name);
        return "{\"success\":true}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        new StubServer(args[0], Paths.get(args[1]), Paths.get(args[2]), args[3], port);
        System.out.println("stand-in server listening on 127.0.0.1:" + port);
    }
}
