/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class GenericTableBase implements DBSObject, DBPScriptObject {
    private final GenericStructContainer container;
    private final String name;

    /**
     * The table type and the result row are ignored; the real table keeps its type and reads its
     * description from that row.
     */
    protected GenericTableBase(GenericStructContainer container, String name, String tableType, JDBCResultSet dbResult) {
        this.container = container;
        this.name = name;
    }

    public GenericCatalog getCatalog() {
        return container.getCatalog();
    }

    public GenericSchema getSchema() {
        return container.getSchema();
    }

    public abstract String getFullyQualifiedName(DBPEvaluationContext context);

    /**
     * The table's DDL, as its meta model writes it.
     */
    @Override
    public String getObjectDefinitionText(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException {
        return getDataSource().getMetaModel().getTableDDL(monitor, this, options);
    }

    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GenericStructContainer getParentObject() {
        return container;
    }

    @Override
    public GenericDataSource getDataSource() {
        return container.getDataSource();
    }
}
