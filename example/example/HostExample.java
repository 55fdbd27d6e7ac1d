/*
 * Connects to Couchbase through CouchbaseDataSourceProvider using settings read from system
 * properties, opens one JDBC session, and runs the job named by the first argument against it. The
 * remaining arguments form a mutable list: option() takes flag pairs out of it first, and
 * positional arguments are read from what is left. Read-only jobs print the navigator tree, server
 * objects, DDL, query rows, plans or documents. Edit jobs build a one-row batch through the
 * collection's data-manipulation API and either run it or print its statements. The static MONITOR
 * and HANDLERS are shared by every job, and a DBException from any job ends the run with status 1.
 */
package example;

import com.google.gson.Gson;
import com.renritor.db.couchbase3.CouchbaseConstants;
import com.renritor.db.couchbase3.CouchbaseDataSourceProvider;
import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.db.couchbase3.data.CouchbaseValueHandlerProvider;
import com.renritor.db.couchbase3.model.*;
import com.renritor.model.document.data.DBMapValue;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.*;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.*;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanSerializer;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertySource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

/**
 * Does the host tool's part: connects through the plug-in's provider, as the host does when a user
 * connects, and runs one job (the first argument), printing what the plug-in gives back.
 * Settings: system properties host, port, user, password; couchbase.* pass on as connection
 * properties.
 */
public final class HostExample {
    /**
     * Monitor that reports nothing, passed to every call that needs a monitor.
     */
    private static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Picks value handlers by attribute, both when printing result rows and when converting edit
     * arguments into documents or field values.
     */
    private static final CouchbaseValueHandlerProvider HANDLERS = new CouchbaseValueHandlerProvider();

