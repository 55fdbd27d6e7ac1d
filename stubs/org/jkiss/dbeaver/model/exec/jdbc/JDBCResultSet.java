/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.jdbc;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCResultSetMetaData;

/**
 * Rows of one answer. An object row gives columns by name; any other row is one column, "$1".
 */
public class JDBCResultSet implements DBCResultSet {
    /**
     * Columns are inferred from the rows' JSON rather than from driver metadata, and each name
     * keeps the type of the value it first had.
     */
    private static final String VALUE_COLUMN = "$1";

    public record Column(String getName, String getTypeName, DBPDataKind getDataKind) implements DBCAttributeMetaData {
    }

    private final List<JsonElement> rows;
    private final List<Column> columns = new ArrayList<>();
    private int current = -1;

    JDBCResultSet(JDBCSession session, List<JsonElement> rows) {
        this.rows = rows;
        Map<String, String> types = new LinkedHashMap<>();
        for (JsonElement row : rows) {
            if (row.isJsonObject()) {
                row.getAsJsonObject().asMap().forEach((name, value) -> types.merge(name, typeName(value), (old, type) -> old == null ? type : old));
            } else {
                types.merge(VALUE_COLUMN, typeName(row), (old, type) -> old == null ? type : old);
            }
        }
        types.forEach((name, type) -> {
            String typeName = type == null ? "STRING" : type;
            for (Object[] known : JDBCSession.TYPES) {
                if (known[0].equals(typeName)) {
                    columns.add(new Column(name, typeName, session.getDataSource().resolveDataKind(typeName, (Integer) known[1])));
                }
            }
        });
    }

    private static String typeName(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (!value.isJsonPrimitive()) {
            return "JSON";
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isNumber() ? "NUMBER" : primitive.isBoolean() ? "BOOLEAN" : "STRING";
    }

    @Override
    public boolean nextRow() throws DBCException {
        return ++current < rows.size();
    }

    /**
     * The column's value in the current row; null when the row lacks it.
     */
    public JsonElement getJson(String columnName) {
        JsonElement row = rows.get(current);
        JsonElement value = row.isJsonObject() ? row.getAsJsonObject().get(columnName) : VALUE_COLUMN.equals(columnName) ? row : null;
        return value == null || value.isJsonNull() ? null : value;
    }

    /**
     * A string as it is, any other value as its JSON text.
     */
    @Override
    public Object getAttributeValue(int index) {
        // Values come back as strings or JSON text, not as the typed Java objects that a JDBC
        // driver gives for numbers and booleans.
        JsonElement value = getJson(columns.get(index).getName());
        return value == null ? null : value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value.toString();
    }

    @Override
    public DBCResultSetMetaData getMeta() {
        return () -> columns;
    }

    /**
     * Closing does nothing here.
     */
    @Override
    public void close() {
    }
}
