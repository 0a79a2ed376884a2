// Stand-in for the app's backend (not the app's code): the server's own SpatiaLite store of the
// sync tables, laid out as the app's SQL reads them; its copy is the "db" sync download.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf.SyncData;

import org.sqlite.SQLiteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncStore {

    /** Tables the app reads from the sync DB that SyncData does not carry (from SyncDatabase*, JournalWriter). */
    static final String[][] OTHER_TABLES = {
            {"db_info", "property_name TEXT PRIMARY KEY, property_value TEXT"},
            {"value_lists", "TunnisteABC TEXT, Tunniste TEXT, EsitJar REAL, Ryhma TEXT, Selite TEXT, RTunnisteABC TEXT, "
                    + "RSelite TEXT, RyhmaSelite TEXT, RyhmaSeliteSv TEXT"},
            {"multi_codes", "Koodi TEXT, MLaki TEXT, LSLaki TEXT, ArvEl TEXT, Lisa TEXT, Selite TEXT, SeliteSWE TEXT, "
                    + "LakiSeli TEXT, Rauh TEXT, Ryhma TEXT"},
            {"annotations", "id TEXT PRIMARY KEY, timestamp TEXT, local_change TEXT, sync_status TEXT, name TEXT, "
                    + "user_id TEXT, created_timestamp TEXT, modified_timestamp TEXT, type TEXT, keywords TEXT, "
                    + "location BLOB, geometry BLOB, geometry_point_properties TEXT"},
            {"trackers", "id TEXT PRIMARY KEY, timestamp TEXT, local_change TEXT, sync_status TEXT, name TEXT, "
                    + "user_id TEXT, created_timestamp TEXT, type TEXT, device_id TEXT, recording_route_id TEXT"},
            {"tracking_locations", "id TEXT, location BLOB, speed REAL, tracking_timestamp INTEGER"},
    };

    /** Columns the app names in snake case (worksite_geometries wholly, some of recorded_routes). */
    static final Set<String> SNAKE_COLUMNS = Set.of("recorded_routes.ogcFid", "recorded_routes.routeStartTime",
            "recorded_routes.routeEndTime", "recorded_routes.wkbGeometry");
    /** Columns whose name in the app's SQL differs from the message field's. */
    static final Map<String, String> RENAMED_COLUMNS = Map.of("transport_bundles.weigthInTons", "WeightInTons");

    final Connection db;
    final File file;
    /** Table name to the SyncData field carrying it. */
    final Map<String, Field> syncFields = new LinkedHashMap<>();

    SyncStore(File file) throws SQLException {
        this.file = file;
        boolean create = !file.exists();
        db = open(file);
        for (Field f : SyncData.class.getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())
                    && f.getType().isArray() && !f.getName().equals("kscoresettings")) {
                syncFields.put(snake(f.getName()), f);
            }
        }
        if (create) {
            createSchema();
        }
    }

    static Connection open(File file) throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        Connection c = config.createConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement s = c.createStatement()) {
            s.execute("SELECT load_extension('mod_spatialite')");
        }
        return c;
    }

    static String snake(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (Character.isUpperCase(ch)) {
                b.append('_').append(Character.toLowerCase(ch));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /** The store's column for a SyncData message field. */
    static String column(String table, String field) {
        if (RENAMED_COLUMNS.containsKey(table + "." + field)) {
            return RENAMED_COLUMNS.get(table + "." + field);
        }
        if (field.equals("id") || field.equals("timestamp") || table.equals("worksite_geometries")
                || SNAKE_COLUMNS.contains(table + "." + field)) {
            return snake(field);
        }
        return Character.toUpperCase(field.charAt(0)) + field.substring(1);
    }

    static List<Field> messageFields(Class<?> message) {
        List<Field> fields = new ArrayList<>();
        for (Field f : message.getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())
                    && !f.getName().equals("deleted") && !f.getName().equals("syncMethod")) {
                fields.add(f);
            }
        }
        return fields;
    }

    private void createSchema() throws SQLException {
        try (Statement s = db.createStatement()) {
            // Only the reference systems the app's SQL names: its data (3067), WGS84 (4326) and
            // World Mercator (3395, the search's M coordinates).
            s.execute("SELECT InitSpatialMetaData(1, 'NONE')");
            s.execute("SELECT InsertEpsgSrid(4326)");
            s.execute("SELECT InsertEpsgSrid(3067)");
            s.execute("SELECT InsertEpsgSrid(3395)");
            for (Map.Entry<String, Field> e : syncFields.entrySet()) {
                String table = e.getKey();
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
                Set<String> names = new LinkedHashSet<>();
                for (Field f : messageFields(e.getValue().getType().getComponentType())) {
                    String col = column(table, f.getName());
                    names.add(col.toLowerCase());
                    if (names.size() > 1) {
                        sql.append(", ");
                    }
                    sql.append(col).append(' ').append(sqlType(f.getType()));
                    if (col.equals("id")) {
                        sql.append(" PRIMARY KEY");
                    }
                }
                for (String tracked : new String[]{"timestamp", "local_change", "sync_status"}) {
                    if (!names.contains(tracked)) {
                        sql.append(", ").append(tracked).append(" TEXT");
                    }
                }
                s.execute(sql.append(")").toString());
            }
            for (String[] t : OTHER_TABLES) {
                s.execute("CREATE TABLE " + t[0] + " (" + t[1] + ")");
            }
        }
    }

    static String sqlType(Class<?> type) {
        if (type == Boolean.class || type == Integer.class) {
            return "INTEGER";
        } else if (type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    /** Column name (lower case) to declared type, in table order. */
    Map<String, String> columns(String table) throws SQLException {
        Map<String, String> cols = new LinkedHashMap<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                cols.put(rs.getString(2).toLowerCase(), rs.getString(3).toUpperCase());
            }
        }
        return cols;
    }

    /** Default SRID of a geometry column: the app keeps its forest data in EPSG:3067, its own drawings in 4326. */
    static int defaultSrid(String table) {
        return table.equals("annotations") || table.equals("tracking_locations") ? 4326 : 3067;
    }

    /**
     * Writes one row (JSON object of column to value; geometry as GeoJSON object or text) with the
     * given timestamp. Keys that are not columns of the table and the app's own change-tracking
     * columns are left out.
     */
    void putRow(String table, JsonObject row, Long timestamp) throws SQLException {
        Map<String, String> cols = columns(table);
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            String col = e.getKey().toLowerCase();
            if (!cols.containsKey(col) || col.equals("local_change") || col.equals("sync_status")
                    || (timestamp != null && col.equals("timestamp"))) {
                continue;
            }
            JsonElement v = e.getValue();
            String type = cols.get(col);
            names.add(e.getKey());
            if (v.isJsonNull()) {
                marks.add("?");
                values.add(null);
            } else if (type.equals("BLOB")) {
                String geoJson = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                marks.add("SetSRID(GeomFromGeoJSON(?), ?)");
                values.add(geoJson);
                values.add(srid(geoJson, defaultSrid(table)));
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                marks.add("?");
                values.add(v.getAsBoolean() ? 1 : 0);
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                marks.add("?");
                values.add(type.equals("TEXT") ? v.getAsString() : (Object) v.getAsDouble());
            } else {
                marks.add("?");
                values.add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
        if (timestamp != null && cols.containsKey("timestamp")) {
            names.add("timestamp");
            marks.add("?");
            values.add(String.valueOf(timestamp));
        }
        if (names.isEmpty()) {
            return;
        }
        String sql = "INSERT OR REPLACE INTO " + table + " (" + String.join(",", names) + ") VALUES ("
                + String.join(",", marks) + ")";
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** SRID named by a GeoJSON "crs" member ("EPSG:3067", "urn:ogc:def:crs:EPSG::3067"), else the default. */
    static int srid(String geoJson, int fallback) {
        try {
            JsonObject o = com.google.gson.JsonParser.parseString(geoJson).getAsJsonObject();
            String name = o.getAsJsonObject("crs").getAsJsonObject("properties").get("name").getAsString();
            return Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    boolean deleteRow(String table, String id) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM " + table + " WHERE id = ?")) {
            ps.setString(1, id);
            return ps.executeUpdate() > 0;
        }
    }

    boolean hasTable(String table) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Builds the messages of one SyncData table from the rows the WHERE clause picks. Returns an
     * array of the field's message type.
     */
    Object[] readMessages(String table, String where, List<Object> args) throws Exception {
        Class<?> type = syncFields.get(table).getType().getComponentType();
        List<Field> fields = messageFields(type);
        StringBuilder sql = new StringBuilder("SELECT *");
        for (Field f : fields) {
            if (f.getType() == byte[].class) {
                sql.append(", AsBinary(").append(column(table, f.getName())).append(") AS wkb_").append(f.getName());
            }
        }
        sql.append(" FROM ").append(table).append(" WHERE ").append(where);
        List<Object> out = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object m = type.getConstructor().newInstance();
                    for (Field f : fields) {
                        String col = f.getType() == byte[].class ? "wkb_" + f.getName() : column(table, f.getName());
                        Object v = rs.getObject(col);
                        if (v == null) {
                            continue;
                        }
                        if (f.getType() == String.class) {
                            f.set(m, rs.getString(col));
                        } else if (f.getType() == Boolean.class) {
                            f.set(m, rs.getInt(col) == 1);
                        } else if (f.getType() == Double.class) {
                            f.set(m, rs.getDouble(col));
                        } else if (f.getType() == Integer.class) {
                            f.set(m, rs.getInt(col));
                        } else if (f.getType() == byte[].class) {
                            f.set(m, rs.getBytes(col));
                        }
                    }
                    setIfPresent(m, "syncMethod", "replace");
                    out.add(m);
                }
            }
        }
        return out.toArray((Object[]) java.lang.reflect.Array.newInstance(type, 0));
    }

    static void setIfPresent(Object message, String field, Object value) {
        try {
            message.getClass().getField(field).set(message, value);
        } catch (ReflectiveOperationException e) {
            // the message has no such field
        }
    }

    /** A message that tells the app to delete a row. storage_amounts rows are matched by PVT there. */
    Object deletedMessage(String table, String id) throws ReflectiveOperationException {
        Class<?> type = syncFields.get(table).getType().getComponentType();
        Object m = type.getConstructor().newInstance();
        setIfPresent(m, "deleted", Boolean.TRUE);
        setIfPresent(m, "syncMethod", "replace");
        if (table.equals("storage_amounts")) {
            setIfPresent(m, "pVT", id);
        } else {
            setIfPresent(m, "id", id);
        }
        return m;
    }

    /** A consistent copy of the store file (the "db" sync download). */
    synchronized byte[] snapshot() throws Exception {
        File copy = File.createTempFile("sync-copy", ".sqlite", file.getParentFile());
        copy.delete();
        try (PreparedStatement ps = db.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, copy.getAbsolutePath());
            ps.execute();
        }
        try {
            return Files.readAllBytes(copy.toPath());
        } finally {
            copy.delete();
        }
    }

    /** Rows of a table as JSON objects (text values; geometry as GeoJSON), for the server's own use. */
    List<JsonObject> rows(String table, String where, Object... args) throws SQLException {
        Map<String, String> cols = columns(table);
        StringBuilder sql = new StringBuilder("SELECT ");
        int i = 0;
        for (Map.Entry<String, String> c : cols.entrySet()) {
            if (i++ > 0) {
                sql.append(", ");
            }
            sql.append(c.getValue().equals("BLOB") ? "AsGeoJSON(" + c.getKey() + ", 6) AS " + c.getKey() : c.getKey());
        }
        sql.append(" FROM ").append(table).append(" WHERE ").append(where);
        List<JsonObject> out = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
            for (int k = 0; k < args.length; k++) {
                ps.setObject(k + 1, args[k]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject o = new JsonObject();
                    for (String c : cols.keySet()) {
                        Object v = rs.getObject(c);
                        if (v instanceof Number) {
                            o.add(c, new JsonPrimitive((Number) v));
                        } else if (v != null) {
                            o.add(c, new JsonPrimitive(v.toString()));
                        }
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }
}
