/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformProvider;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformType;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.impl.jdbc.struct.JDBCDataType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Data source over the JDBC side: it connects when made and loads its navigator (catalogs, schemas,
 * tables from the system catalogs) and data types when it initializes.
 */
public class GenericDataSource implements DBPDataSource, GenericStructContainer, DBCQueryTransformProvider {
    private final DBPDataSourceContainer container;
    private final GenericMetaModel metaModel;
    private final SQLDialect dialect;
    private final JDBCExecutionContext executionContext;
    private List<GenericCatalog> catalogs = List.of();
    private List<? extends JDBCDataType> dataTypes = List.of();

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel, SQLDialect dialect) {
        this.container = container;
        this.metaModel = metaModel;
        this.dialect = dialect;
        this.executionContext = new JDBCExecutionContext(this);
        DBPConnectionConfiguration configuration = container.getConnectionConfiguration();
        Map<String, String> properties = new LinkedHashMap<>(configuration.getProperties());
        properties.putAll(getInternalConnectionProperties(monitor, container.getDriver(), executionContext, "Main", configuration));
        executionContext.connect(configuration, properties);
    }

    protected Map<String, String> getInternalConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver,
        JDBCExecutionContext context, String purpose, DBPConnectionConfiguration configuration) {
        return Map.of();
    }

    protected boolean isPopulateClientAppName() {
        return true;
    }

    /**
     * Reads buckets, scopes and keyspaces with fixed queries on the Couchbase system catalogs; the
     * real data source reads its catalogs and schemas through the JDBC driver's metadata.
     */
    public void initialize(DBRProgressMonitor monitor) throws DBException {
        dataTypes = metaModel.createDataTypeCache(this).getAllObjects(monitor);
        List<GenericCatalog> loaded = new ArrayList<>();
        try (JDBCSession session = executionContext.openSession(monitor, "Load navigator")) {
            JDBCResultSet buckets = session.prepareStatement(
                "SELECT b.name AS BUCKET_NAME FROM system:buckets AS b ORDER BY BUCKET_NAME").executeQuery();
            while (buckets.nextRow()) {
                loaded.add(metaModel.createCatalogImpl(this, JDBCUtils.safeGetString(buckets, "BUCKET_NAME")));
            }
            JDBCResultSet scopes = session.prepareStatement(
                "SELECT s.`bucket` AS BUCKET_NAME, s.name AS SCOPE_NAME FROM system:scopes AS s ORDER BY SCOPE_NAME").executeQuery();
            while (scopes.nextRow()) {
                GenericCatalog catalog = find(loaded, JDBCUtils.safeGetString(scopes, "BUCKET_NAME"));
                if (catalog != null) {
                    catalog.getSchemas().add(metaModel.createSchemaImpl(this, catalog, JDBCUtils.safeGetString(scopes, "SCOPE_NAME")));
                }
            }
            JDBCResultSet tables = session.prepareStatement(
                "SELECT k.`bucket` AS BUCKET_NAME, k.`scope` AS SCOPE_NAME, k.name AS TABLE_NAME FROM system:keyspaces AS k ORDER BY TABLE_NAME").executeQuery();
            while (tables.nextRow()) {
                GenericCatalog catalog = find(loaded, JDBCUtils.safeGetString(tables, "BUCKET_NAME"));
                GenericSchema schema = catalog == null ? null : find(catalog.getSchemas(), JDBCUtils.safeGetString(tables, "SCOPE_NAME"));
                if (schema != null) {
                    schema.getTables().add(metaModel.createTableOrViewImpl(schema, JDBCUtils.safeGetString(tables, "TABLE_NAME"), "TABLE", tables));
                }
            }
        } catch (SQLException e) {
            throw new DBException("Can't read the navigator", e);
        }
        catalogs = loaded;
    }

    private static <T extends DBSObject> T find(List<T> objects, String name) {
        return objects.stream().filter(object -> object.getName().equals(name)).findFirst().orElse(null);
    }

    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        initialize(monitor);
        return this;
    }

    public List<GenericCatalog> getCatalogs() {
        return catalogs;
    }

    public List<? extends JDBCDataType> getLocalDataTypes() {
        return dataTypes;
    }

    public GenericMetaModel getMetaModel() {
        return metaModel;
    }

    /**
     * Only five type codes are mapped here, and every other one, such as INTEGER or DATE, gives
     * OBJECT; the real data source maps those to NUMERIC and DATETIME.
     */
    public DBPDataKind resolveDataKind(String typeName, int valueType) {
        return switch (valueType) {
            case Types.VARCHAR -> DBPDataKind.STRING;
            case Types.NUMERIC -> DBPDataKind.NUMERIC;
            case Types.BOOLEAN -> DBPDataKind.BOOLEAN;
            case Types.STRUCT -> DBPDataKind.STRUCT;
            case Types.ARRAY -> DBPDataKind.ARRAY;
            default -> DBPDataKind.OBJECT;
        };
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == DBCQueryPlanner.class) {
            return adapter.cast(metaModel.getQueryPlanner(this));
        }
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

    @Override
    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        return metaModel instanceof DBCQueryTransformProvider provider ? provider.createQueryTransformer(type) : null;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        return null;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        // Gives only the driver's name as the product name; the real data source builds its info
        // from the JDBC connection's metadata.
        return () -> container.getDriver().getName();
    }

    @Override
    public SQLDialect getSQLDialect() {
        return dialect;
    }

    @Override
    public JDBCExecutionContext getDefaultContext() {
        return executionContext;
    }

    @Override
    public GenericDataSource getDataSource() {
        return this;
    }

    @Override
    public GenericCatalog getCatalog() {
        return null;
    }

    @Override
    public GenericSchema getSchema() {
        return null;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public DBSObject getParentObject() {
        return container;
    }
}
