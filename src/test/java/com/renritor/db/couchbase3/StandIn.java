/*
 * Test helper that starts QueryService in-process, seeded from a file, and connects data sources
 * to it through the provider followed by initialize. Static helpers open sessions and find
 * navigator objects by name, failing with AssertionError when a name is missing. Closing the
 * helper stops the server, so it fits try-with-resources.
 */
package com.renritor.db.couchbase3;

import com.renritor.db.couchbase3.model.CouchbaseCollection;
import com.renritor.db.couchbase3.model.CouchbaseDataSource;

import java.io.IOException;
import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

import standin.couchbase.QueryService;

/**
 * The Couchbase Server stand-in, started in-process on a free port with the seed, and connections to
 * it made the way the host makes them: through the plug-in's provider, then initialize.
 */
public final class StandIn implements AutoCloseable {
    public static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    public final QueryService server;

    public StandIn() throws IOException {
        // The seed path is relative, so Path.of resolves it against the working directory of the
        // test run.
        server = QueryService.start(0, Path.of("stubs/couchbase-seed.json"));
    }

    /**
     * Connects with the given connection properties (name, value, ...).
     */
    public CouchbaseDataSource connect(String... properties) throws DBException {
        // The port is read back from the running server, so each connection follows whichever port
        // it chose.
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration("127.0.0.1", server.getPort(), "Administrator", "password");
        // Properties come in name/value pairs: connect("a", "1", "b", "2") sets a=1 and b=2. An
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < properties.length; i += 2) {
            configuration.setProperty(properties[i], properties[i + 1]);
        }
        CouchbaseDataSource dataSource = new CouchbaseDataSourceProvider().openDataSource(
            MONITOR, new DataSourceDescriptor("test", () -> "Couchbase SQL++", configuration));
        dataSource.initialize(MONITOR);
        return dataSource;
    }

    public static JDBCSession session(CouchbaseDataSource dataSource) {
        // The caller owns the returned session and must close it.
        return dataSource.getDefaultContext().openSession(MONITOR, "test");
    }

    /**
     * Returns the first object whose name matches exactly. A miss throws AssertionError, so it
     * fails the test rather than raising DBException.
     */
    public static <T extends DBSObject> T named(Iterable<T> objects, String name) {
        for (T object : objects) {
            if (object.getName().equals(name)) {
                return object;
            }
        }
        throw new AssertionError("No " + name);
    }

    /**
     * The collection at bucket.scope.collection in the navigator.
     */
    public static CouchbaseCollection collection(CouchbaseDataSource dataSource, String path) {
        // A path with fewer than three parts throws ArrayIndexOutOfBoundsException. The final cast
        // assumes navigator tables are CouchbaseCollection instances.
        String[] parts = path.split("\\.");
        GenericCatalog bucket = named(dataSource.getCatalogs(), parts[0]);
        GenericSchema scope = named(bucket.getSchemas(), parts[1]);
        GenericTableBase collection = named(scope.getTables(), parts[2]);
        return (CouchbaseCollection) collection;
    }

    @Override
    public void close() {
        server.stop();
    }
}
