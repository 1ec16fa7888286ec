/*
 * Starts the replacement servers for the outside services the app needs and that can't be had
 * here (the indoor-maps cloud of the SDK and the gallery content server of the app), each on a
 * loopback port, and points the app and the SDK at them through the JVM system properties that
 * they read. Used by the tests and by the start alike.
 */
package stubs;

import java.io.IOException;

public final class ReplacementServers {
    private static MapCloudServer mapCloud;
    private static ContentServer content;

    private ReplacementServers() {}

    /**
     * Starts the servers once per class loader; later calls only point the app and the SDK at them
     * again, since a test sandbox with another class loader has servers of its own.
     */
    public static synchronized void start() throws IOException {
        if (mapCloud == null) {
            mapCloud = new MapCloudServer();
            mapCloud.start();
            content = new ContentServer();
            content.start();
        }
        System.setProperty("movin.baseUrl", mapCloud.baseUrl());
        System.setProperty("tate.baseUrl", content.contentUrl());
    }

    public static ContentServer content() {
        return content;
    }

    public static MapCloudServer mapCloud() {
        return mapCloud;
    }
}
