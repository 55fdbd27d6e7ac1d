/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;

public class GenericTableIndex implements DBSObject {
    private final GenericTableBase table;
    private final String name;

    /**
     * Only the table and name are kept; the real index also keeps uniqueness, qualifier,
     * cardinality, index type and whether it is persisted.
     */
    public GenericTableIndex(GenericTableBase table, boolean nonUnique, String qualifier, long cardinality, String name,
                             DBSIndexType indexType, boolean persisted) {
        this.table = table;
        this.name = name;
    }

    public GenericTableBase getTable() {
        return table;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GenericTableBase getParentObject() {
        return table;
    }

    @Override
    public GenericDataSource getDataSource() {
        return table.getDataSource();
    }
}
