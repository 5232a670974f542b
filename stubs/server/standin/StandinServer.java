/*
 * Stand-in for the app's game server and for lichess, which these machines cannot reach and
 * which are not rebuilt. It serves HTTP on 127.0.0.1 at a port chosen when it starts: the game
 * server's .php paths and lichess's /api paths, with the request fields and reply fields that the
 * app's code uses. Every reply is computed from what it is sent and what it holds (accounts and
 * their cookies, options, games). The paths of each part live in their own classes.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandinServer {
    /** One path's answer: a Gson tree, or a String sent as it is. */
    public interface Path {
        Object answer(Request request) throws Exception;
    }

    /** What a request carries: its path, method, form or query fields and headers. */
    public static class Request {
        public final String method, path;
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    /** An account of the game server; an anonymous one has no email until it registers. */
    public static class Account {
        public String email = "", password = "", cookie;
        public String coordinates = "in";

        public Account(String cookie) {
            this.cookie = cookie;
        }

        public boolean isAnonymous() {
            return email.isEmpty();
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Every request received, in order, as "path field=value ...", for a run to read. */
    public final List<String> received = new ArrayList<>();
    private final Map<String, Path> paths = new ConcurrentHashMap<>();
    private final Map<String, Path> prefixes = new ConcurrentHashMap<>();
    private final String publicKey;
    /** The what's-new page's date, yyyymmdd: the day the server started. */
    public final int whatsNewDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    private HttpServer http;
    private ExecutorService threads;

    public StandinServer() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            // Only the public half is kept: no purchase can be signed for it.
            publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        path("get160_verbal_startup_info.php", this::startupInfo);
        SupportPaths.register(this);
        AccountPaths.register(this);
        EnginePaths.register(this);
        LichessPaths.register(this);
    }

    /** Serves name (a .php name, or a lichess path from its first "/"). */
    public void path(String name, Path path) {
        paths.put(name.startsWith("/") ? name : "/" + name, path);
    }

    /** Serves every path that starts with prefix, for lichess paths that hold ids. */
    public void prefix(String prefix, Path path) {
        prefixes.put(prefix, path);
    }

    public StandinServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        threads = Executors.newCachedThreadPool();
        http.setExecutor(threads);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** The game server's base address, ending in "/" as the app appends paths to it. */
    public String url() {
        return lichess() + "/";
    }

    /** The lichess address: the same server, whose paths start with /api. */
    public String lichess() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The account of the request's cookie; an empty or unknown cookie gets a new anonymous one,
     *  whose cookie and dummy 1 go into the reply as the app's update_cookie expects. */
    public Account account(Request request, JsonObject reply) {
        Account account = accounts.get(request.field("cookie"));
        if (account == null) {
            account = new Account(UUID.randomUUID().toString().replace("-", ""));
            accounts.put(account.cookie, account);
            reply.addProperty("cookie", account.cookie);
            reply.addProperty("dummy", 1);
        }
        return account;
    }

    public Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    public static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply;
    }

    private Object startupInfo(Request request) {
        JsonObject reply = new JsonObject();
        Account account = account(request, reply);
        boolean fresh = Integer.parseInt(request.field("lastnew").isEmpty() ? "0" : request.field("lastnew")) < whatsNewDate;
        reply.addProperty("new", fresh ? "verbal_whatsnew" : "");
        if (fresh) reply.addProperty("newdate", whatsNewDate);
        // No purchase can be verified here, so no account is a subscriber.
        reply.addProperty("sp", 0);
        reply.addProperty("expdate", "");
        reply.addProperty("expires", 0L);
        reply.addProperty("g", 0L);
        reply.addProperty("b1", 0);
        reply.addProperty("k", publicKey);
        reply.addProperty("coor", account.coordinates);
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        Request request = new Request(exchange.getRequestMethod(), uri);
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        parseFields(exchange.getRequestURI().getRawQuery(), request.fields);
        parseFields(readAll(exchange.getRequestBody()), request.fields);
        synchronized (received) {
            received.add(uri + " " + request.fields);
        }
        Path path = paths.get(uri);
        if (path == null) {
            for (Map.Entry<String, Path> entry : prefixes.entrySet()) {
                if (uri.startsWith(entry.getKey())) path = entry.getValue();
            }
        }
        Object answer;
        int status = 200;
        try {
            answer = path == null ? error("Not found: " + uri) : path.answer(request);
            if (path == null) status = 404;
        } catch (Exception e) {
            answer = error(e.toString());
            status = 500;
        }
        byte[] body = (answer instanceof String ? (String) answer : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void parseFields(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
