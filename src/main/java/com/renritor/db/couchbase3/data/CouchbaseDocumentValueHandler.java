/*
 * Turns column values into CouchbaseDocument objects for the data editor. getValueFromObject does
 * the conversion. It turns null into an empty document and copies maps into a new document. JSON
 * strings are parsed into a document, either from a plain object or from an [id, object] pair. An
 * existing document is reused or copied. A DBMapValue resolves to its parent document or to a copy
 * of its map. fetchValueObject reads the attribute from the result set and passes it through that
 * same method without copying. Maps and wrapped values are shown through their toString.
 */
package com.renritor.db.couchbase3.data;

import com.renritor.db.couchbase3.model.CouchbaseDataSource;
import com.renritor.model.document.data.DBMapValue;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

import static com.renritor.db.couchbase3.CouchbaseConstants.ATTR_ID;

public class CouchbaseDocumentValueHandler implements DBDValueHandlerComposite {
    
    /**
     * Shared instance, returned by the value handler provider; its only state is in static final
     * fields.
     */
    public static final CouchbaseDocumentValueHandler INSTANCE = new CouchbaseDocumentValueHandler();
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken makes Gson build top-level objects as LinkedHashMap, so field order is kept;
     * under Gson's default rules JSON numbers come back as Double, so {"n":1} gives n = 1.0.
     */
    private static final Type DOCUMENT_TYPE = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();
    
    
    @SuppressWarnings("unchecked")
    @Override
    public Class<DBDDocument> getValueObjectType(DBSTypedObject attribute){
        return DBDDocument.class;
    }
    
    @Override
    public String getValueContentType(DBSTypedObject column){
        return "text/json";
    }
    
    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format){
        if (value instanceof Map<?,?> || value instanceof DBDValue){
            return value.toString();
        }
        return DBValueFormatting.getDefaultValueDisplayString(value, format);
    }
    
    @Override
    public DBDDocument getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException{
        // The cast requires the session to belong to a CouchbaseDataSource; any other data source
        // gets a ClassCastException.
        final CouchbaseDataSource dataSource = (CouchbaseDataSource) session.getDataSource();
        if (object == null){
            return new CouchbaseDocument(dataSource, new LinkedHashMap<>());
        } else if (object instanceof Map<?, ?> map) {
            return new CouchbaseDocument(dataSource, copyMap(map));
        } else if (object instanceof String json) {
            Object jsonValue = parseJsonValue(dataSource, json);
            if (jsonValue instanceof CouchbaseDocument document) {
                return document;
            }
            if (jsonValue instanceof Map<?, ?> map) {
                return new CouchbaseDocument(dataSource, copyMap(map));
            }
            throw new DBCException("Unsupported document value: " + json);
        } else if (object instanceof CouchbaseDocument document) {
            // With copy set, the caller gets a new document over a shallow copy of the map.
            return copy ? document.copy() : document;
        } else if (object instanceof DBMapValue<?> mapValue) {
            // A map value whose parent is a document resolves to the whole document, not to the
            // nested map; any other map value is wrapped as a new document over a copy of its raw
            // map.
            Object parent = mapValue.getParent();
            if (parent instanceof CouchbaseDocument document) {
                return copy ? document.copy() : document;
            }
            return new CouchbaseDocument(dataSource, copyMap(mapValue.getRawValue()));
        }
        // object is non-null here, because the null case is handled first.
        throw new DBCException("Unsupported struct type: " + object.getClass().getName());
    }
    
    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type){
        return new CouchbaseDocument((CouchbaseDataSource) session.getDataSource(), new LinkedHashMap<>());
    }
    
    @Override
    public void releaseValueObject(Object object){
    
    }
    
    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute){
        // Only equality and ordering comparisons are offered when filtering document attributes.
        return new DBCLogicalOperator[] {
                DBCLogicalOperator.EQUALS,
                DBCLogicalOperator.NOT_EQUALS,
                DBCLogicalOperator.LESS,
                DBCLogicalOperator.GREATER,
        };
    }
    
    @Override
    public final Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index)
            throws DBCException {
        Object attributeValue = resultSet.getAttributeValue(index);
        // copy and validateValue are both false, so a fetched CouchbaseDocument is returned as the
        // same object.
        return getValueFromObject(session, type, attributeValue, false, false);
    }
    
    @Override
    public void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject type, int index, Object value){
    
    }

    // Accepts either a JSON object or an [id, object] pair
    private static Object parseJsonValue(@NotNull CouchbaseDataSource dataSource, @NotNull String json) throws DBCException {
        // Gson's parse errors are RuntimeExceptions; they are wrapped into a DBCException that
        // keeps the cause.
        try {
            JsonElement value = JsonParser.parseString(json);
            if (value.isJsonArray()) {
                JsonArray pair = value.getAsJsonArray();
                // A pair means exactly two elements with an object second; the first element can
                // be any JSON value and becomes the id, overwriting any "_id" already in the
                // object.
                if (pair.size() == 2 && pair.get(1).isJsonObject()) {
                    Map<String, Object> document = GSON.fromJson(pair.get(1), DOCUMENT_TYPE);
                    document.put(ATTR_ID, GSON.fromJson(pair.get(0), Object.class));
                    return new CouchbaseDocument(dataSource, document);
                }
            }
            if (value.isJsonObject()) {
                return new CouchbaseDocument(dataSource, GSON.fromJson(value, DOCUMENT_TYPE));
            }
            // Other arrays, scalars and JSON null are returned as plain values, so callers can
            // reject them.
            return GSON.fromJson(value, Object.class);
        } catch (RuntimeException e) {
            throw new DBCException("Invalid Couchbase JSON value", e);
        }
    }

    /**
     * Unlike makeRawValue in CouchbaseDocument, which drops non-String keys, this method rejects
     * the whole map when any key is not a String.
     */
    private static Map<String, Object> copyMap(@NotNull Map<?, ?> source) throws DBCException {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() instanceof String key) {
                result.put(key, entry.getValue());
            } else {
                throw new DBCException("Couchbase document contains a non-string key");
            }
        }
        return result;
    }
}
