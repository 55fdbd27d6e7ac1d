/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBPScriptObject {
    String getObjectDefinitionText(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException;
}
