/*
 * Decides once, on the first load of a class under akka/http, whether and how to instrument Akka
 * HTTP, and returns the transformers to apply. The filter checks the marker method on HttpExt
 * through InstrumentationChecker, then reads the Akka HTTP version from Version$. It picks the
 * impl jars for that Akka HTTP and Scala version in AkkaHttpInstrumenterData.selectFor, registers
 * the shared helper classes from those jars in Resources, and lets each listed TransformerAdder
 * add its transformations to one builder. A shared flag lets only the first filter call through,
 * so the outcome, including a refusal or a failure, is never revisited.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.scaladsl.server.StandardRouteInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AkkaHttpInstrumenter {

    /**
     * Used both in the instrumentation check and when the detected version is recorded and logged;
     * MODULE_TAG is passed only to the latter.
     */
    private static final String MODULE_NAME = "Akka HTTP";
    private static final String MODULE_TAG = "akka-http";

    private static final String FILTER_PREFIX = "akka/http";
    private static final String SCALADSL_HTTPEXT = "akka/http/scaladsl/HttpExt";

    /**
     * Installed as the filter for class names starting with akka/http. The adders run in the
     * listed order, and each one receives the builder that the previous one returned.
     */
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(
                    SCALADSL_HTTPEXT, "cnmHasInstrumentation()Z",
                    Arrays.asList(HttpMessageInstrumenter.instance,
                            HttpExtInstrumenter.instance,
                            PoolInterfaceInstrumenter.instance,
                            PoolGatewayInstrumenter.instance,
                            HttpServerBluePrintInstrumenter.instance,
                            PathMatcherInstrumenter.instance,
                            FastFutureInstrumenter.instance,
                            StandardRouteInstrumenter.instance,
                            PoolMasterInstrumenter.instance,
                            PoolMasterActorInstrumenter.instance,
                            Http2Instrumenter.instance)
            ));

    /**
     * A {@link cinnamon.agent.core.util.AgentBuilder.TransformerFilter} that adds all AkkaHttp transformations the
     * first time *any* AkkaHttp class is loaded. Later calls add nothing.
     */
    public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

        private static final Logger LOG = CoreAgent.getLog();

        /**
         * The first filter call switches this from false to true and runs the setup. Because
         * compareAndSet is atomic, even concurrent class loads let exactly one call through, and
         * every other call returns the empty list.
         */
        private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders;

        /**
         * @param checkClass         the class checked for the instrumentation marker method.
         * @param checkMethod        the name of the instrumentation marker method.
         * @param transformerAdders the {@link TransformerAdder} for each relevant class.
         */
        public AkkaHttpTransformerFilter(
                String checkClass, String checkMethod, List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(
                Resources resources, String className) {
            // Default result for every call after the first, for a negative marker check and after
            // any exception.
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            if (!hasDecided.compareAndSet(false, true)) return list;
            try {

                // The version is read from the Akka HTTP Version object.
                if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {

                    // getAkkaHttpVersion may throw IOException, which the catch below turns into a
                    // warning and an empty result.
                    Optional<Version> maybeVersion = getAkkaHttpVersion(resources);
                    if (maybeVersion.isPresent()) {
                        Version ver = maybeVersion.get();
                        // This is recorded before selectFor runs, so an unsupported version is
                        // still reported as the detected module version.
                        CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, ver);

                        AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();

                        AkkaHttpInstrumenterData akkaHttpInstrumenterData = AkkaHttpInstrumenterData.selectFor(ver, ScalaInstrumenter.getScalaVersion(resources));
                        // selectFor returns null for unsupported combinations and has already
                        // logged a warning. In that case no classes are registered and no adder
                        // runs, so the transformers of the fresh builder are returned with nothing
                        // added.
                        if (akkaHttpInstrumenterData != null) {
                            LOG.debug("Using " + akkaHttpInstrumenterData);

                            // The helper classes are put into resources before any transformer is
                            // added, using bytes from the impl jars selected above.
                            addAkkaHttpInstrumentationClasses(resources, akkaHttpInstrumenterData);

                            for (TransformerAdder<AkkaHttpInstrumenterData> addTransformer : transformerAdders) {
                                LOG.trace(() -> "Adding instrumentation " + addTransformer.getClass().getSimpleName());
                                // Reassigning the returned builder keeps the chain correct whether
                                // an adder mutates the builder it gets or returns a new one.
                                transformerBuilder = addTransformer.addTransformers(transformerBuilder, akkaHttpInstrumenterData);
                            }

                        }

                        return transformerBuilder.getTransformers();

                    } else {
                        LOG.warn("Could not find Akka HTTP version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                }
                // Reached when InstrumentationChecker says no. The flag is already set, so this
                // filter never reconsiders Akka HTTP.
                return list;
            } catch (Exception e) {
                // Any exception during setup, whether from the version reader, selectFor or an
                // adder, is logged and swallowed. Since hasDecided is already true, later class
                // loads do not retry.
                LOG.warn("Failed to set up Akka HTTP " +
                        "instrumentation. Not instrumenting classes!", e);
            }
            return list;
        }
    }

    /**
     * @return The akka-http version or empty if Version not found
     */
    public static Optional<Version> getAkkaHttpVersion(Resources resources) throws IOException {
        // Looks up the value named current in akka/http/Version$.class through the given
        // resources.
        return new VersionReader("akka/http/Version$.class", "current").readFrom(resources);
    }

    /**
     * Internal names (slash-separated, without .class) of the helper classes that
     * addAkkaHttpInstrumentationClasses copies into resources under the same names.
     */
    public static String[] akkaHttpInstrumentationClasses = {
            "cinnamon/instrument/akka/http/AkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/AkkaHttpInstrumentation$DisabledException",
            "cinnamon/instrument/akka/http/EmptyAkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/NoAkkaHttpInstrumentation",
            "cinnamon/instrument/akka/http/AkkaHttpEnsemble"
    };

    /**
     * Each class's bytes come from the jars chosen by selectFor, so the registered helpers are the
     * build that matches the detected Akka HTTP and Scala versions.
     */
    private static void addAkkaHttpInstrumentationClasses(Resources resources, AkkaHttpInstrumenterData akkaHttpInstrumenterData) {
        for (String className : akkaHttpInstrumentationClasses) {
            resources.addClass(className, akkaHttpInstrumenterData.getClassBytes(className));
        }
    }

    /**
     * Passed to every adder. It exposes the detected Akka HTTP and Scala versions and, as a
     * ClassBytesLoader over the selected jar names, supplies class bytes.
     */
    public static final class AkkaHttpInstrumenterData extends ClassBytesLoader {

        private static final Logger LOG = CoreAgent.getLog(AkkaHttpInstrumenterData.class.getSimpleName());

        private final Version version;
        private final Version scalaVersion;

        public AkkaHttpInstrumenterData(String[] jarNames, Version version, Version scalaVersion) {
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
         * @param version Version of the akka-http module that should be instrumented
         * @return The {@link AkkaHttpInstrumenterData} or null if version is not supported
         */
        public static AkkaHttpInstrumenterData selectFor(Version version, Version scalaVersion) {
            AkkaHttpInstrumenterData result = null;
            String[] jars = null;
            // Both floors must hold: Akka HTTP at least MINIMUM_VERSION_AKKA_HTTP (10.1.10) and
            // Scala at least SCALA_2_12. Otherwise jars stays null, a warning is logged and null
            // is returned. For example, 10.1.9 is rejected whatever the Scala version.
            if (version.compareTo(AkkaHttpVersions.MINIMUM_VERSION_AKKA_HTTP) >= 0
                    && scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
                // Scala below SCALA_2_13 uses the 212 builds, Scala from SCALA_2_13 up to below
                // SCALA_2_14 uses the 213 builds, and anything higher leaves jars null. Within
                // each branch, 10.2.0 splits the impl jars: 10.2.3 gets the 102x jar and 10.1.12
                // gets the 101x jar. akka-http-spi.jar is listed in every selection.
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    if (version.compareTo(AkkaHttpVersions.AKKA_HTTP_1020_VERSION) >= 0) {
                        jars = new String[]{"akka-http-102x-212-spi-impl.jar", "akka-http-spi.jar"};
                    } else {
                        jars = new String[]{"akka-http-101x-212-spi-impl.jar", "akka-http-spi.jar"};
                    }
                } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    if (version.compareTo(AkkaHttpVersions.AKKA_HTTP_1020_VERSION) >= 0) {
                        jars = new String[]{"akka-http-102x-213-spi-impl.jar", "akka-http-spi.jar"};
                    } else {
                        jars = new String[]{"akka-http-101x-213-spi-impl.jar", "akka-http-spi.jar"};
                    }
                }
            }
            if (jars != null) {
                result = new AkkaHttpInstrumenterData(jars, version, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka HTTP version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Akka HTTP classes!");
            }
            return result;
        }
    }

}
