/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.jdbc.cache;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Data types made from the type rows that the driver reports.
 */
public abstract class JDBCBasicDataTypeCache<OWNER extends DBSObject, OBJECT extends JDBCDataType> {
    /**
     * Unlike the host's cache, this stub keeps nothing: each getAllObjects call opens a meta
     * session, reads the type rows again and builds a new list.
     */
    protected final OWNER owner;

    protected JDBCBasicDataTypeCache(OWNER owner) {
        this.owner = owner;
    }

    protected abstract OBJECT makeDataType(JDBCResultSet dbResult, String typeName, int valueType);

    public List<OBJECT> getAllObjects(DBRProgressMonitor monitor) throws DBCException {
        List<OBJECT> types = new ArrayList<>();
        try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(monitor, owner, "Load data types");
             JDBCResultSet dbResult = session.getTypeInfo()) {
            while (dbResult.nextRow()) {
                types.add(makeDataType(dbResult, JDBCUtils.safeGetString(dbResult, "TYPE_NAME"), JDBCUtils.safeGetInt(dbResult, "DATA_TYPE")));
            }
        }
        return types;
    }
}
