package cinnamon.agent.core.util;

/**
 * The versions in the manifests of the com.typesafe.play jars.
 */
public final class PlayManifestInfo extends ManifestInfo {

    public static final PlayManifestInfo INSTANCE = new PlayManifestInfo();

    private PlayManifestInfo() {
        super("com.typesafe.play");
    }
}
