package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Drive v2 REST service, on loopback, for the requests the Drive client makes:
 * files list (with the "'root' in parents and trashed=false" query), metadata insert, media insert
 * and update through the resumable upload protocol (a first request answered with a Location,
 * then a PUT of the bytes), and download by a file's downloadUrl. Files are kept in memory; every
 * request needs a bearer token. While failing names a title, creating, uploading or downloading a
 * file of that title answers 500, as a service that is down.
 */
public class DriveServer {
    public static class File {
        public String id, title, mimeType;
        public final List<String> parents = new ArrayList<String>();
        public byte[] content = new byte[0];
    }

    public final Map<String, File> files = new LinkedHashMap<String, File>();
    public volatile String failing;
    private final Map<String, File> pendingUploads = new HashMap<String, File>();
    private HttpServer server;
    private String base;
    private int nextId;

    /** Returns the root URL to give the Drive client. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized File find(String title) {
        for (File f : files.values())
            if (f.title.equals(title))
                return f;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer " is accepted here, whereas Drive checks the token and answers
        // 401 when it is not valid.
        if (auth == null || !auth.startsWith("Bearer ")) {
            reply(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
        try {
            synchronized (this) {
                if (path.startsWith("/download/")) {
                    File f = files.get(path.substring("/download/".length()));
                    if (f != null && f.title.equals(failing))
                        reply(exchange, 500, new byte[0]);
                    else
                        reply(exchange, f == null ? 404 : 200, f == null ? new byte[0] : f.content);
                } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                    JSONArray items = new JSONArray();
                    for (File f : files.values())
                        if (!"'root' in parents and trashed=false".equals(query.get("q")) || f.parents.contains("root"))
                            items.put(json(f));
                    reply(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("items", items));
                } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                    JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    if (meta.optString("title").equals(failing))
                        reply(exchange, 500, new byte[0]);
                    else
                        reply(exchange, 200, json(update(newFile(), meta)));
                } else if (path.startsWith("/upload/drive/v2/files") && query.containsKey("upload_id")) {
                    File f = pendingUploads.remove(query.get("upload_id"));
                    f.content = body;
                    files.put(f.id, f);
                    reply(exchange, 200, json(f));
                } else if (path.startsWith("/upload/drive/v2/files") && "resumable".equals(query.get("uploadType"))) {
                    String id = path.length() > "/upload/drive/v2/files/".length() ? path.substring("/upload/drive/v2/files/".length()) : null;
                    File f = id == null ? newFile() : files.get(id);
                    if (f == null || (body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("title") : f.title).equals(failing)) {
                        reply(exchange, f == null ? 404 : 500, new byte[0]);
                        return;
                    }
                    if (body.length > 0)
                        update(f, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    String upload = Integer.toString(++nextId);
                    pendingUploads.put(upload, f);
                    exchange.getResponseHeaders().set("Location", base + "upload/drive/v2/files?uploadType=resumable&upload_id=" + upload);
                    reply(exchange, 200, new byte[0]);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            }
        } catch (Exception e) {
            reply(exchange, 400, new byte[0]);
        }
    }

    private File newFile() {
        File f = new File();
        f.id = "file" + (++nextId);
        f.parents.add("root");
        return f;
    }

    /** Applies posted metadata; a new file is kept from then on. */
    private File update(File f, JSONObject meta) throws Exception {
        if (meta.has("title"))
            f.title = meta.getString("title");
        if (meta.has("mimeType"))
            f.mimeType = meta.getString("mimeType");
        if (meta.has("parents")) {
            f.parents.clear();
            JSONArray parents = meta.getJSONArray("parents");
            for (int i = 0; i < parents.length(); i++)
                f.parents.add(parents.getJSONObject(i).getString("id"));
        }
        // A metadata-only insert of anything but a folder is answered here but not kept, unlike
        // Drive, where files.insert without media still creates the file.
        if (!"application/vnd.google-apps.folder".equals(f.mimeType) && !files.containsKey(f.id))
            return f;
        files.put(f.id, f);
        return f;
    }

    private JSONObject json(File f) throws Exception {
        JSONArray parents = new JSONArray();
        for (String p : f.parents)
            parents.put(new JSONObject().put("id", p));
        return new JSONObject().put("kind", "drive#file").put("id", f.id).put("title", f.title)
                .put("mimeType", f.mimeType).put("parents", parents).put("downloadUrl", base + "download/" + f.id);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }
}
