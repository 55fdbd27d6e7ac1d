/*
 * Contract for one data source and its native document type DOC. It covers text serialization in
 * both directions, conversion between a native document and a DBMapValue tree, and lookup of value
 * types by java.sql.Types code.
 */
package com.renritor.model.document;

import com.renritor.model.document.data.DBMapValue;

import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * How a document data source reads, writes and converts its native documents.
 */
public interface DocumentDataManager<DS extends DBPDataSource, DOC> {

    void serializeDocument(DOC document, Writer writer);

    DOC deserializeDocument(Reader reader);

    DBMapValue<DS> convertNativeDocumentToMap(DOC document);

    DOC convertMapToNativeDocument(DBMapValue<DS> map);

    DBSDataType getDocumentDataType(int typeId);
}
