/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private long rowsFetched;
    private long rowsUpdated;

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }

    public long getRowsUpdated() {
        return rowsUpdated;
    }

    public void addRowsUpdated(long rows) {
        rowsUpdated += rows;
    }
}
