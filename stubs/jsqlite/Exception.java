/*
 * Stand-in for SpatiaLite's Java binding (jsqlite): the checked exception that every database
 * and statement call of the binding throws. Callers catch it around their SQL; here it carries
 * the message of the sqlite-jdbc error behind it.
 */
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }

    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
