/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): the row callback of Database.exec.
 * columns and types come once, before the first row; newrow gets each row's values as text
 * (null for SQL NULL) and returns true to abort the query.
 */
package jsqlite;

public interface Callback {
    void columns(String[] coldata);

    void types(String[] types);

    boolean newrow(String[] rowdata);
}
