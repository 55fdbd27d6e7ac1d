/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.data.DBDDisplayFormat;

public class DBValueFormatting {
    public static String getDefaultValueDisplayString(Object value, DBDDisplayFormat format) {
        return value == null ? "[NULL]" : value.toString();
    }
}
