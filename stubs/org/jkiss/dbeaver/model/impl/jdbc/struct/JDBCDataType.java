/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.jdbc.struct;

import org.jkiss.dbeaver.model.struct.DBSDataType;

public abstract class JDBCDataType implements DBSDataType {
}
