/*
 * Loads the servers.properties classpath resource once, at class initialization, and answers host
 * and port lookups by node id from its entries.
 */
package cn.lanrotec.kvstore.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class KvStoreConfig {
    private static final Properties servers = new Properties();

    static {
        // A read failure is rethrown as UncheckedIOException, so the class fails to initialize.
        try (InputStream in = KvStoreConfig.class.getResourceAsStream("/servers.properties")) {
            servers.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int getServersNum() {
        // Counts every property, so each key must be a node id.
        return servers.size();
    }

    public static String getHost(int id) {
        return address(id)[0];
    }

    public static int getRpcPort(int id) {
        return Integer.parseInt(address(id)[1]);
    }

    /**
     * An unknown id gives a null property, and the split then throws NullPointerException.
     */
    private static String[] address(int id) {
        return servers.getProperty(String.valueOf(id)).split(":");
    }
}
