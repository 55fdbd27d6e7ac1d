/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.impl.jdbc.cache.JDBCBasicDataTypeCache;

/**
 * The stub's type rows lack PRECISION, scale and UNSIGNED_ATTRIBUTE, so they read as 0 and false.
 */
public class GenericDataTypeCache extends JDBCBasicDataTypeCache<GenericStructContainer, GenericDataType> {
    public GenericDataTypeCache(GenericStructContainer owner) {
        super(owner);
    }

    @Override
    protected GenericDataType makeDataType(JDBCResultSet dbResult, String typeName, int valueType) {
        return new GenericDataType(
            owner,
            valueType,
            typeName,
            JDBCUtils.safeGetString(dbResult, "LOCAL_TYPE_NAME"),
            JDBCUtils.safeGetBoolean(dbResult, "UNSIGNED_ATTRIBUTE"),
            JDBCUtils.safeGetInt(dbResult, "SEARCHABLE") != 0,
            JDBCUtils.safeGetInt(dbResult, "PRECISION"),
            JDBCUtils.safeGetInt(dbResult, "MINIMUM_SCALE"),
            JDBCUtils.safeGetInt(dbResult, "MAXIMUM_SCALE"));
    }
}
