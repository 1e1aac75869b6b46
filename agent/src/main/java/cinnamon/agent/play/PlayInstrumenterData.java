/*
 * Maps a Play version and a Scala version to the implementation jars that the Play instrumenters
 * load, and carries both versions for them. selectFor logs a warning and returns null when no jar
 * set fits.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

/**
 * Holds data used by the Play instrumenters.
 */
public final class PlayInstrumenterData extends ClassBytesLoader {

  private static final Logger LOG = CoreAgent.getLog(PlayInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;

  public PlayInstrumenterData(String[] jarNames, Version version, Version scalaVersion) {
    super(jarNames);
    this.version = version;
    this.scalaVersion = scalaVersion;
  }

  public Version getVersion() {
    return version;
  }

  public Version getScalaVersion() {
    return scalaVersion;
  }

  /**
   * Selects Play data for the provided version and Scala version.
   * Returns null if no suitable select exists.
   */
  public static PlayInstrumenterData selectFor(Version version, Version scalaVersion) {
    PlayInstrumenterData data = null;
    String[] jarNames = null;

    // Only Play 2.8 or later is served. For example, Play 2.8 with Scala 2.13 gives
    // "play28-213-spi-impl.jar" plus the shared "play-spi.jar". Any Scala below 2.13 takes the
    // 2.12 jar, and Scala 2.14 or later gets none.
    if (version.compareTo(PlayVersions.PLAY_28_VERSION) >= 0) {
      if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
        jarNames = new String[]{ "play28-212-spi-impl.jar", "play-spi.jar" };
      } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
        jarNames = new String[]{ "play28-213-spi-impl.jar", "play-spi.jar" };
      }
    }

    if (jarNames != null) {
      data = new PlayInstrumenterData(jarNames, version, scalaVersion);
    } else {
      LOG.warn("Unsupported Play version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Play classes!");
    }

    return data;
  }
}