    public static void main(String[] args) throws Exception {
        // With no job given, print the usage and exit with status 2, so this case can be told
        // apart from a runtime failure, which exits with 1.
        if (args.length == 0) {
            System.err.println("Usage: tree [--refresh] | objects | ddl <path> | query [--limit N] [--where E] [--order E] <sql>"
                + " | explain <sql> [--save FILE] | explain --load FILE | read <b.s.c> [first] [max] | find <b.s.c> <key>"
                + " | insert <b.s.c> <json> | replace <b.s.c> <key> <json> | set <b.s.c> <key> <path> <json> | delete <b.s.c> <key>"
                + " (--script with the last four)");
            System.exit(2);
        }
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink, and both
        // option() and the remove below take elements out of it.
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        // remove(Object) takes out only the first "--script" and reports whether one was found, so
        // the flag may appear anywhere after the job name.
        boolean script = rest.remove("--script");
        // try-with-resources closes the session when the job ends, whether it succeeds or throws.
        try (JDBCSession session = connect().getDefaultContext().openSession(MONITOR, "Example")) {
            // The session's data source is the one connect() created, so this cast holds.
            CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
            // Any first argument not matched here goes to edit(), which resolves the collection
            // from the next argument before it rejects an unknown job.
            switch (args[0]) {
                case "tree" -> tree(dataSource, rest.contains("--refresh"));
                case "objects" -> objects(dataSource);
                // With no path, getFirst throws NoSuchElementException, which is not a DBException
                // and so propagates out of main.
                case "ddl" -> ddl(dataSource, rest.getFirst());
                case "query" -> query(session, rest);
                case "explain" -> explain(session, rest);
                case "read" -> read(session, rest);
                // The first argument after the job is a bucket.scope.collection path, and the
                // second is the document key.
                case "find" -> find(session, collection(dataSource, rest.get(0)), rest.get(1));
                default -> edit(session, args[0], rest, script);
            }
        } catch (DBException e) {
            // The cause's message is appended only when it differs: "Query failed" with cause
            // "timeout" prints "Query failed: timeout", while identical messages print once.
            Throwable cause = e.getCause();
            System.err.println(e.getMessage() + (cause == null || e.getMessage().equals(cause.getMessage()) ? "" : ": " + cause.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Host, port, user and password come from system properties, with defaults for any that are
     * missing. The data source is opened through the provider and initialized before it is
     * returned, so every job receives an initialized source.
     */
    static CouchbaseDataSource connect() throws DBException {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration(
            System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", CouchbaseConstants.DEFAULT_PORT_NUMBER),
            System.getProperty("user", "Administrator"), System.getProperty("password", "password"));
        // Every property whose name starts with "couchbase." is copied under its full name, so
        // -Dcouchbase.x=1 becomes connection property "couchbase.x" with value "1".
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("couchbase.")) {
                configuration.setProperty(name, System.getProperty(name));
            }
        }
        CouchbaseDataSource dataSource = new CouchbaseDataSourceProvider().openDataSource(
            MONITOR, new DataSourceDescriptor("Couchbase", () -> "Couchbase SQL++", configuration));
        dataSource.initialize(MONITOR);
        return dataSource;
    }

    /**
     * Prints the dialect name, the default context's JDBC properties, each local data type, and
     * then the tree. With refresh, refreshObject reloads the metadata and the tree is printed
     * again, so the two outputs can be compared.
     */
    private static void tree(CouchbaseDataSource dataSource, boolean refresh) throws DBException {
        System.out.println("Dialect: " + dataSource.getSQLDialect().getDialectName());
        System.out.println("JDBC properties: " + dataSource.getDefaultContext().getProperties());
        for (JDBCDataType type : dataSource.getLocalDataTypes()) {
            System.out.println("type " + type.getName() + ": " + type.getDataKind());
        }
        printTree(dataSource);
        if (refresh) {
            dataSource.refreshObject(MONITOR);
            System.out.println("-- refreshed");
            printTree(dataSource);
        }
    }

    /**
     * Walks bucket, then scope, then collection, then index. The casts assume every catalog is a
     * CouchbaseBucket and every table is a CouchbaseCollection.
     */
    private static void printTree(CouchbaseDataSource dataSource) throws DBException {
        for (GenericCatalog catalog : dataSource.getCatalogs()) {
            CouchbaseNamespace namespace = ((CouchbaseBucket) catalog).getNamespace(MONITOR);
            // A bucket without a namespace prints "(namespace null)", because the null is
            // concatenated into the string.
            System.out.println("bucket " + catalog.getName() + " (namespace " + (namespace == null ? null : namespace.getName()) + ")");
            for (GenericSchema schema : catalog.getSchemas()) {
                System.out.println("  scope " + schema.getName());
                for (GenericTableBase table : schema.getTables()) {
                    System.out.println("    collection " + table.getName());
                    for (CouchbaseCollectionIndex index : ((CouchbaseCollection) table).getIndexes(MONITOR)) {
                        // A primary index prints " primary" in place of its keys. Any other index
                        // prints its keys in parentheses. A condition adds " where ..." only when
                        // one is present.
                        System.out.println("      index " + index.getName() + (index.isPrimary() ? " primary" : " (" + index.getKeys() + ")")
                            + (index.getCondition() == null ? "" : " where " + index.getCondition())
                            + " state " + index.getState() + " using " + index.getUsing());
                    }
                }
            }
        }
    }

    /**
     * Prints each datastore with its namespaces and their bucket names, then each node with its
     * status, services, ports and resource figures, then each user with their groups and roles.
     */
    private static void objects(CouchbaseDataSource dataSource) throws DBException {
        for (CouchbaseDatastore datastore : dataSource.getDatastores(MONITOR)) {
            System.out.println("datastore " + datastore.getName() + " " + datastore.getUrl());
            for (CouchbaseNamespace namespace : datastore.getNamespaces(MONITOR)) {
                System.out.println("  namespace " + namespace.getName() + " buckets "
                    + namespace.getBuckets().stream().map(CouchbaseBucket::getName).toList());
            }
        }
        for (CouchbaseNode node : dataSource.getNodes(MONITOR)) {
            System.out.println("node " + node.getName() + " " + node.getStatus() + " services " + node.getServices() + " ports " + node.getPorts()
                + "\n  version " + node.getVersion() + ", uptime " + node.getUptime() + ", " + node.getCpuCount() + " cores, memory "
                + node.getMemoryUsed() + "/" + node.getMemoryTotal() + ", cpu user " + node.getCpuUserPercent() + "% sys "
                + node.getCpuSystemPercent() + "%, " + node.getTotalThreads() + " threads");
        }
        for (CouchbaseUser user : dataSource.getUsers(MONITOR)) {
            System.out.println("user " + user.getName() + " (" + user.getUserId() + ", " + user.getDomain() + ") groups "
                + user.getGroups() + " external " + user.getExternalGroups() + " roles " + user.getRoles());
        }
    }

    /**
     * The number of dot-separated parts in the path picks the object: one part is a bucket, two a
     * scope, three a collection, and four an index of that collection.
     */
    private static void ddl(CouchbaseDataSource dataSource, String path) throws DBException {
        String[] parts = path.split("\\.");
        GenericCatalog bucket = named(dataSource.getCatalogs(), parts[0]);
        // A scope or collection is resolved only when the path reaches that deep. Otherwise it
        // stays null, and the switch dereferences only the objects resolved for its part count.
        GenericSchema scope = parts.length > 1 ? named(bucket.getSchemas(), parts[1]) : null;
        CouchbaseCollection collection = parts.length > 2 ? (CouchbaseCollection) named(scope.getTables(), parts[2]) : null;
        System.out.println(switch (parts.length) {
            case 1 -> ((CouchbaseBucket) bucket).getObjectDefinitionText(MONITOR, Map.of());
            case 2 -> ((CouchbaseScope) scope).getObjectDefinitionText(MONITOR, Map.of());
            case 3 -> collection.getObjectDefinitionText(MONITOR, Map.of());
            // Handles four or more parts. "b.s.c.ix" prints the definition of index ix on
            // collection c, and any parts after the fourth are ignored.
            default -> named(collection.getIndexes(MONITOR), parts[3]).getObjectDefinitionText(MONITOR, Map.of());
        });
    }

    /**
     * Returns the first object whose name equals the given name exactly, case included. If none
     * matches it throws DBException("No " + name), which main prints before exiting with status 1.
     */
    private static <T extends org.jkiss.dbeaver.model.struct.DBSObject> T named(Collection<T> objects, String name) throws DBException {
        return objects.stream().filter(object -> object.getName().equals(name)).findFirst()
            .orElseThrow(() -> new DBException("No " + name));
    }

    /**
     * Resolves a three-part path: "b.s.c" gives collection c in scope s of bucket b. An unknown
     * part stops with "No <part>", and a path with fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    static CouchbaseCollection collection(CouchbaseDataSource dataSource, String path) throws DBException {
        String[] parts = path.split("\\.");
        return (CouchbaseCollection) named(named(named(dataSource.getCatalogs(), parts[0]).getSchemas(), parts[1]).getTables(), parts[2]);
    }

    /**
     * Removes the flag and the value after it, then returns that value, or null when the flag is
     * absent. For [--limit, 5, select 1] it returns "5" and leaves [select 1]. Only the first
     * occurrence is taken, and a flag given last without a value throws IndexOutOfBoundsException.
     */
    private static String option(List<String> rest, String name) {
        int index = rest.indexOf(name);
        if (index < 0) {
            return null;
        }
        rest.remove(index);
        return rest.remove(index);
    }

    /**
     * All three flags are taken out before the SQL is read, so the SQL is the first argument that
     * remains wherever the flags were placed.
     */
    private static void query(JDBCSession session, List<String> rest) throws DBException {
        CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
        String limit = option(rest, "--limit");
        DBDDataFilter filter = new DBDDataFilter();
        filter.setWhere(option(rest, "--where"));
        filter.setOrder(option(rest, "--order"));
        String sql = rest.getFirst();
        // The dialect rewrites the SQL only when a where condition or an ordering was given.
        // Otherwise the text runs unchanged.
        if (filter.hasConditions() || filter.hasOrdering()) {
            sql = dataSource.getSQLDialect().addFiltersToQuery(MONITOR, dataSource, sql, filter);
        }
        if (limit != null) {
            // The limit is applied after the filters, so it transforms the already-filtered
            // statement text.
            DBCQueryTransformer transformer = dataSource.createQueryTransformer(DBCQueryTransformType.RESULT_SET_LIMIT);
            // Offset 0 and the row count taken from --limit. A value that is not a number throws
            // NumberFormatException.
            transformer.setParameters(0, Integer.parseInt(limit));
            sql = transformer.transformQueryString(sql);
        }
        System.out.println("-- " + sql);
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, sql, false, false, false)) {
            // False means the statement produced no result set, for example an update, so the
            // changed count is printed in place of rows.
            if (!statement.executeStatement()) {
                System.out.println(statement.getUpdateRowCount() + " document(s) changed");
                return;
            }
            try (DBCResultSet resultSet = statement.openResultSet()) {
                while (resultSet.nextRow()) {
                    printRow(session, resultSet);
                }
            }
        }
    }

