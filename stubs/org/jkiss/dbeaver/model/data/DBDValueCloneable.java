/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBDValueCloneable extends DBDValue {
    DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException;
}
