/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.ext.generic.model;

import java.util.ArrayList;
import java.util.List;

public class GenericSchema implements GenericStructContainer {
    private final GenericDataSource dataSource;
    private final GenericCatalog catalog;
    private final String name;
    private final List<GenericTableBase> tables = new ArrayList<>();

    public GenericSchema(GenericDataSource dataSource, GenericCatalog catalog, String name) {
        this.dataSource = dataSource;
        this.catalog = catalog;
        this.name = name;
    }

    /**
     * Returns the live list that GenericDataSource.initialize fills; the real schema loads its
     * tables on demand through a cache.
     */
    public List<GenericTableBase> getTables() {
        return tables;
    }

    @Override
    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public GenericCatalog getCatalog() {
        return catalog;
    }

    @Override
    public GenericSchema getSchema() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GenericStructContainer getParentObject() {
        return catalog == null ? dataSource : catalog;
    }
}
