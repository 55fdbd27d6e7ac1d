/*
 * Models one cluster node as a read-only browsable object built from query result rows. The
 * constructor reads the node name and the JSON-encoded services and ports columns from one row.
 * The package-private applyVitals later copies version, uptime, CPU, memory, thread and
 * system-stats columns from a second row, so those getters return null until it has run. The
 * @Property order and category values decide how the properties are listed and grouped, and
 * getParentObject places the node under the data source's container.
 */
package com.renritor.db.couchbase3.model;

import com.google.gson.Gson;

import java.util.Map;

import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Couchbase cluster node.
 */
public class CouchbaseNode implements DBSObject {

    /**
     * Shared by both parse helpers of every node; it keeps no per-node data.
     */
    private static final Gson GSON = new Gson();

    private final CouchbaseDataSource dataSource;
    private final String name;
    /**
     * Holds whatever shape the SERVICES JSON has (list, map, string or number) as Gson builds it
     * for Object.class, or null when the column is null.
     */
    private final Object services;
    private final Map<String, Object> ports;

    private String version;
    private String uptime;
    private Integer cpuCount;
    private Long memoryTotal;
    private Long memoryUsed;
    private Double cpuUserPercent;
    private Double cpuSystemPercent;
    private Long totalThreads;
    private Map<String, Object> systemStats;

    public CouchbaseNode(CouchbaseDataSource dataSource, JDBCResultSet resultSet) {
        this.dataSource = dataSource;
        this.name = JDBCUtils.safeGetString(resultSet, "NODE_NAME");
        // Malformed JSON makes Gson throw out of the constructor, so a bad row fails node creation
        // rather than producing a half-filled node.
        this.services = parseJson(JDBCUtils.safeGetString(resultSet, "SERVICES"));
        this.ports = parseJsonMap(JDBCUtils.safeGetString(resultSet, "PORTS"));
    }

    @Override
    public CouchbaseDataSource getDataSource() {
        return dataSource;
    }

    @Property(viewable = true, order = 1)
    public String getName() {
        return name;
    }

    @Property(viewable = true, order = 2)
    public Object getServices() {
        return services;
    }

    @Property(viewable = true, category = "Statistics", order = 3)
    public Map<String, Object> getPorts() {
        return ports;
    }

    @Property(viewable = true, order = 4)
    public String getStatus() {
        return "online";
    }

    @Property(viewable = true, order = 5)
    public String getVersion() {
        return version;
    }

    @Property(viewable = true, order = 6)
    public String getOS() {
        return null;
    }

    @Property(viewable = true, order = 7)
    public String getUptime() {
        return uptime;
    }

    @Property(viewable = true, category = "Health", order = 20)
    public Integer getCpuCount() {
        return cpuCount;
    }

    @Property(viewable = true, category = "Health", order = 21)
    public Long getMemoryTotal() {
        return memoryTotal;
    }

    @Property(viewable = true, category = "Health", order = 22)
    public Long getMemoryUsed() {
        return memoryUsed;
    }

    @Property(viewable = true, category = "Health", order = 23)
    public Long getMemoryFree() {
        return null;
    }

    @Property(viewable = true, category = "Health", order = 24)
    public Number getSwapMemoryReserved() {
        return null;
    }

    @Property(viewable = true, category = "Health", order = 25)
    public Number getSwapMemoryAllocated() {
        return null;
    }

    @Property(viewable = true, category = "Health", order = 26)
    public Double getCpuUserPercent() {
        return cpuUserPercent;
    }

    @Property(viewable = true, category = "Health", order = 27)
    public Double getCpuSystemPercent() {
        return cpuSystemPercent;
    }

    @Property(viewable = true, category = "Health", order = 28)
    public Long getTotalThreads() {
        return totalThreads;
    }

    @Property(viewable = true, category = "Statistics", order = 50)
    public Object getStorageConf() {
        return null;
    }

    @Property(viewable = true, category = "Statistics", order = 51)
    public Map<String, Object> getSystemStats() {
        return systemStats;
    }

    /**
     * Overwrites all nine vitals fields on each call, so calling it again with a newer row
     * replaces every earlier value rather than merging with it.
     */
    void applyVitals(JDBCResultSet resultSet) {
        this.version = JDBCUtils.safeGetString(resultSet, "VERSION");
        this.uptime = JDBCUtils.safeGetString(resultSet, "UPTIME");
        this.cpuCount = JDBCUtils.safeGetInteger(resultSet, "CPU_COUNT");
        this.memoryTotal = JDBCUtils.safeGetLong(resultSet, "MEMORY_TOTAL");
        this.memoryUsed = JDBCUtils.safeGetLong(resultSet, "MEMORY_USED");
        this.cpuUserPercent = JDBCUtils.safeGetDouble(resultSet, "CPU_USER_PERCENT");
        this.cpuSystemPercent = JDBCUtils.safeGetDouble(resultSet, "CPU_SYSTEM_PERCENT");
        this.totalThreads = JDBCUtils.safeGetLong(resultSet, "TOTAL_THREADS");
        this.systemStats = parseJsonMap(JDBCUtils.safeGetString(resultSet, "SYSTEM_STATS"));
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
     * Null input returns null without parsing; otherwise JSON objects become maps, arrays become
     * lists and numbers become Double, and the literal null also yields null.
     */
    private static Object parseJson(String value) {
        return value == null ? null : GSON.fromJson(value, Object.class);
    }

    /**
     * Like parseJson but typed through JSONUtils.MAP_TYPE_TOKEN, so the top-level value must be a
     * JSON object; {"mgmt":8091} yields a one-entry map whose value is 8091.0 as a Double, while a
     * top-level array makes Gson throw.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseJsonMap(String value) {
        return value == null ? null : GSON.fromJson(value, JSONUtils.MAP_TYPE_TOKEN);
    }
}
