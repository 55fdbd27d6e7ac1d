/*
 * Describes the SQL++ dialect: which words are keywords, how identifiers are quoted and where they
 * may start, which brackets enclose IN lists, and which features it reports as unsupported (column
 * aliases in SELECT and UPDATE, and subqueries). The constructor adjusts the keyword sets
 * inherited from NoSQLDialect, and most overrides answer fixed values. Two overrides do more:
 * addFiltersToQuery hands filter injection to DBeaver's semantic processor, and
 * validIdentifierStart widens the inherited rule. INSTANCE offers one ready-made dialect, though
 * the public constructor also allows separate instances.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.model.NoSQLDialect;

import java.util.Arrays;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.utils.Pair;

public class CouchbaseSQLDialect extends NoSQLDialect {

    /**
     * One open/close pair, both backtick, so a quoted name reads `my-bucket`.
     */
    public static final String[][] DEFAULT_IDENTIFIER_QUOTES = { { "`", "`" } };
    /**
     * Square brackets replace parentheses around IN lists, e.g. x IN [1, 2].
     */
    public static final Pair<String, String> IN_CLAUSE_PARENTHESES = new Pair<>("[", "]");

    /**
     * The constructor registers every word here as a keyword. TABLE is absent, so the earlier
     * removal of TABLE is not undone by this bulk add.
     */
    private static final String[] RESERVED_KEYWORDS = new String[] {
        "_INDEX_CONDITION",
        "_INDEX_KEY",
        "ADVISE",
        "ALL",
        "ALTER",
        "ANALYZE",
        "AND",
        "ANY",
        "ARRAY",
        "AS",
        "ASC",
        "AT",
        "BEGIN",
        "BETWEEN",
        "BINARY",
        "BOOLEAN",
        "BREAK",
        "BUCKET",
        "BUILD",
        "BY",
        "CACHE",
        "CALL",
        "CASE",
        "CAST",
        "CLUSTER",
        "COLLATE",
        "COLLECTION",
        "COMMIT",
        "COMMITTED",
        "CONNECT",
        "CONTINUE",
        "CORRELATED",
        "COVER",
        "CREATE",
        "CURRENT",
        "CYCLE",
        "DATABASE",
        "DATASET",
        "DATASTORE",
        "DECLARE",
        "DECREMENT",
        "DEFAULT",
        "DELETE",
        "DERIVED",
        "DESC",
        "DESCRIBE",
        "DISTINCT",
        "DO",
        "DROP",
        "EACH",
        "ELEMENT",
        "ELSE",
        "END",
        "ESCAPE",
        "EVERY",
        "EXCEPT",
        "EXCLUDE",
        "EXECUTE",
        "EXISTS",
        "EXPLAIN",
        "FALSE",
        "FETCH",
        "FILTER",
        "FIRST",
        "FLATTEN",
        "FLATTEN_KEYS",
        "FLUSH",
        "FOLLOWING",
        "FOR",
        "FORCE",
        "FROM",
        "FTS",
        "FUNCTION",
        "GOLANG",
        "GRANT",
        "GROUP",
        "GROUPS",
        "GSI",
        "HASH",
        "HAVING",
        "IF",
        "IGNORE",
        "ILIKE",
        "IN",
        "INCLUDE",
        "INCREMENT",
        "INDEX",
        "INFER",
        "INLINE",
        "INNER",
        "INSERT",
        "INTERSECT",
        "INTO",
        "IS",
        "ISOLATION",
        "JAVASCRIPT",
        "JOIN",
        "KEY",
        "KEYS",
        "KEYSPACE",
        "KNOWN",
        "LANGUAGE",
        "LAST",
        "LATERAL",
        "LEFT",
        "LET",
        "LETTING",
        "LEVEL",
        "LIKE",
        "LIMIT",
        "LSM",
        "MAP",
        "MAPPING",
        "MATCHED",
        "MATERIALIZED",
        "MAXVALUE",
        "MERGE",
        "MINUS",
        "MINVALUE",
        "MISSING",
        "NAMESPACE",
        "NAMESPACE_ID",
        "NEST",
        "NEXT",
        "NEXTVAL",
        "NL",
        "NO",
        "NOT",
        "NOT_A_TOKEN",
        "NTH_VALUE",
        "NULL",
        "NULLS",
        "NUMBER",
        "OBJECT",
        "OFFSET",
        "ON",
        "OPTION",
        "OPTIONS",
        "OR",
        "ORDER",
        "OTHERS",
        "OUTER",
        "OVER",
        "PARSE",
        "PARTITION",
        "PASSWORD",
        "PATH",
        "POOL",
        "PRECEDING",
        "PREPARE",
        "PREV",
        "PREVIOUS",
        "PREVVAL",
        "PRIMARY",
        "PRIVATE",
        "PRIVILEGE",
        "PROBE",
        "PROCEDURE",
        "PUBLIC",
        "RANGE",
        "RAW",
        "READ",
        "REALM",
        "RECURSIVE",
        "REDUCE",
        "RENAME",
        "REPLACE",
        "RESPECT",
        "RESTART",
        "RESTRICT",
        "RETURN",
        "RETURNING",
        "REVOKE",
        "RIGHT",
        "ROLE",
        "ROLES",
        "ROLLBACK",
        "ROW",
        "ROWS",
        "SATISFIES",
        "SAVEPOINT",
        "SCHEMA",
        "SCOPE",
        "SELECT",
        "SELF",
        "SEQUENCE",
        "SEMI",
        "SET",
        "SHOW",
        "SOME",
        "START",
        "STATISTICS",
        "STRING",
        "SYSTEM",
        "THEN",
        "TIES",
        "TO",
        "TRAN",
        "TRANSACTION",
        "TRIGGER",
        "TRUE",
        "TRUNCATE",
        "UNBOUNDED",
        "UNDER",
        "UNION",
        "UNIQUE",
        "UNKNOWN",
        "UNNEST",
        "UNSET",
        "UPDATE",
        "UPSERT",
        "USE",
        "USER",
        "USERS",
        "USING",
        "VALIDATE",
        "VALUE",
        "VALUED",
        "VALUES",
        "VECTOR",
        "VIA",
        "VIEW",
        "WHEN",
        "WHERE",
        "WHILE",
        "WINDOW",
        "WITH",
        "WITHIN",
        "WORK",
        "XOR",
    };

    /**
     * Returned by getDMLKeywords in place of the inherited list; UPSERT and MERGE sit alongside
     * the three standard verbs.
     */
    private static final String[] DML_KEYWORDS = { "INSERT", "UPDATE", "DELETE", "UPSERT", "MERGE" };

    /**
     * The constructor registers these as statement keywords for completion, in addition to
     * whatever the base class already supplies.
     */
    private static final String[] STATEMENT_KEYWORDS = {
        "EXPLAIN", "ADVISE", "INFER", "PREPARE", "EXECUTE", "SHOW", "DESCRIBE",
    };

    public static final CouchbaseSQLDialect INSTANCE = new CouchbaseSQLDialect();

    public CouchbaseSQLDialect() {
        // TABLE is removed before the reserved words are added; the order matters only if TABLE
        // were ever added to RESERVED_KEYWORDS, which would put it back.
        removeSQLKeyword("TABLE");
        addSQLKeywords(Arrays.asList(RESERVED_KEYWORDS));
        addCompletionStatementKeywords(STATEMENT_KEYWORDS);
    }

    @Override
    public String[] getDMLKeywords() {
        return DML_KEYWORDS;
    }

    @Override
    public String[] getDDLKeywords() {
        // Uses DBeaver's standard DDL keyword list unchanged.
        return SQLConstants.DDL_KEYWORDS;
    }

    @Override
    public Pair<String, String> getInClauseParentheses() {
        return IN_CLAUSE_PARENTHESES;
    }

    @Override
    public String getDialectId() {
        return "couchbase";
    }

    @Override
    public String getDialectName() {
        return "Couchbase SQL++";
    }

    @Override
    public DBPIdentifierCase storesUnquotedCase() {
        // MIXED means unquoted identifiers keep the case they were written in rather than being
        // folded to upper or lower case.
        return DBPIdentifierCase.MIXED;
    }

    @Override
    public String addFiltersToQuery(
        DBRProgressMonitor monitor, DBPDataSource dataSource, String query, DBDDataFilter filter
    ) throws DBException {
        // Filters are injected into the parsed query by DBeaver's semantic processor rather than
        // appended to the query text.
        return SQLSemanticProcessor.injectFiltersToQuery(monitor, dataSource, query, filter);
    }

    @Override
    public String[][] getIdentifierQuoteStrings() {
        return DEFAULT_IDENTIFIER_QUOTES;
    }

    @Override
    public boolean validIdentifierStart(char c) {
        // Accepts everything the inherited rule accepts plus underscore, so a name such as
        // _default is a valid identifier start.
        return super.validIdentifierStart(c) || c == '_';
    }

    @Override
    public boolean supportsAliasInSelect() {
        // Returns false, declaring that the dialect has no column alias in SELECT; the next two
        // overrides do the same for UPDATE aliases and for subqueries.
        return false;
    }

    @Override
    public boolean supportsAliasInUpdate() {
        return false;
    }

    @Override
    public boolean supportsSubqueries() {
        return false;
    }
}
