/*
 * Picks the Akka SPI implementation jar that matches a given Akka and Scala version, and carries
 * that choice and the versions to the transformer filters. selectFor checks the versions against
 * minimums and maps the Scala line to a 212 or 213 jar name. The constructor then opens the
 * matching plain SPI jar so that resourceTransformer can offer it as a fallback when resources are
 * looked up.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public final class AkkaInstrumenterData extends ClassBytesLoader {
    private static final Logger LOG = CoreAgent.getLog(AkkaInstrumenterData.class.getSimpleName());

    private final Version version;
    private final Version scalaVersion;
    /**
     * Optional variant inserted into the jar names; null selects the base names.
     */
    private final String spiJar;

    public AkkaInstrumenterData(String[] jarNames,
                                Version version,
                                Version scalaVersion,
                                String spiJar) {
        super(jarNames);
        this.version = version;
        this.scalaVersion = scalaVersion;
        this.spiJar = spiJar;
        // Assigned here although it is declared further down. resourceTransformer reads it on each
        // resources call, so it must be set before that transformer is used.
        this.resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
    }

    public String getSPIJarName() {
        // For spiJar "typed" this gives "akka-typed-spi.jar"; for null it gives "akka-spi.jar".
        final String suffix = spiJar == null ? "" : "-" + spiJar;

        return "akka" + suffix + "-spi.jar";
    }

    public Version getVersion() {
        return version;
    }

    public Version getScalaVersion() {
        return scalaVersion;
    }
    public static Version minAkkaVersion(String suffix) {
        // Receives the dashed suffix from selectFor. Any variant whose name contains "typed" needs
        // AKKA_261_VERSION, while the base jar and other variants need AKKA_26_VERSION.
        if (suffix.contains("typed")) {
            return AkkaVersions.AKKA_261_VERSION;
        } else {
            return AkkaVersions.AKKA_26_VERSION;
        }
    }

    /**
     * Selects the appropriate akka2x-spi-impl jar based on the Akka version on the classloader being instrumented and
     * returns AkkaInstrumenterData for that jar version.
     *
     * @param akkaVersion Akka version
     * @param scalaVersion Scala version
     * @return AkkaInstrumenterData referencing the matching akka2x-spi-impl jar
     */
    public static AkkaInstrumenterData selectFor(Version akkaVersion,
                                                 Version scalaVersion) {
        return selectFor(akkaVersion, scalaVersion, null);
    }

    public static AkkaInstrumenterData selectFor(Version akkaVersion,
                                                 Version scalaVersion,
                                                 String spiJar) {
        // Every rejection path logs a warning and returns null, so callers must check for null.
        AkkaInstrumenterData data = null;
        String[] jarNames = null;
        final String suffix = spiJar == null ? "" : "-" + spiJar;
        final Version minVersion = minAkkaVersion(suffix);
        final Version minScalaVersion = ScalaVersions.SCALA_2_12;

        if (akkaVersion.compareTo(minVersion) < 0) {
            LOG.warn("This Cinnamon version does not support akka" + suffix + " " + akkaVersion + ". Minimum required version for this module is " + minVersion + ". Please contact Calvotor support.");
            return null;
        } else if (scalaVersion.compareTo(minScalaVersion) < 0) {
            LOG.warn("This Cinnamon version does not support Scala " + minScalaVersion + " for Akka " + akkaVersion.toString() + " . Please contact Calvotor support.");
            return null;
        }

        // Only Akka from AKKA_26_VERSION up to but not including AKKA_28_VERSION gets a jar; the
        // Scala test here repeats the minimum check above. For example, Akka 2.6.9 with spiJar
        // "typed" and a Scala version between SCALA_2_13 and SCALA_2_14 yields
        // "akka2x-typed-213-spi-impl.jar". Akka 2.8 or above leaves jarNames null.
        if (akkaVersion.compareTo(AkkaVersions.AKKA_26_VERSION) >= 0 && (scalaVersion.compareTo(minScalaVersion) >= 0) && (akkaVersion.compareTo(AkkaVersions.AKKA_28_VERSION) < 0)) {
            // Scala below SCALA_2_13, already known to be at least SCALA_2_12, uses the 212 jar.
            // At or above SCALA_2_14 neither branch matches.
            if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    jarNames = new String[]{"akka2x" + suffix + "-212-spi-impl.jar"};
            } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                jarNames = new String[]{"akka2x" + suffix +  "-213-spi-impl.jar"};
            }
        }

        if (jarNames != null) {
            data = new AkkaInstrumenterData(jarNames, akkaVersion, scalaVersion, spiJar);
        } else {
            // Reached for Akka at or above 2.8, or for Scala at or above 2.14. The suffix is
            // logged with its leading dash.
            LOG.warn("Unsupported Akka " + suffix + " version " + akkaVersion + " for Scala " + scalaVersion + ". Not instrumenting the Akka " + suffix + " classes!");
        }

        return data;
    }

    /**
     * Convenience overload that parses the Akka version string and uses no variant.
     */
    public static AkkaInstrumenterData selectFor(String akkaVersion, Version scalaVersion) {
        return selectFor(new Version(akkaVersion), scalaVersion);
    }

    private final Resources resourcesForSPI;

    /**
     * Leaves every transformation unchanged and only widens resource lookup. Classes missing from
     * the given resources are then looked up in the SPI jar opened by the constructor.
     */
    public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
        @Override
        public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
            return transformation;
        }

        @Override
        public Resources resources(Resources resources) {
            return resources.fallbackTo(resourcesForSPI);
        }
    };
}
