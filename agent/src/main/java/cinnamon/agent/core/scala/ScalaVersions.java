package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

/**
 * Scala binary versions at which the agent's choices change.
 */
public final class ScalaVersions {

    public static final Version SCALA_2_12 = new Version("2.12");
    public static final Version SCALA_2_13 = new Version("2.13");
    public static final Version SCALA_2_14 = new Version("2.14");

    private ScalaVersions() {
    }
}
