package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the health cloud sync server, on loopback. It serves the form posts the app makes
 * (add_user, user_login, modify_user, user_profile, diabete_report, meter_linked under /api/) and
 * keeps users, their profile fields and their records in memory. Replies are JSON with "status";
 * failures carry an E00x code: E001 account exists, E002 no such account, E003 wrong password,
 * E004 a record refused (while refuseRecords is set, as a server whose store is full).
 */
public class SyncServer {
    public static class User {
        public String password;
        public final Map<String, String> profile = new HashMap<String, String>();
        /** Records by their yyyyMMddHHmmss date, as {Value, Type}. */
        public final Map<String, String[]> records = new LinkedHashMap<String, String[]>();
    }

    public final Map<String, User> users = new HashMap<String, User>();
    public volatile boolean refuseRecords;
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject reply;
        try {
            synchronized (users) {
                reply = answer(name, form);
            }
        } catch (Exception e) {
            reply = fail("message", "E004");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String name, Map<String, String> form) throws Exception {
        String tel = form.get("Mobile_Tel");
        User user = tel == null ? null : users.get(tel);
        if (name.equals("add_user.php")) {
            if (user != null)
                return fail("message", "E001");
            user = new User();
            user.password = form.get("Password");
            users.put(tel, user);
            return ok();
        }
        if (user == null)
            return fail(name.equals("modify_user.php") ? "Data" : "message", "E002");
        if (name.equals("user_login.php"))
            return user.password.equals(form.get("Password")) ? ok() : fail("message", "E003");
        if (name.equals("modify_user.php")) {
            form.remove("Mobile_Tel");
            user.profile.putAll(form);
            return ok();
        }
        if (name.equals("user_profile.php")) {
            JSONObject data = new JSONObject();
            for (String key : new String[] { "First_Name", "Family_Name", "Age", "Weight", "Hight", "Gender", "Smoke",
                    "Weight_Unit", "Hight_Unit", "Diabete_Type" })
                data.put(key, user.profile.containsKey(key) ? user.profile.get(key) : "");
            return ok().put("data", data);
        }
        if (name.equals("diabete_report.php")) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String[]> r : user.records.entrySet())
                data.put(new JSONObject().put("Date", r.getKey()).put("Value", r.getValue()[0]).put("Type", r.getValue()[1]));
            return ok().put("data", data);
        }
        if (name.equals("meter_linked.php")) {
            if (refuseRecords)
                return fail("message", "E004");
            if (!user.records.containsKey(form.get("Date")))
                user.records.put(form.get("Date"), new String[] { form.get("Value"), form.get("Type") });
            return ok();
        }
        return fail("message", "E005");
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject fail(String key, String code) {
        try {
            return new JSONObject().put("status", "fail").put(key, code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
