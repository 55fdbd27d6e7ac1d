/*
 * Maps a Couchbase collection onto a generic table whose single data column is a synthetic JSON
 * document attribute, and reads, looks up, inserts, updates and deletes documents with query
 * statements against the bucket.scope.collection keyspace. Reads and key lookups select RAW pairs
 * of META().id and the document body, which the document value handler turns into documents. Each
 * write method returns a batch that either binds the key and a plain body map to a prepared
 * statement or renders literal statements for script output; both paths share helpers that find
 * the key, drop the id attribute from the body and rebuild plain maps and lists. Index metadata is
 * loaded lazily from system:indexes and cached until refreshObject clears it.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.db.couchbase3.data.CouchbaseDocumentValueHandler;
import com.renritor.model.document.data.DBMapValue;

import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTable;
import org.jkiss.dbeaver.ext.generic.model.GenericTableColumn;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeBindingElement;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.data.DBDPseudoAttribute;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.data.ExecuteBatchImpl;
import org.jkiss.dbeaver.model.impl.edit.SQLDatabasePersistAction;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryGeneratorSelect;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSDocumentLocator;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.ArrayUtils;

import static com.renritor.db.couchbase3.CouchbaseConstants.ATTR_ID;

/**
 * Couchbase collection based on generic table.
 */
public class CouchbaseCollection extends GenericTable implements DBSDocumentLocator, SQLQueryGeneratorSelect {
    /**
     * Name of the synthetic document column; getAttribute maps this name to documentAttribute
     * instead of the inherited column lookup.
     */
    private static final String RESULT_COLUMN_NAME = "value";
    /**
     * Keyspace alias shared by the lookup, select and update statements so that META(alias).id and
     * the SET target refer to the same document.
     */
    private static final String DOCUMENT_ALIAS = "cb_document";
    /**
     * Default ordering expression added by readData when the caller's filter has none.
     */
    private static final String META_ID_COLUMN_NAME = "META().id";

    /**
     * Synthetic JSON column of type OTHER that stands for the whole document; it is returned by
     * getDocumentAttribute and getAttribute, and it is the attribute that findDocument passes to
     * the value handler.
     */
    private final GenericTableColumn documentAttribute = new GenericTableColumn(
            this,
            RESULT_COLUMN_NAME,
            "JSON",
            Types.OTHER,
            Types.OTHER,
            0,
            0,
            0,
            null,
            null,
            0,
            false,
            null,
            null,
            false,
            false);
    /**
     * Cached index list; null means not loaded yet, after a failed load or after refreshObject.
     */
    private List<CouchbaseCollectionIndex> indexes;

    public CouchbaseCollection(GenericStructContainer container, String name, String type, JDBCResultSet dbResult) {
        super(container, name, type, dbResult);
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[]{
                "data.select",
                "data.count",
                "data.filter",
                "data.search",
                "data.insert",
                "data.delete",
                "data.update"
        };
    }

    @Override
    public DBSEntityAttribute getDocumentAttribute(DBRProgressMonitor monitor) {
        return documentAttribute;
    }

