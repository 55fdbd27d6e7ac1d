/*
 * Checks what the data source builds from the server behind `StandIn`: connection properties, the
 * bucket/scope/collection tree, indexes, system catalogs, object definitions, data types, and how
 * cached lists react to refreshes and failures. The shared data source comes from `connect` and is
 * left unchanged. Tests that edit the server's JSON state open their own `StandIn` in
 * try-with-resources, so their edits stay out of other tests.
 */
package com.renritor.db.couchbase3.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.db.couchbase3.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.db.couchbase3.StandIn.MONITOR;
import static com.renritor.db.couchbase3.StandIn.collection;
import static com.renritor.db.couchbase3.StandIn.named;
import static org.junit.jupiter.api.Assertions.*;

class CouchbaseDataSourceTest {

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

    private static List<String> names(Collection<? extends DBSObject> objects) {
        // Maps objects to their names in iteration order, so the lists these assertions compare
        // also check ordering.
        return objects.stream().map(DBSObject::getName).toList();
    }

    @Test
    void connectCarriesLegacyPropertiesOverOnlyWhenNewNameIsUnset() throws DBException {
        // Each `couchbase.` property moves to its new name only when that name is unset:
        // `queryTimeout` is already `9000`, so the legacy value 1 is ignored, and the keystore
        // file becomes `trustCertificate`.
        CouchbaseDataSource legacy = standIn.connect(
            "couchbase.sslEnabled", "false", "couchbase.connectionTimeout", "5000",
            "couchbase.queryTimeout", "1", "queryTimeout", "9000", "couchbase.sslKeystoreFile", "/tmp/keys.jks");
        Map<String, String> properties = legacy.getDefaultContext().getProperties();
        assertEquals("false", properties.get("ssl"));
        assertEquals("5000", properties.get("connectTimeout"));
        assertEquals("9000", properties.get("queryTimeout"));
        assertEquals("/tmp/keys.jks", properties.get("trustCertificate"));
        // Connected over plain http with those timeouts: the navigator loaded.
        assertEquals(List.of("shop", "travel"), names(legacy.getCatalogs()));
        assertEquals("Couchbase SQL++", legacy.getSQLDialect().getDialectName());
    }

    @Test
    void navigatorHasBucketsScopesAndCollections() throws DBException {
        CouchbaseBucket travel = (CouchbaseBucket) named(dataSource.getCatalogs(), "travel");
        // Buckets hang under the `default` namespace.
        assertEquals("default", travel.getNamespace(MONITOR).getId());
        assertEquals(List.of("inventory", "reviews"), names(travel.getSchemas()));
        GenericSchema inventory = named(travel.getSchemas(), "inventory");
        assertInstanceOf(CouchbaseScope.class, inventory);
        assertEquals(List.of("airline", "airport"), names(inventory.getTables()));
        // Each part of the qualified name is quoted with backticks, which lets names such as those
        // with hyphens be used.
        assertEquals("`travel`.`inventory`.`airline`", collection(dataSource, "travel.inventory.airline").getFullyQualifiedName(null));
    }

    @Test
    void collectionListsItsIndexes() throws DBException {
        Collection<CouchbaseCollectionIndex> indexes = collection(dataSource, "travel.inventory.airline").getIndexes(MONITOR);
        // The primary index comes first here.
        assertEquals(List.of("#primary", "idx_airline_country"), names(indexes));
        CouchbaseCollectionIndex primary = named(indexes, "#primary");
        CouchbaseCollectionIndex country = named(indexes, "idx_airline_country");
        assertTrue(primary.isPrimary());
        // A primary index has no key list, so its keys are an empty string, not null.
        assertEquals("", primary.getKeys());
        assertFalse(country.isPrimary());
        // Keys come out already quoted; compare the refresh test below, where plain key text is
        // kept as it is.
        assertEquals("`country`", country.getKeys());
        assertEquals("(`active` = true)", country.getCondition());
        assertEquals("online", country.getState());
        assertEquals("gsi", country.getUsing());
        // A collection without indexes gives an empty collection, not null.
        assertTrue(collection(dataSource, "shop.sales.orders").getIndexes(MONITOR).isEmpty());
    }

