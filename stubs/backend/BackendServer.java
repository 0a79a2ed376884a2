// Stand-in for the app's backend (not the app's code): a small HTTPS server answering the app's calls
// (login, sync, uploads, trackers and routes, PRD files, WFS, feedback)
// from its own store, filled from a seed file and from what the app uploads.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.nano.MessageNano;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf.SyncData.KarttaselainCoreSetting;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf.SyncData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Seed file (JSON), read at each start; its "tables" fill the store only when the data folder has none yet:
 * <pre>
 * {"users": [{"username", "password", "org_user_id", "organization_id", "organization_name", "email",
 *             "resource_id", "machine_type", "certification_number", "registration_number", "y_tunnus",
 *             "vehicle_id_number", "settings": [setting...]}],
 *  "settings": [{"key": k, "stringValue"|"intValue"|"boolValue": v}...]   (every user; a JSON value given
 *              as stringValue is sent as its text, e.g. map_layer_list),
 *  "activation_codes": {"code": "expired"|"not_found"|"device_count_exceeded"|"subscription_attached_to_another_account"},
 *  "min_app_version": n,                        (optional: older c_ver gets TooOldApplicationVersion)
 *  "tables": {"table": [{column: value...}]},   (sync tables; geometry as GeoJSON, crs or EPSG:3067)
 *  "wfs": {"layer id": FeatureCollection in EPSG:3067},
 *  "features": {"version": n, "updated_date": "yyyy-mm-dd", "rows": [{id, provider, provider_type_code,
 *               type, name, type_name, additional_info, location: GeoJSON point in EPSG:4326}]}}
 * </pre>
 * The data folder keeps sync.sqlite (the store), server.sqlite (sessions, downloads, uploads,
 * deletions, push tokens, PRD files, feedback), uploads/, prd/ and features/.
 */
public class BackendServer {

    /** Host names the app calls; response URLs are written on the first. */
    static final String API_HOST = "api.backend.example";
    static final String GEOVIEW_HOST = "api.geoview.example";

    /** Token statuses that refuse an activation code (SubscriptionTokenStatus names other than valid). */
    static final Set<String> REFUSALS = Set.of("not_found", "expired", "device_count_exceeded",
            "subscription_attached_to_another_account");

    private static BackendServer running;

    final JsonObject seed;
    final File dataDir;
    final SyncStore store;
    /** The server's own records: sessions, downloads, uploads, deletions, PRD tickets, feedback, WFS features. */
    final Connection book;
    HttpsServer http;
    ExecutorService executor;

    /**
     * Starts the server on 127.0.0.1:443 (property backend.port overrides the port) with the
     * keystore named by backend.keystore (default target/backend/server.p12).
     */
    public static synchronized void start(File seedFile, File dataDir) throws Exception {
        if (running != null) {
            return;
        }
        BackendServer server = new BackendServer(seedFile, dataDir);
        server.listen(Integer.getInteger("backend.port", 443));
        running = server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            try {
                running.store.db.close();
                running.book.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: backend.BackendServer <seed.json> <data folder>");
            System.exit(2);
        }
        start(new File(args[0]), new File(args[1]));
        System.out.println("Backend stand-in listening on https://" + API_HOST + ":"
                + Integer.getInteger("backend.port", 443) + " (data in " + args[1] + ")");
    }