    /**
     * Shows each value of the row through the value handler picked for its column.
     */
    private static void printRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
        List<String> values = new ArrayList<>();
        List<? extends DBCAttributeMetaData> columns = resultSet.getMeta().getAttributes();
        for (int i = 0; i < columns.size(); i++) {
            // The handler is chosen from the column's metadata. When no handler matches, the raw
            // value gets the default display formatting.
            DBDValueHandler handler = HANDLERS.getValueHandler(session.getDataSource(), null, columns.get(i));
            String text;
            // When fetching or formatting a column fails, that column shows "<message>" and the
            // rest of the row still prints.
            try {
                text = handler == null
                    ? DBValueFormatting.getDefaultValueDisplayString(resultSet.getAttributeValue(i), DBDDisplayFormat.UI)
                    : handler.getValueDisplayString(columns.get(i), handler.fetchValueObject(session, resultSet, columns.get(i), i), DBDDisplayFormat.UI);
            } catch (DBCException e) {
                text = "<" + e.getMessage() + ">";
            }
            values.add(columns.get(i).getName() + ": " + text);
        }
        // One "name: value" line per column, with a blank line after each row.
        System.out.println(String.join("\n", values) + "\n");
    }

    /**
     * The planner comes from the data source as an adapter. The cast to
     * AbstractExecutionPlanSerializer assumes that same planner can also save and load plans.
     */
    private static void explain(JDBCSession session, List<String> rest) throws Exception {
        CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
        DBCQueryPlanner planner = dataSource.getAdapter(DBCQueryPlanner.class);
        // Both options are taken out before the SQL is read. With --load no SQL is needed, and
        // combining --load with --save writes the loaded plan out again.
        String load = option(rest, "--load");
        String save = option(rest, "--save");
        DBCPlan plan;
        if (load != null) {
            try (FileReader reader = new FileReader(load)) {
                plan = ((AbstractExecutionPlanSerializer) planner).deserialize(reader);
            }
        } else {
            plan = planner.planQueryExecution(session, rest.getFirst(), null);
        }
        System.out.println("Query: " + plan.getQueryString());
        // Top-level nodes are printed with no indent, and each nested level is indented further.
        printNodes(plan.getPlanNodes(Map.of()), "");
        if (save != null) {
            try (Writer writer = new FileWriter(save)) {
                ((AbstractExecutionPlanSerializer) planner).serialize(writer, plan);
            }
            System.out.println("Saved to " + save);
        }
    }

    /**
     * Depth-first: a node's line comes before its nested nodes, which are indented two more
     * spaces. Each node is cast to DBPPropertySource so every property can be printed as id=value.
     */
    private static void printNodes(Collection<? extends DBCPlanNode> nodes, String indent) {
        for (DBCPlanNode node : nodes) {
            StringBuilder line = new StringBuilder(indent + node.getNodeName());
            DBPPropertySource properties = (DBPPropertySource) node;
            for (DBPPropertyDescriptor property : properties.getProperties()) {
                line.append(' ').append(property.getId()).append('=').append(properties.getPropertyValue(MONITOR, property.getId()));
            }
            System.out.println(line);
            printNodes(node.getNested(), indent + "  ");
        }
    }

    /**
     * Prints the collection's SELECT text, then reads documents through readData and prints each
     * one with printRow, used here as the row callback.
     */
    private static void read(JDBCSession session, List<String> rest) throws DBException {
        CouchbaseCollection collection = collection((CouchbaseDataSource) session.getDataSource(), rest.getFirst());
        StringBuilder select = new StringBuilder();
        collection.createSelectStatement(MONITOR, select);
        System.out.print("-- " + select);
        // The optional second and third arguments give the first row offset and the maximum row
        // count, 0 and 200 by default. Non-numeric values throw NumberFormatException.
        long first = rest.size() > 1 ? Long.parseLong(rest.get(1)) : 0;
        long max = rest.size() > 2 ? Long.parseLong(rest.get(2)) : 200;
        DBCStatistics statistics = collection.readData(null, session, HostExample::printRow, null, first, max, 0, 0);
        System.out.println(statistics.getRowsFetched() + " document(s)");
    }

    /**
     * Looks the document up by its id attribute, prints its serialized text through toString, and
     * then lists each top-level field with the document data type that matches the field's Java
     * value.
     */
    private static void find(JDBCSession session, CouchbaseCollection collection, String key) throws DBException {
        CouchbaseDocument document = (CouchbaseDocument) collection.findDocument(session, Map.of(CouchbaseConstants.ATTR_ID, key), Map.of());
        if (document == null) {
            throw new DBException("Document '" + key + "' not found");
        }
        System.out.println(document);
        CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
        // Only top-level fields are listed. A nested map or list is reported as a single value of
        // its own type and is not descended into.
        document.getRootNode().getRawValue().forEach((name, value) -> {
            DBSDataType type = dataSource.getDocumentDataType(typeId(value));
            System.out.println(name + ": " + type.getName() + " (" + type.getDataKind() + ")");
        });
    }

    /**
     * Maps a JSON-derived Java value to a java.sql.Types code, testing null first. A value that is
     * not a String, Number, Boolean or List, such as a Map or DBMapValue, becomes STRUCT. So 3.5
     * gives NUMERIC and a List gives ARRAY.
     */
    static int typeId(Object value) {
        return value == null ? Types.NULL : value instanceof String ? Types.VARCHAR : value instanceof Number ? Types.NUMERIC
            : value instanceof Boolean ? Types.BOOLEAN : value instanceof List ? Types.ARRAY : Types.STRUCT;
    }

    /**
     * insert, replace, set and delete: a batch of one row, run or (--script) shown as statements.
     */
    private static void edit(JDBCSession session, String job, List<String> rest, boolean script) throws Exception {
        CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
        CouchbaseCollection collection = collection(dataSource, rest.getFirst());
        // The whole document is a single attribute. Every batch row therefore carries documents,
        // not separate fields.
        DBSAttributeBase documentAttribute = collection.getDocumentAttribute(MONITOR);
        DBSAttributeBase[] documentAttributes = {documentAttribute};
        DBDValueHandler handler = HANDLERS.getValueHandler(dataSource, null, documentAttribute);
        // For insert, the handler converts the JSON text argument into a document. For the other
        // jobs, that argument is the key used to look up the existing document.
        CouchbaseDocument document = (CouchbaseDocument) (job.equals("insert")
            ? handler.getValueFromObject(session, documentAttribute, rest.get(1), false, true)
            : collection.findDocument(session, Map.of(CouchbaseConstants.ATTR_ID, rest.get(1)), Map.of()));
        if (document == null) {
            throw new DBException("Document '" + rest.get(1) + "' not found");
        }
        DBSDataManipulator.ExecuteBatch batch;
        switch (job) {
            case "insert" -> {
                batch = collection.insertData(session, documentAttributes, null, null, Map.of());
                batch.add(new Object[] {document});
            }
            case "replace" -> {
                // The copy is taken before updateDocument changes the document. The row then holds
                // the new content for the updated attribute, followed by the original as the key
                // value, in the order that updateData's attribute arrays give.
                CouchbaseDocument original = document.copy();
                // The JSON text in the third argument becomes the document's new content.
                document.updateDocument(MONITOR, new StringReader(rest.get(2)));
                batch = collection.updateData(session, documentAttributes, documentAttributes, null, null);
                batch.add(new Object[] {document, original});
            }
            case "set" -> {
                // The binding follows the field path and is typed by the value currently at that
                // path. Gson parses the JSON into plain Java objects, so "5" arrives as the Double
                // 5.0.
                DBDAttributeBinding binding = binding(dataSource, rest.get(2), document);
                Object value = new Gson().fromJson(rest.get(3), Object.class);
                DBDValueHandler valueHandler = HANDLERS.getValueHandler(dataSource, null, binding);
                batch = collection.updateData(session, new DBSAttributeBase[] {binding}, documentAttributes, null, null);
                // The value goes through the handler for its binding when one exists, and
                // otherwise stays as Gson produced it. The document follows it as the key of the
                // update.
                batch.add(new Object[] {valueHandler == null ? value : valueHandler.getValueFromObject(session, binding, value, false, true), document});
            }
            case "delete" -> {
                batch = collection.deleteData(session, documentAttributes, null);
                batch.add(new Object[] {document});
            }
            default -> throw new DBException("Unknown job " + job);
        }
        // With --script the batch only generates its persist actions, and each statement is
        // printed followed by ";".
        if (script) {
            List<DBEPersistAction> actions = new ArrayList<>();
            batch.generatePersistActions(session, actions, Map.of());
            actions.forEach(action -> System.out.println(action.getScript() + ";"));
        } else {
            // An insert has no key argument, so the id it reports is read back from the document
            // after execution.
            long changed = batch.execute(session, Map.of()).getRowsUpdated();
            System.out.println("'" + (job.equals("insert") ? document.getDocumentId() : rest.get(1)) + "': " + changed + " document(s) changed");
        }
    }

    /**
     * The binding of a field path (array positions 1-based), each step typed by the value it holds.
     */
    static DBDAttributeBinding binding(CouchbaseDataSource dataSource, String path, CouchbaseDocument document) {
        // The root binding is "value" of kind DOCUMENT. Each path step wraps the previous binding
        // as its parent.
        DBDAttributeBinding binding = new DBDAttributeBinding(null, "value", "JSON", org.jkiss.dbeaver.model.DBPDataKind.DOCUMENT);
        Object value = document.getRootNode();
        for (String step : path.split("\\.")) {
            // A map node is unwrapped to its raw map, so every level is searched as a plain Map or
            // List.
            Object container = value instanceof DBMapValue<?> map ? map.getRawValue() : value;
            // Array steps are 1-based: step "1" reads element 0, while step "0" throws
            // IndexOutOfBoundsException. A missing key, or a step into a scalar, gives null, which
            // is typed "null" from then on.
            value = container instanceof List<?> list ? list.get(Integer.parseInt(step) - 1) : container instanceof Map<?, ?> map ? map.get(step) : null;
            DBSDataType type = dataSource.getDocumentDataType(typeId(value));
            // On {"tags":["a","b"]} the path "tags.2" first gives a named binding "tags" of type
            // array. It then gives an element binding at position 2 of type string, which holds
            // "b".
            binding = container instanceof List
                ? new DBDAttributeBindingElement(binding, Integer.parseInt(step), type.getName(), type.getDataKind())
                : new DBDAttributeBinding(binding, step, type.getName(), type.getDataKind());
        }
        return binding;
    }
}