    @Test
    void systemObjectsComeFromTheCatalogs() throws DBException {
        // The datastore is named by its URL and the node by host and port.
        CouchbaseDatastore datastore = dataSource.getDatastores(MONITOR).getFirst();
        assertEquals("http://127.0.0.1:8091", datastore.getName());
        CouchbaseNamespace namespace = datastore.getNamespaces(MONITOR).getFirst();
        assertEquals("default", namespace.getName());
        assertEquals(List.of("shop", "travel"), names(namespace.getBuckets()));

        CouchbaseNode node = dataSource.getNodes(MONITOR).getFirst();
        assertEquals("127.0.0.1:8091", node.getName());
        assertEquals(List.of("index", "kv", "n1ql"), node.getServices());
        // Values inside the ports and system-stats maps stay as JSON doubles, while the typed
        // getters return ints and longs.
        assertEquals(8093.0, node.getPorts().get("n1ql"));
        assertEquals("7.6.2-3721-enterprise", node.getVersion());
        assertEquals(8, node.getCpuCount());
        assertEquals(16777216000L, node.getMemoryTotal());
        assertEquals(1.5, node.getCpuUserPercent());
        assertEquals(212L, node.getTotalThreads());
        assertEquals(1024.0, node.getSystemStats().get("request.completed.count"));

        List<CouchbaseUser> users = dataSource.getUsers(MONITOR);
        // The second user is `reader`, so `get(1)` refers to it.
        assertEquals(List.of("Admin", "reader"), names(users));
        CouchbaseUser reader = users.get(1);
        assertEquals("local", reader.getDomain());
        assertEquals(List.of("analysts"), reader.getGroups());
        // Roles are a list of maps with a `role` entry.
        assertEquals("ro_admin", ((Map<?, ?>) ((List<?>) reader.getRoles()).get(1)).get("role"));
    }

    @Test
    void objectDefinitions() throws DBException {
        CouchbaseCollection airline = collection(dataSource, "travel.inventory.airline");
        // `IF NOT EXISTS` comes before the name for a bucket but after it for scopes, collections
        // and indexes.
        assertEquals("CREATE BUCKET IF NOT EXISTS `travel`;", ((CouchbaseBucket) airline.getCatalog()).getObjectDefinitionText(MONITOR, Map.of()));
        assertEquals("CREATE SCOPE `travel`.`inventory` IF NOT EXISTS;", ((CouchbaseScope) airline.getSchema()).getObjectDefinitionText(MONITOR, Map.of()));
        assertEquals("CREATE COLLECTION `travel`.`inventory`.`airline` IF NOT EXISTS;", airline.getObjectDefinitionText(MONITOR, Map.of()));
        Collection<CouchbaseCollectionIndex> indexes = airline.getIndexes(MONITOR);
        // The primary index definition has no key list and no `WHERE`.
        assertEquals("CREATE PRIMARY INDEX `#primary` IF NOT EXISTS ON `travel`.`inventory`.`airline` USING GSI;",
            named(indexes, "#primary").getObjectDefinitionText(MONITOR, Map.of()));
        assertEquals("CREATE INDEX `idx_airline_country` IF NOT EXISTS ON `travel`.`inventory`.`airline`(`country`) WHERE (`active` = true) USING GSI;",
            named(indexes, "idx_airline_country").getObjectDefinitionText(MONITOR, Map.of()));
    }

    @Test
    void dataTypesComeFromDriverTypeRowsWithJsonAsDocument() {
        // A name-to-kind map, so the assertion checks the exact set of four types; `JSON` is the
        // one mapped to `DOCUMENT`.
        Map<String, DBPDataKind> kinds = new java.util.HashMap<>();
        for (JDBCDataType type : dataSource.getLocalDataTypes()) {
            kinds.put(type.getName(), type.getDataKind());
        }
        assertEquals(Map.of("STRING", DBPDataKind.STRING, "NUMBER", DBPDataKind.NUMERIC, "BOOLEAN", DBPDataKind.BOOLEAN,
            "JSON", DBPDataKind.DOCUMENT), kinds);
    }

