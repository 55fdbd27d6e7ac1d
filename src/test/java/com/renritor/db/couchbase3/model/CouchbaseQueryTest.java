/*
 * Runs SQL++ through the data source and checks four things: how result columns become values, how
 * the dialect merges data filters and row limits into query text, how `EXPLAIN` output becomes a
 * plan tree that can be saved and loaded, and the dialect's keyword and identifier rules.
 * `connect` builds the shared data source once and `stop` closes the `StandIn`. `run` opens a
 * fresh session for each query, so tests do not share statements. The plan tests walk only the
 * first child of each node, because the plans checked here form a single chain.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.db.couchbase3.StandIn;
import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.db.couchbase3.data.CouchbaseValueHandlerProvider;
import com.renritor.db.couchbase3.model.plan.CouchbaseExecutionPlan;
import com.renritor.db.couchbase3.model.plan.CouchbasePlanAnalyser;
import com.renritor.db.couchbase3.model.plan.CouchbasePlanNode;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.utils.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.db.couchbase3.StandIn.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

class CouchbaseQueryTest {

    /**
     * The base query reused by the filter, limit and plan tests.
     */
    private static final String AIRLINES = "SELECT a.name FROM travel.inventory.airline AS a";

    private static StandIn standIn;
    private static CouchbaseDataSource dataSource;

    @BeforeAll
    static void connect() throws Exception {
        standIn = new StandIn();
        dataSource = standIn.connect();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Runs the query as the SQL editor does and gives each row's values through their handlers.
     */
    private static List<List<Object>> run(String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (JDBCSession session = StandIn.session(dataSource);
             DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, sql, false, false, false)) {
            // The statement must report a result set, or `openResultSet` would give nothing to
            // read.
            assertTrue(statement.executeStatement());
            DBCResultSet resultSet = statement.openResultSet();
            List<? extends DBCAttributeMetaData> columns = resultSet.getMeta().getAttributes();
            while (resultSet.nextRow()) {
                List<Object> row = new ArrayList<>();
                for (int i = 0; i < columns.size(); i++) {
                    // A handler is looked up for each cell; when none is found, the raw attribute
                    // value is used.
                    var handler = new CouchbaseValueHandlerProvider().getValueHandler(dataSource, null, columns.get(i));
                    row.add(handler == null ? resultSet.getAttributeValue(i) : handler.fetchValueObject(session, resultSet, columns.get(i), i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void sqlEditorGivesDocumentsForJsonColumns() throws Exception {
        // A JSON column becomes a document with no id. The two-element `[META(a).id, a]` array
        // becomes a document keyed by its first element, while the plain string column stays a
        // string.
        List<Object> row = run("SELECT a, a.name, [META(a).id, a] AS pair FROM travel.inventory.airline a USE KEYS 'airline_137'").getFirst();
        CouchbaseDocument document = (CouchbaseDocument) row.get(0);
        assertEquals("Italy", document.getRawValue().get("country"));
        assertNull(document.getDocumentId());
        assertEquals("Alitalia", row.get(1));
        assertEquals("airline_137", ((CouchbaseDocument) row.get(2)).getDocumentId());
        // `toString` prints the document's JSON, nested `address` fields included.
        assertTrue(document.toString().contains("\"city\": \"Rome\""));
    }

    @Test
    void filtersAndLimitGoIntoTheQueryText() throws Exception {
        DBDDataFilter filter = new DBDDataFilter();
        filter.setWhere("a.country = 'France'");
        filter.setOrder("a.name DESC");
        // The trailing semicolon is dropped, the existing condition is wrapped in parentheses and
        // ANDed with the filter's, and the order goes before the existing `LIMIT`.
        String filtered = dataSource.getSQLDialect().addFiltersToQuery(MONITOR, dataSource, AIRLINES + " WHERE a.iata != 'X' LIMIT 5;", filter);
        assertEquals(AIRLINES + " WHERE (a.iata != 'X') AND (a.country = 'France') ORDER BY a.name DESC LIMIT 5", filtered);
        assertEquals(List.of(List.of("Transavia France"), List.of("Air France")), run(filtered));

        // Clause words in literals do not count; an existing order gives way to the filter's.
        assertEquals(AIRLINES + " WHERE a.country = 'France' ORDER BY a.name DESC",
            dataSource.getSQLDialect().addFiltersToQuery(MONITOR, dataSource, AIRLINES + " ORDER BY a.iata", filter));
        filter.setOrder(null);
        // With no filter order, the query's own `ORDER BY` stays. The words inside the `LIKE`
        // literal are not taken as clauses.
        assertEquals(AIRLINES + " WHERE (a.name LIKE '%where limit%') AND (a.country = 'France') ORDER BY a.iata",
            dataSource.getSQLDialect().addFiltersToQuery(MONITOR, dataSource, AIRLINES + " WHERE a.name LIKE '%where limit%' ORDER BY a.iata", filter));

        DBCQueryTransformer limit = dataSource.createQueryTransformer(DBCQueryTransformType.RESULT_SET_LIMIT);
        // Offset 1, max rows 2: appended as `LIMIT 2 OFFSET 1`. Ordered by name, this skips `Air
        // France` and returns the next two airlines.
        limit.setParameters(1, 2);
        String page = limit.transformQueryString(AIRLINES + " ORDER BY a.name");
        assertEquals(AIRLINES + " ORDER BY a.name LIMIT 2 OFFSET 1", page);
        assertEquals(List.of(List.of("Alitalia"), List.of("American Airlines")), run(page));
    }

    private static List<String> names(DBCPlanNode root) {
        List<String> names = new ArrayList<>();
        // Follows only the first nested child at each level and stops at a node with none.
        for (DBCPlanNode node = root; node != null; node = node.getNested().isEmpty() ? null : node.getNested().iterator().next()) {
            names.add(node.getNodeName());
        }
        return names;
    }

    @Test
    void explainBuildsThePlanTreeAndItSavesAndLoads() throws Exception {
        String query = AIRLINES + " WHERE a.country = 'France' ORDER BY a.name LIMIT 2";
        DBCQueryPlanner planner = dataSource.getAdapter(DBCQueryPlanner.class);
        DBCPlan plan;
        try (JDBCSession session = StandIn.session(dataSource)) {
            // The session is closed before the plan is read, so the nodes must already be built
            // when `planQueryExecution` returns.
            plan = planner.planQueryExecution(session, query, null);
        }
        CouchbasePlanNode root = (CouchbasePlanNode) plan.getPlanNodes(null).getFirst();
        // The `EXPLAIN` operators come out as one chain from the query root to `Stream`, with the
        // scan directly under the root.
        assertEquals(List.of("Query", "PrimaryScan3", "Fetch", "Filter", "InitialProject", "Order", "Limit", "Stream"), names(root));
        CouchbasePlanNode scan = (CouchbasePlanNode) root.getNested().iterator().next();
        assertEquals("#primary", scan.getIndex());
        assertEquals("travel", scan.getBucket());
        // The plan keeps the text it ran, `EXPLAIN` followed by the query, while the loaded plan
        // below reports the bare query.
        assertEquals("EXPLAIN " + query, plan.getPlanQueryString());

        StringWriter saved = new StringWriter();
        ((CouchbasePlanAnalyser) planner).serialize(saved, plan);
        DBCPlan loaded = ((CouchbasePlanAnalyser) planner).deserialize(new StringReader(saved.toString()));
        assertEquals(query, loaded.getQueryString());
        CouchbasePlanNode loadedRoot = (CouchbasePlanNode) loaded.getPlanNodes(null).getFirst();
        assertEquals(names(root).size(), names(loadedRoot).size());
        // The two chains are walked in step, comparing each node's properties and name.
        DBCPlanNode original = root, copy = loadedRoot;
        while (original != null) {
            assertEquals(((CouchbasePlanNode) original).getNodeProps(), ((CouchbasePlanNode) copy).getNodeProps());
            assertEquals(original.getNodeName(), copy.getNodeName());
            original = original.getNested().isEmpty() ? null : original.getNested().iterator().next();
            copy = copy.getNested().isEmpty() ? null : copy.getNested().iterator().next();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Each call returns the value stored under the method's name, or null. A method that
        // returns a primitive must therefore be in the map, because a null result for it throws
        // `NullPointerException`.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answers.get(method.getName()));
    }

    @Test
    void planQueryWithoutRowsGivesNoNodes() throws Exception {
        DBCResultSet noRows = answering(DBCResultSet.class, Map.of("nextRow", false));
        DBCStatement statement = answering(DBCStatement.class, Map.of("executeStatement", true, "openResultSet", noRows));
        // The statement runs but its result set has no rows, so the plan has no nodes and no
        // source data.
        CouchbaseExecutionPlan plan = new CouchbaseExecutionPlan(AIRLINES, answering(DBCSession.class, Map.of("prepareStatement", statement)));
        assertTrue(plan.getPlanNodes(null).isEmpty());
        assertNull(plan.getPlanSourceData());
    }

    @Test
    void dialectRules() {
        CouchbaseSQLDialect dialect = (CouchbaseSQLDialect) dataSource.getSQLDialect();
        // A hyphen makes the name need quoting, which uses backticks.
        assertEquals("`my-bucket`", DBUtils.getQuotedIdentifier(dataSource, "my-bucket", true, true));
        // `IN` lists use square brackets, as SQL++ arrays do.
        assertEquals(new Pair<>("[", "]"), dialect.getInClauseParentheses());
        assertFalse(dialect.getSQLKeywords().contains("TABLE"));
        assertTrue(dialect.getSQLKeywords().containsAll(List.of("SELECT", "SCOPE", "_INDEX_KEY", "UPSERT")));
        assertTrue(dialect.getCompletionStatementKeywords().contains("INFER"));
        assertEquals(List.of("INSERT", "UPDATE", "DELETE", "UPSERT", "MERGE"), List.of(dialect.getDMLKeywords()));
        assertEquals(List.of("CREATE", "ALTER", "DROP"), List.of(dialect.getDDLKeywords()));
        // An identifier may start with a letter or underscore but not a digit.
        assertTrue(dialect.validIdentifierStart('_'));
        assertTrue(dialect.validIdentifierStart('b'));
        assertFalse(dialect.validIdentifierStart('1'));
        assertEquals(DBPIdentifierCase.MIXED, dialect.storesUnquotedCase());
        // The dialect claims none of: aliases in `SELECT`, aliases in `UPDATE`, or subqueries.
        assertFalse(dialect.supportsAliasInSelect() || dialect.supportsAliasInUpdate() || dialect.supportsSubqueries());
        assertEquals("couchbase", dialect.getDialectId());
    }
}
