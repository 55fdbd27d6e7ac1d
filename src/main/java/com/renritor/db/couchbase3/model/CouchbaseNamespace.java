/*
 * Holds one row of system:namespaces, attached to the datastore it was matched to when loaded.
 * That datastore is both its parent in the navigator and the path back to the data source. Buckets
 * are reported only for the namespace whose id is "default". They come from the data source's
 * catalogs, keeping only CouchbaseBucket instances.
 */
package com.renritor.db.couchbase3.model;

import java.util.List;

import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class CouchbaseNamespace implements DBSObject {

    private final CouchbaseDatastore datastore;
    private final String id;
    private final String name;

    public CouchbaseNamespace(CouchbaseDatastore datastore, String id, String name) {
        this.datastore = datastore;
        this.id = id;
        this.name = name;
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return datastore.getDataSource();
    }

    @Property(viewable = true, order = 1)
    public String getName() {
        return name;
    }

    @Property(viewable = true, order = 2)
    public String getId() {
        return id;
    }

    @Property(viewable = true, linkPossible = true, order = 3)
    public CouchbaseDatastore getDatastore() {
        return datastore;
    }

    @Property(viewable = true, order = 4)
    public List<CouchbaseBucket> getBuckets() {
        // Any namespace other than "default" reports no buckets, as an empty immutable list.
        if (!"default".equals(id)) {
            return List.of();
        }
        // Catalogs of other types are dropped by the instance filter before the cast, so the cast
        // cannot fail.
        return getDataSource().getCatalogs().stream()
            .filter(CouchbaseBucket.class::isInstance)
            .map(CouchbaseBucket.class::cast)
            .toList();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public CouchbaseDatastore getParentObject() {
        return datastore;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }
}
