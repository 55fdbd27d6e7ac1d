/*
 * Holds one row of system:datastores as a navigator object that sits directly under the data
 * source container. Its id serves as its name, which is how namespaces are matched to it when they
 * load. Its namespaces are not stored here. Instead they are filtered from the data source's
 * cached namespace list.
 */
package com.renritor.db.couchbase3.model;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class CouchbaseDatastore implements DBSObject {

    private final CouchbaseDataSource dataSource;
    private final String id;
    private final String url;

    public CouchbaseDatastore(CouchbaseDataSource dataSource, JDBCResultSet dbResult) {
        this.dataSource = dataSource;
        this.id = JDBCUtils.safeGetString(dbResult, "DATASTORE_ID");
        this.url = JDBCUtils.safeGetString(dbResult, "DATASTORE_URL");
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return dataSource;
    }

    @Property(viewable = true, order = 1)
    public String getName() {
        return id;
    }

    @Property(viewable = true, order = 2)
    public String getUrl() {
        return url;
    }

    @Association
    public List<CouchbaseNamespace> getNamespaces(DBRProgressMonitor monitor) throws DBException {
        // The filter compares by identity. That works because namespaces are built from the same
        // datastore instances that getDatastores cached.
        return dataSource.getNamespaces(monitor).stream()
            .filter(namespace -> namespace.getParentObject() == this)
            .toList();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // The parent is the data source container, not the data source itself, so datastores show
        // up beside its other top-level nodes.
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return true;
    }
}
