/*
 * Checks, without sending any statement, how Couchbase document values are built, printed, edited
 * and turned into maps. `open` runs once and fills the static `dataSource` and `session`, and
 * every test reads them. Each test passes inputs through `CouchbaseDocumentValueHandler`,
 * `CouchbaseDocument`, the data source's map conversions or `CouchbaseUtils`, then compares the
 * result. No test closes the session or data source.
 */
package com.renritor.db.couchbase3.data;

import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.renritor.db.couchbase3.CouchbaseDataSourceProvider;
import com.renritor.db.couchbase3.CouchbaseUtils;
import com.renritor.db.couchbase3.model.CouchbaseDataSource;
import com.renritor.model.document.data.DBMapValue;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Document values need a data source but no server: nothing here runs a statement.
 */
class CouchbaseDocumentTest {

    /**
     * The shared handler instance; every conversion in this class goes through it, mostly by way
     * of `value`.
     */
    private static final CouchbaseDocumentValueHandler HANDLER = CouchbaseDocumentValueHandler.INSTANCE;

    private static CouchbaseDataSource dataSource;
    private static DBCSession session;

    @BeforeAll
    static void open() throws Exception {
        // `VoidProgressMonitor` reports nothing, so the data source opens without a UI. The
        // connection settings only have to let the data source be built, since no test here
        // reaches a server.
        dataSource = new CouchbaseDataSourceProvider().openDataSource(new VoidProgressMonitor(), new DataSourceDescriptor(
            "offline", () -> "Couchbase SQL++", new DBPConnectionConfiguration("127.0.0.1", 1, "Administrator", "password")));
        // All tests share this one session from the default context, so it must stay open until
        // the class ends.
        session = dataSource.getDefaultContext().openSession(new VoidProgressMonitor(), "test");
    }

    /**
     * Passes a null type and true as the last flag to `getValueFromObject`, and passes `copy`
     * through unchanged. The cast means any result that is not a `CouchbaseDocument` fails with a
     * `ClassCastException` rather than a failed assertion.
     */
    private static CouchbaseDocument value(Object object, boolean copy) throws DBCException {
        return (CouchbaseDocument) HANDLER.getValueFromObject(session, null, object, copy, true);
    }

    @Test
    void valueHandlerMakesDocumentsFromEachSupportedValue() throws DBCException {
        // A null input gives an empty document, not null.
        assertEquals(Map.of(), value(null, false).getRawValue());
        // A Java map keeps its values as given, so the integer 1 stays an `Integer`.
        assertEquals(Map.of("a", 1), value(Map.of("a", 1), false).getRawValue());
        // JSON text is parsed, and its numbers come back as doubles: `{"a": 1}` gives `a = 1.0`,
        // which does not equal the map case above.
        assertEquals(Map.of("a", 1.0), value("{\"a\": 1}", false).getRawValue());
        // A pair's first element replaces any _id of the object.
        assertEquals(Map.of("_id", "k1", "a", "x"), value("[\"k1\", {\"_id\": \"old\", \"a\": \"x\"}]", false).getRawValue());

        CouchbaseDocument document = value("{\"a\": {\"b\": 2}}", false);
        // With `copy` false an existing document comes back as the same instance.
        assertSame(document, value(document, false));
        CouchbaseDocument copy = value(document, true);
        assertNotSame(document, copy);
        // With `copy` true the document is new but shallow: the nested value under `a` is still
        // the same object in both.
        assertSame(document.getRawValue().get("a"), copy.getRawValue().get("a"));
        // Passing a document's root node gives back the document that owns it.
        assertSame(document, value(document.getRootNode(), false));
        DBMapValue<?> nested = (DBMapValue<?>) document.getRootNode().getRawValue().get("a");
        // A nested map value becomes a document of its own; its number was parsed from text, hence
        // 2.0.
        assertEquals(Map.of("b", 2.0), value(nested, false).getRawValue());

        // Each of these fails: an array that is not a usable key/document pair, a JSON scalar,
        // broken JSON, a bare number, and a map with a non-string key. The input text is the
        // assertion message, so a failure names the case.
        for (Object unsupported : List.of("[1, 2]", "42", "{broken", 42, Map.of(1, "x"))) {
            assertThrows(DBCException.class, () -> value(unsupported, false), String.valueOf(unsupported));
        }
    }

