/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDPseudoAttribute;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

public abstract class GenericTable extends GenericTableBase implements DBSDataManipulator {
    private static final String TABLE_ALIAS = "x";

    protected GenericTable(GenericStructContainer container, String name, String tableType, JDBCResultSet dbResult) {
        super(container, name, tableType, dbResult);
    }

    /**
     * Columns read from metadata; this generic table reads none.
     */
    public GenericTableColumn getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException {
        // The real table looks the column up in its cached column metadata.
        return null;
    }

    protected abstract boolean needAliasInSelect(DBDDataFilter dataFilter, DBDPseudoAttribute rowIdAttribute, DBPDataSource dataSource);

    protected abstract void appendSelectSource(DBRProgressMonitor monitor, StringBuilder query, String tableAlias, DBDPseudoAttribute rowIdAttribute);

    /**
     * One page of rows, fed to the receiver: SELECT, filter, order, LIMIT/OFFSET.
     */
    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter,
                                  long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        String alias = needAliasInSelect(dataFilter, null, getDataSource()) ? TABLE_ALIAS : null;
        StringBuilder query = new StringBuilder("SELECT ");
        appendSelectSource(session.getProgressMonitor(), query, alias, null);
        query.append(" FROM ").append(getFullyQualifiedName(DBPEvaluationContext.DML));
        if (alias != null) {
            query.append(' ').append(alias);
        }
        if (dataFilter != null && dataFilter.hasConditions()) {
            query.append(" WHERE ").append(dataFilter.getWhere());
        }
        if (dataFilter != null && dataFilter.hasOrdering()) {
            query.append(" ORDER BY ").append(dataFilter.getOrder());
        }
        // Paging is written as a literal LIMIT and OFFSET, and fetchSize and flags go unused; the
        // real table applies paging and fetch size through its statement settings.
        if (maxRows > 0) {
            query.append(" LIMIT ").append(maxRows).append(" OFFSET ").append(firstRow);
        }
        DBCStatistics statistics = new DBCStatistics();
        try (JDBCPreparedStatement statement = ((JDBCSession) session).prepareStatement(query.toString());
             JDBCResultSet resultSet = statement.executeQuery()) {
            while (resultSet.nextRow()) {
                dataReceiver.fetchRow(session, resultSet);
                statistics.addRowsFetched(1);
            }
        } catch (SQLException e) {
            throw new DBCException("Can't read " + getName(), e, session.getExecutionContext());
        }
        return statistics;
    }
}
