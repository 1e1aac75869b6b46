package cinnamon.agent.core.util;

/**
 * The versions in the manifests of the com.calvotor.lagom jars.
 */
public final class LagomManifestInfo extends ManifestInfo {

    public static final LagomManifestInfo INSTANCE = new LagomManifestInfo();

    private LagomManifestInfo() {
        super("com.calvotor.lagom");
    }
}
