/*
 * Starts the replacement servers for the outside services the app needs and that can't be had
 * here (the indoor-maps cloud of the SDK; the gallery content server comes beside it), each on a
 * loopback port, and points the app and the SDK at them through the JVM system properties that
 * they read. Used by the tests and by the start alike.
 */
package stubs;

import java.io.IOException;

public final class ReplacementServers {
    private static MapCloudServer mapCloud;

    private ReplacementServers() {}

    /** Starts the servers once per JVM; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (mapCloud == null) {
            mapCloud = new MapCloudServer();
            mapCloud.start();
            System.setProperty("movin.baseUrl", mapCloud.baseUrl());
        }
    }

    public static MapCloudServer mapCloud() {
        return mapCloud;
    }
}
