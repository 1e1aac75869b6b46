/*
 * Holds the Akka HTTP version constants compared against the detected version, with 10.1.10 as the
 * lowest version accepted for instrumentation.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Version;

public final class AkkaHttpVersions {

    // Versions
    public final static Version AKKA_HTTP_10_1_10_VERSION = new Version("10.1.10");
    public final static Version AKKA_HTTP_1020_VERSION = new Version("10.2.0");
    public final static Version AKKA_HTTP_1023_VERSION = new Version("10.2.3");

    public final static Version MINIMUM_VERSION_AKKA_HTTP = AKKA_HTTP_10_1_10_VERSION;

    private AkkaHttpVersions() {
    }
}
