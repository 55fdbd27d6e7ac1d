/*
 * Serves a Couchbase connection as a generic JDBC data source that also acts as its own document
 * data manager. It advertises the document feature, returns itself for the DocumentDataManager
 * adapter, maps JSON types to document data, and reads and writes documents with one shared Gson
 * instance. It also maps legacy connection property names onto current ones. Datastores,
 * namespaces, nodes and users are read from system keyspaces on first request and cached in
 * fields. A failed load resets its cache, and refreshObject clears all four before the base
 * refresh. Namespaces depend on the datastore list, and nodes get vitals merged in right after
 * they load.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.model.NoSQLDataType;
import com.renritor.model.document.DocumentDataManager;
import com.renritor.model.document.data.DBDocumentUtils;
import com.renritor.model.document.data.DBMapValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.IntKeyMap;

import static com.renritor.db.couchbase3.CouchbaseConstants.LEGACY_PROP_CONNECTION_TIMEOUT;
import static com.renritor.db.couchbase3.CouchbaseConstants.LEGACY_PROP_QUERY_TIMEOUT;
import static com.renritor.db.couchbase3.CouchbaseConstants.LEGACY_PROP_SSL_ENABLED;
import static com.renritor.db.couchbase3.CouchbaseConstants.LEGACY_PROP_SSL_KEYSTORE_FILE;
import static com.renritor.db.couchbase3.CouchbaseConstants.PROP_SSL_ENABLED;

public class CouchbaseDataSource extends GenericDataSource
    implements DocumentDataManager<CouchbaseDataSource, Map<String, Object>> {
    private static final Log log = Log.getLog(CouchbaseDataSource.class);

    /**
     * Shared by serializeDocument and deserializeDocument. It pretty-prints output, parses
     * leniently, and writes null-valued fields instead of dropping them, so a document keeps its
     * null keys after a read and write. Dates are formatted with a literal T and Z in the pattern.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .setStrictness(Strictness.LENIENT)
        .serializeNulls()
        .create();

    /**
     * Built once per data source and keyed by integer type id; getDocumentDataType reads from it.
     */
    private final IntKeyMap<NoSQLDataType<?>> documentDataTypes = DBDocumentUtils.makeDocumentDataTypes(this);

    /**
     * In each of these four caches, null means "not loaded yet". The getters fill them on first
     * use, and a failed load or refreshObject sets them back to null.
     */
    private List<CouchbaseDatastore> datastores;
    private List<CouchbaseNamespace> namespaces;
    private List<CouchbaseNode> nodes;
    private List<CouchbaseUser> users;

    public CouchbaseDataSource(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer container,
        GenericMetaModel metaModel,
        SQLDialect dialect) throws DBException {
        super(monitor, container, metaModel, dialect);
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        // Only this exact feature id is answered here; every other id goes to the generic data
        // source.
        if ("datasource.document-data-source".equals(featureId)) {
            return Boolean.TRUE;
        }
        return super.getDataSourceFeature(featureId);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Compared by identity, so only a request for exactly DocumentDataManager.class returns
        // this data source itself.
        if (adapter == DocumentDataManager.class) {
            return adapter.cast(this);
        }
        return super.getAdapter(adapter);
    }

    @Override
    protected boolean isPopulateClientAppName() {
        // Returning false opts this data source out of the base class's filling in of a client
        // application name.
        return false;
    }

    @Override
    public DBPDataKind resolveDataKind(String typeName, int valueType) {
        // The match ignores case, so "json", "JSON" and "Json" all become DOCUMENT; any other type
        // name goes to the generic resolver.
        return "JSON".equalsIgnoreCase(typeName) ? DBPDataKind.DOCUMENT : super.resolveDataKind(typeName, valueType);
    }

    @Override
    protected Map<String, String> getInternalConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        JDBCExecutionContext context,
        String purpose,
        DBPConnectionConfiguration configuration) {
        // The map holds only the translated legacy properties. LinkedHashMap keeps them in the
        // order they are copied below.
        Map<String, String> properties = new LinkedHashMap<>();
        copyLegacyProperty(configuration, properties, LEGACY_PROP_SSL_ENABLED, PROP_SSL_ENABLED);
        copyLegacyProperty(configuration, properties, LEGACY_PROP_CONNECTION_TIMEOUT, "connectTimeout");
        copyLegacyProperty(configuration, properties, LEGACY_PROP_QUERY_TIMEOUT, "queryTimeout");
        copyLegacyProperty(configuration, properties, LEGACY_PROP_SSL_KEYSTORE_FILE, "trustCertificate");
        return properties;
    }

    private static void copyLegacyProperty(
        DBPConnectionConfiguration configuration,
        Map<String, String> properties,
        String oldName,
        String newName) {
        // A value is copied only when the new name is unset and the old one is set. If both are
        // set, the new value wins and nothing is copied. The legacy entry is left in place.
        if (!configuration.hasProperty(newName) && configuration.hasProperty(oldName)) {
            properties.put(newName, configuration.getProperty(oldName));
        }
    }

    @Association
    public List<CouchbaseDatastore> getDatastores(DBRProgressMonitor monitor) throws DBException {
        // The list is assigned before the query runs and filled row by row. On SQLException it is
        // set back to null, so the next call retries instead of returning a partial list.
        if (datastores == null) {
            datastores = new ArrayList<>();
            try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(
                monitor,
                this,
                "Load Couchbase datastores");
                 JDBCPreparedStatement statement = session.prepareStatement(
                     """
                         SELECT
                             d.`id` AS DATASTORE_ID,
                             d.`url` AS DATASTORE_URL
                         FROM
                             system:datastores AS d
                         ORDER BY DATASTORE_ID""");
                 JDBCResultSet resultSet = statement.executeQuery()) {
                while (resultSet.nextRow()) {
                    // Each row becomes a datastore built from its DATASTORE_ID and DATASTORE_URL
                    // columns.
                    datastores.add(new CouchbaseDatastore(this, resultSet));
                }
            } catch (SQLException e) {
                datastores = null;
                throw new DBException("Can't read Couchbase datastore list", e);
            }
        }
        return datastores;
    }

    /**
     * Datastores are loaded first because every namespace must point to one of those cached
     * datastore objects. The query takes the datastore id from datastore_id, or from store_id when
     * that field is missing or null.
     */
    List<CouchbaseNamespace> getNamespaces(DBRProgressMonitor monitor) throws DBException {
        if (namespaces == null) {
            List<CouchbaseDatastore> availableDatastores = getDatastores(monitor);
            namespaces = new ArrayList<>();
            try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(
                monitor,
                this,
                "Load Couchbase namespaces");
                 JDBCPreparedStatement statement = session.prepareStatement(
                     """
                         SELECT
                             n.`id` AS NAMESPACE_ID,
                             n.`name` AS NAMESPACE_NAME,
                             IFMISSINGORNULL(n.`datastore_id`, n.`store_id`) AS DATASTORE_ID
                         FROM
                             system:namespaces AS n
                         ORDER BY NAMESPACE_NAME""");
                 JDBCResultSet resultSet = statement.executeQuery()) {
                while (resultSet.nextRow()) {
                    String datastoreId = JDBCUtils.safeGetString(resultSet, "DATASTORE_ID");
                    // A namespace is matched to a datastore by id. If none matches and exactly one
                    // datastore exists, that one is used. Otherwise the result is null, and the
                    // namespace is skipped below. For example, an unmatched id with a single
                    // datastore still attaches; with two datastores it is dropped.
                    CouchbaseDatastore datastore = availableDatastores.stream()
                        .filter(candidate -> candidate.getName().equals(datastoreId))
                        .findFirst()
                        .orElse(availableDatastores.size() == 1 ? availableDatastores.getFirst() : null);
                    if (datastore != null) {
                        namespaces.add(new CouchbaseNamespace(
                            datastore,
                            JDBCUtils.safeGetString(resultSet, "NAMESPACE_ID"),
                            JDBCUtils.safeGetString(resultSet, "NAMESPACE_NAME")));
                    }
                }
            } catch (SQLException e) {
                // Resetting to null keeps namespaces from being cached half-loaded; the list of
                // datastores already loaded stays cached.
                namespaces = null;
                throw new DBException("Can't read Couchbase namespace list", e);
            }
        }
        return namespaces;
    }

    /**
     * Loads namespaces if needed, then returns the one whose id is "default", or null when there
     * is none.
     */
    CouchbaseNamespace getDefaultNamespace(DBRProgressMonitor monitor) throws DBException {
        return getNamespaces(monitor).stream()
            .filter(namespace -> "default".equals(namespace.getId()))
            .findFirst()
            .orElse(null);
    }

    @Association
    public List<CouchbaseNode> getNodes(DBRProgressMonitor monitor) throws DBException {
        // Uses the same lazy, reset-on-failure caching as getDatastores. The vitals query reuses
        // the same session once every node row has been read.
        if (nodes == null) {
            nodes = new ArrayList<>();
            try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(
                monitor,
                this,
                "Load Couchbase servers");
                 JDBCPreparedStatement statement = session.prepareStatement(
                     """
                         SELECT
                             n.`name` AS NODE_NAME,
                             n.`services` AS SERVICES,
                             n.`ports` AS PORTS
                         FROM
                             system:nodes AS n
                         ORDER BY NODE_NAME""");
                 JDBCResultSet resultSet = statement.executeQuery()) {
                while (resultSet.nextRow()) {
                    nodes.add(new CouchbaseNode(this, resultSet));
                }
                // Must run after the loop, because vitals are attached to node objects already in
                // the list.
                loadNodeVitals(session, nodes);
            } catch (SQLException e) {
                nodes = null;
                throw new DBException("Can't read Couchbase server list", e);
            }
        }
        return nodes;
    }

    /**
     * Errors here are only logged at debug level and never rethrown, so getNodes still returns its
     * nodes when system:vitals cannot be read. The node name comes from the document's node field,
     * or from its document id when that field is missing or null.
     */
    private static void loadNodeVitals(JDBCSession session, List<CouchbaseNode> nodes) {
        try (JDBCPreparedStatement statement = session.prepareStatement(
            """
                SELECT
                    IFMISSINGORNULL(v.`node`, META(v).id) AS NODE_NAME,
                    v.`version` AS VERSION,
                    v.`uptime` AS UPTIME,
                    v.`cores` AS CPU_COUNT,
                    v.`memory.total` AS MEMORY_TOTAL,
                    v.`memory.usage` AS MEMORY_USED,
                    v.`cpu.user.percent` AS CPU_USER_PERCENT,
                    v.`cpu.sys.percent` AS CPU_SYSTEM_PERCENT,
                    v.`total.threads` AS TOTAL_THREADS,
                    v AS SYSTEM_STATS
                FROM
                    system:vitals AS v""");
             JDBCResultSet resultSet = statement.executeQuery()) {
            while (resultSet.nextRow()) {
                String nodeName = JDBCUtils.safeGetString(resultSet, "NODE_NAME");
                // Matching works as it does for namespaces: first by exact name, and if that
                // fails, the only node when there is exactly one. Vitals with no match are
                // ignored.
                CouchbaseNode node = nodes.stream()
                    .filter(candidate -> candidate.getName().equals(nodeName))
                    .findFirst()
                    .orElse(nodes.size() == 1 ? nodes.getFirst() : null);
                if (node != null) {
                    node.applyVitals(resultSet);
                }
            }
        } catch (DBException | SQLException e) {
            log.debug("Can't read Couchbase node vitals", e);
        }
    }

    @Association
    public List<CouchbaseUser> getUsers(DBRProgressMonitor monitor) throws DBException {
        // Uses the same lazy, reset-on-failure caching as getDatastores. Each row of
        // system:user_info becomes one user.
        if (users == null) {
            users = new ArrayList<>();
            try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(
                monitor,
                this,
                "Load Couchbase users");
                 JDBCPreparedStatement statement = session.prepareStatement(
                     """
                         SELECT
                             u.`id` AS USER_ID,
                             u.`name` AS USER_NAME,
                             u.`domain` AS DOMAIN,
                             u.`groups` AS USER_GROUPS,
                             u.`external_groups` AS USER_EXTERNAL_GROUPS,
                             u.`roles` AS USER_ROLES
                         FROM
                             system:user_info AS u
                         ORDER BY USER_ID""");
                 JDBCResultSet resultSet = statement.executeQuery()) {
                while (resultSet.nextRow()) {
                    users.add(new CouchbaseUser(this, resultSet));
                }
            } catch (SQLException e) {
                users = null;
                throw new DBException("Can't read Couchbase user list", e);
            }
        }
        return users;
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Clearing all four caches makes the next getter call query the server again. The base
        // refresh runs after that.
        datastores = null;
        namespaces = null;
        nodes = null;
        users = null;
        return super.refreshObject(monitor);
    }

    @Override
    public void serializeDocument(Map<String, Object> document, Writer writer) {
        GSON.toJson(document, writer);
    }

    @Override
    public Map<String, Object> deserializeDocument(Reader reader) {
        // Parsing uses the same lenient Gson as writing, so input the strict mode would reject can
        // still be read.
        return JSONUtils.parseMap(GSON, reader);
    }

    @Override
    public DBMapValue<CouchbaseDataSource> convertNativeDocumentToMap(Map<String, Object> document) {
        return CouchbaseDocument.makeRawMap(this, null, document);
    }

    @Override
    public Map<String, Object> convertMapToNativeDocument(DBMapValue<CouchbaseDataSource> map) {
        // The copy is shallow: a new top-level map in the source's iteration order, with nested
        // values shared with the map value.
        return new LinkedHashMap<>(map.getRawValue());
    }

    @Override
    public DBSDataType getDocumentDataType(int typeId) {
        // The entry stored in documentDataTypes is returned as a DBSDataType through a cast.
        return (DBSDataType) documentDataTypes.get(typeId);
    }
}
