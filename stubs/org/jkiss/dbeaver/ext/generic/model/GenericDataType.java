/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;

public class GenericDataType extends JDBCDataType {
    private final GenericStructContainer owner;
    private final int valueType;
    private final String name;
    private final String remarks;

    /**
     * Only the owner, type code, name and remarks are kept; the unsigned, searchable, precision
     * and scale arguments are dropped, while the real type exposes them.
     */
    public GenericDataType(GenericStructContainer owner, int valueType, String name, String remarks, boolean unsigned,
                           boolean searchable, int precision, int minScale, int maxScale) {
        this.owner = owner;
        this.valueType = valueType;
        this.name = name;
        this.remarks = remarks;
    }

    @Override
    public String getTypeName() {
        return name;
    }

    @Override
    public DBPDataKind getDataKind() {
        return getDataSource().resolveDataKind(name, valueType);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return remarks;
    }

    @Override
    public GenericStructContainer getParentObject() {
        return owner;
    }

    @Override
    public GenericDataSource getDataSource() {
        return owner.getDataSource();
    }
}
