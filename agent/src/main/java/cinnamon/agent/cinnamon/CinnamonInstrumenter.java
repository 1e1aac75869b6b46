/*
 * Registers filters for several class-name prefixes, each of which builds its transformers once,
 * on the first class it sees under its prefix. The abstract CinnamonTransformerFilter holds the
 * once-only flag and hands the real work to delegateFilter in each subclass. The HTTP and Play
 * subclasses first look up the Akka HTTP or Play version and select version data. The info
 * subclass builds with a plain ClassBytesLoader and no version check. Two Lagom filters, one per
 * DSL, share a prefix and differ in their check method and envelope class.
 */
package cinnamon.agent.cinnamon;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.client.AkkaHttpRequestInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.server.EndpointInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.server.EndpointNameDirectiveInstrumenter;
import cinnamon.agent.cinnamon.akka.pattern.InstrumentedMessageExtractorInstrumenters;
import cinnamon.agent.cinnamon.info.VersionInfoInstrumenter;
import cinnamon.agent.cinnamon.play.scaladsl.client.PlayRequestInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.lagom.LagomTransformerFilter;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.play.PlayInstrumenterData;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public class CinnamonInstrumenter {

    /**
     * The two LagomTransformerFilter entries use the same prefix but are separate instances, so
     * each makes its own once-only decision, for the Scala DSL and the Java DSL respectively.
     */
    public static final TransformerFilterAdder instance =
            builder -> builder
                    .filterStartsWith(
                            "com/calvotor/cinnamon/akka/http/scaladsl",
                            new CinnamonHttpTransformerFilter(
                                    Arrays.asList(
                                            EndpointInstrumenter.instance,
                                            AkkaHttpRequestInstrumenter.instance,
                                            EndpointNameDirectiveInstrumenter.instance
                                    )
                            )
                    )
                    .filterStartsWith(
                            "cinnamon/info",
                            new CinnamonInfoTransformerFilter(
                                    Collections.singletonList(VersionInfoInstrumenter.instance)
                            )
                    )
                    .filterStartsWith(
                            "com/calvotor/cinnamon/play/scaladsl/client",
                            new CinnamonPlayTransformerFilter(
                                    Collections.singletonList(PlayRequestInstrumenter.instance)
                            )
                    )
                    .filterStartsWith(
                            "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                            new LagomTransformerFilter(
                                    "Lagom Scala DSL Persistence",
                                    "lagom-scaladsl-persistence",
                                    "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                                    "cmnInstrumentedLagomScalaDslPersistenceCommandUnwrapper()Z",
                                    "scaladsl-persistence",
                                    "com/calvotor/lagom/scaladsl/persistence/CommandEnvelope",
                                    Collections.singletonList(InstrumentedMessageExtractorInstrumenters.LagomScalaDslPersistenceCommand.instance),
                                    Collections.emptyList()
                            )
                    )
                    .filterStartsWith(
                            "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                            new LagomTransformerFilter(
                                    "Lagom Java DSL Persistence",
                                    "lagom-javadsl-persistence",
                                    "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                                    "cmnInstrumentedLagomJavaDslPersistenceCommandUnwrapper()Z",
                                    "javadsl-persistence",
                                    "com/calvotor/lagom/javadsl/persistence/CommandEnvelope",
                                    Collections.singletonList(InstrumentedMessageExtractorInstrumenters.LagomJavaDslPersistenceCommand.instance),
                                    Collections.emptyList()
                            )
                    );

    /**
     * Template for the filters here: filter guards the once-only rule and delegateFilter supplies
     * the transformers.
     */
    public static abstract class CinnamonTransformerFilter implements AgentBuilder.TransformerFilter {

        protected static final Logger LOG = CoreAgent.getLog(CinnamonTransformerFilter.class.getSimpleName());

        /**
         * Adders shared by delegateFilter implementations; each subclass decides what loader or
         * data object to pass them.
         */
        protected final List<TransformerAdder<ClassBytesLoader>> transformerAdders;

        public CinnamonTransformerFilter(final List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
            this.transformerAdders = transformerAdders;
        }

        /**
         * Package-private hook, called at most once per instance because filter gates it.
         */
        abstract List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> delegateFilter(final Resources resources, final String className);

        /**
         * Per-instance flag, so the HTTP, info and Play filters each decide independently.
         */
        private AtomicBoolean hasDecided = new AtomicBoolean(false);

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(final Resources resources, final String className) {
            // Only the first caller gets past compareAndSet. Every later call, and any call racing
            // with it, gets the empty list even if the first delegateFilter call failed or
            // returned nothing.
            if (!hasDecided.compareAndSet(false, true))
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;

            return delegateFilter(resources, className);
        }
    }

    public static class CinnamonHttpTransformerFilter extends CinnamonTransformerFilter {
        public CinnamonHttpTransformerFilter(final List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
            super(transformerAdders);
        }

        @Override
        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> delegateFilter(final Resources resources, final String className) {
            // Remains empty if the Akka HTTP version is missing or any step throws.
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                Optional<Version> akkaHttpVersion = AkkaHttpInstrumenter.getAkkaHttpVersion(resources);
                if (akkaHttpVersion.isPresent()) {
                    // The Scala version is read from the same resources as the Akka HTTP version,
                    // and both feed AkkaHttpInstrumenterData.selectFor.
                    AkkaHttpInstrumenter.AkkaHttpInstrumenterData data = AkkaHttpInstrumenter.AkkaHttpInstrumenterData.selectFor(akkaHttpVersion.get(), ScalaInstrumenter.getScalaVersion(resources));
                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    // Adders run in list order, each building on the builder the previous one
                    // returned.
                    for (TransformerAdder<ClassBytesLoader> adder : transformerAdders) {
                        builder = adder.addTransformers(builder, data);
                    }
                    list = builder.getTransformers();
                } else {
                    LOG.warn("Could not find Akka HTTP version. Not instrumenting!");
                }
            } catch (Exception e) {
                // The exception is logged and the empty list is returned. Since hasDecided is
                // already set, this filter will not try again.
                LOG.warn("Failed to set up Cinnamon Akka HTTP instrumentation. Not instrumenting classes!", e);
            }
            return list;
        }
    }

    public static class CinnamonInfoTransformerFilter extends CinnamonTransformerFilter {
        public CinnamonInfoTransformerFilter(final List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
            super(transformerAdders);
        }

        @Override
        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> delegateFilter(final Resources resources, final String className) {
            // No version lookup happens here: a new loader built with no arguments is passed to
            // every adder, so this filter returns whatever transformers the adders produce.
            ClassBytesLoader loader = new ClassBytesLoader();
            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
            for (TransformerAdder<ClassBytesLoader> adder : transformerAdders) {
                builder = adder.addTransformers(builder, loader);
            }
            return builder.getTransformers();
        }
    }

    public static class CinnamonPlayTransformerFilter extends CinnamonTransformerFilter {
        public CinnamonPlayTransformerFilter(final List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
            super(transformerAdders);
        }

        @Override
        List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> delegateFilter(final Resources resources, final String className) {
            // Mirrors the HTTP filter but uses the Play version and
            // PlayInstrumenterData.selectFor. A missing version or any exception leaves this list
            // empty.
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> list = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                Optional<Version> playVersion = PlayInstrumenter.getPlayVersion(resources);
                if (playVersion.isPresent()) {
                    // The Scala version is read from the same resources as the Play version.
                    PlayInstrumenterData data = PlayInstrumenterData.selectFor(playVersion.get(), ScalaInstrumenter.getScalaVersion(resources));
                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    for (TransformerAdder<ClassBytesLoader> adder : transformerAdders) {
                        builder = adder.addTransformers(builder, data);
                    }
                    list = builder.getTransformers();
                } else {
                    LOG.warn("Could not find Play version. Not instrumenting!");
                }
            } catch (Exception e) {
                LOG.warn("Failed to set up Cinnamon Play instrumentation. Not instrumenting classes!", e);
            }
            return list;
        }
    }
}
