/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCSession extends AutoCloseable {
    DBPDataSource getDataSource();

    DBCExecutionContext getExecutionContext();

    DBRProgressMonitor getProgressMonitor();

    DBCStatement prepareStatement(DBCStatementType type, String sql, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) throws DBCException;

    @Override
    void close();
}
