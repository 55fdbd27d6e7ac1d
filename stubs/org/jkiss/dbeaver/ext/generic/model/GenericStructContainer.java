/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface GenericStructContainer extends DBSObject {
    @Override
    GenericDataSource getDataSource();

    GenericCatalog getCatalog();

    GenericSchema getSchema();
}
