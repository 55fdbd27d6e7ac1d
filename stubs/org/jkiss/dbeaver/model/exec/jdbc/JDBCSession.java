/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.jdbc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Session on the query service: each statement goes to it as one REST request.
 */
public class JDBCSession implements DBCSession {
    /**
     * The types the driver reports, by name and java.sql.Types code.
     */
    static final Object[][] TYPES = {
        {"STRING", Types.VARCHAR}, {"NUMBER", Types.NUMERIC}, {"BOOLEAN", Types.BOOLEAN}, {"JSON", Types.OTHER}
    };

    private final JDBCExecutionContext context;
    private final DBRProgressMonitor monitor;

    public JDBCSession(JDBCExecutionContext context, DBRProgressMonitor monitor) {
        this.context = context;
        this.monitor = monitor;
    }

    @Override
    public GenericDataSource getDataSource() {
        return context.getDataSource();
    }

    @Override
    public JDBCExecutionContext getExecutionContext() {
        return context;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    public JDBCPreparedStatement prepareStatement(String sql) {
        return new JDBCPreparedStatement(this, sql);
    }

    @Override
    public JDBCPreparedStatement prepareStatement(DBCStatementType type, String sql, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) {
        return prepareStatement(sql);
    }

    /**
     * The driver's type rows, as a JDBC driver reports them in its database metadata.
     */
    public JDBCResultSet getTypeInfo() {
        List<JsonElement> rows = new ArrayList<>();
        for (Object[] type : TYPES) {
            JsonObject row = new JsonObject();
            row.addProperty("TYPE_NAME", (String) type[0]);
            row.addProperty("DATA_TYPE", (Integer) type[1]);
            row.addProperty("LOCAL_TYPE_NAME", ((String) type[0]).toLowerCase());
            row.addProperty("SEARCHABLE", 3);
            rows.add(row);
        }
        return new JDBCResultSet(this, rows);
    }

    @Override
    public void close() {
    }
}
