/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): a database connection. It hands on to
 * sqlite-jdbc (org.xerial) and loads the SpatiaLite extension (mod_spatialite) into every
 * connection, so the spatial SQL functions (GeomFromWKB, AsBinary, ST_X, Transform...) run.
 * Only the members the app calls: open, exec with a Callback, prepare, close.
 */
package jsqlite;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

import java.sql.Connection;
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
