/*
 * Supplies Couchbase product, driver and capability details for the data source layer. The product
 * name and version come from the cluster's management HTTP API, reached through the data source's
 * default execution context. The driver version comes from an OSGi bundle, and the capability
 * flags are fixed values. Each product call sends its own request, and no result is cached between
 * calls.
 */
package com.renritor.db.couchbase3.model;

import com.couchbase.client.java.http.HttpPath;
import com.couchbase.client.java.http.HttpResponse;
import com.couchbase.client.java.http.HttpTarget;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.renritor.db.couchbase3.exec.CouchbaseExecutionContext;

import java.util.Collection;
import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.jkiss.utils.CommonUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Couchbase data source information
 */
public class CouchbaseDataSourceInfo extends AbstractDataSourceInfo {

    private static final Log log = Log.getLog(CouchbaseDataSourceInfo.class);

    /**
     * Symbolic name that getDriverBundle passes to Platform.getBundle, whose version
     * getDriverVersion reports.
     */
    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.couchbase";

    private final CouchbaseDataSource dataSource;

    public CouchbaseDataSourceInfo(CouchbaseDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDatabaseProductName() {
        HttpPath httpPath = HttpPath.of("/pools/default/terseClusterInfo?all=true");
        // The cast needs the default context to be a CouchbaseExecutionContext, or a
        // ClassCastException follows. The GET goes to the cluster manager service.
        HttpResponse rsp = ((CouchbaseExecutionContext) dataSource.getDefaultContext())
            .getCluster().httpClient().get(HttpTarget.manager(), httpPath);

        // A failed response or an empty or absent node list falls back to the bare name
        // "Couchbase". Only the first node's version is used.
        if (rsp.success()) {
            JsonObject clusterInfo = JsonObject.fromJson(rsp.contentAsString());
            JsonArray nodes = clusterInfo.getArray("nodes");
            if (nodes != null && !nodes.isEmpty()) {
                String version = nodes.getObject(0).getString("version");
                return "Couchbase " + version;
            }
        }
        return "Couchbase";
    }

    @Override
    public String getDatabaseProductVersion() {
        Version version = getDatabaseVersion();
        // Null when getDatabaseVersion cannot read a version from the cluster.
        return version == null ? null : version.toString();
    }

    private Bundle getDriverBundle() {
        Bundle bundle = Platform.getBundle(DRIVER_BUNDLE_NAME);
        // Platform.getBundle yields null when no bundle has this name, so an exception is thrown
        // instead of returning null.
        if (bundle == null) {
            throw new IllegalStateException("Couchbase driver bundle '" + DRIVER_BUNDLE_NAME + "' not found");
        }
        return bundle;
    }

    @Override
    public Version getDatabaseVersion() {
        HttpPath httpPath = HttpPath.of("/pools/default/terseClusterInfo?all=true");
        // This is the same request that getDatabaseProductName sends, issued again here.
        HttpResponse rsp = ((CouchbaseExecutionContext) dataSource.getDefaultContext())
            .getCluster().httpClient().get(HttpTarget.manager(), httpPath);

        if (rsp.success()) {
            JsonObject clusterInfo = JsonObject.fromJson(rsp.contentAsString());
            JsonArray nodes = clusterInfo.getArray("nodes");
            if (nodes != null && !nodes.isEmpty()) {
                String version = nodes.getObject(0).getString("version");
                // Expects at least three dash-separated parts, e.g. "7.2.0-5325-enterprise", which
                // gives major 7, minor 2, micro 0 and qualifier "5325-enterprise"; fewer parts
                // throw ArrayIndexOutOfBoundsException.
                String[] values = version.split("-");
                // The numeric part also needs three dot-separated pieces, or indexing numbers[2]
                // throws.
                String[] numbers = values[0].split("\\.");
                // The qualifier rejoins only the second and third dash parts, so a fourth part
                // such as in "7.2.0-5325-enterprise-x" is dropped.
                return new Version(
                    CommonUtils.toInt(numbers[0]),
                    CommonUtils.toInt(numbers[1]),
                    CommonUtils.toInt(numbers[2]),
                    values[1] + "-" + values[2]);
            }
        }
        // Null also covers a failed HTTP response, not just a missing node list.
        return null;
    }

    @Override
    public String getDriverName() {
        // The client version comes from the SDK environment and may be empty, in which case no
        // version is appended.
        Optional<String> version = ((CouchbaseExecutionContext) dataSource.getDefaultContext()).getCluster().environment().clientVersion();
        if (version.isEmpty()) {
            return "Couchbase";
        }
        return "Couchbase " + version.get();
    }

    @Override
    public String getDriverVersion() {
        // Throws IllegalStateException when the bundle is missing. This reports the bundle version
        // rather than the SDK client version used by getDriverName.
        return getDriverBundle().getVersion().toString();
    }

    @Override
    public String getSchemaTerm() {
        return null;
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        return null;
    }

    @Override
    public boolean supportsIndexes() {
        return true;
    }

    @Override
    public Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation()
    {
        return null;
    }

    @Override
    public boolean supportsResultSetLimit() {
        return true;
    }

    @Override
    public boolean supportsResultSetScroll() {
        return true;
    }

    @Override
    public boolean supportsMultipleResults() {
        return true;
    }

    @Override
    public boolean isDynamicMetadata() {
        return true;
    }

}
