/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec;

public interface DBCResultSet extends AutoCloseable {
    boolean nextRow() throws DBCException;

    Object getAttributeValue(int index) throws DBCException;

    DBCResultSetMetaData getMeta();

    @Override
    void close();
}
