/*
 * Reads one Couchbase index from a metadata result row and writes it back out as a CREATE INDEX
 * statement. The constructor copies the row's name, keys, primary flag, condition, state and
 * storage type into final fields. The getters show those fields as viewable properties, and
 * getObjectDefinitionText builds its DDL from the same fields. Keys arrive as JSON array text and
 * are flattened once, at construction, so the property view and the DDL both see the same
 * comma-separated list.
 */
package com.renritor.db.couchbase3.model;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;
import org.jkiss.utils.CommonUtils;

public class CouchbaseCollectionIndex extends GenericTableIndex implements DBPScriptObject {

    private final String keys;
    private final boolean primary;
    private final String condition;
    private final String state;
    private final String using;

    public CouchbaseCollectionIndex(CouchbaseCollection collection, JDBCResultSet dbResult) {
        // The index type is always reported as OTHER, because the row does not map it onto the
        // generic index categories.
        super(
            collection,
            true,
            null, 0L,
            JDBCUtils.safeGetString(dbResult, "INDEX_NAME"),
            DBSIndexType.OTHER,
            true);

        // Flattening happens here, so getKeys and the DDL never parse JSON again. For example,
        // ["`name`","`age`"] is stored as "`name`, `age`".
        this.keys = parseKeys(JDBCUtils.safeGetString(dbResult, "INDEX_KEYS"));
        this.primary = JDBCUtils.safeGetBoolean(dbResult, "IS_PRIMARY");
        this.condition = JDBCUtils.safeGetString(dbResult, "INDEX_CONDITION");
        this.state = JDBCUtils.safeGetString(dbResult, "INDEX_STATE");
        this.using = JDBCUtils.safeGetString(dbResult, "INDEX_USING");
    }

    @Property(viewable = true, order = 2)
    public boolean isPrimary() {
        return primary;
    }

    @Property(viewable = true, order = 3)
    public String getKeys() {
        return keys;
    }

    @Property(viewable = true, order = 4)
    public String getCondition() {
        return condition;
    }

    @Property(viewable = true, order = 5)
    public String getState() {
        return state;
    }

    @Property(viewable = true, order = 6)
    public String getUsing() {
        return using;
    }

    @Override
    public String getObjectDefinitionText(DBRProgressMonitor monitor, Map<String, Object> options) {
        // Example: a secondary index idx with keys "a, b", condition "type = 'x'" and using "gsi"
        // yields CREATE INDEX idx IF NOT EXISTS ON <collection>(a, b) WHERE type = 'x' USING GSI;
        // with the name quoted as the data source requires.
        StringBuilder ddl = new StringBuilder("CREATE ");
        if (primary) {
            ddl.append("PRIMARY ");
        }
        ddl.append("INDEX ")
            .append(DBUtils.getQuotedIdentifier(getDataSource(), getName(), true, true))
            .append(" IF NOT EXISTS ON ")
            .append(getTable().getFullyQualifiedName(DBPEvaluationContext.DDL));
        // A primary index gets no key list and no WHERE clause, so keys and condition are left out
        // of its DDL even when the row filled them.
        if (!primary) {
            ddl.append('(').append(keys).append(')');
            if (CommonUtils.isNotEmpty(condition)) {
                ddl.append(" WHERE ").append(condition);
            }
        }
        if (CommonUtils.isNotEmpty(using)) {
            // Locale.ENGLISH keeps the upper-casing the same under any default locale, including
            // ones that map 'i' to a different capital.
            ddl.append(" USING ").append(using.toUpperCase(Locale.ENGLISH));
        }
        return ddl.append(';').toString();
    }

    /**
     * A null or empty value gives "". Malformed JSON throws JsonParseException, and valid JSON
     * that is not an array throws IllegalStateException from getAsJsonArray. In both cases the raw
     * text is returned unchanged, so the key list shown is never lost.
     */
    private static String parseKeys(String value) {
        if (CommonUtils.isEmpty(value)) {
            return "";
        }
        try {
            StringJoiner keys = new StringJoiner(", ");
            JsonParser.parseString(value).getAsJsonArray().forEach(key -> keys.add(key.getAsString()));
            return keys.toString();
        } catch (IllegalStateException | JsonParseException e) {
            return value;
        }
    }
}