    @Override
    public DBDDocument findDocument(DBCSession session, Map<String, Object> keyValues, Map<String, Object> options)
            throws DBException {
        // An absent or empty key yields null without touching the database.
        Object key = keyValues.get(ATTR_ID);
        if (key == null || key.toString().isEmpty()) {
            return null;
        }
        // The RAW select returns one array per row holding the document id and its body, the same
        // shape appendSelectSource produces for normal reads.
        String sql = "SELECT RAW [META(" + DOCUMENT_ALIAS + ").id, " + DOCUMENT_ALIAS + "] FROM "
                + getFullyQualifiedName(DBPEvaluationContext.DML) + " AS " + DOCUMENT_ALIAS
                + " USE KEYS ?";
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, sql, false, false, false)) {
            ((JDBCPreparedStatement) statement).setObject(1, key);
            // No result set, or a result set with no row, means no document has that key, and null
            // is returned instead of an error.
            if (!statement.executeStatement()) {
                return null;
            }
            try (DBCResultSet resultSet = statement.openResultSet()) {
                if (resultSet == null || !resultSet.nextRow()) {
                    return null;
                }
                // The whole row value sits in column 0; the document handler must turn it into a
                // DBDDocument, otherwise the lookup fails with the runtime class name in the
                // message.
                Object documentValue = CouchbaseDocumentValueHandler.INSTANCE.fetchValueObject(session, resultSet, documentAttribute, 0);
                if (!(documentValue instanceof DBDDocument document)) {
                    throw new DBCException("Unexpected Couchbase document value: " + (documentValue == null ? "null" : documentValue.getClass().getName()));
                }
                return document;
            }
        } catch (SQLException e) {
            throw new DBCException("Error reading Couchbase document '" + key + "'", e, session.getExecutionContext());
        }
    }

    @Override
    public boolean isDocumentValid(DBDDocument document) {
        // A document is valid only if it is a CouchbaseDocument whose id is non-null and has a
        // non-empty string form.
        return document instanceof CouchbaseDocument
                && document.getDocumentId() != null
                && !document.getDocumentId().toString().isEmpty();
    }

    @Override
    public GenericTableColumn getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException {
        if (RESULT_COLUMN_NAME.equals(attributeName)) {
            return documentAttribute;
        }
        return super.getAttribute(monitor, attributeName);
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // Catalog, schema and table map to bucket, scope and collection, each quoted separately,
        // so a name such as travel.inventory.hotel gives three quoted parts joined by dots; the
        // evaluation context is ignored.
        return DBUtils.getQuotedIdentifier(getDataSource(), getCatalog().getName(), true, true)
                + "."
                + DBUtils.getQuotedIdentifier(getDataSource(), getSchema().getName(), true, true)
                + "."
                + DBUtils.getQuotedIdentifier(getDataSource(), getName(), true, true);
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        // The filter is copied so that adding the default order never alters the caller's filter
        // object.
        DBDDataFilter finalFilter = dataFilter == null ? new DBDDataFilter() : new DBDDataFilter(dataFilter);
        if (!finalFilter.hasOrdering()) {
            // Without an explicit order, rows are sorted by document id, so the firstRow and
            // maxRows window falls on the same documents on each read.
            finalFilter.setOrder(META_ID_COLUMN_NAME);
        }
        return super.readData(source, session, dataReceiver, finalFilter, firstRow, maxRows, flags, fetchSize);
    }

    @Override
    public DBSDataManipulator.ExecuteBatch insertData(
            DBCSession session,
            DBSAttributeBase[] attributes,
            DBDDataReceiver keysReceiver,
            DBCExecutionSource source,
            Map<String, Object> options) throws DBCException {
        // Exactly one attribute is accepted: the whole document.
        if (attributes.length != 1) {
            throw new DBCException("Couchbase document insert requires one document");
        }

        return new ExecuteBatchImpl(attributes, keysReceiver, false) {
            @Override
            protected DBCStatement prepareStatement(
                    DBCSession session,
                    DBDValueHandler[] handlers,
                    Object[] attributeValues,
                    Map<String, Object> options) throws DBCException {
                DBCStatement statement = session.prepareStatement(
                        DBCStatementType.QUERY,
                        getInsertQuery("?", "?"),
                        false,
                        false,
                        false);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                    throws DBCException {
                // The key is taken or generated before binding, so an insert without an id still
                // gets a random UUID key.
                Object key = requireInsertDocumentId(attributeValues[0]);
                try {
                    JDBCPreparedStatement jdbcStatement = (JDBCPreparedStatement) statement;
                    jdbcStatement.setObject(1, key);
                    // Parameter 1 is the key and parameter 2 is the body map without the id
                    // attribute.
                    jdbcStatement.setObject(2, getDocumentBody(attributeValues[0]));
                } catch (SQLException e) {
                    throw new DBCException("Error binding Couchbase document insert", e);
                }
            }

            @Override
            public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options)
                    throws DBException {
                try {
                    // Script mode inlines the quoted key and the serialized body instead of
                    // binding parameters.
                    for (Object[] row : values) {
                        Object key = requireInsertDocumentId(row[0]);
                        actions.add(new SQLDatabasePersistAction(
                                "Insert Couchbase document",
                                getInsertQuery(SQLUtils.quoteString(CouchbaseCollection.this, key.toString()),
                                        serializeDocument(getDocumentBody(row[0])))));
                    }
                } finally {
                    // Pending rows are cleared even if building an action fails, so a later
                    // execution does not replay them.
                    values.clear();
                }
            }
        };
    }

    @Override
    public DBSDataManipulator.ExecuteBatch updateData(
            DBCSession session,
            DBSAttributeBase[] updateAttributes,
            DBSAttributeBase[] keyAttributes,
            DBDDataReceiver keysReceiver,
            DBCExecutionSource source) throws DBCException {
        // One update attribute and one key attribute are required, because the value layout below
        // relies on fixed positions.
        if (updateAttributes.length != 1 || keyAttributes.length != 1) {
            throw new DBCException("Couchbase document update requires one document and one key");
        }
        // A DOCUMENT-kind update attribute means the whole document is replaced; any other kind
        // means one field inside the document is changed.
        boolean replaceDocument = updateAttributes[0].getDataKind() == DBPDataKind.DOCUMENT;
        // Row values follow this order: index 0 holds the new value of the update attribute and
        // index 1 holds the key attribute's value, which carries the document whose id is used.
        DBSAttributeBase[] allAttributes = ArrayUtils.concatArrays(updateAttributes, keyAttributes);
        return new ExecuteBatchImpl(allAttributes, keysReceiver, false) {
            @Override
            protected DBCStatement prepareStatement(
                    DBCSession session,
                    DBDValueHandler[] handlers,
                    Object[] attributeValues,
                    Map<String, Object> options) throws DBCException {
                String sql = getUpdateQuery("?", "?");
                DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, sql, false, false, false);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                    throws DBCException {
                // The key comes from index 1, the key attribute's value, which carries the
                // document.
                Object key = requireDocumentId(attributeValues[1]);
                try {
                    JDBCPreparedStatement jdbcStatement = (JDBCPreparedStatement) statement;
                    jdbcStatement.setObject(1, key);
                    // Parameter 1 is the key used by USE KEYS and parameter 2 is the full new body
                    // assigned to the alias.
                    jdbcStatement.setObject(2, getUpdatedDocumentBody(updateAttributes[0], replaceDocument, attributeValues));
                } catch (SQLException e) {
                    throw new DBCException("Error binding Couchbase document update", e);
                }
            }

            @Override
            public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options)
                    throws DBException {
                try {
                    for (Object[] row : values) {
                        Object key = requireDocumentId(row[1]);
                        // The same body computation as in binding, rendered as a literal for
                        // script output.
                        Map<String, Object> document = getUpdatedDocumentBody(updateAttributes[0], replaceDocument, row);
                        actions.add(new SQLDatabasePersistAction(
                                "Update Couchbase document",
                                getUpdateQuery(SQLUtils.quoteString(CouchbaseCollection.this, key.toString()), serializeDocument(document))));
                    }
                } finally {
                    // Clears pending rows even on failure, as in insertData.
                    values.clear();
                }
            }
        };
    }

    @Override
    public DBSDataManipulator.ExecuteBatch deleteData(
            DBCSession session,
            DBSAttributeBase[] keyAttributes,
            DBCExecutionSource source) throws DBCException {
        // Only a single key attribute is supported for deletion.
        if (keyAttributes.length != 1) {
            throw new DBCException("Couchbase document delete requires one key");
        }
        // No keys receiver is passed, since a delete produces no generated keys.
        return new ExecuteBatchImpl(keyAttributes, null, false) {
            @Override
            protected DBCStatement prepareStatement(
                    DBCSession session,
                    DBDValueHandler[] handlers,
                    Object[] attributeValues,
                    Map<String, Object> options) throws DBCException {
                DBCStatement statement = session.prepareStatement(
                        DBCStatementType.QUERY,
                        getDeleteQuery("?"),
                        false,
                        false,
                        false);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                    throws DBCException {
                // The key is required; a row whose document has no id fails instead of running a
                // delete with an empty key.
                Object key = requireDocumentId(attributeValues[0]);
                try {
                    ((JDBCPreparedStatement) statement).setObject(1, key);
                } catch (SQLException e) {
                    throw new DBCException("Error binding Couchbase document delete", e);
                }
            }

            @Override
            public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options)
                    throws DBException {
                try {
                    for (Object[] row : values) {
                        // Builds literal DELETE statements with the quoted key for script output.
                        Object key = requireDocumentId(row[0]);
                        actions.add(new SQLDatabasePersistAction(
                                "Delete Couchbase document",
                                getDeleteQuery(SQLUtils.quoteString(CouchbaseCollection.this, key.toString()))));
                    }
                } finally {
                    values.clear();
                }
            }
        };
    }

    /**
     * key and document are either "?" placeholders or already quoted literals, inserted verbatim
     * into the statement.
     */
    private String getInsertQuery(String key, String document) {
        return "INSERT INTO " + getFullyQualifiedName(DBPEvaluationContext.DML)
                + " (KEY, VALUE) VALUES (" + key + ", " + document + ")";
    }

    /**
     * Replaces the whole document at the given key with the new body, for field edits as well,
     * since those rebuild the full body first.
     */
    private String getUpdateQuery(String key, String document) {
        return "UPDATE " + getFullyQualifiedName(DBPEvaluationContext.DML)
                + " AS " + DOCUMENT_ALIAS
                + " USE KEYS " + key
                + " SET " + DOCUMENT_ALIAS + " = " + document;
    }

    private String getDeleteQuery(String key) {
        return "DELETE FROM " + getFullyQualifiedName(DBPEvaluationContext.DML)
                + " USE KEYS " + key;
    }

    /**
     * Delegates to the data source's serializer to produce the literal document text used in
     * generated scripts.
     */
    private String serializeDocument(Map<String, Object> document) {
        StringWriter writer = new StringWriter();
        ((CouchbaseDataSource) getDataSource()).serializeDocument(document, writer);
        return writer.toString();
    }

    private static Map<String, Object> getUpdatedDocumentBody(
            DBSAttributeBase updateAttribute,
            boolean replaceDocument,
            Object[] attributeValues) throws DBCException {
        // A replace uses the new document at index 0 as the body; a field edit starts from the
        // existing document at index 1 and changes one path in that copy.
        Map<String, Object> body = getDocumentBody(attributeValues[replaceDocument ? 0 : 1]);
        if (!replaceDocument) {
            // A null-like value is stored as null under the field's name, not removed; other
            // values are converted to plain maps and lists first.
            Object value = DBUtils.isNullValue(attributeValues[0]) ? null : getDocumentValue(attributeValues[0]);
            setDocumentValue(body, updateAttribute, value);
        }
        return body;
    }

    private static void setDocumentValue(Map<String, Object> document, DBSAttributeBase attribute, Object value)
            throws DBCException {
        // Only attribute bindings carry the parent chain needed to locate the field inside the
        // document.
        if (!(attribute instanceof DBDAttributeBinding binding)) {
            throw new DBCException("Unsupported Couchbase update attribute: " + attribute.getClass().getName());
        }
        List<DBDAttributeBinding> path = new ArrayList<>();
        DBDAttributeBinding current = binding;
        // Walks up to the topmost binding, which has no parent and is left out of the path. For a
        // field city under address, the path becomes [address, city]; a binding with no parent
        // gives an empty path and is rejected.
        while (current.getParentObject() != null) {
            path.addFirst(current);
            current = current.getParentObject();
        }
        if (path.isEmpty()) {
            throw new DBCException("Couchbase update attribute path is missing");
        }
        Object target = document;
        // Every path step except the last is resolved to reach the container that receives the new
        // value.
        for (int i = 0; i < path.size() - 1; i++) {
            target = getNestedValue(target, path.get(i));
        }
        setNestedValue(target, path.getLast(), value);
    }

    private static Object getNestedValue(Object target, DBDAttributeBinding attribute) throws DBCException {
        // Maps are navigated by attribute name, and lists only through array element bindings. A
        // missing intermediate value resolves to null, and the next step then throws.
        if (target instanceof Map<?, ?> map) {
            return map.get(attribute.getName());
        }
        if (target instanceof List<?> list && attribute instanceof DBDAttributeBindingElement) {
            return list.get(getArrayIndex(attribute));
        }
        throw new DBCException("Can't resolve Couchbase document path at " + attribute.getName());
    }

    private static void setNestedValue(Object target, DBDAttributeBinding attribute, Object value) throws DBCException {
        // Raw types are used because the nested maps and lists were built as Object values; their
        // element types cannot be checked here.
        if (target instanceof Map<?, ?> map) {
            ((Map) map).put(attribute.getName(), value);
        } else if (target instanceof List<?> list && attribute instanceof DBDAttributeBindingElement) {
            ((List) list).set(getArrayIndex(attribute), value);
        } else {
            throw new DBCException("Can't update Couchbase document path at " + attribute.getName());
        }
    }

    /**
     * Element binding names are 1-based positions, so an element named "3" addresses list index 2.
     * A non-numeric name throws NumberFormatException, and an index outside the list throws at get
     * or set.
     */
    private static int getArrayIndex(DBDAttributeBinding attribute) {
        return Integer.parseInt(attribute.getName()) - 1;
    }

    /**
     * Order of precedence: the id of the owning CouchbaseDocument, then the id attribute in that
     * document's root map, then the id attribute of a bare map value or plain map; any other value
     * gives null.
     */
    private static Object getDocumentId(Object value) {
        CouchbaseDocument document = getOwningDocument(value);
        if (document != null) {
            Object documentId = document.getDocumentId();
            if (documentId != null) {
                return documentId;
            }
            Map<String, Object> values = document.getRootNode().getRawValue();
            return values == null ? null : values.get(ATTR_ID);
        }
        if (value instanceof DBMapValue<?> mapValue) {
            Map<String, Object> values = mapValue.getRawValue();
            return values == null ? null : values.get(ATTR_ID);
        }
        if (value instanceof Map<?, ?> map) {
            return map.get(ATTR_ID);
        }
        return null;
    }

    private static Object requireDocumentId(Object value) throws DBCException {
        Object key = getDocumentId(value);
        // Both a null key and a key whose string form is empty are rejected.
        if (key == null || key.toString().isEmpty()) {
            throw new DBCException("Couchbase document key is missing");
        }
        return key;
    }

    /**
     * Unlike requireDocumentId, the id attribute of the root map wins over any id already stored
     * on the document. The chosen or generated key is written back to the document so the inserted
     * row keeps its new id.
     */
    private static Object requireInsertDocumentId(Object value) {
        CouchbaseDocument document = getOwningDocument(value);
        if (document != null) {
            Map<String, Object> values = document.getRootNode().getRawValue();
            Object key = values == null ? null : values.get(ATTR_ID);
            if (key == null || key.toString().isEmpty()) {
                key = UUID.randomUUID().toString();
            }
            document.setDocumentId(key);
            return key;
        }
        Object key = getDocumentId(value);
        // Values without an owning document fall back to the normal lookup, with a random UUID
        // when no key is found.
        if (key == null || key.toString().isEmpty()) {
            return UUID.randomUUID().toString();
        }
        return key;
    }

    /**
     * Builds the stored body: the root map of the owning document, a map value's raw map or a
     * plain map. Only String keys other than the id attribute are copied, so the key lives only in
     * the document metadata and never in the body. A null source map yields an empty body.
     */
    private static Map<String, Object> getDocumentBody(Object value) throws DBCException {
        CouchbaseDocument document = getOwningDocument(value);
        Map<?, ?> sourceValues;
        if (document != null) {
            sourceValues = document.getRootNode().getRawValue();
        } else if (value instanceof DBMapValue<?> mapValue) {
            sourceValues = mapValue.getRawValue();
        } else if (value instanceof Map<?, ?> map) {
            sourceValues = map;
        } else {
            throw new DBCException("Unsupported Couchbase document value: " + (value == null ? "null" : value.getClass().getName()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (sourceValues != null) {
            for (Map.Entry<?, ?> entry : sourceValues.entrySet()) {
                if (entry.getKey() instanceof String key && !ATTR_ID.equals(key)) {
                    result.put(key, getDocumentValue(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Follows map-value parents upward, so a nested field value still resolves to the document
     * that contains it; null is returned when the chain does not end at a CouchbaseDocument.
     */
    private static CouchbaseDocument getOwningDocument(Object value) {
        Object current = value;
        while (current instanceof DBMapValue<?> mapValue) {
            current = mapValue.getParent();
        }
        return current instanceof CouchbaseDocument document ? document : null;
    }

    /**
     * Deep-copies nested map values, maps and lists into LinkedHashMap and ArrayList instances,
     * keeping key order and dropping non-String map keys, so the result can be serialized or bound
     * without wrapper objects; scalars are returned as they are.
     */
    private static Object getDocumentValue(Object value) {
        if (value instanceof DBMapValue<?> mapValue) {
            Map<String, Object> result = new LinkedHashMap<>();
            Map<String, Object> values = mapValue.getRawValue();
            if (values != null) {
                values.forEach((key, rawValue) -> result.put(key, getDocumentValue(rawValue)));
            }
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() instanceof String key) {
                    result.put(key, getDocumentValue(entry.getValue()));
                }
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(item -> result.add(getDocumentValue(item)));
            return result;
        }
        return value;
    }

    @Override
    public void createSelectStatement(DBRProgressMonitor monitor, StringBuilder query) {
        // Produces text such as SELECT RAW [META(cb_document).id, cb_document] FROM the quoted
        // keyspace AS cb_document, followed by a semicolon and a newline.
        query.append("SELECT ");
        appendSelectSource(monitor, query, DOCUMENT_ALIAS, null);
        query.append(" FROM ").append(getFullyQualifiedName(DBPEvaluationContext.DML));
        query.append(" AS ").append(DOCUMENT_ALIAS).append(";\n");
    }

    @Override
    protected boolean needAliasInSelect(DBDDataFilter dataFilter, DBDPseudoAttribute rowIdAttribute, DBPDataSource dataSource) {
        // The select source always refers to the keyspace alias.
        return true;
    }

    @Override
    protected void appendSelectSource(DBRProgressMonitor monitor, StringBuilder query, String tableAlias, DBDPseudoAttribute rowIdAttribute) {
        // The id is paired with the body in a single array because the body itself has the id
        // attribute stripped on write.
        query.append("RAW [META(").append(tableAlias).append(").id, ").append(tableAlias).append(']');
    }

    public Collection<CouchbaseCollectionIndex> getIndexes(DBRProgressMonitor monitor) throws DBException {
        if (indexes == null) {
            indexes = new ArrayList<>();
            // The three parameters are bucket, scope and collection. An index row without
            // bucket_id is matched with keyspace_id as the bucket, and its scope and collection
            // count as _default. For example, such a row with keyspace_id travel appears only for
            // bucket travel, scope _default and collection _default.
            String sql = "SELECT idx.`name` AS INDEX_NAME, IFMISSINGORNULL(idx.`index_key`, []) AS INDEX_KEYS, " +
                    "IFMISSINGORNULL(idx.`is_primary`, FALSE) AS IS_PRIMARY, idx.`condition` AS INDEX_CONDITION, " +
                    "idx.`state` AS INDEX_STATE, idx.`using` AS INDEX_USING " +
                    "FROM system:indexes AS idx WHERE IFMISSINGORNULL(idx.`bucket_id`, idx.`keyspace_id`) = ? " +
                    "AND IFMISSINGORNULL(idx.`scope_id`, '_default') = ? " +
                    "AND CASE WHEN idx.`bucket_id` IS MISSING THEN '_default' ELSE idx.`keyspace_id` END = ? " +
                    "ORDER BY INDEX_NAME";
            try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(monitor, this, "Load Couchbase collection indexes");
                 JDBCPreparedStatement statement = session.prepareStatement(sql)) {
                statement.setString(1, getCatalog().getName());
                statement.setString(2, getSchema().getName());
                statement.setString(3, getName());
                try (JDBCResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.nextRow()) {
                        indexes.add(new CouchbaseCollectionIndex(this, resultSet));
                    }
                }
            } catch (SQLException e) {
                // Resetting the cache after a failure makes the next call try the load again
                // instead of returning a partial list.
                indexes = null;
                throw new DBException("Can't read Couchbase collection index list", e);
            }
        }
        return indexes;
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Drops the cached indexes before the inherited refresh, so the next getIndexes call
        // queries system:indexes again.
        indexes = null;
        return super.refreshObject(monitor);
    }
}
