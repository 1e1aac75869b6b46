package cinnamon.agent.play;

import cinnamon.agent.core.util.Version;

/**
 * A holder of the supported Play versions.
 */
public final class PlayVersions {

  /**
   * Lowest Play version that selectFor accepts.
   */
  public static final Version PLAY_28_VERSION = new Version("2.8");

  private PlayVersions() {
  }
}
