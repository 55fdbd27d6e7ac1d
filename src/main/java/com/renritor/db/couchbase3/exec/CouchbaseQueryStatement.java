/*
 * Runs a single query text against a Couchbase cluster and exposes the rows through a
 * CouchbaseResultSet. The session supplies the cluster when the statement is prepared, and
 * executeStatement issues the query and builds the result set that openResultSet then returns. The
 * limit set through setLimit is handed to that result set; the offset is only stored and reported.
 * When the session has logging enabled, open, execute-begin and execute-end events are reported to
 * the query manager around the run.
 */
package com.renritor.db.couchbase3.exec;

import com.couchbase.client.core.error.IndexFailureException;
import com.couchbase.client.core.error.PlanningFailureException;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.query.QueryResult;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class CouchbaseQueryStatement extends CouchbaseAbstractStatement {
    private static final Log log = Log.getLog(CouchbaseQueryStatement.class);

    private final Cluster cluster;
    private final String queryText;

    private long offset;
    private long limit;
    private CouchbaseResultSet resultSet;

    public CouchbaseQueryStatement(CouchbaseSession session, Cluster cluster, String queryText) {
        super(session);
        this.cluster = cluster;
        this.queryText = queryText;

        // Opening is logged once here, so the execute-begin and execute-end events that follow
        // belong to an already-announced statement.
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    @Override
    public String getQueryString() {
        return queryText;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        Throwable executeError = null;
        try {

            // Execute query
            QueryResult query = cluster.query(queryText);
            // The limit must be set before execution, because the result set captures it here;
            // zero or less means no row cap.
            resultSet = new CouchbaseResultSet(this, query, getLimit());
            return true;
        } catch (IndexFailureException | PlanningFailureException exception) {
            executeError = exception;
            throw exception;
        } catch (Exception exception) {
            executeError = exception;
            throw new DBCException(CommonUtils.getRootCause(exception), getSession().getExecutionContext());
        } finally {
            // Runs on success and failure alike, reporting -1 rows and the recorded error, which
            // is null on success.
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(
                    this,
                    getUpdateRowCount(), executeError);
            }
        }
    }

    @Override
    public CouchbaseResultSet openResultSet() throws DBCException {
        // Null until executeStatement has succeeded.
        return resultSet;
    }

    @Override
    public long getUpdateRowCount() {
        return -1;
    }

    @Override
    public boolean nextResults() throws DBCException {
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public Throwable[] getStatementWarnings() throws DBCException {
        return null;
    }

    @Override
    public void setStatementTimeout(int timeoutSeconds) throws DBCException {

    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {

    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // The cluster here is the same object the execution context holds, so disconnecting it
        // closes that context's connection too, not just this query.
        if (blockThread != null) {
            // Interrupt the blocked thread
            blockThread.interrupt();

        } else if (cluster != null) {
            // Or disconnect client
            cluster.disconnect();
        }
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    @Override
    public String getEntityName() {
        // The entity name is the id of a fresh diagnostics report on the cluster.
        return this.cluster.diagnostics().id();
    }
}
