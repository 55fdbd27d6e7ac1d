/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.exec.plan;

import java.util.Collection;

public interface DBCPlanNode {
    String getNodeName();

    String getNodeType();

    DBCPlanNode getParent();

    Collection<? extends DBCPlanNode> getNested();
}
