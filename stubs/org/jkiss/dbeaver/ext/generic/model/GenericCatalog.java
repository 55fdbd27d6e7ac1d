/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import java.util.ArrayList;
import java.util.List;

public class GenericCatalog implements GenericStructContainer {
    private final GenericDataSource dataSource;
    private final String name;
    private final List<GenericSchema> schemas = new ArrayList<>();

    public GenericCatalog(GenericDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    /**
     * Returns the live list that GenericDataSource.initialize fills; the real catalog loads its
     * schemas on demand through a cache.
     */
    public List<GenericSchema> getSchemas() {
        return schemas;
    }

    @Override
    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public GenericCatalog getCatalog() {
        return this;
    }

    @Override
    public GenericSchema getSchema() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GenericDataSource getParentObject() {
        return dataSource;
    }
}
