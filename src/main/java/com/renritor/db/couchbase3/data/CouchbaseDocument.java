/*
 * Wraps a Couchbase document held as a String-keyed map, with its id stored under the "_id"
 * attribute. makeRawMap turns the raw map into a tree of DBMapValue nodes, recursing through
 * nested maps and lists, and that tree is the editable view. Serializing and parsing text are
 * delegated to the data source. updateDocument replaces the raw map and rebuilds the tree, and
 * copy and cloneValue give a new document over a new top-level map.
 */
package com.renritor.db.couchbase3.data;

import com.renritor.db.couchbase3.model.CouchbaseDataSource;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBMapValue;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import static com.renritor.db.couchbase3.CouchbaseConstants.ATTR_ID;

public class CouchbaseDocument extends DBAbstractDocument<CouchbaseDataSource, Map<String, Object>> implements DBDValueCloneable {
    
    public CouchbaseDocument(CouchbaseDataSource dataSource, Map<String, Object> doc) {
        super(dataSource, doc);
    }
    
    @Override
    public Object getDocumentId(){
        return rawValue.get(ATTR_ID);
    }
    
    /**
     * The id goes into the raw map and also into the root node's raw map when that map is
     * non-null, so both the source data and the editable view show the new id.
     */
    public void setDocumentId(Object documentId){
        rawValue.put(ATTR_ID, documentId);
        Map<String, Object> rnv = getRootNode().getRawValue();
        if (rnv != null ){
            rnv.put(ATTR_ID, documentId);
        }
    }
    
    @Override
    public Object getDocumentProperty(String propertyName){
        // "idAttributeName" is the only property this method answers; any other name gives null.
        if ("idAttributeName".equals(propertyName)) {
            return ATTR_ID;
        }
        return null;
    }
    
    @NotNull
    @Override
    public String getDocumentContentType() {
        return "text/json";
    }
    
    @NotNull
    @Override
    protected DBMapValue<CouchbaseDataSource> makeRawMap() {
        return makeRawMap(dataSource, this, rawValue);
    }
    
    /**
     * Builds an insertion-ordered map and its DBMapValue wrapper before filling the map, so that
     * converted nested values can use the wrapper as their parent.
     */
    public static DBMapValue<CouchbaseDataSource> makeRawMap(
            @NotNull CouchbaseDataSource dataSource,
            @NotNull Object parentObject,
            @NotNull Map<String, Object> map) {
        final Map<String, Object> rawMap = new LinkedHashMap<>();
        final DBMapValue<CouchbaseDataSource> mapValue = new DBMapValue<>(dataSource, parentObject, rawMap);
        
        for(Map.Entry<String, Object> entry : map.entrySet()) {
            rawMap.put(entry.getKey(), makeRawValue(dataSource, mapValue, entry.getValue()));
        }
        return mapValue;
    }
    
    @SuppressWarnings("unchecked")
    private static Object makeRawValue(
            @NotNull CouchbaseDataSource dataSource,
            @NotNull Object parentObject,
            @Nullable Object sourceValue) {
        // Nested map entries with non-String keys are dropped without error, so {1:"a", "b":2}
        // becomes {"b":2}; the nested wrapper gets the enclosing parentObject as its parent.
        if (sourceValue instanceof Map) {
            final Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)sourceValue).entrySet()) {
                if (entry.getKey() instanceof String) {
                    copy.put((String) entry.getKey(), entry.getValue());
                }
            }
            return makeRawMap(dataSource, parentObject, copy);
        }
        
        // Lists are not wrapped: each element is converted on its own, so maps inside a list get
        // the map that holds the list as their parent.
        if (sourceValue instanceof List<?>) {
            List<?> sourceList = (List<?>) sourceValue;
            final List<Object> columnValue = new ArrayList<>(sourceList.size());
            for (Object valuePart : sourceList) {
                columnValue.add(makeRawValue(dataSource, parentObject, valuePart));
            }
            return columnValue;
        }
        // Scalars and null are returned unchanged.
        return sourceValue;
    }
    
    @Override
    public void serializeDocument(DBRProgressMonitor monitor, Writer out) {
        dataSource.serializeDocument(rawValue, out);
    }
    
    @Override
    public void updateDocument(DBRProgressMonitor monitor, Reader in) throws IOException {
        // rawValue must be replaced first, because makeRawMap reads it; the document is marked
        // modified only after both fields are updated.
        this.rawValue = dataSource.deserializeDocument(in);
        this.rawMap = makeRawMap();
        markModified();
    }
    
    @NotNull
    public CouchbaseDocument copy(){
        // Shallow copy: the top-level map is new, but nested maps and lists are the same objects
        // in both documents.
        return new CouchbaseDocument(dataSource, new LinkedHashMap<>(rawValue));
    }
    
    @NotNull
    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException {
        return copy();
    }
}
