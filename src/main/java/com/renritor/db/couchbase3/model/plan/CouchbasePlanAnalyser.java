/*
 * Connects Couchbase plans to the platform's query planner. planQueryExecution builds a
 * CouchbaseExecutionPlan, which runs EXPLAIN at once. serialize and deserialize save and restore
 * the node tree as JSON through the base serializer. Serialization writes each node's name and its
 * string properties under "attributes". Deserialization reads those two members back and rebuilds
 * the nodes with the map constructor, which links each node into its parent.
 */
package com.renritor.db.couchbase3.model.plan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanStyle;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlanner;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerConfiguration;
import org.jkiss.dbeaver.model.exec.plan.DBCQueryPlannerSerialInfo;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanSerializer;
import org.jkiss.dbeaver.model.impl.plan.ExecutionPlanDeserializer;
import org.jkiss.utils.CommonUtils;

public class CouchbasePlanAnalyser extends AbstractExecutionPlanSerializer implements DBCQueryPlanner {

    private final DBPDataSource dataSource;

    public CouchbasePlanAnalyser(DBPDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBCPlan planQueryExecution(DBCSession session, String query, DBCQueryPlannerConfiguration configuration) throws DBException {
        // Planning runs the EXPLAIN statement synchronously in the given session; the
        // configuration is not used.
        return new CouchbaseExecutionPlan(query, session);
    }

    @Override
    public DBCPlanStyle getPlanStyle() {
        return DBCPlanStyle.PLAN;
    }

    @Override
    public void serialize(Writer planData, DBCPlan plan) throws IOException {
        serializeJson(planData,
            plan,
            dataSource.getInfo().getDriverName(),
            new DBCQueryPlannerSerialInfo() {
                @Override
                public String version() {
                    return "Couchbase JSON"; //$NON-NLS-1$
                }

                @Override
                public void addNodeProperties(DBCPlanNode node, JsonObject nodeJson) {
                    // Add all attributes
                    JsonObject attributes = new JsonObject();
                    // Every node in the plan must be a CouchbasePlanNode, otherwise this cast
                    // throws ClassCastException and serialization fails.
                    final CouchbasePlanNode jsNode = (CouchbasePlanNode) node;
                    for (Map.Entry<String, String> e : jsNode.getNodeProps().entrySet()) {
                        // Values are written as JSON strings; notEmpty writes a null value as an
                        // empty string.
                        attributes.add(e.getKey(), new JsonPrimitive(CommonUtils.notEmpty(e.getValue())));
                    }
                    nodeJson.add("attributes", attributes);
                    // The name is saved apart from the attributes so deserialize can restore it as
                    // the node name rather than as a property.
                    nodeJson.addProperty("name", jsNode.getNodeName());
                }
            });
    }

    @Override
    public DBCPlan deserialize(Reader planData) throws InvocationTargetException {
        JsonObject jo = new Gson().fromJson(planData, JsonObject.class);
        String query = getQuery(jo);

        ExecutionPlanDeserializer<CouchbasePlanNode> loader = new ExecutionPlanDeserializer<>();

        // Restored nodes get back their saved name and attributes.
        List<CouchbasePlanNode> rootNodes = loader.loadRoot(dataSource, jo,
            (datasource, node, parent) -> {
                // A missing or non-primitive name gives a null node name; the map constructor adds
                // each node to its parent's nested list, so the tree is linked as the loader
                // creates nodes.
                return new CouchbasePlanNode(parent, node.get("name") instanceof JsonPrimitive name ? name.getAsString() : null, getNodeAttributesAsStrings(node));
            });

        // The plan built here holds only the restored nodes and no source JSON.
        return new CouchbaseExecutionPlan(query, rootNodes);
    }
}
