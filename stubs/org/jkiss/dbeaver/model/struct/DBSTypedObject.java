/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

public interface DBSTypedObject {
    String getTypeName();

    DBPDataKind getDataKind();
}
