/*
 * Wraps a string-keyed field map together with the data source and the object that holds it. The
 * constructor keeps the given map itself, not a copy, so changes made through getRawValue change
 * this node. A null map makes the node a null value, and toString then prints "null".
 */
package com.renritor.model.document.data;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDValue;

/**
 * A map node of a document: its fields, and the object that holds it.
 */
public class DBMapValue<DS extends DBPDataSource> implements DBDValue {

    private final DS dataSource;
    private final Object parent;
    private final Map<String, Object> rawMap;

    public DBMapValue(DS dataSource, Object parent, Map<String, Object> rawMap) {
        this.dataSource = dataSource;
        this.parent = parent;
        this.rawMap = rawMap;
    }

    public DS getDataSource() {
        return dataSource;
    }

    public Object getParent() {
        return parent;
    }

    public Map<String, Object> getRawValue() {
        return rawMap;
    }

    @Override
    public boolean isNull() {
        return rawMap == null;
    }

    @Override
    public String toString() {
        return String.valueOf(rawMap);
    }
}
