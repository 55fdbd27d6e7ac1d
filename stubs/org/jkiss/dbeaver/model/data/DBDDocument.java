/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBDDocument extends DBDValue {
    Object getDocumentId();

    Object getDocumentProperty(String propertyName);

    String getDocumentContentType();

    void serializeDocument(DBRProgressMonitor monitor, Writer out) throws IOException;

    void updateDocument(DBRProgressMonitor monitor, Reader in) throws IOException;
}
