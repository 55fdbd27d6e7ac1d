/*
 * Classifies Couchbase JSON values into DBeaver data kinds and turns nested JsonObject and
 * JsonArray trees into plain Java maps and lists. getRawAttributeValue drives the conversion, and
 * makeRawMap and makeRawList call back into it for every child, so nesting of any depth is unwound
 * recursively. Every map produced at any depth is wrapped in a DBMapValue carrying the same data
 * source and parent.
 */
package com.renritor.db.couchbase3;

import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.renritor.db.couchbase3.model.CouchbaseDataSource;
import com.renritor.model.document.data.DBMapValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;

public class CouchbaseUtils {

    private static final Log log = Log.getLog(CouchbaseUtils.class);

    /**
     * The checks run in order and the first match wins; null matches none of them and so falls
     * through to OBJECT.
     */
    public static DBPDataKind getAttributeKind(Object value) {
        if (value instanceof String) {
            return DBPDataKind.STRING;
        } else if (value instanceof Number) {
            return DBPDataKind.NUMERIC;
        } else if (value instanceof Boolean) {
            return DBPDataKind.BOOLEAN;
        } else if (value instanceof Date) {
            return DBPDataKind.DATETIME;
        } else if (value instanceof JsonObject) {
            return DBPDataKind.STRUCT;
        } else if (value instanceof JsonArray) {
            return DBPDataKind.ARRAY;
        } else {
            return DBPDataKind.OBJECT;
        }
    }

    /**
     * Scalars and null come back unchanged. For example, {"a":1,"b":[{"c":true}]} becomes a
     * DBMapValue {a=1, b=[DBMapValue {c=true}]}.
     */
    public static Object getRawAttributeValue(CouchbaseDataSource dataSource, Object parent, Object value) {
        if (value instanceof JsonObject) {
            return CouchbaseUtils.makeRawMap(dataSource, parent, (JsonObject) value);
        } else if (value instanceof JsonArray) {
            return CouchbaseUtils.makeRawList(dataSource, parent, (JsonArray) value);
        }
        return value;
    }

    private static List<Object> makeRawList(CouchbaseDataSource dataSource, Object parent, JsonArray list) {
        List<Object> rawList = new ArrayList<>();
        for (Object av : list) {
            rawList.add(getRawAttributeValue(dataSource, parent, av));
        }
        return rawList;
    }

    public static DBMapValue<CouchbaseDataSource> makeRawMap(CouchbaseDataSource dataSource, Object parent, JsonObject item) {
        // A LinkedHashMap keeps the keys in the order getNames yields them, so displayed fields
        // follow that order.
        Map<String, Object> rawMap = new LinkedHashMap<>();
        for (String name : item.getNames()) {
            rawMap.put(name, getRawAttributeValue(dataSource, parent, item.get(name)));
        }
        return new DBMapValue<>(dataSource, parent, rawMap);
    }
}