    @Test
    void documentReadsAndWritesItsJsonText() throws Exception {
        CouchbaseDocument document = value("{\"_id\": \"k\", \"name\": \"x\", \"tags\": [\"t\"]}", false);
        // The id is read from the `_id` field, and the document reports that field name through
        // its `idAttributeName` property.
        assertEquals("k", document.getDocumentId());
        assertEquals("_id", document.getDocumentProperty("idAttributeName"));
        StringWriter text = new StringWriter();
        document.serializeDocument(null, text);
        // Output keeps the input's key order and indents by two spaces, with each array element on
        // its own line.
        assertEquals("{\n  \"_id\": \"k\",\n  \"name\": \"x\",\n  \"tags\": [\n    \"t\"\n  ]\n}", text.toString());

        // Taken before the update, so the assertion on the clone shows that `updateDocument`
        // leaves the clone's top-level values alone.
        CouchbaseDocument clone = (CouchbaseDocument) document.cloneValue(null);
        // The JSON read here replaces the content and marks the document modified. A null field is
        // kept as a key with a null value rather than being removed.
        document.updateDocument(null, new StringReader("{\"name\": \"y\", \"gone\": null}"));
        assertTrue(document.isModified());
        assertEquals("y", document.getRootNode().getRawValue().get("name"));
        assertTrue(document.getRawValue().containsKey("gone"));
        assertEquals("x", clone.getRawValue().get("name"));
        // Setting the id writes it into the root node's `_id` field.
        document.setDocumentId("k2");
        assertEquals("k2", document.getRootNode().getRawValue().get("_id"));
    }

    @Test
    void dataSourceConvertsDocuments() {
        // A `LinkedHashMap` is needed because `Map.of` rejects null values, and the null under `n`
        // must survive the round trip.
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("n", null);
        document.put("o", new HashMap<>(Map.of("x", List.of(Map.of("y", 1)))));
        StringWriter text = new StringWriter();
        dataSource.serializeDocument(document, text);
        // Only the key sets are compared after writing to text and reading it back.
        assertEquals(document.keySet(), dataSource.deserializeDocument(new StringReader(text.toString())).keySet());

        // The root map has no parent, nested maps point to the root, and maps inside lists are
        // converted as well.
        DBMapValue<CouchbaseDataSource> map = dataSource.convertNativeDocumentToMap(document);
        assertNull(map.getParent());
        DBMapValue<?> nested = (DBMapValue<?>) map.getRawValue().get("o");
        assertSame(map, nested.getParent());
        assertInstanceOf(DBMapValue.class, ((List<?>) nested.getRawValue().get("x")).getFirst());
        // Converting back gives a separate plain map that still equals the tree's raw value.
        Map<String, Object> back = dataSource.convertMapToNativeDocument(map);
        assertNotSame(map.getRawValue(), back);
        assertEquals(map.getRawValue(), back);

        assertEquals("string", dataSource.getDocumentDataType(Types.VARCHAR).getName());
        assertEquals(DBPDataKind.STRUCT, dataSource.getDocumentDataType(Types.STRUCT).getDataKind());
        // The data source itself serves as its `DocumentDataManager`, and it reports the document
        // data-source feature as `TRUE`.
        assertSame(dataSource, dataSource.getAdapter(com.renritor.model.document.DocumentDataManager.class));
        assertEquals(Boolean.TRUE, dataSource.getDataSourceFeature("datasource.document-data-source"));
    }

    @Test
    void sdkJsonBecomesEditorValues() {
        JsonObject item = JsonObject.create().put("z", "s").put("a", JsonObject.create().put("b", 1))
            .put("l", JsonArray.from(1, JsonObject.create().put("c", true)));
        Object parent = new Object();
        // `makeRawMap` keeps the SDK object's key order. It gives every nested map the parent
        // passed in, not the enclosing map; `convertNativeDocumentToMap` above does the opposite.
        DBMapValue<CouchbaseDataSource> map = CouchbaseUtils.makeRawMap(dataSource, parent, item);
        assertEquals(List.copyOf(item.getNames()), List.copyOf(map.getRawValue().keySet()));
        DBMapValue<?> nested = (DBMapValue<?>) map.getRawValue().get("a");
        assertSame(parent, nested.getParent());
        // SDK numbers are not re-parsed, so `b` stays the integer 1.
        assertEquals(Map.of("b", 1), nested.getRawValue());
        List<?> list = (List<?>) map.getRawValue().get("l");
        assertEquals(1, list.getFirst());
        assertEquals(Map.of("c", true), ((DBMapValue<?>) list.get(1)).getRawValue());

        // `Arrays.asList` is used because the inputs include null, which `List.of` rejects. Null
        // maps to `OBJECT`, a `Date` to `DATETIME`, an SDK object to `STRUCT` and an SDK array to
        // `ARRAY`.
        assertEquals(Arrays.asList(DBPDataKind.STRING, DBPDataKind.NUMERIC, DBPDataKind.BOOLEAN, DBPDataKind.DATETIME,
                DBPDataKind.STRUCT, DBPDataKind.ARRAY, DBPDataKind.OBJECT),
            Arrays.asList("s", 1, true, new Date(), item, JsonArray.create(), null).stream().map(CouchbaseUtils::getAttributeKind).toList());
    }
}
