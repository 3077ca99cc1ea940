package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the document download server, on loopback. It serves the download index at
 * /Public/pbgm_download_index.json, the resource info of one meter code at /meter/NNN.json and a
 * zip per document at /zip/NAME.zip, built from the page the run gives and holding it as the
 * ext_uri page (index.html) at its top. Documents: meter_about, company_about, app_about,
 * agreement, movie_manual.
 */
public class DownloadServer {
    private final Map<String, Object[]> documents = new LinkedHashMap<String, Object[]>();
    private HttpServer server;
    private String base;
    public int meterCode = 0;
    public String meter = "PBGM";
    public String strip = "PBGM Strip";
    /** A path answered with JSON cut short, as a file broken on the server. */
    public volatile String garbled;

    public void document(String name, long version, String html) {
        documents.put(name, new Object[] { version, html });
    }

    /** Returns the index address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base + "/Public/pbgm_download_index.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/Public/pbgm_download_index.json")) {
                JSONObject resources = new JSONObject().put(String.format("%03d", meterCode), base + "/meter/" + meterCode + ".json");
                body = new JSONObject().put("compatible_info", new JSONObject()).put("meter_resources_info", resources)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/meter/" + meterCode + ".json")) {
                JSONObject info = new JSONObject().put("meter", meter).put("strip", strip);
                for (Map.Entry<String, Object[]> d : documents.entrySet())
                    info.put(d.getKey(), new JSONObject().put("html_zip_url", base + "/zip/" + d.getKey() + ".zip")
                            .put("version", d.getValue()[0]));
                body = info.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/zip/") && documents.containsKey(path.substring(5, path.length() - 4))) {
                body = zip((String) documents.get(path.substring(5, path.length() - 4))[1]);
            }
        } catch (Exception e) {
            body = null;
        }
        if (body != null && path.equals(garbled))
            body = java.util.Arrays.copyOf(body, body.length / 2);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(String html) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
