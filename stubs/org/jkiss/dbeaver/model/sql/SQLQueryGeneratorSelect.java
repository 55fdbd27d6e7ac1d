/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SQLQueryGeneratorSelect {
    void createSelectStatement(DBRProgressMonitor monitor, StringBuilder query);
}
