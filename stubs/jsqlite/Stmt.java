/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): a prepared statement. It hands on to a
 * sqlite-jdbc PreparedStatement. Parameters are numbered from 1 and result columns from 0,
 * as in the binding. The first step runs the statement; each further step moves to the next
 * result row, and step answers false once no row is left (or for a statement without rows).
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Every column read, column_count and column_name included, goes through the result set that the
 * first step opens, so each one throws "no current row" before the first step, after step has
 * answered false, and for a statement that gives no rows; SQLite itself reports a prepared
 * statement's column count and names before any step.
 */
public class Stmt {
    private final PreparedStatement statement;
    private ResultSet rs;
    private boolean executed;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int pos) throws Exception {
        try {
            statement.setNull(pos, Types.NULL);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void bind(int pos, int value) throws Exception {
        try {
            statement.setInt(pos, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void bind(int pos, long value) throws Exception {
        try {
            statement.setLong(pos, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void bind(int pos, double value) throws Exception {
        try {
            statement.setDouble(pos, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** A null string binds SQL NULL. */
    public void bind(int pos, String value) throws Exception {
        try {
            statement.setString(pos, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** A null array binds SQL NULL. */
    public void bind(int pos, byte[] value) throws Exception {
        try {
            statement.setBytes(pos, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public boolean step() throws Exception {
        try {
            if (!executed) {
                executed = true;
                if (statement.execute()) {
                    rs = statement.getResultSet();
                }
            }
            if (rs == null) {
                return false;
            }
            if (rs.next()) {
                return true;
            }
            rs.close();
            rs = null;
            return false;
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public int column_count() throws Exception {
        try {
            return row().getMetaData().getColumnCount();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public String column_name(int col) throws Exception {
        try {
            return row().getMetaData().getColumnLabel(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** The SQLite type code (Constants.SQLITE_*) of the column's value in the current row. */
    public int column_type(int col) throws Exception {
        Object value = column(col);
        if (value == null) {
            return Constants.SQLITE_NULL;
        } else if (value instanceof Long) {
            return Constants.SQLITE_INTEGER;
        } else if (value instanceof Double) {
            return Constants.SQLITE_FLOAT;
        } else if (value instanceof byte[]) {
            return Constants.SQLITE_BLOB;
        }
        return Constants.SQLITE3_TEXT;
    }

    /**
     * The current row's value as Long, Double, String or byte[] by its SQLite type, or null for
     * SQL NULL.
     */
    public Object column(int col) throws Exception {
        try {
            Object value = row().getObject(col + 1);
            if (value instanceof Integer) {
                return Long.valueOf((Integer) value);
            }
            return value;
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public String column_string(int col) throws Exception {
        try {
            return row().getString(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public int column_int(int col) throws Exception {
        try {
            return row().getInt(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public long column_long(int col) throws Exception {
        try {
            return row().getLong(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public double column_double(int col) throws Exception {
        try {
            return row().getDouble(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public byte[] column_bytes(int col) throws Exception {
        try {
            return row().getBytes(col + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void close() throws Exception {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    private ResultSet row() throws Exception {
        if (rs == null) {
            throw new Exception("no current row");
        }
        return rs;
    }
}