    BackendServer(File seedFile, File dataDir) throws Exception {
        this.seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        this.dataDir = dataDir;
        dataDir.mkdirs();
        boolean fresh = !new File(dataDir, "sync.sqlite").exists();
        store = new SyncStore(new File(dataDir, "sync.sqlite"));
        book = SyncStore.open(new File(dataDir, "server.sqlite"));
        try (Statement s = book.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT)");
            s.execute("CREATE TABLE IF NOT EXISTS sessions (access_token TEXT PRIMARY KEY, refresh_token TEXT, pid TEXT, username TEXT)");
            s.execute("CREATE TABLE IF NOT EXISTS downloads (id TEXT PRIMARY KEY, username TEXT, type TEXT, since INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS uploads (id TEXT PRIMARY KEY, username TEXT, received INTEGER, result TEXT)");
            s.execute("CREATE TABLE IF NOT EXISTS deletions (tbl TEXT, id TEXT, timestamp INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS push_tokens (username TEXT, token TEXT, PRIMARY KEY (username, token))");
            s.execute("CREATE TABLE IF NOT EXISTS prd_tickets (ticket TEXT PRIMARY KEY, path TEXT, username TEXT)");
            s.execute("CREATE TABLE IF NOT EXISTS prd_files (path TEXT PRIMARY KEY, file TEXT, done INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS feedback (received INTEGER, token TEXT, target TEXT, reason TEXT, "
                    + "description TEXT, latitude TEXT, longitude TEXT, phonenumber TEXT, email TEXT, name TEXT)");
        }
        if (fresh) {
            loadSeedTables();
        }
    }

    private void listen(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String address = System.getProperty("backend.address");
        http = HttpsServer.create(new InetSocketAddress(address != null ? InetAddress.getByName(address) : InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    // ---- seed ----

    private synchronized void loadSeedTables() throws Exception {
        if (!seed.has("tables")) {
            return;
        }
        long ts = nextTimestamp();
        store.db.setAutoCommit(false);
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet()) {
            if (!store.hasTable(t.getKey())) {
                throw new IllegalArgumentException("Seed names an unknown table: " + t.getKey());
            }
            for (JsonElement row : t.getValue().getAsJsonArray()) {
                store.putRow(t.getKey(), row.getAsJsonObject(), store.columns(t.getKey()).containsKey("timestamp") ? ts : null);
            }
        }
        store.db.commit();
        store.db.setAutoCommit(true);
    }

    JsonObject user(String username) {
        if (username != null && seed.has("users")) {
            for (JsonElement u : seed.getAsJsonArray("users")) {
                if (username.equals(str(u.getAsJsonObject(), "username"))) {
                    return u.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The seed's settings, then the user's own; the subscription status is never valid. */
    KarttaselainCoreSetting[] settings(String username) {
        Map<String, KarttaselainCoreSetting> out = new LinkedHashMap<>();
        List<JsonElement> all = new ArrayList<>();
        if (seed.has("settings")) {
            seed.getAsJsonArray("settings").forEach(all::add);
        }
        JsonObject user = user(username);
        if (user != null && user.has("settings")) {
            user.getAsJsonArray("settings").forEach(all::add);
        }
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            KarttaselainCoreSetting s = new KarttaselainCoreSetting();
            s.key = str(o, "key");
            if (o.has("stringValue")) {
                JsonElement v = o.get("stringValue");
                s.stringValue = v.isJsonPrimitive() ? v.getAsString() : v.toString();
            } else if (o.has("intValue")) {
                s.intValue = o.get("intValue").getAsInt();
            } else if (o.has("boolValue")) {
                s.boolValue = o.get("boolValue").getAsBoolean();
            }
            out.put(s.key, s);
        }
        KarttaselainCoreSetting status = new KarttaselainCoreSetting();
        status.key = "subscription_status";
        status.stringValue = "";
        out.put(status.key, status);
        return out.values().toArray(new KarttaselainCoreSetting[0]);
    }

    // ---- bookkeeping ----

    /** Row timestamps and journal ids: epoch milliseconds, strictly increasing. */
    synchronized long nextTimestamp() throws SQLException {
        long last = lastTimestamp();
        long next = Math.max(System.currentTimeMillis(), last + 1);
        bookUpdate("INSERT OR REPLACE INTO meta (k, v) VALUES ('last_timestamp', ?)", String.valueOf(next));
        return next;
    }

    synchronized long lastTimestamp() throws SQLException {
        String v = bookString("SELECT v FROM meta WHERE k = 'last_timestamp'");
        return v == null ? 0 : Long.parseLong(v);
    }

    int bookUpdate(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = book.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    String bookString(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = book.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // ---- HTTP ----

    static class Reply extends Exception {
        final int code;
        final String body;

        Reply(int code, String body) {
            super(body);
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            route(ex, method, path, body);
        } catch (Reply r) {
            send(ex, r.code, "text/plain; charset=utf-8", (r.body + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("Failed\n" + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String host = host(ex);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (host.equals("www.feedback-service.example") && path.equals("/api/PublishMMLMapFeedBackV2")) {
            feedback(ex, query);
        } else if (method.equals("POST") && path.equals("/v1/auth/login")) {
            login(ex);
        } else if (method.equals("GET") && path.equals("/v1/auth/user-info")) {
            json(ex, userInfo(requireUser(ex, "Bearer")));
        } else if (method.equals("POST") && path.equals("/v1/auth/token/refresh")) {
            refresh(ex, form(body));
        } else if (method.equals("GET") && path.startsWith("/v1/sync/download/info/")) {
            downloadInfo(ex, path.substring("/v1/sync/download/info/".length()));
        } else if (method.equals("GET") && path.startsWith("/v1/sync/download/files/")) {
            downloadFile(ex, path.substring("/v1/sync/download/files/".length()));
        } else if (method.equals("GET") && (path.equals("/v1/sync/download") || path.startsWith("/v1/sync/download/"))) {
            syncStart(ex, path.substring("/v1/sync/download".length()), query);
        } else if (method.equals("GET") && path.equals("/v1/sync/upload")) {
            uploadTarget(ex);
        } else if (method.equals("PUT") && path.startsWith("/v1/sync/upload/files/")) {
            uploadPut(ex, path.substring("/v1/sync/upload/files/".length()), body);
        } else if (method.equals("GET") && path.startsWith("/v1/sync/upload/done/")) {
            uploadDone(ex, path.substring("/v1/sync/upload/done/".length()));
        } else if (method.equals("GET") && path.startsWith("/v1/sync/upload/info/")) {
            uploadInfo(ex, path.substring("/v1/sync/upload/info/".length()));
        } else if (method.equals("GET") && path.startsWith("/v1/push/register/")) {
            pushRegister(ex, URLDecoder.decode(path.substring("/v1/push/register/".length()), "UTF-8"));
        } else if (method.equals("POST") && path.equals("/v1/purchase/android/verify")) {
            // No purchase is ever verified by this stand-in.
            throw new Reply(400, "PurchaseNotVerified");
        } else if (method.equals("POST") && path.equals("/v1/trackers/add")) {
            trackerAdd(ex, form(body));
        } else if (method.equals("POST") && path.startsWith("/v1/trackers/edit/")) {
            trackerEdit(ex, path.substring("/v1/trackers/edit/".length()), form(body));
        } else if (method.equals("POST") && path.equals("/v1/trackers/record-route")) {
            recordRoute(ex, form(body));
        } else if (method.equals("GET") && path.startsWith("/v1/trackers/stop-recording-route/")) {
            stopRoute(ex, path.substring("/v1/trackers/stop-recording-route/".length()));
        } else if (method.equals("PUT") && path.startsWith("/v1/prd-files/")) {
            prdPut(ex, path.substring("/v1/prd-files/".length()), body);
        } else if (method.equals("GET") && path.startsWith("/v1/prd/done/")) {
            prdDone(ex, ex.getRequestURI().getRawPath().substring("/v1/prd/done/".length()));
        } else if (method.equals("GET") && path.startsWith("/v1/prd/")) {
            prdTicket(ex, ex.getRequestURI().getRawPath().substring("/v1/prd/".length()));
        } else if (method.equals("GET") && path.equals("/v1/wmts")) {
            tile(ex, query);
        } else if (method.equals("GET") && path.equals("/v1/features/download/")) {
            featuresTarget(ex);
        } else if (method.equals("GET") && path.startsWith("/v1/features/files/")) {
            featuresFile(ex, path.substring("/v1/features/files/".length()));
        } else if (method.equals("GET") && path.equals("/v1/wfs")) {
            wfs(ex, query);
        } else {
            throw new Reply(404, "NotFound");
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        int colon = h.indexOf(':');
        return colon < 0 ? h : h.substring(0, colon);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    static Map<String, String> form(byte[] body) throws IOException {
        return query(new String(body, StandardCharsets.UTF_8).trim());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, Object o) throws IOException {
        String text = o instanceof JsonElement ? o.toString() : new Gson().toJson(o);
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The user of an "Authorization: <scheme> <access token>" header, or a 401. */
    synchronized String requireUser(HttpExchange ex, String scheme) throws Exception {
        String user = userOf(ex, scheme);
        if (user == null) {
            throw new Reply(401, "Unauthorized");
        }
        return user;
    }

    synchronized String userOf(HttpExchange ex, String scheme) throws SQLException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith(scheme + " ")) {
            return null;
        }
        return bookString("SELECT username FROM sessions WHERE access_token = ?", auth.substring(scheme.length() + 1).trim());
    }

    // ---- authentication ----

    private void login(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Toiminta ")) {
            throw new Reply(400, "InvalidLogin");
        }
        String[] parts;
        try {
            parts = new String(Base64.getDecoder().decode(auth.substring(9).trim()), StandardCharsets.ISO_8859_1).split(":", -1);
        } catch (IllegalArgumentException e) {
            throw new Reply(400, "InvalidLogin");
        }
        if (parts.length != 5) {
            throw new Reply(400, "InvalidLogin");
        }
        // user : client id : password : client key : api version
        String username = decode64(parts[0]);
        String password = decode64(parts[2]);
        JsonObject user = user(username);
        if (user == null || !password.equals(str(user, "password"))) {
            throw new Reply(400, "InvalidLogin");
        }
        JsonObject out = newSession(username);
        out.addProperty("oid", str(user, "organization_id"));
        out.addProperty("organisaatio_nimi", str(user, "organization_name"));
        out.addProperty("kid", username);
        json(ex, out);
    }

    static String decode64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    synchronized JsonObject newSession(String username) throws SQLException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        String pid = UUID.randomUUID().toString();
        bookUpdate("INSERT INTO sessions (access_token, refresh_token, pid, username) VALUES (?, ?, ?, ?)", access, refresh, pid, username);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("refresh_token", refresh);
        out.addProperty("pid", pid);
        return out;
    }

    JsonObject userInfo(String username) {
        JsonObject user = user(username);
        JsonObject out = new JsonObject();
        out.addProperty("id", username);
        out.addProperty("email", str(user, "email"));
        out.addProperty("orgUserId", str(user, "org_user_id"));
        out.addProperty("sertinumero", str(user, "certification_number"));
        out.addProperty("registrationNumber", str(user, "registration_number"));
        out.addProperty("yTunnus", str(user, "y_tunnus"));
        out.addProperty("vehicleIdNumber", str(user, "vehicle_id_number"));
        if (user.has("resource_id")) {
            out.addProperty("resourceId", user.get("resource_id").getAsInt());
        }
        if (user.has("machine_type")) {
            out.addProperty("resourceMachineType", user.get("machine_type").getAsInt());
        }
        return out;
    }

    private synchronized void refresh(HttpExchange ex, Map<String, String> form) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Refresh ") ? auth.substring(8).trim() : "";
        String username = bookString("SELECT username FROM sessions WHERE refresh_token = ? AND pid = ?", token, form.get("pid"));
        if (username == null) {
            throw new Reply(400, "InvalidGrant");
        }
        bookUpdate("DELETE FROM sessions WHERE refresh_token = ?", token);
        JsonObject out = newSession(username);
        long now = System.currentTimeMillis() / 1000;
        out.addProperty("issued_date", String.valueOf(now));
        out.addProperty("expires_date", String.valueOf(now + 86400));
        out.addProperty("expires_in", 86400);
        out.addProperty("token_type", "Bearer");
        json(ex, out);
    }

    // ---- sync download ----

    private void syncStart(HttpExchange ex, String rest, Map<String, String> query) throws Exception {
        String username = userOf(ex, "Bearer");
        if (username == null && ex.getRequestHeaders().getFirst("Authorization") != null) {
            throw new Reply(401, "Unauthorized");
        }
        if (seed.has("min_app_version") && query.containsKey("c_ver")
                && Integer.parseInt(query.get("c_ver")) < seed.get("min_app_version").getAsInt()) {
            throw new Reply(400, "TooOldApplicationVersion");
        }
        ex.getResponseHeaders().set("x-ks-current-time", String.valueOf(System.currentTimeMillis() / 1000));
        String code = query.get("t");
        if (code != null && !code.isEmpty()) {
            ex.getResponseHeaders().set("x-ks-subscription-token-status", refusal(code));
        }
        // A token-based full sync with nothing new is answered as a settings download, which the app
        // takes (with its sync DB there) as the initial sync done.
        if (rest.equals("/settings") || username != null && rest.startsWith("/since/")
                && !hasChangesSince(Long.parseLong(rest.substring("/since/".length())))) {
            SyncData data = new SyncData();
            data.kscoresettings = settings(username);
            ex.getResponseHeaders().set("x-ks-sync-type", "settings");
            send(ex, 200, "application/octet-stream", MessageNano.toByteArray(data));
            return;
        }
        if (username == null) {
            throw new Reply(401, "Unauthorized");
        }
        String id = UUID.randomUUID().toString();
        synchronized (this) {
            if (rest.isEmpty()) {
                bookUpdate("INSERT INTO downloads (id, username, type, since) VALUES (?, ?, 'db', NULL)", id, username);
            } else if (rest.startsWith("/since/")) {
                // there are changes since then: nothing new was answered above
                long since = Long.parseLong(rest.substring("/since/".length()));
                bookUpdate("INSERT INTO downloads (id, username, type, since) VALUES (?, ?, 'journal', ?)", id, username, since);
            } else {
                throw new Reply(404, "NotFound");
            }
        }
        ex.getResponseHeaders().set("x-ks-sync-type", "journal");
        ex.getResponseHeaders().set("x-ks-sync-download-id", id);
        send(ex, 200, "application/octet-stream", new byte[0]);
    }

    /** Activation codes are never accepted: the seed may name the refusal, else not_found. */
    String refusal(String code) {
        JsonObject codes = seed.has("activation_codes") ? seed.getAsJsonObject("activation_codes") : new JsonObject();
        String status = str(codes, code);
        return status != null && REFUSALS.contains(status) ? status : "not_found";
    }

    synchronized boolean hasChangesSince(long since) throws SQLException {
        for (String table : store.syncFields.keySet()) {
            if (bookString("SELECT 1 FROM deletions WHERE tbl = ? AND timestamp > ?", table, since) != null) {
                return true;
            }
            try (PreparedStatement ps = store.db.prepareStatement(
                    "SELECT 1 FROM " + table + " WHERE CAST(timestamp AS INTEGER) > ? LIMIT 1")) {
                ps.setLong(1, since);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private synchronized void downloadInfo(HttpExchange ex, String id) throws Exception {
        String username = requireUser(ex, "Bearer");
        String type = bookString("SELECT type FROM downloads WHERE id = ? AND username = ?", id, username);
        if (type == null) {
            throw new Reply(404, "NotFound");
        }
        JsonObject out = new JsonObject();
        out.addProperty("sync_download_id", id);
        out.addProperty("sync_download_type", type);
        out.addProperty("sync_download_url", "https://" + API_HOST + "/v1/sync/download/files/" + id);
        json(ex, out);
    }

    private void downloadFile(HttpExchange ex, String id) throws Exception {
        byte[] body;
        long last;
        synchronized (this) {
            String type = bookString("SELECT type FROM downloads WHERE id = ?", id);
            if (type == null) {
                throw new Reply(404, "NotFound");
            }
            String username = bookString("SELECT username FROM downloads WHERE id = ?", id);
            last = lastTimestamp();
            if (type.equals("db")) {
                body = store.snapshot();
            } else {
                long since = Long.parseLong(bookString("SELECT since FROM downloads WHERE id = ?", id));
                body = MessageNano.toByteArray(journal(username, since, last));
            }
        }
        ex.getResponseHeaders().set("x-amz-meta-last-timestamp", String.valueOf(last));
        send(ex, 200, "application/octet-stream", body);
    }

    static final String[] LOHKO_PVT_TABLES = {"storage_amounts", "lohko_resources", "storages"};
    static final String[] LOHKO_WORKSITE_TABLES = {"stands", "lohko_stands"};
    /** The app empties these tables when a payload carries rows for them, so they go whole. */
    static final Set<String> WHOLE_TABLES = Set.of("consignment_contracts", "consignment_contract_products",
            "delivery_destinations", "contacts");

    /**
     * The rows changed after since (up to upto) as SyncData, with the user's settings. A changed
     * lohko makes the app drop that lohko's rows of other tables, so those are sent with it.
     */
    synchronized SyncData journal(String username, long since, long upto) throws Exception {
        SyncData data = new SyncData();
        data.kscoresettings = settings(username);
        String changed = "CAST(timestamp AS INTEGER) > ? AND CAST(timestamp AS INTEGER) <= ?";
        List<String> lohkos = new ArrayList<>();
        try (PreparedStatement ps = store.db.prepareStatement("SELECT id FROM lohkos WHERE " + changed)) {
            ps.setLong(1, since);
            ps.setLong(2, upto);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lohkos.add(rs.getString(1));
                }
            }
        }
        List<String> worksites = new ArrayList<>();
        for (String pvt : lohkos) {
            worksites.add(pvt.contains("/") ? pvt.substring(0, pvt.indexOf('/')) : pvt);
        }
        for (Map.Entry<String, Field> e : store.syncFields.entrySet()) {
            String table = e.getKey();
            List<Object> args = new ArrayList<>(List.of(since, upto));
            String where = "(" + changed + ")";
            List<String> keys = List.of(LOHKO_PVT_TABLES).contains(table) ? lohkos
                    : List.of(LOHKO_WORKSITE_TABLES).contains(table) ? worksites : List.of();
            if (!keys.isEmpty()) {
                where += " OR " + (table.equals("stands") || table.equals("lohko_stands") ? "Hankenum" : "PVT")
                        + " IN (" + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")";
                args.addAll(keys);
            }
            List<Object> rows = new ArrayList<>(List.of(store.readMessages(table, where, args)));
            if (WHOLE_TABLES.contains(table) && !rows.isEmpty()) {
                rows = new ArrayList<>(List.of(store.readMessages(table, "1", List.of())));
            }
            try (PreparedStatement ps = book.prepareStatement(
                    "SELECT id FROM deletions WHERE tbl = ? AND timestamp > ? AND timestamp <= ?")) {
                ps.setString(1, table);
                ps.setLong(2, since);
                ps.setLong(3, upto);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(store.deletedMessage(table, rs.getString(1)));
                    }
                }
            }
            Object array = java.lang.reflect.Array.newInstance(e.getValue().getType().getComponentType(), rows.size());
            for (int i = 0; i < rows.size(); i++) {
                java.lang.reflect.Array.set(array, i, rows.get(i));
            }
            e.getValue().set(data, array);
        }
        return data;
    }

    // ---- journal upload ----

    private synchronized void uploadTarget(HttpExchange ex) throws Exception {
        String username = requireUser(ex, "Bearer");
        String id = UUID.randomUUID().toString();
        bookUpdate("INSERT INTO uploads (id, username, received, result) VALUES (?, ?, 0, NULL)", id, username);
        JsonObject out = new JsonObject();
        out.addProperty("sync_upload_id", id);
        out.addProperty("sync_upload_url", "https://" + API_HOST + "/v1/sync/upload/files/" + id);
        json(ex, out);
    }

    private synchronized void uploadPut(HttpExchange ex, String id, byte[] body) throws Exception {
        if (bookString("SELECT id FROM uploads WHERE id = ?", id) == null) {
            throw new Reply(404, "NotFound");
        }
        File dir = new File(dataDir, "uploads");
        dir.mkdirs();
        Files.write(new File(dir, id + ".json").toPath(), body);
        bookUpdate("UPDATE uploads SET received = 1 WHERE id = ?", id);
        send(ex, 200, "text/plain", new byte[0]);
    }

    private synchronized void uploadDone(HttpExchange ex, String id) throws Exception {
        String username = requireUser(ex, "Bearer");
        if (!"1".equals(bookString("SELECT received FROM uploads WHERE id = ? AND username = ?", id, username))) {
            throw new Reply(404, "NotFound");
        }
        String result = "Success";
        try {
            applyJournal(new File(new File(dataDir, "uploads"), id + ".json"));
        } catch (Exception e) {
            e.printStackTrace();
            result = "Failed";
        }
        bookUpdate("UPDATE uploads SET result = ? WHERE id = ?", result, id);
        send(ex, 200, "text/plain", new byte[0]);
    }

    /** Applies an uploaded journal ({"table":[{column:value,...}],...}) to the store in one transaction. */
    synchronized void applyJournal(File file) throws Exception {
        JsonObject journal = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        long ts = nextTimestamp();
        store.db.setAutoCommit(false);
        try {
            for (Map.Entry<String, JsonElement> t : journal.entrySet()) {
                String table = t.getKey();
                if (!store.hasTable(table) || !store.columns(table).containsKey("id")) {
                    continue;
                }
                for (JsonElement e : t.getValue().getAsJsonArray()) {
                    JsonObject row = e.getAsJsonObject();
                    String id = str(row, "id");
                    if (id == null) {
                        continue;
                    }
                    if ("deleted".equals(str(row, "local_change"))) {
                        store.deleteRow(table, id);
                        bookUpdate("INSERT INTO deletions (tbl, id, timestamp) VALUES (?, ?, ?)", table, id, ts);
                    } else {
                        if (table.equals("storage_amounts") && store.rows(table, "id = ?", id).isEmpty()) {
                            // A new product row gets its worksite's next row number (the app waits for it).
                            try (PreparedStatement ps = store.db.prepareStatement(
                                    "SELECT COALESCE(MAX(CAST(Rivi AS INTEGER)), 0) + 1 FROM storage_amounts WHERE PVT = ?")) {
                                ps.setString(1, str(row, "PVT"));
                                try (ResultSet rs = ps.executeQuery()) {
                                    rs.next();
                                    row.addProperty("Rivi", rs.getString(1));
                                }
                            }
                        }
                        store.putRow(table, row, ts);
                    }
                }
            }
            store.db.commit();
        } catch (Exception e) {
            store.db.rollback();
            throw e;
        } finally {
            store.db.setAutoCommit(true);
        }
    }

    private synchronized void uploadInfo(HttpExchange ex, String id) throws Exception {
        String username = requireUser(ex, "Bearer");
        String result = bookString("SELECT result FROM uploads WHERE id = ? AND username = ?", id, username);
        if (bookString("SELECT id FROM uploads WHERE id = ? AND username = ?", id, username) == null) {
            throw new Reply(404, "NotFound");
        }
        if (result == null) {
            throw new Reply(404, "NotProcessed");
        }
        JsonObject out = new JsonObject();
        out.addProperty("sync_upload_id", id);
        out.addProperty("result", result);
        json(ex, out);
    }

    // ---- push registration ----

    private synchronized void pushRegister(HttpExchange ex, String token) throws Exception {
        String username = userOf(ex, "Token");
        if (username == null) {
            throw new Reply(401, "InvalidTicket");
        }
        bookUpdate("INSERT OR REPLACE INTO push_tokens (username, token) VALUES (?, ?)", username, token);
        send(ex, 200, "text/plain", new byte[0]);
    }

    // ---- trackers and routes ----

    private synchronized void trackerAdd(HttpExchange ex, Map<String, String> form) throws Exception {
        String username = requireUser(ex, "Token");
        String name = form.getOrDefault("name", "").trim();
        String device = form.getOrDefault("tracker_device_id", "").trim();
        if (name.isEmpty()) {
            throw new Reply(400, "NameRequired");
        }
        if (!store.rows("trackers", "device_id = ?", device).isEmpty()) {
            throw new Reply(400, "TrackerAlreadyExists");
        }
        if (!store.rows("trackers", "name = ?", name).isEmpty()) {
            throw new Reply(400, "DuplicateName");
        }
        long ts = nextTimestamp();
        JsonObject row = new JsonObject();
        row.addProperty("id", UUID.randomUUID().toString());
        row.addProperty("name", name);
        row.addProperty("user_id", str(user(username), "org_user_id"));
        row.addProperty("created_timestamp", String.valueOf(ts));
        row.addProperty("type", "tracker");
        row.addProperty("device_id", device);
        store.putRow("trackers", row, ts);
        json(ex, tracker(row.get("id").getAsString()));
    }

    JsonObject tracker(String id) throws SQLException {
        JsonObject row = store.rows("trackers", "id = ?", id).get(0);
        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "type", "name", "device_id", "created_timestamp", "timestamp"}) {
            if (row.has(k)) {
                out.addProperty(k, row.get(k).getAsString());
            }
        }
        return out;
    }

    private synchronized void trackerEdit(HttpExchange ex, String id, Map<String, String> form) throws Exception {
        requireUser(ex, "Token");
        String name = form.getOrDefault("name", "").trim();
        List<JsonObject> rows = store.rows("trackers", "id = ?", id);
        if (rows.isEmpty()) {
            throw new Reply(404, "TrackerNotFound");
        }
        if (name.isEmpty()) {
            throw new Reply(400, "NameRequired");
        }
        if (!store.rows("trackers", "name = ? AND id <> ?", name, id).isEmpty()) {
            throw new Reply(400, "DuplicateName");
        }
        JsonObject row = rows.get(0);
        row.addProperty("name", name);
        store.putRow("trackers", row, nextTimestamp());
        json(ex, tracker(id));
    }

    private synchronized void recordRoute(HttpExchange ex, Map<String, String> form) throws Exception {
        String username = requireUser(ex, "Token");
        String trackerId = form.getOrDefault("tracker_id", "");
        List<JsonObject> trackers = store.rows("trackers", "id = ?", trackerId);
        if (trackers.isEmpty()) {
            throw new Reply(404, "TrackerNotFound");
        }
        List<JsonObject> locations = store.rows("tracking_locations", "id = ? ORDER BY tracking_timestamp DESC LIMIT 1", trackerId);
        if (locations.isEmpty() || !locations.get(0).has("location")) {
            throw new Reply(400, "NoLocationAvailable");
        }
        JsonObject point = JsonParser.parseString(locations.get(0).get("location").getAsString()).getAsJsonObject();
        JsonArray coordinates = point.getAsJsonArray("coordinates");
        long ts = nextTimestamp();
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "MultiLineString");
        JsonArray line = new JsonArray();
        line.add(coordinates);
        line.add(coordinates);
        JsonArray lines = new JsonArray();
        lines.add(line);
        geometry.add("coordinates", lines);
        JsonObject route = new JsonObject();
        route.addProperty("id", UUID.randomUUID().toString());
        route.addProperty("name", form.getOrDefault("route_name", ""));
        route.addProperty("user_id", str(user(username), "org_user_id"));
        route.addProperty("created_timestamp", String.valueOf(ts));
        route.addProperty("modified_timestamp", String.valueOf(ts));
        route.addProperty("type", "route");
        route.addProperty("keywords", "");
        route.addProperty("geometry_point_properties", "[[]]");
        route.add("location", point);
        route.add("geometry", geometry);
        store.putRow("annotations", route, ts);
        JsonObject tracker = trackers.get(0);
        tracker.addProperty("recording_route_id", route.get("id").getAsString());
        store.putRow("trackers", tracker, ts);

        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "name", "user_id", "created_timestamp", "modified_timestamp", "type",
                "keywords", "geometry_point_properties"}) {
            out.addProperty(k, route.get(k).getAsString());
        }
        JsonObject location = new JsonObject();
        location.add("coordinates", coordinates);
        out.addProperty("location", location.toString());
        out.addProperty("geometry", geometry.toString());
        json(ex, out);
    }

    private synchronized void stopRoute(HttpExchange ex, String trackerId) throws Exception {
        requireUser(ex, "Token");
        List<JsonObject> trackers = store.rows("trackers", "id = ?", trackerId);
        if (trackers.isEmpty()) {
            throw new Reply(404, "TrackerNotFound");
        }
        JsonObject tracker = trackers.get(0);
        tracker.add("recording_route_id", com.google.gson.JsonNull.INSTANCE);
        store.putRow("trackers", tracker, nextTimestamp());
        send(ex, 200, "text/plain", new byte[0]);
    }

    // ---- harvester and scale files ----

    private synchronized void prdTicket(HttpExchange ex, String path) throws Exception {
        String username = userOf(ex, "Bearer");
        if (username == null) {
            throw new Reply(401, "InvalidTicket");
        }
        String ticket = UUID.randomUUID().toString();
        bookUpdate("INSERT INTO prd_tickets (ticket, path, username) VALUES (?, ?, ?)", ticket, path, username);
        JsonObject out = new JsonObject();
        out.addProperty("prd_upload_url", "https://" + API_HOST + "/v1/prd-files/" + ticket);
        json(ex, out);
    }

    private synchronized void prdPut(HttpExchange ex, String ticket, byte[] body) throws Exception {
        String path = bookString("SELECT path FROM prd_tickets WHERE ticket = ?", ticket);
        if (path == null) {
            throw new Reply(404, "InvalidTicket");
        }
        File dir = new File(dataDir, "prd");
        dir.mkdirs();
        File file = new File(dir, ticket);
        Files.write(file.toPath(), body);
        bookUpdate("INSERT OR REPLACE INTO prd_files (path, file, done) VALUES (?, ?, 0)", path, file.getName());
        bookUpdate("DELETE FROM prd_tickets WHERE ticket = ?", ticket);
        send(ex, 200, "text/plain", new byte[0]);
    }

    private synchronized void prdDone(HttpExchange ex, String path) throws Exception {
        if (userOf(ex, "Bearer") == null) {
            throw new Reply(401, "InvalidTicket");
        }
        if (bookUpdate("UPDATE prd_files SET done = 1 WHERE path = ?", path) == 0) {
            throw new Reply(404, "NotFound");
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    // ---- feature database ----

    private void featuresTarget(HttpExchange ex) throws Exception {
        if (userOf(ex, "Token") == null) {
            throw new Reply(401, "Unauthorized");
        }
        if (!seed.has("features")) {
            throw new Reply(404, "NotFound");
        }
        JsonObject out = new JsonObject();
        out.addProperty("download_url", "https://" + GEOVIEW_HOST + "/v1/features/files/" + featuresName() + ".zip");
        json(ex, out);
    }

    String featuresName() {
        return "features_" + seed.getAsJsonObject("features").get("version").getAsInt();
    }

    /**
     * A zip holding features_N.db: a SpatiaLite database of the seed's "features" (points in
     * EPSG:4326) and features_info with updated_date, made once into the data folder.
     */
    private synchronized void featuresFile(HttpExchange ex, String name) throws Exception {
        if (!seed.has("features") || !name.equals(featuresName() + ".zip")) {
            throw new Reply(404, "NotFound");
        }
        File dir = new File(dataDir, "features");
        File zip = new File(dir, name);
        if (!zip.exists()) {
            dir.mkdirs();
            JsonObject features = seed.getAsJsonObject("features");
            File dbFile = new File(dir, featuresName() + ".db");
            dbFile.delete();
            try (Connection c = SyncStore.open(dbFile); Statement s = c.createStatement()) {
                s.execute("SELECT InitSpatialMetaData(1, 'NONE')");
                s.execute("SELECT InsertEpsgSrid(4326)");
                s.execute("CREATE TABLE features (id TEXT PRIMARY KEY, provider TEXT, provider_type_code INTEGER, "
                        + "type TEXT, name TEXT, type_name TEXT, additional_info TEXT)");
                s.execute("SELECT AddGeometryColumn('features', 'location', 4326, 'POINT', 'XY')");
                s.execute("CREATE TABLE features_info (property_name TEXT PRIMARY KEY, property_value TEXT)");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO features_info VALUES ('updated_date', ?)")) {
                    ps.setString(1, str(features, "updated_date"));
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO features VALUES (?, ?, ?, ?, ?, ?, ?, "
                        + "SetSRID(GeomFromGeoJSON(?), 4326))")) {
                    for (JsonElement e : features.getAsJsonArray("rows")) {
                        JsonObject f = e.getAsJsonObject();
                        ps.setString(1, str(f, "id"));
                        ps.setString(2, str(f, "provider"));
                        ps.setObject(3, f.has("provider_type_code") ? f.get("provider_type_code").getAsInt() : null);
                        ps.setString(4, str(f, "type"));
                        ps.setString(5, str(f, "name"));
                        ps.setString(6, str(f, "type_name"));
                        ps.setString(7, str(f, "additional_info"));
                        ps.setString(8, f.get("location").toString());
                        ps.executeUpdate();
                    }
                }
            }
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
                out.putNextEntry(new java.util.zip.ZipEntry(dbFile.getName()));
                out.write(Files.readAllBytes(dbFile.toPath()));
                out.closeEntry();
            }
            dbFile.delete();
        }
        send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
    }

    // ---- map tiles ----

    /**
     * A plain 512 px tile in the base layer's background colour with a thin edge. The Token must be
     * the free_use_token setting, and every named layer must allow free use: no subscription is
     * ever granted here. Refusals are 400 with x-ks-map-id naming the base layer.
     */
    private void tile(HttpExchange ex, Map<String, String> q) throws Exception {
        String[] ids = q.getOrDefault("Layer", "").split(",");
        ex.getResponseHeaders().set("x-ks-map-id", ids[0]);
        Map<String, JsonObject> layers = mapLayers();
        String freeToken = null;
        for (KarttaselainCoreSetting s : settings(null)) {
            if ("free_use_token".equals(s.key)) {
                freeToken = s.stringValue;
            }
        }
        String token = q.get("Token");
        if (token == null || !token.equals(freeToken)) {
            throw new Reply(400, "QuotaNotFound");
        }
        for (String id : ids) {
            if (!layers.containsKey(id)) {
                throw new Reply(404, "NotFound");
            }
            if (!layers.get(id).get("free_use_allowed").getAsBoolean()) {
                throw new Reply(400, "SubscriptionRequired");
            }
        }
        int z = Integer.parseInt(q.get("TileMatrix"));
        long x = Long.parseLong(q.get("TileCol"));
        long y = Long.parseLong(q.get("TileRow"));
        if (z < 0 || x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) {
            throw new Reply(404, "NotFound");
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(512, 512, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        java.awt.Color fill = color(str(layers.get(ids[0]), "background_color"));
        g.setColor(fill);
        g.fillRect(0, 0, 512, 512);
        g.setColor(fill.darker());
        g.drawRect(0, 0, 511, 511);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** Layers of the map_layer_list setting by id. */
    Map<String, JsonObject> mapLayers() {
        Map<String, JsonObject> layers = new LinkedHashMap<>();
        for (KarttaselainCoreSetting s : settings(null)) {
            if ("map_layer_list".equals(s.key) && s.stringValue != null) {
                for (JsonElement c : JsonParser.parseString(s.stringValue).getAsJsonObject().getAsJsonArray("categories")) {
                    if (c.getAsJsonObject().has("maps")) {
                        for (JsonElement m : c.getAsJsonObject().getAsJsonArray("maps")) {
                            layers.put(str(m.getAsJsonObject(), "id"), m.getAsJsonObject());
                        }
                    }
                }
            }
        }
        return layers;
    }

    /** #RRGGBB or #AARRGGBB; the alpha is dropped (tiles are opaque). */
    static java.awt.Color color(String s) {
        try {
            long v = Long.parseLong(s.substring(1), 16);
            return new java.awt.Color((int) (v & 0xffffff));
        } catch (RuntimeException e) {
            return java.awt.Color.WHITE;
        }
    }

    // ---- WFS ----

    /**
     * GeoJSON features (EPSG:3067) of the layer named by the query's "layer" whose bounding box
     * meets bbox=Emin,Nmax,Emax,Nmin. The features come from the seed's "wfs" object.
     */
    private void wfs(HttpExchange ex, Map<String, String> query) throws Exception {
        if (userOf(ex, "Token") == null) {
            throw new Reply(401, "Unauthorized");
        }
        String layer = query.get("layer");
        String[] b = query.getOrDefault("bbox", "").split(",");
        if (layer == null || b.length != 4) {
            throw new Reply(400, "InvalidRequest");
        }
        double e1 = Double.parseDouble(b[0]);
        double n1 = Double.parseDouble(b[1]);
        double e2 = Double.parseDouble(b[2]);
        double n2 = Double.parseDouble(b[3]);
        JsonArray features = new JsonArray();
        JsonObject layers = seed.has("wfs") ? seed.getAsJsonObject("wfs") : new JsonObject();
        if (layers.has(layer)) {
            for (JsonElement f : layers.getAsJsonObject(layer).getAsJsonArray("features")) {
                double[] box = bounds(f.getAsJsonObject().get("geometry").getAsJsonObject().get("coordinates"),
                        new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE});
                if (box[0] <= Math.max(e1, e2) && box[2] >= Math.min(e1, e2)
                        && box[1] <= Math.max(n1, n2) && box[3] >= Math.min(n1, n2)) {
                    features.add(f);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "FeatureCollection");
        out.add("features", features);
        json(ex, out);
    }

    static double[] bounds(JsonElement coordinates, double[] box) {
        JsonArray a = coordinates.getAsJsonArray();
        if (a.size() >= 2 && a.get(0).isJsonPrimitive()) {
            box[0] = Math.min(box[0], a.get(0).getAsDouble());
            box[1] = Math.min(box[1], a.get(1).getAsDouble());
            box[2] = Math.max(box[2], a.get(0).getAsDouble());
            box[3] = Math.max(box[3], a.get(1).getAsDouble());
        } else {
            for (JsonElement e : a) {
                bounds(e, box);
            }
        }
        return box;
    }

    // ---- map feedback ----

    private synchronized void feedback(HttpExchange ex, Map<String, String> q) throws Exception {
        bookUpdate("INSERT INTO feedback VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", System.currentTimeMillis(), q.get("token"),
                q.get("target"), q.get("reason"), q.get("description"), q.get("latitude"), q.get("longitude"),
                q.get("phonenumber"), q.get("email"), q.get("name"));
        send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }
}
