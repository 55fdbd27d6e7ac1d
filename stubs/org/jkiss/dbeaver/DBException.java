/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
