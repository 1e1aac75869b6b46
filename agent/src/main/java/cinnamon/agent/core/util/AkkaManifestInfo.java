package cinnamon.agent.core.util;

/**
 * The versions in the manifests of the com.typesafe.akka jars.
 */
public final class AkkaManifestInfo extends ManifestInfo {

    public static final AkkaManifestInfo INSTANCE = new AkkaManifestInfo();

    private AkkaManifestInfo() {
        super("com.typesafe.akka");
    }

    /**
     * The module's manifest version, or the Akka version when its manifest has none.
     */
    public Version getVersion(String module, Version akkaVersion) {
        return getVersion(module).orElse(akkaVersion);
    }
}
