/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.sql;

public class SQLConstants {
    public static final String[] SQL_KEYWORDS = {
        "SELECT", "FROM", "WHERE", "TABLE", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE",
        "ORDER", "BY", "AND", "OR", "NOT", "NULL", "AS"
    };

    public static final String[] DDL_KEYWORDS = {"CREATE", "ALTER", "DROP"};
}
