/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {
    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return object.getDataSource().getDefaultContext().openSession(monitor, task);
    }

    /**
     * Quotes the name with the dialect's first quote pair, doubling any closing quote inside it.
     */
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name, boolean caseSensitive, boolean quoteAlways) {
        String[] quote = dataSource.getSQLDialect().getIdentifierQuoteStrings()[0];
        return quote[0] + name.replace(quote[1], quote[1] + quote[1]) + quote[1];
    }

    public static boolean isNullValue(Object value) {
        return value == null || (value instanceof DBDValue dbdValue && dbdValue.isNull());
    }
}
