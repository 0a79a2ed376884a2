/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): the exception that the database and
 * statement calls throw, carrying the message of the sqlite-jdbc error behind it. It is
 * unchecked: the callers catch it around most of their SQL, but also read rows and run queries
 * where no try or throws clause covers it (e.g. Stock.fromCursor, SyncDownloader2.isRowEdited).
 */
package jsqlite;

public class Exception extends RuntimeException {

    public Exception(String message) {
        super(message);
    }

    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
