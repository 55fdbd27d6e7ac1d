/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * One attribute of a result row or, with a parent, a value nested inside its parent's value.
 */
public class DBDAttributeBinding implements DBSAttributeBase {
    private final DBDAttributeBinding parent;
    private final String name;
    private final String typeName;
    private final DBPDataKind dataKind;

    public DBDAttributeBinding(DBDAttributeBinding parent, String name, String typeName, DBPDataKind dataKind) {
        this.parent = parent;
        this.name = name;
        this.typeName = typeName;
        this.dataKind = dataKind;
    }

    public DBDAttributeBinding getParentObject() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public DBPDataKind getDataKind() {
        return dataKind;
    }
}
