/*
 * Presents the rows of a Couchbase query result as DBeaver rows with a single column, each row
 * wrapped as a CouchbaseDocument. All rows are copied out of the QueryResult into lastItems in one
 * step, and nextRow, moveTo and getSampleRows then walk that list by index. totalItems counts rows
 * handed out by nextRow so the limit from the statement can end iteration early.
 */
package com.renritor.db.couchbase3.exec;

import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryResult;
import com.renritor.db.couchbase3.data.CouchbaseDocument;
import com.renritor.model.document.exec.DocumentResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public class CouchbaseResultSet extends DocumentResultSet<CouchbaseSession, CouchbaseQueryStatement> {

    private final QueryResult results;
    private List<JsonObject> lastItems;
    private long totalItems;
    private long limit;

    public CouchbaseResultSet(CouchbaseQueryStatement statement, QueryResult results, long limit) {
        super(statement);
        this.results = results;
        this.limit = limit;
    }

    private Object createDocument(JsonObject valueMap) {
        return new CouchbaseDocument(getSession().getDataSource(), valueMap);
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        checkRowFetched();
        // Only index 0 exists, because the whole row object is the single column.
        JsonObject valueMap = lastItems.get(itemNumber);
        if (index == 0) {
            return createDocument(valueMap);
        } else {
            throw new DBCException("Index out of range (" + index + ")");
        }
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        checkRowFetched();
        JsonObject document = lastItems.get(itemNumber);
        return createDocument(document);
    }

    @Override
    public boolean nextRow() throws DBCException {
        // With limit 200, the 201st call returns false even if more rows are loaded; a limit of
        // zero or less never stops iteration.
        if (limit > 0 && totalItems >= limit) {
            return false;
        }

        if (lastItems == null) {
            if (!fetchNextSegment()) {
                return false;
            }
        }

        // Advances only while another loaded item exists after the current one, and counts each
        // row returned toward the limit.
        if (lastItems != null && lastItems.size() - 1 > itemNumber) {
            itemNumber++;
            totalItems++;
            return true;
        } else {
            return false;
        }
    }

    protected String getSourceEntityName() {
        return ((CouchbaseQueryStatement)statement).getEntityName();
    }

    @Override
    public boolean moveTo(int position) throws DBCException {
        // Every call reloads the full list from the query result before positioning; totalItems is
        // not changed.
        if (!fetchNextSegment()) {
            return false;
        }

        if (position >= 0 && position < lastItems.size()) {
            itemNumber = position;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Object[]> getSampleRows(DBCSession session, int maxRows) throws DBCException {
        if (lastItems == null) {
            if (!fetchNextSegment()) {
                return Collections.emptyList();
            }
        }
        List<Object[]> sample = new ArrayList<>();
        // Takes at most maxRows from the start of the loaded list; maxRows 10 over 3 rows yields 3
        // samples.
        for (JsonObject doc : lastItems.subList(0, Math.min(maxRows, lastItems.size()))) {
            sample.add(new Object[] {createDocument(doc)});
        }
        return sample;
    }

    private boolean fetchNextSegment() {
        // Replaces any previous list with all rows of the query result at once.
        lastItems = new ArrayList<>();
        lastItems.addAll(results.rowsAsObject());
        return true;
    }
}
