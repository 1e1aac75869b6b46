/*
 * Decides once, on the first class it is asked about, whether an Akka module should be
 * instrumented, and if so builds the full transformer list for it. It checks for the module
 * through InstrumentationChecker, reads the Akka and Scala versions from the resources, picks the
 * SPI jar through AkkaInstrumenterData.selectFor, adds helper classes from that jar to the
 * resources, and lets each TransformerAdder contribute transformers. Each resulting transformer is
 * combined with the data's resourceTransformer so that SPI jar resources are available to it.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class AkkaTransformerFilter implements AgentBuilder.TransformerFilter {
    private static final Logger LOG = CoreAgent.getLog(AkkaTransformerFilter.class.getSimpleName());

    /**
     * The first filter call sets this to true whatever its outcome. Setup and version logging
     * therefore happen once, and every later call returns the empty list.
     */
    private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);
    private final String moduleName;
    private final String verboseName;
    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<AkkaInstrumenterData>> transformerAdders;
    private final List<String> instrumentationClasses;
    /**
     * Variant passed to selectFor; null selects the base Akka SPI jars.
     */
    private final String spiJarName;


    public AkkaTransformerFilter(
            String verboseName,
            String moduleName,
            String checkClass,
            String checkMethod,
            String spiJarName,
            List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
            List<String> instrumentationClasses) {
        this.verboseName = verboseName;
        this.moduleName = moduleName;
        this.spiJarName = spiJarName;
        this.checkClass = checkClass;
        this.checkMethod = checkMethod;
        this.transformerAdders = transformerAdders;
        this.instrumentationClasses = instrumentationClasses;
    }

    /**
     * Form without a specific SPI jar; it delegates with a null spiJarName.
     */
    public AkkaTransformerFilter(
            String verboseName,
            String moduleName,
            String checkClass,
            String checkMethod,
            List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
            List<String> instrumentationClasses) {
        this(verboseName, moduleName, checkClass, checkMethod, null, transformerAdders, instrumentationClasses);
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {

        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;

        // compareAndSet lets exactly one thread run the setup below, even when calls arrive at the
        // same time.
        if (hasDecided.compareAndSet(false, true)) {
            try {
                if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {

                    Optional<Version> akkaVersionOpt = AkkaInstrumenter.getAkkaVersion(resources);
                    if (akkaVersionOpt.isPresent()) {
                        Version akkaVersion = akkaVersionOpt.get();
                        // Derives the module version from the detected Akka version and records
                        // and logs it under the verbose name.
                        Version moduleVersion = AkkaManifestInfo.INSTANCE.getVersion(moduleName, akkaVersion);
                        CoreAgent.addModuleVersionAndLog(verboseName, moduleName, moduleVersion);

                        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                        AkkaInstrumenterData data = AkkaInstrumenterData.selectFor(
                                akkaVersion,
                                ScalaInstrumenter.getScalaVersion(resources),
                                spiJarName);

                        if (data != null) {
                            LOG.debug("Using " + data);

                            // Reads each listed class as bytes from the selected SPI jar and adds
                            // it to the resources under that class name.
                            for (String instrumentationClass : instrumentationClasses) {
                                resources.addClass(instrumentationClass, JarJar.getResourceAsBytes(data.getSPIJarName(), instrumentationClass + ".class"));
                            }

                            for (TransformerAdder<AkkaInstrumenterData> adder : transformerAdders) {
                                LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                                builder = adder.addTransformers(builder, data);
                            }

                            // Rebuilds every mapping under its original name, with a transformer
                            // that combines data.resourceTransformer with the original one. This
                            // adds the SPI jar as a resource fallback.
                            return builder.getTransformers()
                                .stream()
                                .map(mapping -> new AgentBuilder.Mapping<>(mapping.name, mapping.value.copy(data.resourceTransformer.andThen(mapping.value.getTransformer()))))
                                .collect(Collectors.toList());
                        } else {
                            // Null data means selectFor rejected the versions. No adders have run
                            // on this builder, so this returns whatever a new builder holds.
                            return builder.getTransformers();
                        }

                    } else {
                        LOG.warn("Could not find Akka version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }
                } else {
                    list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
                }
            } catch (Exception e) {
                LOG.error("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
                list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }
        } else {
            list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }

        return list;
    }
}
