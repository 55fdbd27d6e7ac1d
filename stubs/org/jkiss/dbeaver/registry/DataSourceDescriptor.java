/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.registry;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A saved connection: its name, driver and settings.
 */
public record DataSourceDescriptor(String getName, DBPDriver getDriver, DBPConnectionConfiguration getConnectionConfiguration)
    implements DBPDataSourceContainer {

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return null;
    }
}
