/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.struct;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSDocumentLocator {
    DBSEntityAttribute getDocumentAttribute(DBRProgressMonitor monitor);

    DBDDocument findDocument(DBCSession session, Map<String, Object> keyValues, Map<String, Object> options) throws DBException;

    boolean isDocumentValid(DBDDocument document);
}
