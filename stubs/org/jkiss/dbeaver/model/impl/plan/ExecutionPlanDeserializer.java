/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.plan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;

/**
 * Rebuilds a saved node tree: the factory makes each node with its parent.
 */
public class ExecutionPlanDeserializer<NODE extends DBCPlanNode> {
    public interface NodeFactory<NODE> {
        NODE createNode(DBPDataSource dataSource, JsonObject nodeJson, NODE parent);
    }

    public List<NODE> loadRoot(DBPDataSource dataSource, JsonObject planJson, NodeFactory<NODE> factory) {
        List<NODE> roots = new ArrayList<>();
        for (JsonElement nodeJson : planJson.getAsJsonArray("nodes")) {
            roots.add(loadNode(dataSource, nodeJson.getAsJsonObject(), null, factory));
        }
        return roots;
    }

    private NODE loadNode(DBPDataSource dataSource, JsonObject nodeJson, NODE parent, NodeFactory<NODE> factory) {
        NODE node = factory.createNode(dataSource, nodeJson, parent);
        for (JsonElement child : nodeJson.getAsJsonArray("children")) {
            loadNode(dataSource, child.getAsJsonObject(), node, factory);
        }
        return node;
    }
}
