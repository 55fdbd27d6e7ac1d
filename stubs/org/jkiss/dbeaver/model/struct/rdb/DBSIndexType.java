/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.struct.rdb;

public record DBSIndexType(String id) {
    public static final DBSIndexType OTHER = new DBSIndexType("OTHER");
}
