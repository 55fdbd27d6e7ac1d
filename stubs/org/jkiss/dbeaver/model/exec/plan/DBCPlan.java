/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.plan;

import java.util.List;
import java.util.Map;

public interface DBCPlan {
    String getQueryString();

    String getPlanQueryString();

    Object getPlanFeature(String feature);

    DBCPlanSourceFormat getPlanSourceDataFormat();

    Object getPlanSourceData();

    List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options);
}
