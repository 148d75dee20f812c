/*
 * Every connection on the public port is relayed byte for byte to the loopback HttpServer, after
 * its request line has had a leading "//" collapsed and a Connection: close header has been put
 * right after it, and serve then picks a handler by the path and method. Handlers read the query,
 * form or multipart fields and the raw body through Request, query or change the Store, and answer
 * through json, text or send, which close the response and return the status that serve logs. A
 * Store.Refusal becomes a 200 envelope with status "0" and its message, an stp_api_version header
 * below the store's minimum gives status "-3", and any other runtime error gives a 500 with the
 * exception text.
 */
package dk.daltario.dialognet.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app talks to: the main server (/httpapirequest,
 * /createEditDeleteData), the push server (/device), the task planner (/umbraco/api/...) and the
 * statistics server (/AWService.asmx/SetStatistic, reached through the JVM's http.proxyHost), all on
 * one port, answering from a {@link Store} loaded from a seed file. GET /stub/devices and
 * /stub/statistics show what the push and statistics parts received.
 * <p>
 * The JDK server finds no handler for a request target that starts with "//" (the app's thumbnail
 * links), so a small relay on the public port collapses such a target to one slash and asks for
 * one request per connection; the JDK server listens behind it on a loopback port.
 */
public final class StubServer {

    private static final Pattern DEVICE_TOKEN = Pattern.compile("/device/(.+)");
    private static final Pattern MEDIA_FILE = Pattern.compile("/media/(\\d+)\\.\\w*");
    private static final String WRONG_API_VERSION = "Din version af appen er for gammel. Opdater venligst appen.";

    private final Store store;
    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService threads;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        threads = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(threads);
        http.start();
        front = new ServerSocket(port, 50);
        threads.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    /** Arguments: the port (default 8765) and the seed file (default stubs/server/seed.json). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        start(port, seed);
        System.out.println("Stub server on port " + port + ", seed " + seed);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads the seed and starts serving on the port. */
    public static StubServer start(int port, File seed) throws IOException {
        return new StubServer(Store.load(seed), port);
    }

    /** Stops serving and closes the port. */
    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        threads.shutdownNow();
    }

    /** The data the server answers from. */
    public Store store() {
        return store;
    }

    // ---- relay ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                final Socket client = front.accept();
                threads.execute(new Runnable() {
                    @Override
                    public void run() {
                        relay(client);
                    }
                });
            } catch (IOException e) {
                if (!front.isClosed()) {
                    System.err.println("accept: " + e);
                }
            }
        }
    }

    private void relay(Socket client) {
        try {
            final Socket backend = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
            try {
                InputStream in = client.getInputStream();
                final OutputStream toBackend = backend.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != '\n') {
                    line.write(b);
                }
                String requestLine = new String(line.toByteArray(), "ISO-8859-1").replace("\r", "");
                String[] words = requestLine.split(" ", 3);
                if (words.length == 3 && words[1].startsWith("//")) {
                    words[1] = words[1].replaceFirst("^/+", "/");
                    requestLine = words[0] + " " + words[1] + " " + words[2];
                }
                toBackend.write((requestLine + "\r\nConnection: close\r\n").getBytes("ISO-8859-1"));
                final InputStream clientIn = in;
                threads.execute(new Runnable() {
                    @Override
                    public void run() {
                        pump(clientIn, toBackend);
                    }
                });
                pump(backend.getInputStream(), client.getOutputStream());
            } finally {
                backend.close();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- routing ----

    private void serve(HttpExchange exchange) throws IOException {
        // A "//" target sent through the proxy form arrives here uncollapsed.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "/");
        String method = exchange.getRequestMethod();
        int status;
        try {
            Request request = new Request(exchange);
            Matcher device = DEVICE_TOKEN.matcher(exchange.getRequestURI().getRawPath().replaceFirst("^/+", "/"));
            Matcher mediaFile = MEDIA_FILE.matcher(path);
            if (path.equals("/httpapirequest")) {
                status = httpApi(request);
            } else if (path.equals("/createEditDeleteData")) {
                status = createEditDelete(request);
            } else if (path.equals("/device") && method.equals("POST")) {
                status = registerDevice(request);
            } else if (device.matches() && method.equals("DELETE")) {
                status = unregisterDevice(exchange, URLDecoder.decode(device.group(1), "UTF-8"));
            } else if (path.equals("/umbraco/api/taskplaner/GET")) {
                status = ok(request, store.tasks(request.single(), mediaBase(exchange)), null);
            } else if (path.equals("/umbraco/api/taskplaner/POST") && method.equals("POST")) {
                status = saveTask(request);
            } else if (path.equals("/umbraco/api/taskplaner/DELETE")) {
                status = deleteTask(request);
            } else if (path.equals("/umbraco/api/users/GET")) {
                status = ok(request, store.taskUsers(request.single()), null);
            } else if (path.equals("/AWService.asmx/SetStatistic") && method.equals("POST")) {
                status = statistic(request);
            } else if (path.equals("/stub/devices")) {
                status = json(exchange, 200, store.devices());
            } else if (path.equals("/stub/statistics")) {
                status = json(exchange, 200, store.statistics());
            } else if (mediaFile.matches()) {
                status = media(exchange, Long.parseLong(mediaFile.group(1)), null);
            } else {
                status = text(exchange, 404, "Not found: " + path);
            }
        } catch (Store.Refusal refusal) {
            status = json(exchange, 200, envelope("0", refusal.getMessage(), new ArrayList<JsonObject>(), null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = text(exchange, 500, String.valueOf(e));
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        exchange.close();
    }

    /** GET request=root|home|data|media, POST request=login. */
    private int httpApi(Request r) throws IOException, Store.Refusal {
        String type = r.param("request");
        if ("media".equals(type)) {
            return media(r.exchange, mediaId(r.all("id")), r.param("width"));
        }
        if (!apiVersionAccepted(r)) {
            return json(r.exchange, 200, envelope("-3", WRONG_API_VERSION, new ArrayList<JsonObject>(), null));
        }
        long userId = r.has("fldUserWeb") ? Store.parseId(r.param("fldUserWeb")) : 0;
        if ("root".equals(type)) {
            return ok(r, store.roots(userId), null);
        } else if ("home".equals(type)) {
            return ok(r, store.homes(Store.parseId(r.param("root")), userId), null);
        } else if ("data".equals(type)) {
            Long since = null;
            if (r.has("dateTime") && !r.param("dateTime").isEmpty()) {
                try {
                    since = Store.parse(r.param("dateTime"));
                } catch (ParseException e) {
                    throw new Store.Refusal("Ugyldig dato: " + r.param("dateTime"));
                }
            }
            List<JsonObject> deleted = new ArrayList<JsonObject>();
            List<JsonObject> data = store.data(Store.parseId(r.param("home")), userId, since, deleted);
            return ok(r, data, deleted);
        } else if ("login".equals(type)) {
            JsonObject user = store.login(String.valueOf(r.param("username")), String.valueOf(r.param("password")));
            if (user == null) {
                return json(r.exchange, 200, envelope("0", "Forkert brugernavn eller adgangskode.",
                        new ArrayList<JsonObject>(), null));
            }
            List<JsonObject> data = new ArrayList<JsonObject>();
            data.add(user);
            return ok(r, data, null);
        }
        throw new Store.Refusal("Ukendt forespørgsel: " + type);
    }

    /** request=create|edit (multipart), delete (form), setread (multipart), vhistory (GET). */
    private int createEditDelete(Request r) throws IOException, Store.Refusal {
        if (!apiVersionAccepted(r)) {
            return json(r.exchange, 200, envelope("-3", WRONG_API_VERSION, new ArrayList<JsonObject>(), null));
        }
        String type = r.param("request");
        Map<String, String> texts = new LinkedHashMap<String, String>();
        Multipart.Part upload = null;
        for (Multipart.Part part : r.parts) {
            if (part.fileName != null) {
                if (part.data.length > 0) {
                    upload = part;
                }
            } else {
                texts.put(part.name, part.text());
            }
        }
        List<JsonObject> none = new ArrayList<JsonObject>();
        if ("create".equals(type)) {
            store.create(texts, upload);
        } else if ("delete".equals(type)) {
            store.delete(Store.parseId(r.param("id")));
        } else if ("setread".equals(type)) {
            store.setRead(Store.parseId(texts.get("userId")), String.valueOf(texts.get("contentIds")));
        } else if ("vhistory".equals(type)) {
            return ok(r, store.history(Store.parseId(r.param("userId"))), null);
        } else if (type != null) {
            store.edit(texts, upload);
        } else {
            throw new Store.Refusal("Ukendt forespørgsel.");
        }
        return ok(r, none, null);
    }

    private boolean apiVersionAccepted(Request r) {
        String version = r.exchange.getRequestHeaders().getFirst("stp_api_version");
        return compareVersions(version == null ? "0" : version, store.minApiVersion()) >= 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The first of the id values that names a stored file (a doubled media link repeats "id"). */
    private long mediaId(List<String> ids) {
        for (String id : ids) {
            try {
                long value = Long.parseLong(id.trim());
                if (store.media(value) != null) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /** The file's bytes; an image is scaled down to the width when it is wider. */
    private int media(HttpExchange exchange, long id, String width) throws IOException {
        Store.Media m = store.media(id);
        if (m == null) {
            return text(exchange, 404, "No media " + id);
        }
        byte[] bytes = m.bytes;
        String format = m.contentType.equals("image/png") ? "png" : m.contentType.equals("image/jpeg") ? "jpg" : null;
        if (width != null && format != null) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            int w = Integer.parseInt(width.trim());
            if (image != null && w > 0 && w < image.getWidth()) {
                int h = Math.max(1, image.getHeight() * w / image.getWidth());
                BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(scaled, format, out);
                bytes = out.toByteArray();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", m.contentType);
        exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + m.name + "\"");
        return send(exchange, 200, bytes);
    }

    // ---- push server ----

    private int registerDevice(Request r) throws IOException, Store.Refusal {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(r.body, Multipart.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return text(r.exchange, 400, "Body is not a JSON object");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", store.registerDevice(r.param("personkey"), body));
        return json(r.exchange, 200, answer);
    }

    private int unregisterDevice(HttpExchange exchange, String token) throws IOException {
        return store.unregisterDevice(token) ? json(exchange, 200, new JsonPrimitive("ok"))
                : json(exchange, 404, new JsonPrimitive("Ukendt enhed"));
    }

    // ---- task planner ----

    private int saveTask(Request r) throws IOException, Store.Refusal {
        Map<String, JsonElement> values = new LinkedHashMap<String, JsonElement>();
        Multipart.Part upload = null;
        for (Multipart.Part part : r.parts) {
            if (part.fileName != null) {
                if (part.data.length > 0) {
                    upload = part;
                }
            } else if (part.isJson()) {
                try {
                    values.put(part.name, JsonParser.parseString(part.text()));
                } catch (JsonParseException e) {
                    throw new Store.Refusal("Ugyldig værdi for " + part.name + ".");
                }
            } else {
                values.put(part.name, plain(part.name, part.text()));
            }
        }
        List<JsonObject> data = new ArrayList<JsonObject>();
        data.add(store.saveTask(values, upload, mediaBase(r.exchange)));
        return ok(r, data, null);
    }

    /** A text part: name and fldText stay text, the other keys are numbers or id lists. */
    private static JsonElement plain(String name, String text) throws Store.Refusal {
        if (name.equals("name") || name.equals("fldText")) {
            return new JsonPrimitive(text);
        }
        try {
            return JsonParser.parseString(text.trim().isEmpty() ? "null" : text);
        } catch (JsonParseException e) {
            throw new Store.Refusal("Ugyldig værdi for " + name + ".");
        }
    }

    private int deleteTask(Request r) throws IOException, Store.Refusal {
        if (!store.deleteTask(Store.parseId(r.param("id")))) {
            throw new Store.Refusal("Opgaven findes ikke.");
        }
        return ok(r, new ArrayList<JsonObject>(), null);
    }

    /** The address before "<media id>.<extension>" for task media, on the host the app asked. */
    private static String mediaBase(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/media/";
    }

    // ---- statistics ----

    private int statistic(Request r) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(r.body, Multipart.UTF_8));
        } catch (JsonParseException e) {
            return text(r.exchange, 400, "Body is not JSON");
        }
        if (!body.isJsonObject() || !body.getAsJsonObject().has("statistic")
                || !body.getAsJsonObject().get("statistic").isJsonArray()) {
            return text(r.exchange, 400, "Expected {\"statistic\":[...]}");
        }
        store.addStatistics(body.getAsJsonObject().getAsJsonArray("statistic"));
        JsonObject answer = new JsonObject();
        answer.add("d", new JsonArray());
        return json(r.exchange, 200, answer);
    }

    // ---- answers ----

    private int ok(Request r, List<JsonObject> data, List<JsonObject> deleted) throws IOException {
        return json(r.exchange, 200, envelope("1", "", data, deleted));
    }

    private static JsonObject envelope(String status, String message, List<JsonObject> data,
                                       List<JsonObject> deleted) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        JsonObject envelope = new JsonObject();
        envelope.add("dataResponse", response);
        envelope.add("data", array(data));
        envelope.add("dataDeleted", array(deleted == null ? new ArrayList<JsonObject>() : deleted));
        return envelope;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private int json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return send(exchange, status, gson.toJson(body).getBytes(Multipart.UTF_8));
    }

    private static int text(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        return send(exchange, status, body.getBytes(Multipart.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        return status;
    }

    /** A request's query, form fields or multipart parts and raw body. */
    private static final class Request {
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, List<String>> params;
        final List<Multipart.Part> parts = new ArrayList<Multipart.Part>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
            params = Multipart.parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String lower = contentType == null ? "" : contentType.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                for (Map.Entry<String, List<String>> e
                        : Multipart.parseQuery(new String(body, Multipart.UTF_8)).entrySet()) {
                    if (!params.containsKey(e.getKey())) {
                        params.put(e.getKey(), e.getValue());
                    } else {
                        params.get(e.getKey()).addAll(e.getValue());
                    }
                }
            } else if (lower.startsWith("multipart/") && Multipart.boundary(contentType) != null) {
                parts.addAll(Multipart.parse(body, Multipart.boundary(contentType)));
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        /** Each parameter's first value. */
        Map<String, String> single() {
            Map<String, String> result = new LinkedHashMap<String, String>();
            for (String name : params.keySet()) {
                result.put(name, param(name));
            }
            return result;
        }
    }
}
