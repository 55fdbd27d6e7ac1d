/*
 * Value handler for map values. It formats them with the default display formatting, converts
 * nulls, map nodes and plain maps into DBMapValue nodes, and creates empty nodes. It offers no
 * filter operators. The single shared INSTANCE holds no state.
 */
package com.renritor.model.document.handlers;

import com.renritor.model.document.data.DBMapValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Turns maps into map nodes (DBMapValue) for nested object values.
 */
public class DocumentMapValueHandler implements DBDValueHandler {

    public static final DocumentMapValueHandler INSTANCE = new DocumentMapValueHandler();

    @Override
    public Class<?> getValueObjectType(DBSTypedObject attribute) {
        return DBMapValue.class;
    }

    @Override
    public String getValueContentType(DBSTypedObject attribute) {
        return "text/plain";
    }

    @Override
    public String getValueDisplayString(DBSTypedObject attribute, Object value, DBDDisplayFormat format) {
        return DBValueFormatting.getDefaultValueDisplayString(value, format);
    }

    /**
     * Null stays null; a map node is kept, or copied with a new top-level map; a map becomes a new
     * node without a parent, keeping only its string keys.
     */
    @Override
    public DBMapValue<?> getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue)
            throws DBCException {
        if (object == null) {
            return null;
        } else if (object instanceof DBMapValue<?> mapValue) {
            // The copy is shallow: only the top-level map is new, and nested values, the parent
            // and the data source are shared with the original.
            return copy ? new DBMapValue<>(mapValue.getDataSource(), mapValue.getParent(), new LinkedHashMap<>(mapValue.getRawValue())) : mapValue;
        } else if (object instanceof Map<?, ?> map) {
            // A LinkedHashMap keeps fields in the order the source map iterates them.
            Map<String, Object> rawMap = new LinkedHashMap<>();
            map.forEach((key, value) -> {
                // Entries whose key is not a String are dropped, so {1:"a", "b":2} becomes
                // {"b":2}.
                if (key instanceof String name) {
                    rawMap.put(name, value);
                }
            });
            // A node built from a plain map takes the session's data source and has no parent.
            return new DBMapValue<>(session.getDataSource(), null, rawMap);
        }
        // Any other type, such as a List or a String, raises DBCException naming its class.
        throw new DBCException("Unsupported map value: " + object.getClass().getName());
    }

    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type) {
        return new DBMapValue<>(session.getDataSource(), null, new LinkedHashMap<>());
    }

    @Override
    public void releaseValueObject(Object value) {
    }

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute) {
        // An empty array, so no filter conditions are offered for map values.
        return new DBCLogicalOperator[0];
    }

    @Override
    public Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
        // Values from a result set follow the same conversion rules, without copying or
        // validation.
        return getValueFromObject(session, type, resultSet.getAttributeValue(index), false, false);
    }

    @Override
    public void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject type, int index, Object value) {
    }
}
