/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.jdbc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Statement whose ? values travel as the request's positional args.
 */
public class JDBCPreparedStatement implements DBCStatement {
    /**
     * Sends each statement as one request through the execution context instead of through a JDBC
     * driver, keeping the ? values in a plain list.
     */
    private final JDBCSession session;
    private final String sql;
    private final List<Object> args = new ArrayList<>();
    private JsonObject response;

    JDBCPreparedStatement(JDBCSession session, String sql) {
        this.session = session;
        this.sql = sql;
    }

    public void setObject(int index, Object value) throws SQLException {
        if (index < 1) {
            throw new SQLException("Parameter index out of range: " + index);
        }
        while (args.size() < index) {
            args.add(null);
        }
        args.set(index - 1, value);
    }

    public void setString(int index, String value) throws SQLException {
        setObject(index, value);
    }

    public JDBCResultSet executeQuery() throws SQLException {
        response = session.getExecutionContext().execute(sql, args);
        return openResultSet();
    }

    /**
     * The source is dropped here, while the real statement keeps it.
     */
    @Override
    public void setStatementSource(DBCExecutionSource source) {
    }

    @Override
    public boolean executeStatement() throws DBCException {
        try {
            executeQuery();
        } catch (SQLException e) {
            throw new DBCException(e.getMessage(), e, session.getExecutionContext());
        }
        return !getMetrics().has("mutationCount");
    }

    @Override
    public JDBCResultSet openResultSet() {
        List<JsonElement> rows = new ArrayList<>();
        if (response != null && response.has("results")) {
            response.getAsJsonArray("results").forEach(rows::add);
        }
        return new JDBCResultSet(session, rows);
    }

    @Override
    public long getUpdateRowCount() {
        JsonElement count = getMetrics().get("mutationCount");
        return count == null ? 0 : count.getAsLong();
    }

    private JsonObject getMetrics() {
        JsonObject metrics = response == null ? null : response.getAsJsonObject("metrics");
        return metrics == null ? new JsonObject() : metrics;
    }

    /**
     * Closing does nothing in this stub, unlike a real statement, which releases its driver
     * statement.
     */
    @Override
    public void close() {
    }
}
