/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model.meta;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.impl.jdbc.cache.JDBCBasicDataTypeCache;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Makes the objects of a generic data source; a plug-in supplies its own.
 */
public abstract class GenericMetaModel {
    /**
     * Every method is abstract in this stub, so a subclass must supply each one; the real meta
     * model is a concrete class with default implementations.
     */
    public abstract GenericDataSource createDataSourceImpl(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    public abstract GenericCatalog createCatalogImpl(GenericDataSource dataSource, String catalogName);

    public abstract GenericSchema createSchemaImpl(GenericDataSource dataSource, GenericCatalog catalog, String schemaName);

    public abstract GenericTableBase createTableOrViewImpl(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult);

    public abstract String getTableDDL(DBRProgressMonitor monitor, GenericTableBase sourceObject, Map<String, Object> options) throws DBException;

    public abstract boolean supportsTableDDLSplit(GenericTableBase sourceObject);

    public abstract JDBCBasicDataTypeCache<GenericStructContainer, ? extends JDBCDataType> createDataTypeCache(GenericStructContainer container);

    public abstract DBCQueryPlanner getQueryPlanner(GenericDataSource dataSource);
}
