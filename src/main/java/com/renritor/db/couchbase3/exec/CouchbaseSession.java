/*
 * Ties DBeaver sessions to a CouchbaseExecutionContext, from which every statement obtains its
 * cluster and data source. prepareStatement always builds a CouchbaseQueryStatement over the
 * context's current cluster, whatever statement type or flags are requested. Cancelling from the
 * session only interrupts the blocked thread, leaving the connection intact.
 */
package com.renritor.db.couchbase3.exec;

import com.renritor.db.couchbase3.model.CouchbaseDataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CouchbaseSession extends AbstractSession {

    private static final Log log = Log.getLog(CouchbaseSession.class);

    private final CouchbaseExecutionContext executionContext;

    public CouchbaseSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle, CouchbaseExecutionContext executionContext) {
        super(monitor, purpose, taskTitle);
        this.executionContext = executionContext;
    }

    @Override
    public CouchbaseExecutionContext getExecutionContext() {
        return executionContext;
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return (CouchbaseDataSource) executionContext.getDataSource();
    }

    @Override
    public DBCStatement prepareStatement(DBCStatementType type, String query, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) throws DBCException {
         // The cluster is read at preparation time, so a statement prepared while the context is
         // disconnected receives null.
         return new CouchbaseQueryStatement(this, getExecutionContext().getCluster(), query);
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // With no thread given nothing happens, unlike the statement-level cancel, which
        // disconnects the cluster.
        if (blockThread != null) {
            // Interrupt thread only
            blockThread.interrupt();
        }
    }

    @Override
    public void close() {
        super.close();
    }


}
