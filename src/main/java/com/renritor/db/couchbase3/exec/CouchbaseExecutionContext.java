/*
 * Owns one Couchbase Cluster connection and the ClusterEnvironment it was built with, for use by
 * DBeaver sessions. connect runs reconnect inside DBeaver's context-initiation bracket and then
 * registers the context with the data source. reconnect always tears down any previous cluster and
 * environment first, builds a fresh environment from the connection properties, connects, and
 * blocks until the cluster is ready. invalidateContext reuses the same disconnect and reconnect
 * pair, and close disconnects before deregistering. Sessions and statements read the live cluster
 * through getCluster, so it is null whenever the context is not connected.
 */
package com.renritor.db.couchbase3.exec;

import com.couchbase.client.core.diagnostics.ClusterState;
import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.client.core.retry.FailFastRetryStrategy;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.renritor.db.couchbase3.model.CouchbaseDataSource;

import java.nio.file.Paths;
import java.time.Duration;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class CouchbaseExecutionContext extends AbstractExecutionContext<CouchbaseDataSource, CouchbaseDataSource> {

    private static final Log log = Log.getLog(CouchbaseExecutionContext.class);

    /**
     * Null until reconnect succeeds, and reset to null by disconnect.
     */
    private Cluster cluster;
    /**
     * Built here and passed to the cluster through ClusterOptions, so disconnect shuts it down
     * separately after the cluster.
     */
    private ClusterEnvironment environment;

    public CouchbaseExecutionContext(CouchbaseDataSource dataSource, String purpose) {
        super(dataSource, purpose);
    }

    /**
     * Returns the current cluster reference, which may be null; callers hold on to whatever
     * instance was live when they called.
     */
    public Cluster getCluster() {
        return cluster;
    }

    @Override
    public void connect(DBRProgressMonitor monitor) throws DBCException {
        // The finally block always pairs this with finishContextInitiation, even when connecting
        // fails.
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            reconnect(monitor);

            super.initContextBootstrap(monitor, true);

            dataSource.addExecutionContext(this);
        } catch (Exception e) {
            // Any failure, including one from bootstrap or registration, closes the context so a
            // half-built cluster is not left running, then rethrows it wrapped as a DBCException.
            close();
            throw new DBCException(e, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    private void reconnect(DBRProgressMonitor monitor) throws DBException {
        monitor.subTask("Open Couchbase session");
        // Disconnecting first makes repeated reconnects replace the old cluster and environment
        // rather than leaving them open.
        disconnect();

        monitor.subTask("Setup environment");
        ClusterEnvironment.Builder envBuilder = ClusterEnvironment.builder();
        DBPConnectionConfiguration config = dataSource.getContainer().getConnectionConfiguration();


        // With fail-fast retries, failed operations surface errors at once instead of being
        // retried until a timeout.
        envBuilder.retryStrategy(FailFastRetryStrategy.INSTANCE);
        if (config.hasProperty("couchbase.connectionTimeout")) {
            // Each timeout property is read as a number of milliseconds; "5000" gives a 5-second
            // timeout, and an absent property keeps the SDK default.
            envBuilder.timeoutConfig().connectTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.connectionTimeout"))));
        }
        if (config.hasProperty("couchbase.analyticsTimeout")) {
            envBuilder.timeoutConfig().analyticsTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.analyticsTimeout"))));
        }
        if (config.hasProperty("couchbase.kvTimeout")) {
            envBuilder.timeoutConfig().kvTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.kvTimeout"))));
        }
        if (config.hasProperty("couchbase.queryTimeout")) {
            envBuilder.timeoutConfig().queryTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.queryTimeout"))));
        }
        if (config.hasProperty("couchbase.managementTimeout")) {
            envBuilder.timeoutConfig().managementTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.managementTimeout"))));
        }
        if (config.hasProperty("couchbase.searchTimeout")) {
            envBuilder.timeoutConfig().searchTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.searchTimeout"))));
        }
        if (config.hasProperty("couchbase.viewTimeout")) {
            envBuilder.timeoutConfig().viewTimeout(Duration.ofMillis(CommonUtils.toLong(config.getProperty("couchbase.viewTimeout"))));
        }

        // When a keystore file is set, TLS is switched on and that file is trusted as the
        // certificate; otherwise TLS follows the boolean value of couchbase.sslEnabled.
        if (config.hasProperty("couchbase.sslEnabled")) {
            if (config.hasProperty("couchbase.sslKeystoreFile")) {
                String sslFile = config.getProperty("couchbase.sslKeystoreFile");
                envBuilder.securityConfig().enableTls(true).trustCertificate(Paths.get(sslFile));
            } else {
                envBuilder.securityConfig().enableTls(CommonUtils.toBoolean(config.getProperty("couchbase.sslEnabled")));
            }
        }

        // Host, port and credentials come from the actual connection configuration, while the
        // tuning properties above come from getConnectionConfiguration.
        DBPConnectionConfiguration configuration = dataSource.getContainer().getActualConnectionConfiguration();
        String userName = configuration.getUserName();
        String userPassword = configuration.getUserPassword();
        PasswordAuthenticator authenticator = PasswordAuthenticator.create(userName, userPassword);
        environment = envBuilder.build();

        String nodeAddress = configuration.getHostName();
        String nodePort = configuration.getHostPort();

        // An empty port leaves the bare host as the connection string, e.g. "db1"; with port 8091
        // it becomes "db1:8091".
        String connectionString = CommonUtils.isNotEmpty(nodePort) ? nodeAddress + ":" + nodePort : nodeAddress;
        ClusterOptions clusterOptions = ClusterOptions.clusterOptions(authenticator).environment(environment);
        cluster = Cluster.connect(connectionString, clusterOptions);

        // The same connectionTimeout property bounds the readiness wait, defaulting to 20000 ms
        // when absent or not a number.
        int duration = CommonUtils.toInt(
            dataSource.getContainer().getConnectionConfiguration().getProperty("couchbase.connectionTimeout"),
            20000);
        cluster.waitUntilReady(Duration.ofMillis(duration));
    }

    /**
     * Checks that the cluster is online, closes the context otherwise
     */
    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        if (cluster == null || !cluster.diagnostics().state().equals(ClusterState.ONLINE)) {
            close();
            throw new DBException("No active endpoints, check if you have correct configuration");
        }
    }

    @Override
    public boolean isConnected() {
        // Unlike checkContextAlive, this only reports the state and never closes the context.
        return cluster != null && cluster.diagnostics().state().equals(ClusterState.ONLINE);
    }

    @Override
    public CouchbaseSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        return new CouchbaseSession(monitor, purpose, taskTitle, this);
    }

    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        // The cluster is dropped in the first phase and rebuilt in the INVALIDATE phase, after
        // which the data source refreshes its metadata; any other phase does nothing.
        if (phase == DBCInvalidatePhase.BEFORE_INVALIDATE) {
            disconnect();
        }
        if (phase == DBCInvalidatePhase.INVALIDATE) {
            reconnect(monitor);
            dataSource.refreshObject(monitor);
        }
    }

    @Override
    public void close() {
        // The cluster is released before deregistration; the deregistration and closeContext steps
        // run under the context's own lock.
        disconnect();
        synchronized (this) {
            dataSource.removeExecutionContext(this);
            super.closeContext();
        }
    }

    /**
     * Safe to repeat. Errors while disconnecting are logged at debug level and swallowed, and the
     * cluster field is cleared either way. The environment built for the cluster is shut down.
     */
    private void disconnect() {
        if (cluster != null) {
            try {
                cluster.disconnect();
            } catch (Exception ex) {
                log.debug(ex);
            }
            cluster = null;
        }
        if (environment != null) {
            environment.shutdown();
            environment = null;
        }
    }
}
