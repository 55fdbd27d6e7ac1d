/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.plan;

import com.google.gson.JsonObject;

public interface DBCQueryPlannerSerialInfo {
    String version();

    void addNodeProperties(DBCPlanNode node, JsonObject nodeJson);
}
