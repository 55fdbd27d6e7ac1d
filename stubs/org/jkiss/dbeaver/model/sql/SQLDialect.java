/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.sql;

import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.Pair;

public interface SQLDialect {
    String getDialectId();

    String getDialectName();

    Set<String> getSQLKeywords();

    Set<String> getCompletionStatementKeywords();

    String[] getDMLKeywords();

    String[] getDDLKeywords();

    String[][] getIdentifierQuoteStrings();

    DBPIdentifierCase storesUnquotedCase();

    boolean validIdentifierStart(char c);

    Pair<String, String> getInClauseParentheses();

    boolean supportsAliasInSelect();

    boolean supportsAliasInUpdate();

    boolean supportsSubqueries();

    String addFiltersToQuery(DBRProgressMonitor monitor, DBPDataSource dataSource, String query, DBDDataFilter filter) throws DBException;
}
