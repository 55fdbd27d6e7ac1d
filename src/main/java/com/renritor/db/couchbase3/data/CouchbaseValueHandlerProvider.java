/*
 * Picks the value handler for a typed attribute. JSON-typed or document-kind attributes get the
 * Couchbase document handler, struct-kind attributes get the generic document map handler, and all
 * others get null.
 */
package com.renritor.db.couchbase3.data;

import com.renritor.model.document.handlers.DocumentMapValueHandler;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class CouchbaseValueHandlerProvider implements DBDValueHandlerProvider {
    
    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        // The type-name check ignores case and comes first, so a struct-kind attribute whose type
        // name is "json" still gets the Couchbase document handler.
        if ("JSON".equalsIgnoreCase(typedObject.getTypeName()) || typedObject.getDataKind() == DBPDataKind.DOCUMENT) {
            return CouchbaseDocumentValueHandler.INSTANCE;
        }
        if (typedObject.getDataKind() == DBPDataKind.STRUCT) {
            return DocumentMapValueHandler.INSTANCE;
        }
        return null;
        
    }
}
