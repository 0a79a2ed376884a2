/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): a database connection. It hands on to
 * sqlite-jdbc (org.xerial) and loads the SpatiaLite extension (mod_spatialite) into every
 * connection, so the spatial SQL functions (GeomFromWKB, AsBinary, ST_X, Transform...) run;
 * Transform(geometry, srid) takes the SRIDs' proj4text, as SpatiaLite 4 did.
 * Only the members the app calls: open, exec with a Callback, prepare, close.
 */
package jsqlite;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
    private Connection connection;

    /**
     * Opens the database file with SQLite's open flags (Constants.SQLITE_OPEN_*): without
     * SQLITE_OPEN_CREATE a missing file is an error.
     */
    public void open(String filename, int mode) throws Exception {
        if (connection != null) {
            close();
        }
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        setFlag(config, SQLiteOpenMode.READONLY, (mode & Constants.SQLITE_OPEN_READONLY) != 0);
        setFlag(config, SQLiteOpenMode.READWRITE, (mode & Constants.SQLITE_OPEN_READWRITE) != 0);
        setFlag(config, SQLiteOpenMode.CREATE, (mode & Constants.SQLITE_OPEN_CREATE) != 0);
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
            Statement statement = connection.createStatement();
            try {
                statement.execute("SELECT load_extension('mod_spatialite')");
            } finally {
                statement.close();
            }
            transformWithProj4Text(connection);
        } catch (SQLException e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
            }
            throw new Exception("cannot open " + filename + ": " + e.getMessage(), e);
        }
    }

    /**
     * Transform(geometry, srid) as SpatiaLite 4 (with PROJ 4) ran it: both SRIDs' proj4text from
     * spatial_ref_sys, and NULL when either SRID has no row. SpatiaLite 5 asks PROJ for
     * auth_name:auth_srid instead, and PROJ knows no SRID a database registers under its own
     * authority (such as the app's 'NONE' 50019-50031, so their Transform failed). The function is
     * registered as UTF-8 (the 1 in the flags) so that it takes the place of SpatiaLite's own.
     */
    private static void transformWithProj4Text(final Connection connection) throws SQLException {
        Function.create(connection, "Transform", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                // always one row: a query that ends without one makes sqlite-jdbc commit, which
                // fails inside the statement that calls Transform
                PreparedStatement transform = connection.prepareStatement("SELECT CASE WHEN f IS NOT NULL AND t IS NOT NULL"
                        + " THEN ST_Transform(?1, ?2, NULL, f, t) END FROM (SELECT"
                        + " (SELECT proj4text FROM spatial_ref_sys WHERE srid = SRID(?1)) AS f,"
                        + " (SELECT proj4text FROM spatial_ref_sys WHERE srid = ?2) AS t)");
                try {
                    transform.setBytes(1, value_blob(0));
                    transform.setInt(2, value_int(1));
                    ResultSet rs = transform.executeQuery();
                    rs.next();
                    result(rs.getBytes(1));
                } finally {
                    transform.close();
                }
            }
        }, 2, Function.FLAG_DETERMINISTIC | 1);
    }

    private static void setFlag(SQLiteConfig config, SQLiteOpenMode flag, boolean on) {
        if (on) {
            config.setOpenMode(flag);
        } else {
            config.resetOpenMode(flag);
        }
    }

    /**
     * Runs the SQL and hands each result row to the callback as text. The column names and
     * declared types come before the first row. newrow returning true aborts the query, which
     * is reported as an error like SQLite's SQLITE_ABORT.
     */
    public void exec(String sql, Callback cb) throws Exception {
        try {
            Statement statement = connection().createStatement();
            try {
                if (!statement.execute(sql)) {
                    return;
                }
                ResultSet rs = statement.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                boolean first = true;
                while (rs.next()) {
                    if (first) {
                        String[] columns = new String[count];
                        String[] types = new String[count];
                        for (int i = 0; i < count; i++) {
                            columns[i] = meta.getColumnLabel(i + 1);
                            types[i] = meta.getColumnTypeName(i + 1);
                        }
                        cb.columns(columns);
                        cb.types(types);
                        first = false;
                    }
                    String[] row = new String[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    if (cb.newrow(row)) {
                        throw new Exception("query aborted");
                    }
                }
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Compiles one SQL statement. The statement is stepped and bound through the returned Stmt.
     */
    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(connection().prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage() + " in: " + sql, e);
        }
    }

    public void close() throws Exception {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        } finally {
            connection = null;
        }
    }

    private Connection connection() throws Exception {
        if (connection == null) {
            throw new Exception("database not open");
        }
        return connection;
    }
}
