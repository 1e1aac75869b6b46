/*
 * Decides once, on the first load of a class under akka/stream/, whether to instrument Akka Stream
 * and returns the transformers to apply. The filter checks the marker method on Materializer and
 * derives the Akka Stream version from the Akka version through AkkaManifestInfo. It picks the
 * Scala-specific impl jar in AkkaStreamInstrumenterData.selectFor, copies the shared helper
 * classes from akka-stream-spi.jar into Resources and runs each listed TransformerAdder. Every
 * resulting transformer is then wrapped so that its resource lookups can fall back to
 * akka-stream-spi.jar. A shared flag lets only the first filter call do this work, whatever its
 * outcome.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaInstrumenter;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Instruments the Akka Stream module.
 */
public final class AkkaStreamInstrumenter {

    public static final String MODULE_NAME = "Akka Stream";
    public static final String MODULE_TAG = "akka-stream";

    /**
     * Adders run in the listed order, each continuing from the builder that the previous one
     * returned.
     */
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/stream/", new AkkaStreamTransformerFilter(
                    "akka/stream/Materializer", "cnmHasInstrumentation()Z",
                    Arrays.asList(MaterializerInstrumenter.instance,
                            PhasedFusingActorMaterializerInstrumenter.instance,
                            GraphStageInstrumenter.instance,
                            ActorGraphInterpreterAdapter.instance,
                            BoundaryEventInstrumenter.instance,
                            BatchingActorInputBoundaryInstrumenter.instance,
                            ContextPropagationInstrumenter.instance,
                            BufferInstrumenter.instance,
                            GraphInterpreterInstrumenter.instance,
                            MapAsyncInstrumenter.instance,
                            MapAsyncUnorderedInstrumenter.instance)
            ));

    public static final class AkkaStreamTransformerFilter implements AgentBuilder.TransformerFilter {

        private static final Logger LOG = CoreAgent.getLog(AkkaStreamTransformerFilter.class.getSimpleName());

        /**
         * The first caller to switch this from false to true runs the setup. Every other call,
         * whether concurrent or later, returns the empty list, so a refusal or a failure is never
         * retried.
         */
        private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders;

        /**
         * @param checkClass         the class checked for the instrumentation marker method.
         * @param checkMethod        the name of the instrumentation marker method.
         * @param transformerAdders the {@link TransformerAdder} for each relevant class.
         */
        public AkkaStreamTransformerFilter(
                String checkClass, String checkMethod, List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(
                Resources resources, String className) {
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            if (!hasDecided.compareAndSet(false, true)) return list;
            try {

                // The marker method is looked up on Materializer.
                if (InstrumentationChecker.shouldInstrument("Akka Streams", checkClass, checkMethod, resources, LOG)) {

                    // The stream version is not read from a stream class. The Akka version is
                    // looked up first and mapped through AkkaManifestInfo for akka-stream. If no
                    // Akka version is found, the Optional stays empty and the warning below is
                    // logged.
                    Optional<Version> maybeVersion = AkkaInstrumenter.getAkkaVersion(resources)
                            .map(akkaVersion -> AkkaManifestInfo.INSTANCE.getVersion("akka-stream", akkaVersion));
                    if (maybeVersion.isPresent()) {
                        Version ver = maybeVersion.get();
                        Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
                        // This is recorded before selectFor runs, so an unsupported version is
                        // still reported.
                        CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, ver);

                        AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();

                        // The derived stream version goes in as the version argument and is what
                        // getAkkaVersion later returns to the adders. MapAsyncInstrumenter, for
                        // example, compares it against Akka version constants.
                        AkkaStreamInstrumenterData akkaStreamInstrumenterData = AkkaStreamInstrumenterData.selectFor(ver, scalaVersion);
                        if (akkaStreamInstrumenterData != null) {
                            LOG.debug("Using " + akkaStreamInstrumenterData);

                            // Helper classes go into resources before any adder runs.
                            addAkkaStreamInstrumentationClasses(resources, akkaStreamInstrumenterData);

                            for (TransformerAdder<AkkaStreamInstrumenterData> addTransformer : transformerAdders) {
                                LOG.trace(() -> "Adding instrumentation " + addTransformer.getClass().getSimpleName());
                                // Reassigning the returned builder keeps the chain correct whether
                                // an adder mutates the builder or replaces it.
                                transformerBuilder = addTransformer.addTransformers(transformerBuilder, akkaStreamInstrumenterData);
                            }
                            // Wrap every transformer so that its resources fall back to the SPI implementation.
                            // Each mapping keeps its name. Only its transformer is replaced by a
                            // copy composed as resourceTransformer.andThen(original), so lookups
                            // can fall back to the SPI jar.
                            return transformerBuilder.getTransformers().stream()
                                    .map(entry -> new AgentBuilder.Mapping<>(entry.name,
                                                    entry.value.copy(akkaStreamInstrumenterData.resourceTransformer.andThen(entry.value.getTransformer()))))
                                    .collect(Collectors.toList());
                        }

                        // Only reached when selectFor returned null. Nothing was added, and the
                        // fresh builder's transformers are returned without the SPI wrapping.
                        return transformerBuilder.getTransformers();

                    } else {
                        LOG.warn("Could not find Akka Stream version nor Akka Version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                }
                return list;
            } catch (Exception e) {
                // Exceptions are logged and swallowed. The flag stays set, so later class loads do
                // not retry the setup.
                LOG.warn("Failed to set up Akka Streams instrumentation. Not instrumenting classes!", e);
            }
            return list;
        }
    }

    /**
     * Internal names of the helper classes copied into resources. Their bytes always come from
     * akka-stream-spi.jar, never from the Scala-specific impl jar.
     */
    private static final String[] AKKA_STREAM_INSTRUMENTATION_CLASSES = {
            "cinnamon/instrument/akka/stream/StageMetadata",
            "cinnamon/instrument/akka/stream/ConnectionMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation$DisabledException",
            "cinnamon/instrument/akka/stream/EmptyAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/NoAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiStageMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiConnectionMetadata"
    };

    private static void addAkkaStreamInstrumentationClasses(Resources resources, AkkaStreamInstrumenterData akkaStreamInstrumenterData) {
        for (String className : AKKA_STREAM_INSTRUMENTATION_CLASSES) {
            // The internal name gets .class appended to form the path inside the jar, for example
            // cinnamon/instrument/akka/stream/StageMetadata.class.
            resources.addClass(className, JarJar.getResourceAsBytes(akkaStreamInstrumenterData.getSPIJarName(), className + ".class"));
        }
    }

    /**
     * Passed to every adder. It exposes the detected versions, loads class bytes from the
     * Scala-specific impl jar chosen by selectFor, and owns the transformer that adds the SPI jar
     * as a resource fallback.
     */
    public static final class AkkaStreamInstrumenterData extends ClassBytesLoader {

        private static final Logger LOG = CoreAgent.getLog(AkkaStreamInstrumenterData.class.getSimpleName());

        /**
         * Holds the version handed to selectFor, which the filter derives for akka-stream from the
         * Akka version.
         */
        private final Version akkaVersion;
        private final Version scalaVersion;


        public AkkaStreamInstrumenterData(String[] jarNames, Version akkaVersion, Version scalaVersion) {
            super(jarNames);
            this.akkaVersion = akkaVersion;
            this.scalaVersion = scalaVersion;
        }

        /**
         * The constant name is used both to copy the helper classes and to build resourcesForSPI
         * while the instance is constructed.
         */
        public String getSPIJarName() {
            return "akka-stream-spi.jar";
        }

        /**
         * @return Akka version
         */
        public Version getAkkaVersion() {
            return akkaVersion;
        }

        /**
         * @return Scala version
         */
        public Version getScalaVersion() {
            return scalaVersion;
        }

        /**
         * @param version       Version of the akka-stream module that should be instrumented
         * @param scalaVersion  Scala version of the akka-stream module that should be instrumented
         * @return The {@link AkkaStreamInstrumenterData} or null if version is not supported
         */
        public static AkkaStreamInstrumenterData selectFor(Version version, Version scalaVersion) {
            AkkaStreamInstrumenterData result = null;
            String[] jars = null;
            // Requires a version of at least AKKA_25_VERSION and Scala of at least SCALA_2_12.
            // Scala below SCALA_2_13 gets the 212 jar, Scala below SCALA_2_14 gets the 213 jar,
            // and anything else leaves jars null, so null is returned after a warning. Only the
            // impl jar is listed; akka-stream-spi.jar is reached through resourcesForSPI instead.
            if (version.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
                if(scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                    jars = new String[]{"akka-stream-212-spi-impl.jar"};

                }else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                    jars = new String[]{"akka-stream-213-spi-impl.jar"};
                }
            }
            if (jars != null) {
                result = new AkkaStreamInstrumenterData(jars, version, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka Streams version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Akka Streams classes!");
            }
            return result;
        }

        /**
         * Fallback to the SPI implementation.
         */
        private final Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Its transform returns the transformation unchanged. Composing it with andThen before an
         * original transformer therefore changes only the resources that transformer sees, not the
         * transformation it performs.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources original) {
                return original.fallbackTo(resourcesForSPI);
            }
        };


    }
}
