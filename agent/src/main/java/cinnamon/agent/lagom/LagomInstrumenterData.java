/*
 * Picks, from a Lagom version, a Scala version and an optional SPI variant name, the
 * implementation jar that the Lagom instrumenters should load, and carries those values for them.
 * The static selectFor checks both versions against minimums and builds the jar name. When no jar
 * fits, it logs a warning and returns null. The instance hands the jar names to ClassBytesLoader
 * and exposes the versions and the SPI jar name to callers.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

/**
 * Holds data used by the Lagom instrumenters.
 */
public class LagomInstrumenterData extends ClassBytesLoader {

  private static final Logger LOG = CoreAgent.getLog(LagomInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;
  /**
   * Optional variant name such as "projection"; null selects the plain SPI jar.
   */
  private final String spiJar;

  public LagomInstrumenterData(String[] jarNames, Version version, Version scalaVersion, String spiJar) {
    super(jarNames);
    this.version = version;
    this.scalaVersion = scalaVersion;
    this.spiJar = spiJar;
  }

  /**
   * Returns name of the SPI jar file with that fit best for the selected Lagom version.
   */
  public String getSPIJarName() {
    // For example, spiJar "projection" gives "lagom-projection-spi.jar", and null gives
    // "lagom-spi.jar".
    String suffix = spiJar == null? "" : "-"+spiJar;
    return "lagom"+suffix+"-spi.jar";
  }

  public Version getVersion() {
    return version;
  }

  public Version getScalaVersion() {
    return scalaVersion;
  }

  /**
   * Returns the min necessary Scala version.
   */
  public static Version minScalaVersion(Version version) {
    // The argument is ignored; the minimum is Scala 2.12 whatever version is passed.
    return ScalaVersions.SCALA_2_12;
  }

  /**
   * Returns the min necessary Lagom version.
   */
  public static Version minLagomVersion(String spiJar) {
    // This is a substring check, so both a bare variant name and the "-projection" suffix that
    // selectFor passes will match; the argument must not be null.
    if(spiJar.contains("projection")) {
      return LagomVersions.LAGOM_162_VERSION;
    }
    return LagomVersions.LAGOM_16_VERSION;
  }

  /**
   * Selects Lagom data for the provided version and Scala version.
   * Returns null if no suitable select exists.
   */
  public static LagomInstrumenterData selectFor(Version version, Version scalaVersion, String spiJar) {
    // Only the suffix is passed on to minLagomVersion, and it is never null, since a null spiJar
    // becomes "".
    String spiSuffix = spiJar == null? "" : "-"+spiJar;
    Version minVersion = LagomInstrumenterData.minLagomVersion(spiSuffix);
    Version minScala = ScalaVersions.SCALA_2_12;

    if (version.compareTo(minVersion) < 0) {
      LOG.warn("This Cinnamon version does not support lagom" + spiSuffix + " " + version + ". Minimum required version for this module is " + minVersion + ". Please contact Calvotor support.");
      return null;
    }
    if (scalaVersion.compareTo(minScala) < 0) {
      LOG.warn("This Cinnamon version does not support Scala " + minScala + " for Lagom " + version.toString() + " . Please contact Calvotor support.");
      return null;
    }

    LagomInstrumenterData data = null;
    String[] jarNames = null;
    String lagomSeries = "16x";

    // For example, spiJar "projection" with Scala 2.13 and Lagom 1.6.2 yields
    // "lagom16x-projection-213-spi-impl.jar", and Scala 2.12 without a variant yields
    // "lagom16x-212-spi-impl.jar". Scala 2.14 or later leaves jarNames null, so the method warns
    // and returns null.
    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
      if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
        jarNames = new String[]{ "lagom" + lagomSeries + spiSuffix + "-212-spi-impl.jar" };
      } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
        if (version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0) {
          jarNames = new String[]{ "lagom" + lagomSeries + spiSuffix + "-213-spi-impl.jar" };
        }
      }
    }

    if (jarNames != null) {
      data = new LagomInstrumenterData(jarNames, version, scalaVersion, spiJar);
    } else {
      LOG.warn("Unsupported Lagom version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Lagom classes!");
    }
    return data;
  }
}
