package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's servers (REST gateways, websocket connector, file host): one process with
 * in-memory state, listening on every port named in gateways.properties. A websocket upgrade on any
 * port goes to the connector, every other request to the REST and file handlers. Run alone with
 * main(); the tests start it through {@link StartServer}
 * before the first test.
 */
public final class Server {

    /** A handler returns the envelope's data, a {@link Page}, or a {@link Raw} response. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    static final Properties settings = new Properties();

    static {
        try (InputStream in = Server.class.getResourceAsStream("/gateways.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("gateways.properties", e);
        }
    }

    static final AtomicLong ids = new AtomicLong(1000);
    static Connector connector;
    /** The open listeners by port; /test/port closes one, so that it answers no connection, and opens it again. */
    private static final Map<Integer, ServerSocket> listening = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static boolean started, isolated;

    public static void main(String[] args) throws Exception {
        startIsolated();
        log("serving; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    /**
     * Starts the server in a class loader of its own, on the class path without the Android slf4j
     * binding (logback-android needs a device; Java-WebSocket's logging then goes nowhere). From a
     * Robolectric sandbox as from a plain JVM, there is one server for the whole process.
     */
    public static synchronized void startIsolated() throws Exception {
        if (isolated) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("org.slf4j.impl.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.findClass(name);
            }
        };
        loader.loadClass(Server.class.getName()).getMethod("start").invoke(null);
        isolated = true;
    }

    /** Starts the server once; when its ports are taken, another instance is taken to be serving. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        TreeSet<Integer> ports = new TreeSet<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.endsWith(".port")) {
                ports.add(Integer.parseInt(settings.getProperty(key)));
            }
        }
        InetAddress host = InetAddress.getByName(settings.getProperty("api.host"));
        List<ServerSocket> listeners = new ArrayList<>();
        try {
            for (int port : ports) {
                listeners.add(new ServerSocket(port, 64, host));
            }
        } catch (BindException e) {
            for (ServerSocket s : listeners) {
                s.close();
            }
            log("ports " + ports + " are taken: using the server already running there");
            return;
        }
        Account.routes();
        Files.routes();
        Messages.routes();
        Contacts.routes();
        MeTab.routes();
        Calls.routes();
        routes.put("/test/sms", q -> Account.codes.get(q.s("phone")));
        routes.put("/test/unacked", q -> connector.unacked(q.l("userId")));
        routes.put("/test/port", q -> {
            if (q.s("answering").equals("false")) {
                listening.remove(q.i("port")).close();
            } else if (!listening.containsKey(q.i("port"))) {
                listen(new ServerSocket(q.i("port"), 64, host));
            }
            return null;
        });
        http = HttpServer.create(new InetSocketAddress(host, 0), 64);
        http.createContext("/", Server::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "server-http")));
        http.start();
        connector = new Connector(new InetSocketAddress(host, 0));
        connector.startAndWait();
        for (ServerSocket listener : listeners) {
            listen(listener);
        }
        log("listening on " + host.getHostAddress() + " ports " + ports);
    }

    /**
     * For tests, in whichever class loader the server runs: the data that the running server's
     * answer to a GET of path (a /test/ route: the last SMS code of a phone, a user's unacked
     * pushes) carries, as text.
     */
    public static String ask(String path) throws Exception {
        startIsolated();
        URL url = testUrl(path);
        try (InputStream in = url.openStream()) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)).getString("data");
        }
    }

    /**
     * For tests: posts a form (with the token when not null) to the running server's REST routes
     * and answers the envelope.
     */
    public static JSONObject post(String path, String token, String form) throws Exception {
        startIsolated();
        URL url = testUrl(path);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    /**
     * For tests: registers a user with the account id (password "secret1", a new phone, its SMS
     * code) and logs in; answers the login data {userId, token}.
     */
    public static JSONObject signUp(String uniqueIdentifier) throws Exception {
        String phone = String.format("+86139%08d", (System.nanoTime() / 1000) % 100000000);
        post("/api/v1/registration/getVerificationCode", null, "phone=" + URLEncoder.encode(phone, "UTF-8"));
        String code = ask("/test/sms?phone=" + URLEncoder.encode(phone, "UTF-8"));
        JSONObject done = post("/api/v1/registration/register", null, "nickname=" + uniqueIdentifier + "&uniqueIdentifier="
                + uniqueIdentifier + "&password=secret1&repeatPassword=secret1&verificationCode=" + code
                + "&phone=" + URLEncoder.encode(phone, "UTF-8"));
        if (done.getIntValue("errorCode") != 0) {
            throw new IllegalStateException(done.getString("errorMessage"));
        }
        JSONObject me = post("/api/v1/auth/loginWithPassword", null, "user=" + uniqueIdentifier + "&password=secret1&deviceId=t")
                .getJSONObject("data");
        // The welcome notice is read, so its dialog does not replace a confirmation a test answers.
        long welcome = post("/api/v1/user/system/get", me.getString("token"), "").getJSONObject("data").getLongValue("id");
        post("/api/v1/user/system/put", me.getString("token"), "noticeId=" + welcome);
        return me;
    }

    /** A test call's address: through the connector's port, which no test closes. */
    private static URL testUrl(String path) throws IOException {
        return new URL("http://" + settings.getProperty("connector.host") + ":" + settings.getProperty("connector.port") + path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** An ordered JSON object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void listen(ServerSocket listener) {
        listening.put(listener.getLocalPort(), listener);
        daemon(() -> accept(listener), "server-port-" + listener.getLocalPort()).start();
    }

    /** Hands each connection to the websocket connector or the HTTP server, by its request head, until the listener closes. */
    private static void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                daemon(() -> forward(client), "server-conn").start();
            } catch (IOException e) {
                log("accept: " + e);
            }
        }
    }

    private static void forward(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            int port = upgrade ? connector.getPort() : http.getAddress().getPort();
            try (Socket target = new Socket(c.getLocalAddress(), port)) {
                target.getOutputStream().write(head.toByteArray());
                daemon(() -> {
                    copy(in, target);
                    try {
                        target.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }, "server-pipe").start();
                copy(target.getInputStream(), c);
            }
        } catch (IOException ignored) {
        }
    }

    private static void copy(InputStream in, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Object result;
        int status = 200;
        try {
            Req r = new Req(ex);
            Handler h = routes.get(r.path);
            if (h == null && "GET".equals(ex.getRequestMethod())) {
                h = Files::download;
            }
            if (h == null) {
                throw new Fail(404, "接口不存在：" + r.path);
            }
            result = h.handle(r);
        } catch (Fail f) {
            result = obj("errorCode", f.code, "errorMessage", f.getMessage(), "data", null);
        } catch (Exception e) {
            log(ex.getRequestURI() + ": " + e);
            status = 500;
            result = obj("errorCode", 500, "errorMessage", String.valueOf(e.getMessage()), "data", null);
        }
        Raw raw;
        if (result instanceof Raw) {
            raw = (Raw) result;
        } else {
            JSONObject envelope;
            if (result instanceof JSONObject && ((JSONObject) result).containsKey("errorCode")) {
                envelope = (JSONObject) result;
            } else if (result instanceof Page) {
                Page p = (Page) result;
                envelope = obj("errorCode", 0, "errorMessage", "", "data", p.data,
                        "totalRecord", p.total, "totalPage", p.pages, "pageNum", p.page);
            } else {
                envelope = obj("errorCode", 0, "errorMessage", "", "data", result);
            }
            byte[] json = JSON.toJSONString(envelope, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            raw = new Raw(status, "application/json;charset=UTF-8", json);
        }
        ex.getResponseHeaders().set("Content-Type", raw.contentType);
        ex.getResponseHeaders().putAll(raw.headers);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.body);
        }
    }

    /** A business error: sent as {errorCode, errorMessage}. 90001 means the token is not valid. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        Fail(String message) {
            this(600, message);
        }
    }

    /** A page of a list: the envelope carries totalRecord, totalPage and pageNum beside data. */
    static final class Page {
        final List<?> data;
        final int total, pages, page;

        /** Cuts the page that the request's page (from 1) and pageSize (20; 0 = all) name. */
        Page(Req r, List<?> all) {
            int size = r.p.containsKey("pageSize") ? r.i("pageSize") : 20;
            size = size <= 0 ? Math.max(1, all.size()) : size;
            page = Math.max(1, r.p.containsKey("page") ? r.i("page") : 1);
            total = all.size();
            pages = (total + size - 1) / size;
            int from = Math.min(total, (page - 1) * size);
            data = new ArrayList<>(all.subList(from, Math.min(total, from + size)));
        }
    }

    /** A response that is not the JSON envelope (files, pages). */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request: query and form fields in p (repeated fields joined by commas), files, raw body. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> p = new HashMap<>();
        final List<Part> files = new ArrayList<>();
        byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        private void form(String encoded) throws IOException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                p.merge(k, v, (a, b) -> a + "," + b);
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (int at = all.indexOf(delimiter); at >= 0; ) {
                int start = at + delimiter.length() + 2;
                int next = all.indexOf("\r\n" + delimiter, start);
                if (next < 0) {
                    break;
                }
                int headEnd = all.indexOf("\r\n\r\n", start);
                String head = all.substring(start, headEnd);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                String value = all.substring(headEnd + 4, next);
                if (fileName != null) {
                    files.add(new Part(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                            value.getBytes(StandardCharsets.ISO_8859_1)));
                } else if (name != null) {
                    p.merge(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
                }
                at = next + 2;
            }
        }

        private static String attribute(String head, String name) {
            int i = head.indexOf(" " + name + "=\"");
            if (i < 0) {
                i = head.indexOf(";" + name + "=\"");
            }
            return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A field the request must carry. */
        String s(String key) {
            String v = p.get(key);
            if (v == null || v.trim().isEmpty()) {
                throw new Fail("缺少参数：" + key);
            }
            return v.trim();
        }

        /** A field that may be missing: null then. */
        String opt(String key) {
            String v = p.get(key);
            return v == null || v.trim().isEmpty() || "null".equals(v) ? null : v.trim();
        }

        long l(String key) {
            String v = opt(key);
            return v == null ? 0 : Long.parseLong(v);
        }

        int i(String key) {
            String v = opt(key);
            return v == null ? 0 : Integer.parseInt(v);
        }

        /** Comma-separated ids; empty when missing. */
        List<Long> ids(String key) {
            List<Long> list = new ArrayList<>();
            String v = opt(key);
            if (v != null) {
                for (String id : v.replace("[", "").replace("]", "").split(",")) {
                    if (!id.trim().isEmpty()) {
                        list.add(Long.parseLong(id.trim()));
                    }
                }
            }
            return list;
        }

        /** The user whose token the request carries; 90001 when there is none or it is not valid. */
        Account.User user() {
            Account.User u = Account.byToken.get(String.valueOf(header("token")));
            if (u == null) {
                throw new Fail(90001, "登录已失效，请重新登录");
            }
            return u;
        }
    }

    /** An uploaded file. */
    static final class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }
}
