/*
 * Checks how CouchbasePlanNode turns one JSON explain row into a chain of plan nodes: the root
 * takes the label passed in, nested Sequence and Parallel wrappers disappear, and each leaf
 * operator becomes a node whose fields are kept as string properties. Each test builds a root from
 * a JSON literal and checks names, properties and parent links.
 */
package com.renritor.db.couchbase3.model.plan;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CouchbasePlanNodeTest {

    /**
     * Makes a root with no parent and the label Query, which is the name both tests expect for the
     * root.
     */
    private static CouchbasePlanNode read(String json) {
        return new CouchbasePlanNode(null, "Query", JsonParser.parseString(json).getAsJsonObject());
    }

    private static List<CouchbasePlanNode> chain(CouchbasePlanNode root) {
        List<CouchbasePlanNode> nodes = new ArrayList<>();
        // Follows only the first nested node at each level and stops at a node with none, so the
        // list is the whole plan only while each node has at most one child.
        for (DBCPlanNode node = root; node != null; node = node.getNested().isEmpty() ? null : node.getNested().iterator().next()) {
            nodes.add((CouchbasePlanNode) node);
        }
        return nodes;
    }

    @Test
    void explainRowBecomesChainOfLeafOperators() {
        CouchbasePlanNode root = read("""
            {"plan": {"#operator": "Sequence", "~children": [
                {"#operator": "PrimaryScan3", "index": "#primary", "bucket": "travel", "index_keys": ["`id`"], "spans": []},
                {"#operator": "Parallel", "~child": {"#operator": "Sequence", "~children": [
                    {"#operator": "Filter", "condition": "(a.country = 'France')"},
                    {"#operator": "InitialProject", "result_terms": [{"expr": "a.name"}]}]}}]},
             "text": "SELECT a.name FROM travel.inventory.airline AS a",
             "cost": 12, "hints": null}""");

        List<CouchbasePlanNode> nodes = chain(root);
        assertEquals(List.of("Query", "PrimaryScan3", "Filter", "InitialProject"), nodes.stream().map(CouchbasePlanNode::getNodeName).toList());
        // The plan's own Sequence operator, the text and null values are not kept; the plan merges into the root.
        assertEquals(Map.of("cost", "12"), root.getNodeProps());
        CouchbasePlanNode scan = nodes.get(1);
        // Neither #operator nor the empty spans array appears here, and the index_keys array is
        // kept as compact JSON text.
        assertEquals(Map.of("index", "#primary", "bucket", "travel", "index_keys", "[\"`id`\"]"), scan.getNodeProps());
        assertEquals("#primary", scan.getIndex());
        assertEquals("[{\"expr\":\"a.name\"}]", nodes.get(3).getNodeProps().get("result_terms"));
        // The Parallel and Sequence wrappers between root and scan make no nodes, so the scan's
        // parent is the root itself.
        assertEquals(root, scan.getParent());
    }

    @Test
    void rootKeepsOperatorOtherThanSequence() {
        CouchbasePlanNode root = read("{\"plan\": {\"#operator\": \"KeyScan\", \"keys\": \"'k1'\"}}");
        assertEquals("Query", root.getNodeName());
        assertEquals("KeyScan", root.getNodeProps().get("#operator"));
        // A plan without children is its own only leaf.
        assertEquals("KeyScan", ((CouchbasePlanNode) root.getNested().iterator().next()).getNodeName());
    }
}
