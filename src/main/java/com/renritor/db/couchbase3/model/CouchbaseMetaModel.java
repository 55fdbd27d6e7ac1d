/*
 * Plugs Couchbase types into the generic JDBC metadata model. Each data source it creates gets a
 * Couchbase SQL dialect, and it creates buckets as catalogs, scopes as schemas and collections as
 * tables. It also supplies collection DDL, marks JSON data types as document data, gives a
 * Couchbase query planner, and offers a result-set limit transformer. The generic layer calls
 * these factory methods while it builds the object tree, so each cast below expects the data
 * source this model created.
 */
package com.renritor.db.couchbase3.model;

import com.renritor.db.couchbase3.model.plan.CouchbasePlanAnalyser;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericDataType;
import org.jkiss.dbeaver.ext.generic.model.GenericDataTypeCache;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformProvider;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformType;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.impl.jdbc.cache.JDBCBasicDataTypeCache;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.impl.sql.QueryTransformerLimit;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CouchbaseMetaModel extends GenericMetaModel implements DBCQueryTransformProvider {

    @Override
    public GenericDataSource createDataSourceImpl(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer container) throws DBException {
        // Every data source gets its own new dialect instance.
        return new CouchbaseDataSource(monitor, container, this, new CouchbaseSQLDialect());
    }

    @Override
    public CouchbaseBucket createCatalogImpl(GenericDataSource dataSource, String catalogName) {
        // This cast assumes the generic layer passes the CouchbaseDataSource built by
        // createDataSourceImpl; any other data source type would throw ClassCastException.
        return new CouchbaseBucket((CouchbaseDataSource) dataSource, catalogName);
    }

    @Override
    public CouchbaseScope createSchemaImpl(GenericDataSource dataSource, GenericCatalog catalog, String schemaName) {
        return new CouchbaseScope((CouchbaseDataSource) dataSource, catalog, schemaName);
    }

    @Override
    public GenericTableBase createTableOrViewImpl(
        GenericStructContainer container,
        String tableName,
        String tableType,
        JDBCResultSet dbResult) {
        return new CouchbaseCollection(container, tableName, tableType, dbResult);
    }

    @Override
    public String getTableDDL(
        DBRProgressMonitor monitor,
        GenericTableBase sourceObject,
        Map<String, Object> options) {
        // The DDL only creates the collection itself, so indexes and fields are never part of it.
        // For a collection whose DDL name is b.s.c, the result is CREATE COLLECTION b.s.c IF NOT
        // EXISTS; with quoting as the data source requires.
        return "CREATE COLLECTION " + sourceObject.getFullyQualifiedName(DBPEvaluationContext.DDL) + " IF NOT EXISTS;";
    }

    @Override
    public boolean supportsTableDDLSplit(GenericTableBase sourceObject) {
        // Returning false keeps the collection DDL as one piece rather than splitting it into
        // separate statements.
        return false;
    }

    @Override
    public JDBCBasicDataTypeCache<GenericStructContainer, ? extends JDBCDataType> createDataTypeCache(
        GenericStructContainer container) {
        // Only the creation of JSON types is changed here; the generic cache builds every other
        // type name.
        return new GenericDataTypeCache(container) {
            @Override
            protected GenericDataType makeDataType(JDBCResultSet dbResult, String typeName, int valueType) {
                // Ignoring case here matches CouchbaseDataSource.resolveDataKind, so the type
                // cache and the data source agree on which types are documents.
                if (!"JSON".equalsIgnoreCase(typeName)) {
                    return super.makeDataType(dbResult, typeName, valueType);
                }
                // The type is built from the usual type-info columns, and a nonzero SEARCHABLE
                // value counts as searchable. The anonymous subclass changes only the data kind,
                // so JSON columns are handled as documents.
                return new GenericDataType(
                    container,
                    valueType,
                    typeName,
                    JDBCUtils.safeGetString(dbResult, "LOCAL_TYPE_NAME"),
                    JDBCUtils.safeGetBoolean(dbResult, "UNSIGNED_ATTRIBUTE"),
                    JDBCUtils.safeGetInt(dbResult, "SEARCHABLE") != 0,
                    JDBCUtils.safeGetInt(dbResult, "PRECISION"),
                    JDBCUtils.safeGetInt(dbResult, "MINIMUM_SCALE"),
                    JDBCUtils.safeGetInt(dbResult, "MAXIMUM_SCALE")) {
                    @Override
                    public DBPDataKind getDataKind() {
                        return DBPDataKind.DOCUMENT;
                    }
                };
            }
        };
    }

    @Override
    public DBCQueryPlanner getQueryPlanner(GenericDataSource dataSource) {
        // Each call makes a new planner bound to the given data source.
        return new CouchbasePlanAnalyser(dataSource);
    }

    @Override
    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        // Only the result-set limit transform is provided; any other transform type gets null,
        // which means no transformer.
        if (type == DBCQueryTransformType.RESULT_SET_LIMIT) {
            return new QueryTransformerLimit(false, true);
        }
        return null;
    }
}
