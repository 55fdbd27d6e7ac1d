/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCExecutionContext {
    DBCSession openSession(DBRProgressMonitor monitor, String task);
}
