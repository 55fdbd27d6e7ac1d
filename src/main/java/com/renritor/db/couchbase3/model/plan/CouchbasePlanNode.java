/*
 * Turns an EXPLAIN result object into a tree of plan nodes and exposes each node's flat string
 * properties to the platform's property views. The JSON constructor walks the object with
 * readObject, which keeps primitive and array members as properties. For a "plan" object,
 * readObject merges that object's members into this node. It then uses addNested and collectLeaves
 * to flatten the ~children/~child structure into a chain of child nodes. The map constructor takes
 * ready-made properties instead and links itself under its parent, which is how saved plans are
 * restored.
 */
package com.renritor.db.couchbase3.model.plan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.impl.PropertyDescriptor;
import org.jkiss.dbeaver.model.impl.plan.AbstractExecutionPlanNode;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.preferences.DBPPropertySource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class CouchbasePlanNode extends AbstractExecutionPlanNode implements DBPPropertySource {

    private final CouchbasePlanNode parent;
    /**
     * Insertion-ordered, so properties appear in the order they were read; each value is a
     * primitive's string or an array's JSON text.
     */
    private Map<String, String> nodeProps = new LinkedHashMap<>();
    private String nodeName;
    private final List<CouchbasePlanNode> nested = new ArrayList<>();

    /**
     * Does not add itself to the parent's nested list, because addNested does that; readObject
     * runs after parent is set because parent decides whether #operator renames the node.
     */
    public CouchbasePlanNode(CouchbasePlanNode parent, String name, JsonObject value) {
        this.parent = parent;
        this.nodeName = name;
        readObject(value);
    }

    /**
     * The map is stored as given, not copied. The node joins its parent's nested nodes.
     */
    public CouchbasePlanNode(CouchbasePlanNode parent, String name, Map<String, String> nodeAttributes) {
        this.parent = parent;
        this.nodeName = name;
        this.nodeProps = nodeAttributes;
        if (parent != null) {
            parent.nested.add(this);
        }
    }

    private void readObject(JsonObject value) {
        for (var prop : value.entrySet()) {
            String propertyKey = prop.getKey();
            JsonElement propertyValue = prop.getValue();
            // Only an object under the key "plan" is used; any other object member is dropped.
            if (propertyValue instanceof JsonObject) {
                if ("plan".equals(propertyKey)) {
                    readObject((JsonObject)propertyValue);
                    // The plan's own members are merged into this node first, then its leaves
                    // become child nodes.
                    addNested(propertyKey, (JsonObject)propertyValue);
                }
            } else if (propertyValue instanceof JsonArray) {
                // Non-empty arrays become properties, except ~children arrays of objects
                boolean isProp = false;
                // The loop stops at the first deciding element, so a ~children array holding even
                // one primitive is kept whole as a property.
                for (JsonElement jsonElement : (JsonArray) propertyValue) {
                    if (!(jsonElement instanceof JsonObject)) {
                        isProp = true;
                        break;
                    } else {
                        if (!"~children".equals(propertyKey)) {
                            isProp = true;
                            break;
                        }
                    }
                }
                if (isProp) {
                    // The array is stored as its compact JSON text, for example ["a","b"].
                    nodeProps.put(propertyKey, propertyValue.toString());
                }
            } else if (!propertyValue.isJsonNull()) {
                // On child nodes "#operator" names the node. On the root it stays a property
                // unless it is "Sequence". "text" and null values are always dropped.
                if ("#operator".equals(propertyKey) && parent != null) {
                    nodeName = propertyValue.getAsString();
                } else if ("text".equals(propertyKey) || (propertyKey.equals("#operator") && propertyValue.getAsString().equals("Sequence"))) {
                    // Skip it
                } else {
                    // Numbers and booleans are stored through getAsString, so true becomes "true".
                    nodeProps.put(propertyKey, propertyValue.getAsString());
                }

            }
        }
    }

    private void addNested(String name, JsonObject value) {
        CouchbasePlanNode parentNode = this;
        // Leaves form a chain, not siblings: for a plan with ~children [A, B], this node gets
        // child A and A gets child B. Each is created with the name plan until its own #operator
        // renames it.
        for (JsonObject jsonObject : collectLeaves(value)) {
            CouchbasePlanNode couchbasePlanNode = new CouchbasePlanNode(parentNode, name, jsonObject);
            // Needed because the JSON constructor does not register itself with its parent.
            parentNode.nested.add(couchbasePlanNode);
            parentNode = couchbasePlanNode;

        }
    }

    private List<JsonObject> collectLeaves(JsonObject object) {
        ArrayList<JsonObject> objects = new ArrayList<>();
        // ~children takes precedence over ~child; elements of either that are not objects add
        // nothing, and an object with neither key is itself a leaf.
        JsonArray jsonArray = object.getAsJsonArray("~children");
        if (jsonArray != null) {
            for (JsonElement jsonElement : jsonArray) {
                if (jsonElement instanceof JsonObject) {
                    objects.addAll(collectLeaves((JsonObject)jsonElement));
                }
            }
        } else {
            JsonElement childJson = object.get("~child");
            if (childJson != null) {
                if (childJson instanceof JsonObject) {
                    objects.addAll(collectLeaves((JsonObject) childJson));
                }
            } else {
                objects.add(object);
            }
        }
        return objects;
    }

    @Property(order = 1, viewable = true)
    @Override
    public String getNodeName() {
        return nodeName;
    }

    /**
     * The bucket, index, index_keys and namespace getters return null when the EXPLAIN output had
     * no such key.
     */
    @Property(order = 2, viewable = true)
    public String getBucket() {
        return nodeProps.get("bucket");
    }

    @Property(order = 3, viewable = true)
    public String getIndex() {
        return nodeProps.get("index");
    }

    @Property(order = 4, viewable = true)
    public String getIndexKeys() {
        return nodeProps.get("index_keys");
    }

    @Property(order = 5, viewable = true, optional = true)
    public String getNamespace() {
        return nodeProps.get("namespace");
    }

    /**
     * Read-only view over the live map, which the serializer uses to write attributes.
     */
    public Map<String, String> getNodeProps() {
        return Collections.unmodifiableMap(nodeProps);
    }

    @Override
    public String getNodeType() {
        return nodeName;
    }

    @Override
    public DBCPlanNode getParent() {
        return parent;
    }

    @Override
    public Collection<? extends DBCPlanNode> getNested() {
        return nested;
    }

    @NotNull
    @Override
    public Object getEditableValue() {
        return this;
    }

    @NotNull
    @Override
    public DBPPropertyDescriptor[] getProperties() {
        // One descriptor per property, all in the Details category with the key as both id and
        // display name; getPropertyValue uses that id to look up the value.
        DBPPropertyDescriptor[] props = new DBPPropertyDescriptor[nodeProps.size()];
        int index = 0;
        for (Map.Entry<String, String> attr : nodeProps.entrySet()) {
            props[index++] = new PropertyDescriptor("Details", attr.getKey(), attr.getKey(),
                null, String.class, false, null, null, false);
        }
        return props;
    }

    @Override
    public Object getPropertyValue(DBRProgressMonitor monitor, String id) {
        return nodeProps.get(id);
    }

    @Override
    public boolean isPropertySet(String id) {
        // Properties are read-only: none reports as set or resettable, and the reset and set
        // methods below do nothing.
        return false;
    }

    @Override
    public boolean isPropertyResettable(String id) {
        return false;
    }

    @Override
    public void resetPropertyValue(DBRProgressMonitor monitor, String id) {

    }

    @Override
    public void resetPropertyValueToDefault(String id) {

    }

    @Override
    public void setPropertyValue(DBRProgressMonitor monitor, String id, Object value) {

    }
}
