/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): the SQLite constants the app passes in.
 * The values are SQLite's own (sqlite3.h): the open flags for Database.open and the
 * fundamental type codes that Stmt.column_type answers.
 */
package jsqlite;

public class Constants {
    public static final int SQLITE_OPEN_READONLY = 0x00000001;
    public static final int SQLITE_OPEN_READWRITE = 0x00000002;
    public static final int SQLITE_OPEN_CREATE = 0x00000004;

    public static final int SQLITE_INTEGER = 1;
    public static final int SQLITE_FLOAT = 2;
    public static final int SQLITE3_TEXT = 3;
    public static final int SQLITE_BLOB = 4;
    public static final int SQLITE_NULL = 5;
}
