/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.utils.CommonUtils;

/**
 * Holds only where and order text, without the real filter's column constraints.
 */
public class DBDDataFilter {
    private String where;
    private String order;

    public DBDDataFilter() {
    }

    public DBDDataFilter(DBDDataFilter source) {
        where = source.where;
        order = source.order;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean hasConditions() {
        return CommonUtils.isNotEmpty(where);
    }

    public boolean hasOrdering() {
        return CommonUtils.isNotEmpty(order);
    }
}
