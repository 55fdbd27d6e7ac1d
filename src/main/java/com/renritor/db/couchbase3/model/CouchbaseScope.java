/*
 * Represents a scope as a generic schema under a catalog and builds its CREATE SCOPE script.
 */
package com.renritor.db.couchbase3.model;

import java.util.Map;

import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Couchbase scope object
 */
public class CouchbaseScope extends GenericSchema implements DBPScriptObject {

    public CouchbaseScope(CouchbaseDataSource dataSource, GenericCatalog catalog, String schemaName) {
        super(dataSource, catalog, schemaName);
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        // The narrowing cast relies on the constructor accepting only a CouchbaseDataSource.
        return (CouchbaseDataSource) super.getDataSource();
    }

    @Override
    public String getObjectDefinitionText(DBRProgressMonitor monitor, Map<String, Object> options) {
        // Both names are always quoted with the data source's identifier quotes; with catalog
        // travel and scope inventory and backtick quoting the result is CREATE SCOPE
        // `travel`.`inventory` IF NOT EXISTS; and without a catalog only the scope name appears.
        String name = DBUtils.getQuotedIdentifier(getDataSource(), getName(), true, true);
        if (getCatalog() != null) {
            name = DBUtils.getQuotedIdentifier(getDataSource(), getCatalog().getName(), true, true) + "." + name;
        }
        return "CREATE SCOPE " + name + " IF NOT EXISTS;";
    }
}
