/*
 * Runs a collection's paging reads, key lookups, inserts, whole-document replaces, single-field
 * updates, deletes and script generation against the server that `StandIn` connects to. `connect`
 * builds the shared data source, one JDBC session, the `shop.sales.orders` collection and a
 * one-element attribute array holding its document attribute; `stop` closes the `StandIn`. Every
 * test shares that server, and some tests change stored orders, so one test's writes can be seen
 * by later ones. The helpers add a single row to an `ExecuteBatch` and then either execute it,
 * returning the count of updated rows, or collect its persist actions as statement text.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.db.couchbase3.StandIn;
import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.db.couchbase3.data.CouchbaseDocumentValueHandler;
import com.renritor.db.couchbase3.data.CouchbaseValueHandlerProvider;
import com.renritor.model.document.handlers.DocumentMapValueHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeBindingElement;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator.ExecuteBatch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.db.couchbase3.StandIn.MONITOR;
import static com.renritor.db.couchbase3.StandIn.collection;
import static org.junit.jupiter.api.Assertions.*;

class CouchbaseCollectionTest {

    private static StandIn standIn;
    private static CouchbaseDataSource dataSource;
    private static JDBCSession session;
    private static CouchbaseCollection orders;
    /**
     * The collection's document attribute, wrapped in an array so it can serve as both the key
     * attributes and the value attributes of a batch.
     */
    private static DBSAttributeBase[] document;

    @BeforeAll
    static void connect() throws Exception {
        standIn = new StandIn();
        dataSource = standIn.connect();
        session = StandIn.session(dataSource);
        orders = collection(dataSource, "shop.sales.orders");
        // `getDocumentAttribute` needs the monitor, so it is resolved once here rather than in
        // each test.
        document = new DBSAttributeBase[] {orders.getDocumentAttribute(MONITOR)};
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static CouchbaseDocument find(CouchbaseCollection collection, Object key) throws DBException {
        // `singletonMap` accepts a null key value where `Map.of` would throw. Returns null when no
        // document has that key.
        return (CouchbaseDocument) collection.findDocument(session, Collections.singletonMap("_id", key), Map.of());
    }

    private static CouchbaseDocument parse(String json) throws DBCException {
        // Validation is on and no copy is made, so the document that comes back is the one later
        // handed to a batch.
        return (CouchbaseDocument) CouchbaseDocumentValueHandler.INSTANCE.getValueFromObject(session, null, json, false, true);
    }

    /**
     * One row per call; the value is the count the execution reports, 1 for a single changed
     * document.
     */
    private static long run(ExecuteBatch batch, Object... row) throws DBException {
        batch.add(row);
        return batch.execute(session, Map.of()).getRowsUpdated();
    }

    private static List<String> script(ExecuteBatch batch, Object... row) throws DBException {
        batch.add(row);
        List<DBEPersistAction> actions = new ArrayList<>();
        // The batch's statements are collected into `actions` as text.
        batch.generatePersistActions(session, actions, Map.of());
        // Nothing is left to run.
        assertEquals(0, batch.execute(session, Map.of()).getRowsUpdated());
        return actions.stream().map(DBEPersistAction::getScript).toList();
    }

    @Test
    void readsOnePageOrderedByKey() throws DBException {
        CouchbaseCollection airline = collection(dataSource, "travel.inventory.airline");
        List<Object> keys = new ArrayList<>();
        DBDDataFilter filter = new DBDDataFilter();
        // `firstRow` 1 and `maxRows` 2 skip one row and take two. Keys compare as strings, so the
        // first three are `airline_10`, `airline_1191` and `airline_137`; skipping the first
        // leaves the last two. The receiver reads column 0 of each row as a document and records
        // its id.
        airline.readData(null, session, (s, resultSet) -> keys.add(((CouchbaseDocument) CouchbaseDocumentValueHandler.INSTANCE
            .fetchValueObject(s, resultSet, airline.getDocumentAttribute(MONITOR), 0)).getDocumentId()), filter, 1, 2, 0, 0);
        assertEquals(List.of("airline_1191", "airline_137"), keys);
        // The key ordering used by default is not written back into the filter.
        assertFalse(filter.hasOrdering());
        // With a descending key order and one row, the largest key in string order comes first.
        filter.setOrder("META().id DESC");
        keys.clear();
        airline.readData(null, session, (s, resultSet) -> keys.add(((CouchbaseDocument) CouchbaseDocumentValueHandler.INSTANCE
            .fetchValueObject(s, resultSet, airline.getDocumentAttribute(MONITOR), 0)).getDocumentId()), filter, 0, 1, 0, 0);
        assertEquals(List.of("airline_24"), keys);
        StringBuilder select = new StringBuilder();
        airline.createSelectStatement(MONITOR, select);
        // Each row is a two-element array of key and document, read under the alias `cb_document`,
        // which is the pair shape the document handler turns into a keyed document.
        assertEquals("SELECT RAW [META(cb_document).id, cb_document] FROM `travel`.`inventory`.`airline` AS cb_document;\n", select.toString());
    }

    @Test
    void findsByKey() throws Exception {
        CouchbaseDocument airline = find(collection(dataSource, "travel.inventory.airline"), "airline_10");
        assertEquals("airline_10", airline.getDocumentId());
        assertEquals("Paris", ((Map<?, ?>) airline.getRawValue().get("address")).get("city"));
        // A missing key gives null, not an exception.
        assertNull(find(orders, "order_none"));
        // This `StandIn` is closed right after connecting, so any request to it fails. The first
        // two lookups return null only because no request is made, while a real key reaches the
        // closed server and throws.
        try (StandIn stopped = new StandIn()) {
            CouchbaseDataSource source = stopped.connect();
            CouchbaseCollection collection = collection(source, "shop.sales.orders");
            JDBCSession offline = StandIn.session(source);
            stopped.close();
            // An empty key finds nothing without asking the server.
            assertNull(collection.findDocument(offline, Collections.singletonMap("_id", ""), Map.of()));
            assertNull(collection.findDocument(offline, Collections.singletonMap("_id", null), Map.of()));
            assertThrows(DBCException.class, () -> collection.findDocument(offline, Map.of("_id", "order_1002"), Map.of()));
        }
    }

    @Test
    void insertsWithTheRootIdOrANewKey() throws DBException {
        // The id comes from the document's `_id` field. The expected map is a `LinkedHashMap`
        // because it holds a null, and it shows that the null `note` is stored and `_id` appears
        // in the fetched document.
        assertEquals(1, run(orders.insertData(session, document, null, null, Map.of()), parse("{\"_id\": \"order_t1\", \"customer\": \"c_1\", \"note\": null}")));
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("customer", "c_1");
        stored.put("note", null);
        stored.put("_id", "order_t1");
        assertEquals(stored, find(orders, "order_t1").getRawValue());

        // Both a missing and an empty `_id` make the insert generate a 36-character key. The key
        // is written back into the parsed document, which is why `getDocumentId` can be used to
        // find it afterwards.
        for (String json : List.of("{\"customer\": \"c_2\"}", "{\"_id\": \"\", \"customer\": \"c_2\"}")) {
            CouchbaseDocument generated = parse(json);
            run(orders.insertData(session, document, null, null, Map.of()), generated);
            assertEquals(36, generated.getDocumentId().toString().length());
            assertEquals("c_2", find(orders, generated.getDocumentId()).getRawValue().get("customer"));
        }
    }

    @Test
    void replacesTheWholeDocument() throws Exception {
        CouchbaseDocument found = find(orders, "order_1002");
        // The copy is taken before editing because the batch row is the new document followed by
        // the old one.
        CouchbaseDocument original = found.copy();
        found.updateDocument(MONITOR, new StringReader("{\"customer\": \"c_99\", \"total\": 1}"));
        assertTrue(found.isModified());
        assertEquals(1, run(orders.updateData(session, document, document, null, null), found, original));
        // The whole body is replaced: fields missing from the new text are gone, the total reads
        // back as 1.0, and `_id` is still filled in on read.
        assertEquals(Map.of("customer", "c_99", "total", 1.0, "_id", "order_1002"), find(orders, "order_1002").getRawValue());
    }

    @Test
    void setsOneFieldByItsBindingPath() throws DBException {
        // The path climbs from `qty`, through an element of `items`, up to the top `value`
        // binding; the update needs that chain to find the field inside the document.
        DBDAttributeBinding top = new DBDAttributeBinding(null, "value", "JSON", DBPDataKind.DOCUMENT);
        DBDAttributeBinding items = new DBDAttributeBinding(top, "items", "array", DBPDataKind.ARRAY);
        DBDAttributeBinding quantity = new DBDAttributeBinding(new DBDAttributeBindingElement(items, 2, "object", DBPDataKind.STRUCT), "qty", "number", DBPDataKind.NUMERIC);
        // The row is the new field value followed by the document that supplies the key.
        assertEquals(1, run(orders.updateData(session, new DBSAttributeBase[] {quantity}, document, null, null), 7, find(orders, "order_1003")));

        DBDAttributeBinding shipping = new DBDAttributeBinding(top, "shipping", "object", DBPDataKind.STRUCT);
        // For a struct binding the provider returns the shared map handler, which converts the
        // plain map before it is stored.
        var handler = new CouchbaseValueHandlerProvider().getValueHandler(dataSource, null, shipping);
        assertSame(DocumentMapValueHandler.INSTANCE, handler);
        Object city = handler.getValueFromObject(session, shipping, Map.of("city", "Nice"), false, true);
        run(orders.updateData(session, new DBSAttributeBase[] {shipping}, document, null, null), city, find(orders, "order_1003"));

        Map<String, Object> updated = find(orders, "order_1003").getRawValue();
        // Only the targeted fields change: the edited quantity reads back as 7.0, and `status`,
        // which no update touched, keeps its value.
        assertEquals(List.of(Map.of("sku", "lamp-3", "qty", 1.0), Map.of("sku", "mug-01", "qty", 7.0)), updated.get("items"));
        assertEquals(Map.of("city", "Nice"), updated.get("shipping"));
        assertEquals("cancelled", updated.get("status"));
    }

    @Test
    void deletesByKey() throws DBException {
        assertEquals(1, run(orders.deleteData(session, document, null), find(orders, "order_1001")));
        assertNull(find(orders, "order_1001"));
    }

    @Test
    void scriptsShowTheStatementsAndRunNothing() throws DBException {
        // A plain map is accepted as the row. Non-string keys are dropped at every depth, so the
        // nested map prints as `{}`, and the quote in the key is doubled inside the SQL string
        // literal.
        Map<Object, Object> plain = new LinkedHashMap<>();
        plain.put("_id", "it's");
        plain.put(1, "dropped");
        plain.put("a", new LinkedHashMap<>(Map.of(2, "dropped")));
        assertEquals(List.of("INSERT INTO `shop`.`sales`.`orders` (KEY, VALUE) VALUES ('it''s', {\n  \"a\": {}\n})"),
            script(orders.insertData(session, document, null, null, Map.of()), plain));
        // Building the script ran nothing, so the key was never stored.
        assertNull(find(orders, "it's"));

        CouchbaseDocument found = find(orders, "order_1002");
        DBDAttributeBinding status = new DBDAttributeBinding(new DBDAttributeBinding(null, "value", "JSON", DBPDataKind.DOCUMENT), "status", "string", DBPDataKind.STRING);
        String update = script(orders.updateData(session, new DBSAttributeBase[] {status}, document, null, null), "closed", found).getFirst();
        // A field update is written as a replacement of the whole document under `USE KEYS`, and
        // `_id` is left out of the new body.
        assertTrue(update.startsWith("UPDATE `shop`.`sales`.`orders` AS cb_document USE KEYS 'order_1002' SET cb_document = {\n"), update);
        assertTrue(update.contains("\"status\": \"closed\""), update);
        assertFalse(update.contains("_id"), update);
        assertEquals(List.of("DELETE FROM `shop`.`sales`.`orders` USE KEYS 'order_1002'"), script(orders.deleteData(session, document, null), found));
        // `status` still reads `open`, because neither script was executed.
        assertEquals("open", find(orders, "order_1002").getRawValue().get("status"));
    }

    @Test
    void updateAndDeleteRejectRowsTheyCannotPlace() throws DBException {
        // A document with no `_id` gives the batches no key, so both delete and replace fail when
        // executed rather than when created.
        CouchbaseDocument noKey = parse("{\"customer\": \"c_3\"}");
        ExecuteBatch delete = orders.deleteData(session, document, null);
        delete.add(new Object[] {noKey});
        assertEquals("Couchbase document key is missing", assertThrows(DBCException.class, () -> delete.execute(session, Map.of())).getMessage());
        ExecuteBatch replace = orders.updateData(session, document, document, null, null);
        replace.add(new Object[] {noKey, noKey});
        assertThrows(DBCException.class, () -> replace.execute(session, Map.of()));

        CouchbaseDocument found = find(orders, "order_1002");
        // A plain result-set column is not an attribute binding, so the update cannot find a path
        // for it.
        DBSAttributeBase column = new JDBCResultSet.Column("status", "STRING", DBPDataKind.STRING);
        assertTrue(assertThrows(DBCException.class, () -> script(orders.updateData(session, new DBSAttributeBase[] {column}, document, null, null), "x", found))
            .getMessage().startsWith("Unsupported Couchbase update attribute"));
        // A binding with no parent has no path below the document root, and the update rejects it.
        DBDAttributeBinding top = new DBDAttributeBinding(null, "status", "string", DBPDataKind.STRING);
        assertEquals("Couchbase update attribute path is missing",
            assertThrows(DBCException.class, () -> script(orders.updateData(session, new DBSAttributeBase[] {top}, document, null, null), "x", found)).getMessage());
        // An update with no key attributes fails as soon as the batch is requested.
        assertThrows(DBCException.class, () -> orders.updateData(session, document, new DBSAttributeBase[0], null, null));
    }
}
