/*
 * A single filter covers every class under scala/; it records the version once and never
 * transforms anything. getScalaVersion is public, so callers can also use it with any Resources.
 */
package cinnamon.agent.scala;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the Scala version the first time a Scala class loads, and reads it for the library
 * filters, which pick support jars by it.
 */
public final class ScalaInstrumenter {

    private static final String LIBRARY_PROPERTIES = "library.properties";

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("scala/", new AgentBuilder.TransformerFilter() {
                // Belongs to this one filter instance. compareAndSet lets only the first Scala
                // class seen record the version, even when classes load concurrently.
                private final AtomicBoolean hasDecided = new AtomicBoolean(false);

                @Override
                public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
                    if (hasDecided.compareAndSet(false, true)) {
                        CoreAgent.addModuleVersionAndLog("Scala", "scala", getScalaVersion(resources));
                    }
                    // Returned for every class, the first one included, so Scala classes are never
                    // changed.
                    return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                }
            });

    private ScalaInstrumenter() {
    }

    /**
     * The version.number of scala-library's library.properties; 0 when there is none.
     */
    public static Version getScalaVersion(Resources resources) {
        byte[] bytes = resources.getBytes(LIBRARY_PROPERTIES);
        Properties properties = new Properties();
        if (bytes != null) {
            try {
                properties.load(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                // A read failure is logged, then treated like a missing file: the default below
                // applies.
                CoreAgent.getLog().warn("Cannot read the Scala version", e);
            }
        }
        // Without version.number, the default "0" gives a Version with no parts, which equals
        // 0.0.0. A value such as "2.13.12" gives 2.13.12.
        return new Version(properties.getProperty("version.number", "0"));
    }
}
