/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.plan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerSerialInfo;

/**
 * Saves a plan as JSON (query, then the node tree with each node's attributes) and reads it back.
 */
public abstract class AbstractExecutionPlanSerializer {
    public abstract void serialize(Writer planData, DBCPlan plan) throws IOException;

    public abstract DBCPlan deserialize(Reader planData) throws InvocationTargetException;

    protected void serializeJson(Writer planData, DBCPlan plan, String driverName, DBCQueryPlannerSerialInfo info) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("datasource", driverName);
        root.addProperty("version", info.version());
        root.addProperty("query", plan.getQueryString());
        root.add("nodes", serializeNodes(plan.getPlanNodes(Map.of()), info));
        planData.write(new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    private static JsonArray serializeNodes(Collection<? extends DBCPlanNode> nodes, DBCQueryPlannerSerialInfo info) {
        JsonArray array = new JsonArray();
        for (DBCPlanNode node : nodes) {
            JsonObject nodeJson = new JsonObject();
            info.addNodeProperties(node, nodeJson);
            nodeJson.add("children", serializeNodes(node.getNested(), info));
            array.add(nodeJson);
        }
        return array;
    }

    protected static String getQuery(JsonObject planJson) {
        return planJson.get("query").getAsString();
    }

    protected static Map<String, String> getNodeAttributesAsStrings(JsonObject nodeJson) {
        Map<String, String> attributes = new LinkedHashMap<>();
        nodeJson.getAsJsonObject("attributes").asMap().forEach((name, value) -> attributes.put(name, value.getAsString()));
        return attributes;
    }
}
