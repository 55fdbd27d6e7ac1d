/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.plan;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBCQueryPlanner {
    DBCPlan planQueryExecution(DBCSession session, String query, DBCQueryPlannerConfiguration configuration) throws DBException;

    DBCPlanStyle getPlanStyle();
}
