package cinnamon.agent.lagom;

import cinnamon.agent.core.util.Version;

/**
 * A holder of the supported Lagom versions.
 */
public final class LagomVersions {

  public static final Version LAGOM_16_VERSION = new Version("1.6");
  /**
   * Minimum Lagom version when the SPI name contains "projection".
   */
  public static final Version LAGOM_162_VERSION = new Version("1.6.2");

  private LagomVersions() {
  }
}
