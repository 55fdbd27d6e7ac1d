/*
 * Describes one document value type: a name that also serves as its type name, a java.sql.Types
 * code and a data kind. The owning data source is returned as both its parent object and its data
 * source.
 */
package com.renritor.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * Data type of a value inside a document, identified by its java.sql.Types code.
 */
public class NoSQLDataType<DS extends DBPDataSource> implements DBSDataType {

    private final DS dataSource;
    private final String name;
    private final int typeId;
    private final DBPDataKind dataKind;

    public NoSQLDataType(DS dataSource, String name, int typeId, DBPDataKind dataKind) {
        this.dataSource = dataSource;
        this.name = name;
        this.typeId = typeId;
        this.dataKind = dataKind;
    }

    /**
     * This code is the key under which DBDocumentUtils stores the type.
     */
    public int getTypeID() {
        return typeId;
    }

    @Override
    public String getTypeName() {
        return name;
    }

    @Override
    public DBPDataKind getDataKind() {
        return dataKind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DS getParentObject() {
        return dataSource;
    }

    @Override
    public DS getDataSource() {
        return dataSource;
    }
}
