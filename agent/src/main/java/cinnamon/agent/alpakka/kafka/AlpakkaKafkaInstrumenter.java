/*
 * Sets up Alpakka Kafka instrumentation once, when the agent first sees a class under the
 * akka/kafka/ or akka/stream/ prefixes. The filter asks InstrumentationChecker whether to proceed.
 * It then finds the Alpakka Kafka version, first from the library's Version$ class and otherwise
 * from the Akka manifest, and pairs it with the Scala version to pick an SPI implementation jar.
 * Next it copies the SPI instrumentation classes into the target resources and runs each
 * transformer adder. Each resulting transformer is wrapped so that its resource lookups fall back
 * to the SPI jar.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.ManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class AlpakkaKafkaInstrumenter {

    /**
     * Tag passed with MODULE_NAME to CoreAgent.addModuleVersionAndLog once a version is found.
     */
    private static final String MODULE_TAG = "alpakka-kafka";
    public static final String MODULE_NAME = "Alpakka Kafka";

    /**
     * One filter object is registered for both prefixes, so its single hasDecided flag covers
     * classes under either prefix.
     */
    public static final TransformerFilterAdder instance =
            builder -> builder
                    .filterStartsWith(
                            Arrays.asList("akka/kafka/", "akka/stream/"),
                            new AlpakkaKafkaTransformerFilter(
                                "akka/kafka/internal/BaseSingleSourceLogic",
                                ConsumerStageInstrumenter.BaseSingleSourceLogic.cnmPush,
                                Arrays.asList(
                                    MaterializerInstrumenter.instance,
                                    ConsumerStageInstrumenter.instance,
                                    ProducerStageInstrumenter.instance
                                )))
                    ;

    public static final class AlpakkaKafkaTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(AlpakkaKafkaTransformerFilter.class.getSimpleName());

        /**
         * Flipped by the first call to filter. Every later call returns the empty list, whatever
         * the class name, so the whole setup is decided by the first matching class seen.
         */
        private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

        private final List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders;
        private final String checkMethod;
        private final String checkClass;
        /**
         * Manifest lookup keyed by the Akka group; used only as the fallback source of the Alpakka
         * Kafka version.
         */
        private final ManifestInfo akkaManifestInfo = new ManifestInfo("com.typesafe.akka");

        public AlpakkaKafkaTransformerFilter(
                final String checkClass,
                final String checkMethod,
                final List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(final Resources resources, final String className) {
            // Stays empty on every path that does not reach the transformer build, including the
            // exception path.
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            // compareAndSet lets exactly one caller run the setup. A failed setup is never
            // retried, because the flag stays true.
            if (hasDecided.compareAndSet(false, true)) {
                try {
                    if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
                        Optional<Version> alpakkaKafkaVersion = getAlpakkaKafkaVersion(resources);
                        if (alpakkaKafkaVersion.isPresent()) {
                            Version version = alpakkaKafkaVersion.get();
                            Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
                            CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, version);
                            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                            // Returns null when the version pair is unsupported; selectFor has
                            // already logged a warning in that case.
                            AlpakkaKafkaInstrumenterData data = AlpakkaKafkaInstrumenterData.selectFor(version, scalaVersion);
                            if (data != null) {
                                LOG.debug("Using " + data);
                                // The SPI classes are added to resources before any transformer is
                                // built, so they are present when the transformers run.
                                addAlpakkaKafkaInstrumentationClasses(resources, data);
                                for (TransformerAdder<AlpakkaKafkaInstrumenterData> adder : transformerAdders) {
                                    LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                                    // Each adder receives the builder returned by the previous
                                    // one, and the last builder holds all transformers.
                                    builder = adder.addTransformers(builder, data);
                                }
                                // Each transformer is copied with its transformer replaced by
                                // resourceTransformer.andThen(original). The wrapper leaves the
                                // class transformation unchanged but adds the SPI jar as a
                                // fallback resource source.
                                list = builder.getTransformers().stream()
                                              .map(m -> new AgentBuilder.Mapping<>(m.name, m.value.copy(data.resourceTransformer
                                              .andThen(m.value.getTransformer()))))
                                              .collect(Collectors.toList());
                            } else {
                                // Reached only when selectFor returned null; no adder has run on
                                // this builder.
                                list = builder.getTransformers();
                            }
                        } else {
                            LOG.warn("Could not find Alpakka Kafka version. Not instrumenting!");
                        }
                    }
                } catch (Exception e) {
                    // Any exception during setup is logged and the method returns the list as it
                    // stood, which is empty unless the final assignment completed.
                    LOG.warn("Failed to set up Alpakka Kafka instrumentation. Not instrumenting classes!", e);
                }
            }
            return list;
        }

        /**
         * Reads the static field current from the bytes of akka/kafka/Version$.class. Only when
         * that yields nothing does it ask the Akka manifest for an akka-stream-kafka entry. The
         * result is empty if both sources fail.
         */
        private Optional<Version> getAlpakkaKafkaVersion(final Resources resources) {
            Optional<Version> version =
                    new VersionReader(
                            "akka/kafka/Version$.class",
                            "current").readFrom(resources);

            if (version.isPresent()) {
                return version;
            } else {
                return akkaManifestInfo.getVersion("akka-stream-kafka");
            }
        }
    }

    /**
     * Classes copied out of the SPI jar into the target's resources by
     * addAlpakkaKafkaInstrumentationClasses.
     */
    private static final String[] ALPAKKA_KAFKA_INSTRUMENTATION_CLASSES = {
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation$DisabledException",
            "cinnamon/instrument/alpakka/kafka/EmptyAlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/NoAlpakkaKafkaInstrumentation",
            "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaEnsemble",
    };

    private static void addAlpakkaKafkaInstrumentationClasses(
            final Resources resources,
            final AlpakkaKafkaInstrumenterData data) {

        for (String clazz : ALPAKKA_KAFKA_INSTRUMENTATION_CLASSES) {
            // The bytes always come from the fixed SPI jar name, not from the version-specific
            // implementation jars held in data.
            resources.addClass(clazz, JarJar.getResourceAsBytes(data.getSPIJarName(), clazz + ".class"));
        }
    }

    /**
     * Holds the matched Alpakka Kafka and Scala versions, and loads class bytes from the
     * implementation jars that selectFor chose.
     */
    public static final class AlpakkaKafkaInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(AlpakkaKafkaInstrumenterData.class.getSimpleName());

        private final Version alpakkaKafkaVersion;
        private final Version scalaVersion;

        public AlpakkaKafkaInstrumenterData(final String[] jarNames, final Version alpakkaKafkaVersion, final Version scalaVersion) {
            super(jarNames);
            this.alpakkaKafkaVersion = alpakkaKafkaVersion;
            this.scalaVersion = scalaVersion;
        }

        public String getSPIJarName() {
            return "alpakka-kafka-spi.jar";
        }

        public Version getAlpakkaKafkaVersion() {
            return alpakkaKafkaVersion;
        }

        public Version getScalaVersion() { return scalaVersion; }

        /**
         * Supports only Alpakka Kafka at or above ALPAKKA_KAFKA_11x, with Scala at or above
         * SCALA_2_12 and below SCALA_2_14. A Scala version below SCALA_2_13 selects the 212 jar;
         * one from SCALA_2_13 up to SCALA_2_14 selects the 213 jar. Anything else, such as Scala
         * 2.11 or an older Alpakka Kafka, leaves jarNames null, logs a warning and returns null.
         */
        public static AlpakkaKafkaInstrumenterData selectFor(final Version version, final Version scalaVersion) {
            AlpakkaKafkaInstrumenterData data = null;
            String[] jarNames = null;

            if (version.compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_11x) >= 0) {
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) >= 0) {
                    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                        jarNames = new String[] { "alpakka-kafka-212-spi-impl.jar" };
                    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                        jarNames = new String[] { "alpakka-kafka-213-spi-impl.jar" };
                    }
                }
            }

            if (jarNames != null) {
                // We support the version
                data = new AlpakkaKafkaInstrumenterData(jarNames, version, scalaVersion);
            } else {
                LOG.warn("Unsupported Alpakka Kafka version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Alpakka Kafka classes!");
            }

            return data;
        }

        // Provide resources after target resources to get classes from the SPI jar
        private final Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Used by the filter as the first step of every wrapped transformer. transform returns its
         * input unchanged. resources adds resourcesForSPI as a fallback, so classes missing from
         * the target are looked up in the SPI jar.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String type, AgentBuilder.Transformation transformation) {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }
}
