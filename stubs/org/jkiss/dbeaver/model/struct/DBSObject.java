/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;

public interface DBSObject {
    String getName();

    default String getDescription() {
        return null;
    }

    DBSObject getParentObject();

    DBPDataSource getDataSource();

    default boolean isPersisted() {
        return true;
    }
}
