/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host, port and user are fixed at construction in this stub, while the real class has setters for
 * them and keeps the port as a string.
 */
public class DBPConnectionConfiguration {
    private final String hostName;
    private final int hostPort;
    private final String userName;
    private final String userPassword;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public DBPConnectionConfiguration(String hostName, int hostPort, String userName, String userPassword) {
        this.hostName = hostName;
        this.hostPort = hostPort;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHostPort() {
        return hostPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
