/*
 * Runs EXPLAIN for a query while the plan is being built and keeps the first result row both as a
 * JSON string and as a single root plan node. The constructor prepends EXPLAIN through
 * getPlanQueryString and turns each column of the first row into a member of one JSON object.
 * String values that parse as JSON become structured elements. That object is wrapped in a
 * CouchbasePlanNode named "Query", which builds its own children. The second constructor takes
 * nodes that were already built, as when a saved plan is loaded.
 */
package com.renritor.db.couchbase3.model.plan;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanSourceFormat;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlan;

public class CouchbaseExecutionPlan extends AbstractExecutionPlan {

    private final String query;
    private String planJson;
    /**
     * Stays empty, and planJson stays null, when the statement gives no result set or no rows.
     */
    private List<CouchbasePlanNode> nodes = Collections.emptyList();

    public CouchbaseExecutionPlan(String query, DBCSession session) throws DBException {
        this.query = query;
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, getPlanQueryString(), false, false, false)) {

            if (!statement.executeStatement()) {
                return;
            }
            try (DBCResultSet resultSet = statement.openResultSet()) {
                if (resultSet == null) {
                    return;
                }
                // Only the first row is read; any further rows are ignored.
                if (!resultSet.nextRow()) {
                    return;
                }
                JsonObject root = new JsonObject();
                List<? extends DBCAttributeMetaData> attributes = resultSet.getMeta().getAttributes();
                for (int i = 0; i < attributes.size(); i++) {
                    Object value = resultSet.getAttributeValue(i);
                    // Each column name becomes a key, so columns a and b give {"a": ..., "b":
                    // ...}; a repeated column name replaces the earlier member.
                    root.add(attributes.get(i).getName(), toJson(value));
                }
                this.planJson = root.toString();
                nodes = new ArrayList<>();
                // With no parent, this node keeps the name Query whatever #operator the plan
                // holds.
                nodes.add(new CouchbasePlanNode(null, "Query", root));
            }
        }
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof String string) {
            try {
                // A string holding JSON is parsed into a tree, so the node can walk nested plan
                // objects instead of seeing one long string.
                return JsonParser.parseString(string);
            } catch (RuntimeException e) {
                // Not valid JSON, serialize it as a plain value
            }
        }
        // Non-string values, and strings that fail to parse, are converted by Gson as they are.
        return new Gson().toJsonTree(value);
    }

    /**
     * Used when a saved plan is loaded; planJson stays null here, so getPlanSourceData returns
     * null for such plans.
     */
    public CouchbaseExecutionPlan(String query, List<CouchbasePlanNode> nodes) {
        this.nodes = nodes;
        this.query = query;
    }

    @Override
    public String getQueryString() {
        return query;
    }

    @Nullable
    @Override
    public Object getPlanFeature(String feature) {
        return null;
    }

    @Override
    public String getPlanQueryString() {
        return "EXPLAIN " + query;
    }

    @Override
    public DBCPlanSourceFormat getPlanSourceDataFormat() {
        return DBCPlanSourceFormat.JSON;
    }

    @Override
    public Object getPlanSourceData() {
        return planJson;
    }

    @Override
    public List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options) {
        return nodes;
    }

}
