/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.DBPDataKind;

/**
 * Element of an array value, named by its 1-based position.
 */
public class DBDAttributeBindingElement extends DBDAttributeBinding {
    public DBDAttributeBindingElement(DBDAttributeBinding parent, int position, String typeName, DBPDataKind dataKind) {
        super(parent, String.valueOf(position), typeName, dataKind);
    }
}
