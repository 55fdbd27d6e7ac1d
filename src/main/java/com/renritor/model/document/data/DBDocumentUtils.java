/*
 * Builds a fresh table of six document value types for a data source, keyed by their
 * java.sql.Types code, so a value's code can be turned into a name and a data kind. For example,
 * the code NUMERIC gives "number" with kind NUMERIC.
 */
package com.renritor.model.document.data;

import com.renritor.model.NoSQLDataType;

import java.sql.Types;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.utils.IntKeyMap;

public class DBDocumentUtils {

    /**
     * The data types of document values (JSON's), keyed by their java.sql.Types code.
     */
    public static IntKeyMap<NoSQLDataType<?>> makeDocumentDataTypes(DBPDataSource dataSource) {
        IntKeyMap<NoSQLDataType<?>> types = new IntKeyMap<>();
        addType(types, new NoSQLDataType<>(dataSource, "string", Types.VARCHAR, DBPDataKind.STRING));
        addType(types, new NoSQLDataType<>(dataSource, "number", Types.NUMERIC, DBPDataKind.NUMERIC));
        addType(types, new NoSQLDataType<>(dataSource, "boolean", Types.BOOLEAN, DBPDataKind.BOOLEAN));
        addType(types, new NoSQLDataType<>(dataSource, "object", Types.STRUCT, DBPDataKind.STRUCT));
        addType(types, new NoSQLDataType<>(dataSource, "array", Types.ARRAY, DBPDataKind.ARRAY));
        // JSON null gets the code NULL but the kind OBJECT, because DBPDataKind is used here
        // without a null kind.
        addType(types, new NoSQLDataType<>(dataSource, "null", Types.NULL, DBPDataKind.OBJECT));
        return types;
    }

    private static void addType(IntKeyMap<NoSQLDataType<?>> types, NoSQLDataType<?> type) {
        // Keyed by the type's code, so a later type with the same code would replace the earlier
        // one.
        types.put(type.getTypeID(), type);
    }
}
