/*
 * Plugs Couchbase into the generic data source framework. The base provider is given the concrete
 * data source class, and each open request builds a new CouchbaseDataSource from the monitor, the
 * container, a meta model and an SQL dialect.
 */
package com.renritor.db.couchbase3;

import com.renritor.db.couchbase3.model.CouchbaseDataSource;
import com.renritor.db.couchbase3.model.CouchbaseMetaModel;
import com.renritor.db.couchbase3.model.CouchbaseSQLDialect;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.GenericDataSourceProvider;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CouchbaseDataSourceProvider extends GenericDataSourceProvider<CouchbaseDataSource>
{
    public CouchbaseDataSourceProvider()
    {
        super(CouchbaseDataSource.class);
    }

    @Override
    public CouchbaseDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container)
    throws DBException
    {
        // Each call creates its own meta model and dialect instances instead of reusing earlier
        // ones.
        return new CouchbaseDataSource(monitor, container, new CouchbaseMetaModel(), new CouchbaseSQLDialect());
    }
}
