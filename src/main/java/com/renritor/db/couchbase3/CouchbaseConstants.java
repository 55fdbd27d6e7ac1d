/*
 * Shared constants for the Couchbase driver: the default quote character and port number, the SSL
 * property key in plain and legacy-prefixed form, legacy keys for timeouts and the SSL keystore,
 * and the name of the document id attribute.
 */
package com.renritor.db.couchbase3;

public class CouchbaseConstants
{
    public static final String DEFAULT_QUOTE_STR = "\"";
    public static final int DEFAULT_PORT_NUMBER = 8093;

    public static final String PROP_SSL_ENABLED = "ssl";
    public static final String LEGACY_PROP_SSL_ENABLED = "couchbase.sslEnabled";
    public static final String LEGACY_PROP_CONNECTION_TIMEOUT = "couchbase.connectionTimeout";
    public static final String LEGACY_PROP_QUERY_TIMEOUT = "couchbase.queryTimeout";
    public static final String LEGACY_PROP_SSL_KEYSTORE_FILE = "couchbase.sslKeystoreFile";
    public static final String ATTR_ID = "_id";
    
}
