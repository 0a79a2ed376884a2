/*
 * Collects SQL text and a matching list of typed bind values, then prepares a jsqlite statement
 * and binds the values in the order they were added. append adds plain text and rejects "= ?"
 * fragments, so equality parameters have to go through appendBind. build turns the text and values
 * into a Stmt, and execute runs it once and reads the number of changed rows from SQLite's
 * changes(). FeatureDatabase also uses closeQuietly to release its own statements.
 */
package com.melletor.karttaselaincore.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class SqlStatementBuilder {
    private static final String TAG = "b";

    private Database database;
    private StringBuilder sql = new StringBuilder();
    /**
     * The n-th entry is bound to the n-th ? in the text, so appendBind calls must follow the order
     * of the placeholders.
     */
    private List<BindValue> bindValues = new ArrayList<BindValue>();

    public SqlStatementBuilder(Database database) {
        this.database = database;
    }

    public SqlStatementBuilder append(String stmt) {
        sql.append(stmt);

        // The text is appended before the check. All whitespace is removed first, so "id = ?" and
        // "id=?" both throw, while other forms such as "< ?" or "IN (?)" are not checked.
        if (stmt != null && stmt.replaceAll("\\s", "").contains("=?")) {
            throw new AssertionError("Adding statement with = ? but no parameter");
        }
        return this;
    }

    public SqlStatementBuilder appendBind(String stmt, String value) {
        sql.append(stmt);
        bindValues.add(new BindValue(value));
        return this;
    }

    public SqlStatementBuilder appendBind(String stmt, Integer value) {
        sql.append(stmt);
        bindValues.add(new BindValue(value));
        return this;
    }

    public SqlStatementBuilder appendBind(String stmt, Boolean value) {
        if (value == null) {
            return appendBind(stmt, (Integer) null);
        } else {
            // true binds 1 and false binds 0. null goes to the Integer overload and so binds SQL
            // NULL.
            return appendBind(stmt, value != false ? 1 : 0);
        }
    }

    public SqlStatementBuilder appendBind(String stmt, Long value) {
        sql.append(stmt);
        bindValues.add(new BindValue(value));
        return this;
    }

    public SqlStatementBuilder appendBind(String stmt, Double value) {
        sql.append(stmt);
        bindValues.add(new BindValue(value));
        return this;
    }

    public SqlStatementBuilder appendBind(String stmt, byte [] value) {
        sql.append(stmt);
        bindValues.add(new BindValue(value));
        return this;
    }



    /**
     * If preparing or binding throws, any prepared statement is closed and null is returned. A
     * non-null result belongs to the caller, who must close it.
     */
    public Stmt build() {
        Stmt stmt = null;
        try {
            stmt = database.prepare(sql.toString());
            int index = 1; // databases are 1-indexed
            for (BindValue value : bindValues) {
                switch (value.type) {
                case STRING:
                    stmt.bind(index, value.stringValue);
                    break;
                case INT:
                    if (value.intValue != null) {
                        stmt.bind(index, value.intValue);
                    } else {
                        // A null boxed value binds SQL NULL through the single-argument bind.
                        stmt.bind(index);
                    }
                    break;
                case DOUBLE:
                    if (value.doubleValue != null) {
                        stmt.bind(index, value.doubleValue);
                    } else {
                        stmt.bind(index);
                    }
                    break;
                case LONG:
                    if (value.longValue != null) {
                        stmt.bind(index, value.longValue);
                    } else {
                        stmt.bind(index);
                    }
                    break;
                case BYTE:
                    if (value.blobValue != null) {
                        stmt.bind(index, value.blobValue);
                    } else {
                        stmt.bind(index);
                    }
                    break;

                }
                ++index;
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Prepare failed: " + sql.toString());
            e.printStackTrace();
            closeQuietly(stmt);
            return null;
        }
        return stmt;
    }

    /**
     * Returns the number of rows changed. It returns 0 when build gives null or when execution
     * throws.
     */
    public int execute() {
        int changed = 0;
        Stmt stmt = build();
        if (stmt != null) {
            Stmt changesStmt = null;
            try {
                stmt.step();
                // changes() reports the row count of the most recent statement on this connection,
                // so it is queried right after step and before any other statement runs.
                changesStmt = database.prepare("SELECT changes()");
                if (changesStmt.step()) {
                    changed += changesStmt.column_int(0);
                }
                // On success the statement is closed here. On failure the catch closes it instead,
                // and changesStmt is closed in finally either way.
                stmt.close();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Execution failed : " + sql.toString() +
                        " with bindings " + bindValues.toString());
                e.printStackTrace();
                closeQuietly(stmt);
                return 0;
            } finally {
                closeQuietly(changesStmt);
            }
        }
        return changed;
    }

    /**
     * Does nothing for null and prints a close failure instead of rethrowing it, so it can be
     * called from finally blocks.
     */
    public static void closeQuietly(Stmt stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    private enum BindType {
        BYTE,
        STRING,
        INT,
        LONG,
        DOUBLE,
    };
    /**
     * Holds one value and its BindType. Only the field that matches type is set, and build and
     * toString switch on type to pick it.
     */
    protected class BindValue {
        BindType type;
        String stringValue;
        Integer intValue;
        Double doubleValue;
        Long longValue;
        byte[] blobValue;


        public BindValue(String value) {
            stringValue = value;
            type = BindType.STRING;
        }

        public BindValue(Integer value) {
            intValue = value;
            type = BindType.INT;
        }

        public BindValue(Double value) {
            doubleValue = value;
            type = BindType.DOUBLE;
        }

        public BindValue(Long value) {
            longValue = value;
            type = BindType.LONG;
        }

        public BindValue(byte[] value) {
            blobValue = value;
            type = BindType.BYTE;
        }

        @Override
        public String toString() {
            switch (type) {
            case STRING:
                return stringValue;
            case INT:
                return String.valueOf(intValue);
            case DOUBLE:
                return String.valueOf(doubleValue);
            case LONG:
                return String.valueOf(longValue);
            case BYTE:
                // For blobs this prints the array reference, not its bytes.
                return String.valueOf(blobValue);
            }
            return "unknown";
        }
    }
}
