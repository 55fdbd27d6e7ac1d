/*
 * Represents one RBAC user as a read-only object whose fields are all read once, in the
 * constructor, from a single result row. The ID, display name and domain arrive as plain strings,
 * while groups, external groups and roles arrive as JSON text and are decoded into generic Gson
 * structures. getName prefers the display name and falls back to the user ID, and the parent is
 * the data source's container.
 */
package com.renritor.db.couchbase3.model;

import com.google.gson.Gson;

import org.jkiss.dbeaver.model.access.DBAUser;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.CommonUtils;

/**
 * Couchbase RBAC user.
 */
public class CouchbaseUser implements DBAUser {

    private static final Gson GSON = new Gson();

    private final CouchbaseDataSource dataSource;
    private final String userId;
    private final String displayName;
    private final String domain;
    private final Object groups;
    private final Object externalGroups;
    private final Object roles;

    public CouchbaseUser(CouchbaseDataSource dataSource, JDBCResultSet resultSet) {
        this.dataSource = dataSource;
        this.userId = JDBCUtils.safeGetString(resultSet, "USER_ID");
        this.displayName = JDBCUtils.safeGetString(resultSet, "USER_NAME");
        this.domain = JDBCUtils.safeGetString(resultSet, "DOMAIN");
        // Malformed JSON in any of these three columns throws out of the constructor; a null
        // column leaves the matching field null.
        this.groups = parseJson(JDBCUtils.safeGetString(resultSet, "USER_GROUPS"));
        this.externalGroups = parseJson(JDBCUtils.safeGetString(resultSet, "USER_EXTERNAL_GROUPS"));
        this.roles = parseJson(JDBCUtils.safeGetString(resultSet, "USER_ROLES"));
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return dataSource;
    }

    @Override
    @Property(viewable = true, order = 1)
    public String getName() {
        // CommonUtils.isEmpty treats null and an empty string alike, so either falls back to
        // userId, which may itself be null.
        return CommonUtils.isEmpty(displayName) ? userId : displayName;
    }

    @Property(viewable = true, order = 2)
    public String getUserId() {
        return userId;
    }

    @Property(viewable = true, order = 3)
    public String getDomain() {
        return domain;
    }

    @Property(viewable = true, order = 4)
    public Object getGroups() {
        return groups;
    }

    @Property(viewable = true, order = 5)
    public Object getExternalGroups() {
        return externalGroups;
    }

    @Property(viewable = true, order = 6)
    public Object getRoles() {
        return roles;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    /**
     * Null text skips Gson; otherwise objects become maps, arrays become lists and numbers become
     * Double, e.g. [{"role":"admin"}] becomes a list holding one map.
     */
    private static Object parseJson(String value) {
        return value == null ? null : GSON.fromJson(value, Object.class);
    }
}
