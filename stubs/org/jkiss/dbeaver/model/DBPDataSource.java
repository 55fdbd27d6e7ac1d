/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSource extends DBSObject {
    DBPDataSourceContainer getContainer();

    DBPDataSourceInfo getInfo();

    SQLDialect getSQLDialect();

    DBCExecutionContext getDefaultContext();

    Object getDataSourceFeature(String featureId);
}
