/*
 * Holds the agent's release string as a constant for Agent to report.
 */
package cinnamon.agent;

public final class Version {
    public static final String current = "2.17.2";

    private Version() { }
}
