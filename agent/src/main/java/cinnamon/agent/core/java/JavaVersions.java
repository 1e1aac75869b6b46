/*
 * Holds fixed Version constants for chosen Java releases, each built by Version.ofJava, for other
 * code to use as reference points.
 */
package cinnamon.agent.core.java;

import cinnamon.agent.core.util.Version;

/**
 * The JavaVersions class provides predefined Java versions,
 * related to significant changes in Java APIs.
 */
public final class JavaVersions {
    /**
     * Older releases are given in the 1.x form, with an update suffix as in 1.8.0_40, while later
     * ones are a bare number; Version.ofJava receives both forms.
     */
    public static final Version JAVA_8 = Version
            .ofJava("1.8");

    public static final Version JAVA_8U40 = Version
            .ofJava("1.8.0_40");

    public static final Version JAVA_9 = Version
            .ofJava("9");

    public static final Version JAVA_11 = Version
            .ofJava("11");

    public static final Version JAVA_12 = Version
            .ofJava("12");

    public static final Version JAVA_17 = Version
            .ofJava("17");

    public static final Version JAVA_18 = Version
            .ofJava("18");

    /**
     * The private constructor stops instantiation, so only the static constants are used.
     */
    private JavaVersions() {

    }
}
