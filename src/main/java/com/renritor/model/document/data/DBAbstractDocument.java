/*
 * Pairs a native document with a map tree that the subclass builds in makeRawMap and that is
 * cached on first access. Once the tree exists, it is not rebuilt when rawValue is reassigned. The
 * modified flag is only ever set here, never cleared. toString relies on the subclass's
 * serializeDocument.
 */
package com.renritor.model.document.data;

import java.io.StringWriter;
import java.io.Writer;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A document as its native value (rawValue) and as a tree of map nodes (rawMap), built on first use.
 */
public abstract class DBAbstractDocument<DS extends DBPDataSource, DOC> implements DBDDocument {

    protected final DS dataSource;
    protected DOC rawValue;
    protected DBMapValue<DS> rawMap;
    private boolean modified;

    protected DBAbstractDocument(DS dataSource, DOC rawValue) {
        this.dataSource = dataSource;
        this.rawValue = rawValue;
    }

    public DOC getRawValue() {
        return rawValue;
    }

    public DBMapValue<DS> getRootNode() {
        // If makeRawMap returns null, nothing is cached, and it runs again on the next call.
        if (rawMap == null) {
            rawMap = makeRawMap();
        }
        return rawMap;
    }

    protected abstract DBMapValue<DS> makeRawMap();

    @Override
    public abstract void serializeDocument(DBRProgressMonitor monitor, Writer out);

    public boolean isModified() {
        return modified;
    }

    public void markModified() {
        modified = true;
    }

    @Override
    public boolean isNull() {
        return rawValue == null;
    }

    /**
     * The document's text, as the data source serializes it.
     */
    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        // The monitor passed is null, so serializeDocument implementations must accept a null
        // monitor.
        serializeDocument(null, writer);
        return writer.toString();
    }
}
