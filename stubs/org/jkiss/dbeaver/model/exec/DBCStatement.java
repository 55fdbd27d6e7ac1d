/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec;

public interface DBCStatement extends AutoCloseable {
    void setStatementSource(DBCExecutionSource source);

    /**
     * Runs the statement; true when it gave rows to read through openResultSet.
     */
    boolean executeStatement() throws DBCException;

    DBCResultSet openResultSet() throws DBCException;

    long getUpdateRowCount();

    @Override
    void close();
}
