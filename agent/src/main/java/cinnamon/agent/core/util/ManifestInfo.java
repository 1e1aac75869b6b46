/*
 * Collects the title and version of each jar manifest visible to the CoreAgent class loader,
 * keeping those whose vendor id matches either of two given vendor strings. Entries are keyed by
 * title. Implementation-* attributes are read first, with Bundle-* ones as a fallback. A failed
 * read of one manifest is retried recursively after a configured pause. After the last attempt the
 * reader either exits the JVM or rethrows, as configured; an unchecked exception rethrown that way
 * escapes the constructor. The collected map can then be queried per module or checked for
 * differing versions.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.config.CinnamonConfig;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestInfo {

    private static Logger LOG = CoreAgent.getLog(ManifestInfo.class.getSimpleName());

    private static final String MANIFEST_MAX_ATTEMPTS_KEY = "cinnamon.manifest.max.attempts";
    private static final String MANIFEST_RETRY_INTERVAL_KEY = "cinnamon.manifest.retry.interval";
    private static final String MANIFEST_EXIT_ON_FAILURE_KEY = "cinnamon.manifest.jvm-exit-on-failure";

    private static final Config CONFIG = CinnamonConfig.load(ManifestInfo.class.getClassLoader());
    /**
     * With no settings, attempts default to 1, the interval to zero and exit to false. Reading
     * starts at attempt 1 and retries while attempt <= max, so max 1 gives two reads in all:
     * attempts 1 and 2.
     */
    private static Integer MANIFEST_MAX_ATTEMPTS = CONFIG.hasPath(MANIFEST_MAX_ATTEMPTS_KEY) ?
            CONFIG.getInt(MANIFEST_MAX_ATTEMPTS_KEY) : 1;
    private static Duration MANIFEST_RETRY_INTERVAL = CONFIG.hasPath(MANIFEST_RETRY_INTERVAL_KEY) ?
            CONFIG.getDuration(MANIFEST_RETRY_INTERVAL_KEY) : Duration.ZERO;
    private static Boolean MANIFEST_EXIT_ON_FAILURE = CONFIG.hasPath(MANIFEST_EXIT_ON_FAILURE_KEY) ?
            CONFIG.getBoolean(MANIFEST_EXIT_ON_FAILURE_KEY) : false;

    private static final String IMPL_TITLE = "Implementation-Title";
    private static final String IMPL_VERSION = "Implementation-Version";
    private static final String IMPL_VENDOR = "Implementation-Vendor-Id";
    private static final String BUNDLE_NAME = "Bundle-Name";
    private static final String BUNDLE_VERSION = "Bundle-Version";
    private static final String BUNDLE_VENDOR = "Bundle-Vendor";

    /**
     * A later manifest with the same title replaces the earlier entry.
     */
    private final Map<String, Version> manifests = new HashMap<>();

    public ManifestInfo(String vendor) {
        this(vendor, "");
    }

    public ManifestInfo(String vendor, String vendorAlt) {
        try {
            // getResources returns every manifest reachable from that loader, one per jar or
            // directory on its path.
            Enumeration<URL> manifestResources = CoreAgent.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
            while (manifestResources.hasMoreElements()) {
                tryLoadManifestFrom(manifestResources.nextElement(), vendor, vendorAlt, 1);
            }
        } catch (IOException e) {
            // An IOException from the enumeration, or one rethrown after the last retry, ends the
            // loop, so later manifests are not read.
            LOG.warn(() -> "Could not read manifest information for vendor: " + vendor + " bundle: " + vendorAlt, e);
        }
    }

    private void tryLoadManifestFrom(URL manifestUrl, String vendor, String vendorAlt, int attempt) throws IOException {
        try (InputStream input = manifestUrl.openStream()) {
            Manifest manifest = new Manifest(input);
            Attributes attributes = manifest.getMainAttributes();

            // search bundle and implementation attributes
            String title = attributes.getValue(IMPL_TITLE) != null ?
                    attributes.getValue(IMPL_TITLE) : attributes.getValue(BUNDLE_NAME);
            String version = attributes.getValue(IMPL_VERSION) != null ?
                    attributes.getValue(IMPL_VERSION) : attributes.getValue(BUNDLE_VERSION);
            String vendorId = attributes.getValue(IMPL_VENDOR) != null ?
                    attributes.getValue(IMPL_VENDOR) : attributes.getValue(BUNDLE_VENDOR);
            // Title and version must both be present, and vendor.equals returns false for a null
            // vendorId, so such manifests are skipped.
            if (title != null && version != null &&
                    (vendor.equals(vendorId) || vendorAlt.equals(vendorId))) {
                manifests.put(title, new Version(version));
            }
        } catch (Exception e) {
            if (attempt <= MANIFEST_MAX_ATTEMPTS) {
                LOG.warn(() -> "Exception while attempting to read manifest information for vendor: " + vendor +
                        " bundle: " + vendorAlt + "It will be tried up to " + MANIFEST_MAX_ATTEMPTS +
                        " times with a " + MANIFEST_RETRY_INTERVAL.toMillis()+
                        "ms wait between each attempt. Current attempt: " + attempt, e);
                try {
                    // An interrupt only cuts the wait short and the retry still runs; sleep clears
                    // the thread's interrupt flag when it throws.
                    Thread.sleep(MANIFEST_RETRY_INTERVAL.toMillis());
                } catch (InterruptedException ex) {
                    // nothing to do
                }
                tryLoadManifestFrom(manifestUrl, vendor, vendorAlt, attempt + 1);
            } else {
                if (MANIFEST_EXIT_ON_FAILURE) {
                    LOG.error(() -> "Failed final attempt to read manifest information for vendor: " + vendor +
                            " bundle: " + vendorAlt +
                            ". " + MANIFEST_EXIT_ON_FAILURE_KEY + " is set to true, so killing the JVM.", e);
                    System.exit(-1);
                } else {
                    LOG.error(() -> "Failed final attempt to read manifest information for vendor: " + vendor +
                            " bundle: " + vendorAlt +
                            ". Rethrowing the exception.", e);
                    throw e;
                }
            }
        }
    }

    public boolean containsMixedVersions() {
        // Distinct versions are counted through a HashSet, so this depends on Version's equals and
        // hashCode; for example, two modules both at 1.2.0 give a set of size 1 and false.
        return new HashSet<>(manifests.values()).size() > 1;
    }

    public Map<String, Version> getModules() {
        // A read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(manifests);
    }

    public Optional<Version> getVersion(String module) {
        if (manifests.containsKey(module)) {
            return Optional.of(manifests.get(module));
        }
        return Optional.empty();
    }
}