    private static JsonObject json(String text) {
        // Parses text into a Gson object in the shape the server state holds.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void refreshReadsTheServerAgain() throws Exception {
        try (StandIn fresh = new StandIn()) {
            CouchbaseDataSource source = fresh.connect();
            CouchbaseCollection airport = collection(source, "travel.inventory.airport");
            assertTrue(airport.getIndexes(MONITOR).isEmpty());
            assertEquals(2, source.getUsers(MONITOR).size());
            // The first reads above loaded and cached both lists; these rows are added to the
            // server afterwards.
            fresh.server.state().getAsJsonArray("indexes").add(json("""
                {"name": "idx_city", "bucket_id": "travel", "scope_id": "inventory", "keyspace_id": "airport",
                 "index_key": "city", "state": "deferred", "using": "gsi"}"""));
            fresh.server.state().getAsJsonArray("users").add(json("{\"id\": \"auditor\", \"domain\": \"external\", \"password\": \"x\"}"));
            // Cached until refreshed.
            assertTrue(airport.getIndexes(MONITOR).isEmpty());
            assertEquals(2, source.getUsers(MONITOR).size());

            // Refreshing the collection reloads its indexes only; users stay cached until the data
            // source itself is refreshed below.
            airport.refreshObject(MONITOR);
            CouchbaseCollectionIndex city = airport.getIndexes(MONITOR).iterator().next();
            // Key text that is no JSON array is kept as it is.
            assertEquals("city", city.getKeys());
            // With no condition the definition has no `WHERE` clause.
            assertNull(city.getCondition());
            assertEquals("CREATE INDEX `idx_city` IF NOT EXISTS ON `travel`.`inventory`.`airport`(city) USING GSI;",
                city.getObjectDefinitionText(MONITOR, Map.of()));

            source.refreshObject(MONITOR);
            // A user without a name is shown by id.
            assertEquals(List.of("Admin", "auditor", "reader"), names(source.getUsers(MONITOR)));
        }
    }

    @Test
    void namespacesAndVitalsFallBackToTheOnlyDatastoreAndNode() throws Exception {
        try (StandIn fresh = new StandIn()) {
            JsonObject state = fresh.server.state();
            // The namespace's `datastore_id` and the vitals row's `node` no longer match anything,
            // yet with a single datastore and a single node the rows still attach to them.
            state.getAsJsonArray("namespaces").get(0).getAsJsonObject().addProperty("datastore_id", "elsewhere");
            state.getAsJsonArray("vitals").get(0).getAsJsonObject().addProperty("node", "renamed:8091");
            CouchbaseDataSource single = fresh.connect();
            assertEquals(List.of("default"), names(single.getDatastores(MONITOR).getFirst().getNamespaces(MONITOR)));
            assertEquals("7.6.2-3721-enterprise", single.getNodes(MONITOR).getFirst().getVersion());

            // With two of each, unmatched rows are dropped.
            state.getAsJsonArray("datastores").add(json("{\"id\": \"http://standby:8091\", \"url\": \"http://standby:8091\"}"));
            state.getAsJsonArray("nodes").add(json("{\"name\": \"standby:8091\", \"services\": [\"kv\"], \"ports\": {}}"));
            CouchbaseDataSource several = fresh.connect();
            // With two candidates nothing unmatched is attached, so there are no namespaces, no
            // default namespace, and no node has a version.
            assertTrue(several.getNamespaces(MONITOR).isEmpty());
            assertNull(several.getDefaultNamespace(MONITOR));
            assertTrue(several.getNodes(MONITOR).stream().allMatch(node -> node.getVersion() == null));
        }
    }

    @Test
    void failedListLoadCachesNothing() throws Exception {
        try (StandIn fresh = new StandIn()) {
            CouchbaseDataSource source = fresh.connect();
            // The users array is swapped for an object, so reading users fails; the original array
            // is kept to be put back later.
            var users = fresh.server.state().remove("users");
            fresh.server.state().add("users", json("{}"));
            assertThrows(DBException.class, () -> source.getUsers(MONITOR));
            // Namespaces load the datastores first; a failure there leaves no empty namespace list behind.
            assertThrows(DBException.class, () -> source.getNamespaces(MONITOR));
            fresh.server.state().add("users", users);
            // After restoring, both lists load, which shows the failed loads cached nothing.
            assertEquals(2, source.getUsers(MONITOR).size());
            assertEquals(List.of("default"), names(source.getNamespaces(MONITOR)));
        }
    }
}
