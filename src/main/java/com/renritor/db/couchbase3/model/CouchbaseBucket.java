/*
 * Represents a Couchbase bucket as a generic catalog of the Couchbase data source. It reports the
 * data source's default namespace as a viewable property and produces a CREATE BUCKET IF NOT
 * EXISTS statement as its definition text.
 */
package com.renritor.db.couchbase3.model;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CouchbaseBucket extends GenericCatalog implements DBPScriptObject {
    public CouchbaseBucket(CouchbaseDataSource dataSource, String name) {
        super(dataSource, name);
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return (CouchbaseDataSource) super.getDataSource();
    }

    @Property(viewable = true, linkPossible = true, order = 2)
    public CouchbaseNamespace getNamespace(DBRProgressMonitor monitor) throws DBException {
        return getDataSource().getDefaultNamespace(monitor);
    }

    @Override
    public String getObjectDefinitionText(DBRProgressMonitor monitor, Map<String, Object> options) {
        // The bucket name is quoted by the data source's identifier rules, and the options map is
        // ignored.
        return "CREATE BUCKET IF NOT EXISTS "
                + DBUtils.getQuotedIdentifier(getDataSource(), getName(), true, true)
                + ";";
    }
}
