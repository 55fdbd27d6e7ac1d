/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.jdbc;

import com.google.gson.JsonElement;

import java.util.function.Function;

import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;

/**
 * Reads a column of the current row: a missing column or a null gives null (false, 0), a JSON
 * value its text.
 */
public class JDBCUtils {
    public static String safeGetString(JDBCResultSet resultSet, String columnName) {
        JsonElement value = resultSet.getJson(columnName);
        if (value == null) {
            return null;
        }
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value.toString();
    }

    public static boolean safeGetBoolean(JDBCResultSet resultSet, String columnName) {
        return Boolean.TRUE.equals(get(resultSet, columnName, JsonElement::getAsBoolean));
    }

    public static int safeGetInt(JDBCResultSet resultSet, String columnName) {
        Integer value = safeGetInteger(resultSet, columnName);
        return value == null ? 0 : value;
    }

    public static Integer safeGetInteger(JDBCResultSet resultSet, String columnName) {
        return get(resultSet, columnName, JsonElement::getAsInt);
    }

    public static Long safeGetLong(JDBCResultSet resultSet, String columnName) {
        return get(resultSet, columnName, JsonElement::getAsLong);
    }

    public static Double safeGetDouble(JDBCResultSet resultSet, String columnName) {
        return get(resultSet, columnName, JsonElement::getAsDouble);
    }

    private static <T> T get(JDBCResultSet resultSet, String columnName, Function<JsonElement, T> reader) {
        JsonElement value = resultSet.getJson(columnName);
        try {
            return value == null ? null : reader.apply(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
