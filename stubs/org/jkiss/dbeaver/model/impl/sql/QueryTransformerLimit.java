/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.sql;

import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;

/**
 * Limits a query's rows by adding LIMIT (and OFFSET, where supported) to its text.
 */
public class QueryTransformerLimit implements DBCQueryTransformer {
    private final boolean supportsOffset;
    private Number offset;
    private Number length;

    public QueryTransformerLimit(boolean supportsExtendedLimit, boolean supportsOffset) {
        this.supportsOffset = supportsOffset;
    }

    /**
     * The first row to return and the number of rows.
     */
    @Override
    public void setParameters(Object... parameters) {
        offset = (Number) parameters[0];
        length = (Number) parameters[1];
    }

    @Override
    public String transformQueryString(String query) {
        String text = query.strip();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).stripTrailing();
        }
        return text + " LIMIT " + length + (supportsOffset && offset.longValue() > 0 ? " OFFSET " + offset : "");
    }
}
