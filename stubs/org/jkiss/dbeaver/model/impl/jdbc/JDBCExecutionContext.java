/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.jdbc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The connection, standing in for the JDBC driver too: statements go to the query service's REST
 * endpoint (POST /query/service) with basic auth.
 */
public class JDBCExecutionContext implements DBCExecutionContext {
    /**
     * Unlike the host's context, which runs statements over a JDBC connection, this stub has none:
     * connect only builds an HTTP client, service URI and basic-auth header, and execute posts
     * each statement with its args as JSON, throwing SQLException unless the reply is HTTP 200
     * with status success, using the first error's msg when there is one.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final GenericDataSource dataSource;
    private Map<String, String> properties;
    private HttpClient client;
    private URI serviceUri;
    private String authorization;
    private Duration queryTimeout;

    public JDBCExecutionContext(GenericDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Uses the driver properties: connectTimeout and queryTimeout (ms), ssl for https.
     */
    public void connect(DBPConnectionConfiguration configuration, Map<String, String> properties) {
        this.properties = properties;
        HttpClient.Builder builder = HttpClient.newBuilder();
        if (properties.containsKey("connectTimeout")) {
            builder.connectTimeout(Duration.ofMillis(Long.parseLong(properties.get("connectTimeout"))));
        }
        if (properties.containsKey("queryTimeout")) {
            queryTimeout = Duration.ofMillis(Long.parseLong(properties.get("queryTimeout")));
        }
        client = builder.build();
        serviceUri = URI.create((Boolean.parseBoolean(properties.get("ssl")) ? "https" : "http") + "://"
            + configuration.getHostName() + ":" + configuration.getHostPort() + "/query/service");
        authorization = "Basic " + Base64.getEncoder().encodeToString(
            (configuration.getUserName() + ":" + configuration.getUserPassword()).getBytes(StandardCharsets.UTF_8));
    }

    public GenericDataSource getDataSource() {
        return dataSource;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public JDBCSession openSession(DBRProgressMonitor monitor, String task) {
        return new JDBCSession(this, monitor);
    }

    /**
     * Runs one statement; an error answer becomes an SQLException with the server's message.
     */
    public JsonObject execute(String sql, List<Object> args) throws SQLException {
        JsonObject body = new JsonObject();
        body.addProperty("statement", sql);
        body.add("args", GSON.toJsonTree(args));
        HttpRequest.Builder request = HttpRequest.newBuilder(serviceUri)
            .header("Authorization", authorization)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        if (queryTimeout != null) {
            request.timeout(queryTimeout);
        }
        HttpResponse<String> response;
        JsonObject answer;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            answer = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (IOException | InterruptedException | RuntimeException e) {
            throw new SQLException("Query service request failed: " + e.getMessage(), e);
        }
        if (response.statusCode() != 200 || !answer.has("status") || !"success".equals(answer.get("status").getAsString())) {
            JsonArray errors = answer.getAsJsonArray("errors");
            throw new SQLException(errors == null || errors.isEmpty()
                ? "Query service answered " + response.statusCode()
                : errors.get(0).getAsJsonObject().get("msg").getAsString());
        }
        return answer;
    }
}
