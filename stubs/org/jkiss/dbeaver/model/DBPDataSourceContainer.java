/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSourceContainer extends DBSObject {
    DBPDriver getDriver();

    DBPConnectionConfiguration getConnectionConfiguration();
}
