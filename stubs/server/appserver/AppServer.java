/*
 * Stand-in for the product's app server (accounts, community, commands, VoIP look-ups), which can't
 * be had here. Plain Java: JDK HttpServer and Gson. State lives in memory, loaded at start from a
 * data file (stubs/server/community.json); SMS codes and mails go to System.out as the gateway's
 * stand-in. Paths are routed without their /examplegate or /veltebex prefix and query string.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {
    private static final long CODE_LIFE_MS = 10 * 60 * 1000L;
    private static final int FACE_SLOTS = 3;
    private static final int CODES_PER_DAY = 5;

    private final File dir;
    private final JsonObject state;
    private final Random random = new Random();
    private final Map<String, String[]> codes = new HashMap<>();      // phone/type -> {code, expiry}
    private final Map<String, Integer> codesToday = new HashMap<>();  // day/phone -> codes sent
    private final Map<String, JsonObject> activations = new HashMap<>();
    private final Map<String, byte[]> faceImages = new HashMap<>();
    private final Map<String, String> cardSync = new HashMap<>();     // devSn/status -> last_time
    private HttpServer http;
    private ExecutorService pool;

    private AppServer(File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        state = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : arr(state, "accounts")) {
            e.getAsJsonObject().addProperty("client_id", hex(16));
        }
    }

    public static AppServer start(int port, File dataFile) throws IOException {
        final AppServer s = new AppServer(dataFile);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/community.json");
        AppServer s = start(port, data);
        System.out.println("App server at http://127.0.0.1:" + s.getPort() + " (data " + data + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        try {
            if (path.startsWith("/files/") || path.startsWith("/faces/")) {
                serveFile(ex, path);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject in;
            try {
                JsonElement body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            } catch (JsonParseException e) {
                in = null;
            }
            JsonObject out;
            synchronized (this) {
                out = in == null ? reply(1001, "body is not JSON")
                        : route(path.replaceFirst("^/(examplegate|veltebex)", ""), ex.getRequestMethod(), q, in, base);
            }
            send(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
                    (out == null ? reply(404, "not found") : out).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", reply(1500, "server error").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String p, String method, Map<String, String> q, JsonObject in, String base) {
        switch (p) {
            case "/app/verifynums_v1": return verifyNums(q.get("phone"), q.get("type"));
            case "/app/users": return "email".equals(q.get("method")) ? registerEmail(in, base) : registerPhone(in);
            case "/app/users/activate": return activate(q.get("code"));
            case "/app/connection": return login(in, base);
            case "/app/users/userinfo/details": return details(client(q.get("client_id")));
            case "/app/users/userinfo/password": return "forgot".equals(q.get("method")) ? forgot(in) : modify(in);
            case "/app/users/userinfo/image": return "DELETE".equals(method) ? deleteFace(in) : uploadFace(in, base);
            case "/server/user_community_permiss": return community(client(q.get("client_id")));
            case "/app/advertisement": return banners(client(q.get("client_id")), base);
            case "/app/announcement": return notices(client(q.get("client_id")));
            case "/app/rtdatas": return messages(client(q.get("client_id")));
            case "/app/rtdatas/result": return delivered(client(str(in, "client_id")), arr(in, "ids"));
            case "/app/versions": return version(base);
            case "/app/commands": return commands(client(str(in, "client_id")), in, base);
            case "/app/visitor": return visitor(q.get("code"), q.get("dev_sn"));
            case "/app/access/control": return remoteOpen(client(str(in, "client_id")), in);
            case "/voip/login": return voipLogin(in);
            case "/voip/account": return voipAccount(str(in, "account"));
            case "/voip/white_user": return whiteUser(in);
            case "/voip/push_token": return pushToken(in);
            case "/voip/device_event": return deviceEvent(in);
            case "/voip/open_door": return openDoor(in);
            default: return null;
        }
    }

    // ---- accounts

    private JsonObject verifyNums(String phone, String type) {
        if (phone == null || !phone.matches("\\+?\\d{5,15}") || !("1".equals(type) || "2".equals(type))) {
            return reply(1001, "invalid phone or type");
        }
        boolean known = user(phone) != null;
        if ("1".equals(type) && known) return reply(1024, "phone already registered");
        if ("2".equals(type) && !known) return reply(1021, "account not found");
        String day = now().substring(0, 8) + "/" + phone;
        int sent = codesToday.containsKey(day) ? codesToday.get(day) : 0;
        if (sent >= CODES_PER_DAY) return reply(4082, "too many codes today");
        codesToday.put(day, sent + 1);
        String code = digits(6);
        codes.put(phone + "/" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFE_MS)});
        System.out.println("[SMS] to " + phone + ": verification code " + code + " (type " + type + "), valid 10 minutes");
        return reply(0, "ok");
    }

    /** 0 when the code is right and alive, else 1022 wrong code or 1023 expired. */
    private int checkCode(String key, String code) {
        String[] c = codes.get(key);
        if (c == null || !c[0].equals(code)) return 1022;
        return System.currentTimeMillis() > Long.parseLong(c[1]) ? 1023 : 0;
    }

    private JsonObject registerPhone(JsonObject in) {
        String phone = str(in, "phone");
        if (user(phone) != null) return reply(1024, "phone already registered");
        int c = checkCode(phone + "/1", str(in, "verifynum"));
        if (c != 0) return reply(c, c == 1022 ? "wrong verification code" : "verification code expired");
        if (str(in, "password").isEmpty() || str(in, "nickname").isEmpty()) return reply(1025, "account not created");
        codes.remove(phone + "/1");
        newAccount(phone, str(in, "password"), str(in, "nickname"), "", in);
        return reply(0, "ok");
    }

    private JsonObject registerEmail(JsonObject in, String base) {
        String email = str(in, "email");
        if (user(email) != null) return reply(1024, "email already registered");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || str(in, "password").isEmpty() || str(in, "nickname").isEmpty()) {
            return reply(1025, "account not created");
        }
        JsonObject a = newAccount(email, str(in, "password"), str(in, "nickname"), email, in);
        a.addProperty("inactive", true);
        String code = hex(12);
        activations.put(code, a);
        System.out.println("[MAIL] to " + email + ": activate your account at " + base + "/examplegate/app/users/activate?code=" + code);
        return reply(0, "ok");
    }

    private JsonObject activate(String code) {
        JsonObject a = activations.remove(code);
        if (a == null) return reply(1022, "unknown activation code");
        a.remove("inactive");
        return reply(0, "ok");
    }

    private JsonObject newAccount(String username, String password, String nickname, String email, JsonObject in) {
        JsonObject a = new JsonObject();
        a.addProperty("username", username);
        a.addProperty("password", password);
        a.addProperty("nickname", nickname);
        a.addProperty("email", email);
        a.addProperty("gender", str(in, "gender"));
        a.addProperty("birthday", str(in, "birthday"));
        a.addProperty("auto_upload_event", "1");
        a.addProperty("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        a.addProperty("client_id", hex(16));
        arr(state, "accounts").add(a);
        return a;
    }

    private JsonObject login(JsonObject in, String base) {
        JsonObject a = user(str(in, "username"));
        if (a == null || !str(a, "password").equals(str(in, "password"))) return reply(1020, "wrong account or password");
        if (a.has("inactive")) return reply(1026, "account not activated");
        a.addProperty("token_pwd", hex(8));
        JsonObject d = new JsonObject();
        for (String k : new String[]{"nickname", "identity", "cardno", "token_pwd", "pin", "client_id", "auto_upload_event"}) {
            d.addProperty(k, str(a, k));
        }
        d.addProperty("image_path", obj(a, "faces").has("1") ? base + "/faces/" + str(obj(a, "faces"), "1") + ".jpg" : "");
        d.add("card_sectionkey_list", arr(a, "card_sectionkey_list"));
        return ok(d);
    }

    private JsonObject details(JsonObject a) {
        if (a == null) return invalidClient();
        JsonObject d = new JsonObject();
        for (String k : new String[]{"nickname", "full_name", "gender", "birthday", "identity_no", "create_date"}) {
            d.addProperty(k, str(a, k));
        }
        return ok(d);
    }

    private JsonObject modify(JsonObject in) {
        JsonObject a = client(str(in, "client_id"));
        if (a == null) return invalidClient();
        if (!str(a, "password").equals(str(in, "old_pwd"))) return reply(1020, "wrong old password");
        if (str(in, "new_pwd").isEmpty()) return reply(1001, "new password empty");
        a.addProperty("password", str(in, "new_pwd"));
        return reply(0, "ok");
    }

    private JsonObject forgot(JsonObject in) {
        if (in.has("email")) {
            JsonObject a = user(str(in, "email"));
            if (a == null) return reply(1021, "account not found");
            String pwd = hex(8);
            a.addProperty("password", pwd);
            System.out.println("[MAIL] to " + str(in, "email") + ": your password was reset, new password " + pwd);
            return reply(0, "ok");
        }
        String phone = str(in, "phone");
        JsonObject a = user(phone);
        if (a == null) return reply(1021, "account not found");
        int c = checkCode(phone + "/2", str(in, "verifynum"));
        if (c != 0) return reply(c, c == 1022 ? "wrong verification code" : "verification code expired");
        if (str(in, "new_pwd").isEmpty()) return reply(1001, "new password empty");
        codes.remove(phone + "/2");
        a.addProperty("password", str(in, "new_pwd"));
        return reply(0, "ok");
    }

    private JsonObject uploadFace(JsonObject in, String base) {
        JsonObject a = client(str(in, "client_id"));
        if (a == null) return invalidClient();
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(str(in, "image"));
        } catch (IllegalArgumentException e) {
            jpeg = new byte[0];
        }
        if (jpeg.length == 0) return reply(1001, "image missing or not base64");
        JsonObject faces = obj(a, "faces");
        for (int slot = 1; slot <= FACE_SLOTS; slot++) {
            if (!faces.has(String.valueOf(slot))) {
                String id = hex(12);
                faceImages.put(id, jpeg);
                faces.addProperty(String.valueOf(slot), id);
                JsonObject r = reply(0, "ok");
                r.addProperty("image_path", base + "/faces/" + id + ".jpg");
                return r;
            }
        }
        return reply(1040, "all face slots taken");
    }

    private JsonObject deleteFace(JsonObject in) {
        JsonObject a = client(str(in, "client_id"));
        if (a == null) return invalidClient();
        JsonElement id = obj(a, "faces").remove(str(in, "index"));
        if (id == null) return reply(1041, "no face at this index");
        faceImages.remove(id.getAsString());
        return reply(0, "ok");
    }

    // ---- community

    private JsonObject community(JsonObject a) {
        if (a == null) return invalidClient();
        JsonArray doors = new JsonArray();
        for (JsonElement e : arr(a, "doors")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> f : controller(str(d, "devSn")).entrySet()) d.add(f.getKey(), f.getValue());
            d.addProperty("enable", enable(d));
            doors.add(d);
        }
        JsonArray stations = new JsonArray();
        for (JsonElement s : arr(state, "stations")) {
            if (arr(a, "stations").contains(s.getAsJsonObject().get("dev_sn"))) stations.add(s);
        }
        JsonArray property = new JsonArray();
        for (JsonElement p : arr(state, "property_list")) {
            if (inCommunity(a, str(p.getAsJsonObject(), "community_code"))) property.add(p);
        }
        JsonObject d = new JsonObject();
        d.add("access_dev_table", doors);
        d.add("dev_list", stations);
        d.add("room_list", arr(a, "rooms"));
        d.add("property_list", property);
        return ok(d);
    }

    private JsonObject banners(JsonObject a, String base) {
        if (a == null) return invalidClient();
        JsonArray links = new JsonArray();
        for (JsonElement b : arr(state, "banners")) links.add(base + "/files/" + b.getAsString());
        JsonObject ad = new JsonObject();
        ad.add("image_link_list", links);
        JsonArray list = new JsonArray();
        list.add(ad);
        JsonObject d = new JsonObject();
        d.add("advertisement_list", list);
        return ok(d);
    }

    private JsonObject notices(JsonObject a) {
        if (a == null) return invalidClient();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(state, "notices")) {
            JsonObject n = e.getAsJsonObject(), row = new JsonObject();
            if (!inCommunity(a, str(n, "community_code"))) continue;
            for (String k : new String[]{"id", "name", "content", "start_date"}) row.add(k, n.get(k));
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return str(y, "start_date").compareTo(str(x, "start_date"));
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) list.add(row);
        return ok(list);
    }

    private JsonObject messages(JsonObject a) {
        if (a == null) return invalidClient();
        JsonArray list = new JsonArray();
        for (JsonElement m : arr(a, "messages")) {
            if (!m.getAsJsonObject().has("delivered")) list.add(m);
        }
        return ok(list);
    }

    private JsonObject delivered(JsonObject a, JsonArray ids) {
        if (a == null) return invalidClient();
        for (JsonElement m : arr(a, "messages")) {
            if (ids.contains(m.getAsJsonObject().get("id"))) m.getAsJsonObject().addProperty("delivered", true);
        }
        return reply(0, "ok");
    }

    private JsonObject version(String base) {
        JsonObject d = obj(state, "app_version").deepCopy();
        d.addProperty("app_link", base + "/files/" + str(d, "app_link"));
        return ok(d);
    }

    // ---- commands

    private JsonObject commands(JsonObject a, JsonObject in, String base) {
        if (a == null) return invalidClient();
        String cmd = str(in, "resource") + " " + str(in, "operation");
        JsonObject data = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
        switch (cmd) {
            case "login_event POST":
                data.addProperty("time", now());
                arr(a, "login_events").add(data);
                return reply(0, "ok");
            case "key POST": return sendKey(a, data, base);
            case "key GET": return listKeys(a, str(in, "dev_sn"));
            case "key DELETE": return revokeKeys(a, arr(in, "data"));
            case "event POST": return records(a, arr(in, "data"));
            case "card_manage GET":
            case "card_manage PUT": return cards(a, data, "PUT".equals(str(in, "operation")));
            default: return reply(1002, "unknown command " + cmd);
        }
    }

    private JsonObject sendKey(JsonObject a, JsonObject d, String base) {
        String sn = str(d, "dev_sn");
        JsonObject door = door(a, sn);
        if (door == null) return notHeld();
        if (enable(door) == 2) return reply(1032, "device expired");
        String start = str(d, "start_date"), end = str(d, "end_date");
        if (str(d, "receiver").isEmpty() || !start.matches("\\d{14}") || !end.matches("\\d{14}") || start.compareTo(end) >= 0) {
            return reply(1001, "receiver or dates invalid");
        }
        JsonObject key = d.deepCopy();
        key.addProperty("temp_pwd", digits(6));
        key.addProperty("create_date", String.valueOf(System.currentTimeMillis() / 1000));
        arr(a, "keys").add(key);
        JsonObject r = new JsonObject();
        r.addProperty("temp_pwd", str(key, "temp_pwd"));
        r.addProperty("link", base + "/examplegate/app/visitor?code=" + str(key, "temp_pwd") + "&dev_sn=" + sn);
        r.addProperty("start_date", start);
        r.addProperty("end_date", end);
        return ok(r);
    }

    private JsonObject listKeys(JsonObject a, String sn) {
        if (door(a, sn) == null) return notHeld();
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(a, "keys")) {
            JsonObject k = e.getAsJsonObject();
            if (!sn.equals(str(k, "dev_sn"))) continue;
            JsonObject row = new JsonObject();
            for (String f : new String[]{"remark", "start_date", "end_date", "create_date", "receiver"}) row.addProperty(f, str(k, f));
            list.add(row);
        }
        return ok(list);
    }

    private JsonObject revokeKeys(JsonObject a, JsonArray items) {
        int removed = 0;
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            JsonArray keys = arr(a, "keys");
            for (int i = keys.size() - 1; i >= 0; i--) {
                JsonObject k = keys.get(i).getAsJsonObject();
                if (str(k, "dev_sn").equals(str(it, "dev_sn")) && str(k, "receiver").equals(str(it, "receiver"))) {
                    keys.remove(i);
                    removed++;
                }
            }
        }
        return removed > 0 ? reply(0, "ok") : reply(1033, "key not found");
    }

    private JsonObject visitor(String code, String sn) {
        for (JsonElement acc : arr(state, "accounts")) {
            for (JsonElement e : arr(acc.getAsJsonObject(), "keys")) {
                JsonObject k = e.getAsJsonObject();
                if (str(k, "temp_pwd").equals(code) && str(k, "dev_sn").equals(sn)) {
                    JsonObject d = new JsonObject();
                    for (String f : new String[]{"dev_sn", "temp_pwd", "start_date", "end_date"}) d.addProperty(f, str(k, f));
                    d.addProperty("dev_name", str(controller(sn), "devName"));
                    return ok(d);
                }
            }
        }
        return reply(1033, "key not found");
    }

    private JsonObject records(JsonObject a, JsonArray items) {
        StringBuilder failed = new StringBuilder();
        for (JsonElement e : items) {
            JsonObject rec = e.getAsJsonObject();
            if (door(a, str(rec, "dev_sn")) != null) {
                arr(a, "records").add(rec);
            } else {
                failed.append(failed.length() > 0 ? "," : "").append(str(rec, "comm_id"));
            }
        }
        if (failed.length() == 0) return reply(0, "ok");
        JsonObject r = reply(1031, "device not held by this account");
        r.addProperty("comm_id", failed.toString());
        return r;
    }

    private JsonObject cards(JsonObject a, JsonObject d, boolean put) {
        String sn = str(d, "dev_sn"), status = str(d, "status");
        if (door(a, sn) == null) return notHeld();
        if (!status.equals("add") && !status.equals("del")) return reply(1001, "status must be add or del");
        String key = sn + "/" + status;
        if (put) {
            if (!str(d, "last_time").matches("\\d{14}")) return reply(1001, "last_time invalid");
            cardSync.put(key, str(d, "last_time"));
            return reply(0, "ok");
        }
        String synced = cardSync.containsKey(key) ? cardSync.get(key) : "";
        String last = "";
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(obj(state, "cards"), sn)) {
            JsonObject c = e.getAsJsonObject();
            String t = str(c, "change_time");
            if (status.equals(str(c, "status")) && t.compareTo(synced) > 0) {
                list.add(str(c, "cardno"));
                if (t.compareTo(last) > 0) last = t;
            }
        }
        if (list.size() == 0) return reply(0, "ok");
        JsonObject r = new JsonObject();
        r.addProperty("last_time", last);
        r.add("card_list", list);
        return ok(r);
    }

    private JsonObject remoteOpen(JsonObject a, JsonObject in) {
        if (a == null) return invalidClient();
        if (!"door OPEN".equals(str(in, "resource") + " " + str(in, "operation"))) return reply(1002, "unknown command");
        JsonObject d = obj(in, "data");
        if (!arr(a, "stations").contains(d.get("dev_sn"))) return notHeld();
        // Nothing is sent to a door station here: the remote-open request is only printed to
        // System.out, and the reply is always success.
        System.out.println("[DOOR] " + str(d, "dev_sn") + " opens door " + str(d, "door_no") + " for " + str(d, "action_time") + " s (" + str(a, "username") + ")");
        return reply(0, "ok");
    }

    // ---- VoIP

    private JsonObject voipLogin(JsonObject in) {
        JsonObject a = user(str(in, "account"));
        if (a == null || !a.has("token_pwd") || !str(a, "token_pwd").equals(str(in, "password"))) return reply(1020, "wrong account or password");
        return voip("a" + str(a, "username"), str(a, "token_pwd"));
    }

    private JsonObject voipAccount(String account) {
        if (user(account) != null) return voip("a" + account, "");
        JsonObject s = stationOf(account);
        return s == null ? reply(1021, "account not found") : voip(str(s, "dev_voip_account"), "");
    }

    private JsonObject voip(String sipAccount, String sipPassword) {
        JsonObject r = reply(0, "ok");
        r.addProperty("sip_account", sipAccount);
        r.addProperty("sip_password", sipPassword);
        r.addProperty("sip_domain", str(state, "sip_domain"));
        return r;
    }

    /**
     * A visitor at a station (dev_sn or SIP account) asks to be let in: the door-open request that the
     * station pushes to the app, its capture image a placeholder served here; null for no such station.
     */
    public synchronized String visit(String station) {
        JsonObject s = stationOf(station);
        if (s == null) return null;
        JsonObject d = new JsonObject();
        d.addProperty("dev_sn", str(s, "dev_sn"));
        d.addProperty("dev_name", str(s, "dev_name"));
        d.addProperty("capture_image", "http://127.0.0.1:" + getPort() + "/files/capture.png");
        JsonObject push = new JsonObject();
        push.addProperty("push_type", "visitor");
        push.add("data", d);
        System.out.println("[VISIT] " + str(s, "dev_sn") + " asks to open the door");
        return push.toString();
    }

    private JsonObject whiteUser(JsonObject in) {
        JsonObject a = user(str(in, "account"));
        if (a == null || !a.has("token_pwd") || !str(a, "token_pwd").equals(str(in, "password"))) return reply(1020, "wrong account or password");
        JsonObject d = new JsonObject();
        d.addProperty("account", str(a, "username"));
        d.addProperty("in_white_list", "1".equals(str(a, "white_list")) ? 1 : 0);
        return ok(d);
    }

    private JsonObject pushToken(JsonObject in) {
        JsonObject a = user(str(in, "account"));
        if (a == null) return reply(1021, "account not found");
        if (str(in, "token").isEmpty()) return reply(1001, "token empty");
        a.add("push", in);
        return reply(0, "ok");
    }

    private JsonObject deviceEvent(JsonObject in) {
        if (station(str(in, "dev_sn")) == null) return reply(1030, "device not found");
        in.addProperty("time", now());
        arr(state, "device_events").add(in);
        return reply(0, "ok");
    }

    private JsonObject openDoor(JsonObject in) {
        if (station(str(in, "dev_sn")) == null) return reply(1030, "device not found");
        // As in remoteOpen, the delayed VoIP door opening is only printed, and no station is told
        // to open.
        System.out.println("[DOOR] " + str(in, "dev_sn") + " opens after " + str(in, "delay") + " s (VoIP)");
        return reply(0, "ok");
    }

    // ---- look-ups

    /** An account by username (phone) or mail address. */
    private JsonObject user(String name) {
        if (name == null || name.isEmpty()) return null;
        for (JsonElement e : arr(state, "accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (name.equals(str(a, "username")) || name.equals(str(a, "email"))) return a;
        }
        return null;
    }

    private JsonObject client(String clientId) {
        for (JsonElement e : arr(state, "accounts")) {
            if (str(e.getAsJsonObject(), "client_id").equals(clientId)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject door(JsonObject a, String sn) {
        for (JsonElement e : arr(a, "doors")) {
            if (str(e.getAsJsonObject(), "devSn").equals(sn)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject controller(String sn) {
        for (JsonElement e : arr(state, "door_controllers")) {
            if (str(e.getAsJsonObject(), "devSn").equals(sn)) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    private JsonObject station(String sn) {
        for (JsonElement e : arr(state, "stations")) {
            if (str(e.getAsJsonObject(), "dev_sn").equals(sn)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A station by dev_sn or SIP account. */
    private JsonObject stationOf(String key) {
        for (JsonElement e : arr(state, "stations")) {
            JsonObject s = e.getAsJsonObject();
            if (key.equals(str(s, "dev_sn")) || key.equals(str(s, "dev_voip_account"))) return s;
        }
        return null;
    }

    private boolean inCommunity(JsonObject a, String code) {
        for (JsonElement r : arr(a, "rooms")) {
            if (str(r.getAsJsonObject(), "community_code").equals(code)) return true;
        }
        return false;
    }

    /** 0 usable, 1 not yet valid, 2 expired, from the row's dates and the time now. */
    private int enable(JsonObject door) {
        String now = now();
        if (now.compareTo(str(door, "startDate")) < 0) return 1;
        return now.compareTo(str(door, "endData")) > 0 ? 2 : 0;
    }

    // ---- plumbing

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = null;
        String name = path.substring(7);
        if (path.startsWith("/faces/")) {
            synchronized (this) {
                bytes = faceImages.get(name.replaceFirst("\\.jpg$", ""));
            }
        } else if (name.matches("[\\w-]+(\\.[\\w-]+)*\\.(png|jpg|apk)") && new File(dir, name).isFile()) {
            bytes = Files.readAllBytes(new File(dir, name).toPath());
        }
        if (bytes == null) {
            send(ex, 404, "application/json; charset=utf-8", reply(404, "not found").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static JsonObject reply(int ret, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ret", ret);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = reply(0, "ok");
        r.add("data", data);
        return r;
    }

    private static JsonObject invalidClient() {
        return reply(1010, "client_id invalid");
    }

    private static JsonObject notHeld() {
        return reply(1031, "device not held by this account");
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(random.nextInt(10));
        return s.toString();
    }

    private String hex(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }
}
