/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.struct.DBSObject;

public class SQLUtils {
    /**
     * A string literal: single quotes, an inner quote doubled.
     */
    public static String quoteString(DBSObject object, String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
