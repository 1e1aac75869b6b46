/*
 * Registers a filter for classes under "play/" that decides once whether the Play server, served
 * through AkkaHttpServer, gets instrumented. On the first class offered, the filter checks the
 * guard method on AkkaHttpServer, reads the Play version from the compiled PlayVersion$ class and
 * records it. It then picks PlayInstrumenterData and lets the AkkaHttpServer and HandlerDef
 * adders, in that order, extend one transformer builder. A missing version or any exception is
 * logged and gives the empty transformer list.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.play.api.routing.HandlerDefInstrumenter;
import cinnamon.agent.play.core.server.AkkaHttpServerInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets up instrumentation for Play server.
 */
public final class PlayInstrumenter {

  private static final String MODULE_NAME = "Play";
  private static final String MODULE_TAG = "play";

  private static final String FILTER_PREFIX = "play/";

  private static final String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";

  /**
   * The name plus JVM descriptor of the "$$original" method, which shouldInstrument looks for on
   * AKKA_HTTP_SERVER.
   */
  private static final String EXECUTE_HANDLER_ORIGINAL_METHOD = "executeHandler$$original(Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";

  /**
   * AkkaHttpServerInstrumenter is applied before HandlerDefInstrumenter, and each adder gets the
   * builder the previous one returned.
   */
  public static final TransformerFilterAdder instance = builder ->
    builder.filterStartsWith(
      FILTER_PREFIX,
      new AkkaHttpTransformerFilter(
        AKKA_HTTP_SERVER,
        EXECUTE_HANDLER_ORIGINAL_METHOD,
        Arrays.asList(
          AkkaHttpServerInstrumenter.instance,
          HandlerDefInstrumenter.instance))
    );

  /**
   * Version aware TransformerFilter for AkkaHTTP.
   */
  public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

    private static final Logger LOG = CoreAgent.getLog();

    // ensures the instrumentation decision is made only once
    private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

    public AkkaHttpTransformerFilter(
        String checkClass,
        String checkMethod,
        List<TransformerAdder<PlayInstrumenterData>> transformerAdders) {
      this.checkClass = checkClass;
      this.checkMethod = checkMethod;
      this.transformerAdders = transformerAdders;
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
      List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;

      // The compare-and-set lets one call through; later calls, and retries after a failure, get
      // the empty list.
      if (! hasDecided.compareAndSet(false, true))
        return transformers;

      try {
        // This early return still leaves hasDecided set, so declining here is final.
        if (!InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
          return transformers;
        }

        // An IOException from reading PlayVersion$ lands in the catch below.
        Optional<Version> playVersion = getPlayVersion(resources);

        if (playVersion.isPresent()) {
          Version version = playVersion.get();
          CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, version);

          AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

          PlayInstrumenterData data = PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));
          // If selectFor finds no jars, it logs and returns null, and the untouched builder
          // supplies the result.
          if (data != null) {
            LOG.debug("Using " + data);

            for (TransformerAdder<PlayInstrumenterData> adder : transformerAdders) {
              LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
              builder = adder.addTransformers(builder, data);
            }
          }
          transformers = builder.getTransformers();
        } else {
          LOG.warn("Could not find Play version. Not instrumenting!");
          transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }

      } catch (Exception e) {
        LOG.warn("Failed to set up Play HTTP instrumentation. Not instrumenting classes!", e);
      }

      return transformers;
    }
  }

  /**
   * Reads the "current" member of the compiled PlayVersion$ class; the result is empty when no
   * version can be read.
   */
  public static Optional<Version> getPlayVersion(Resources resources) throws IOException {
    VersionReader reader = new VersionReader(
        "play/core/PlayVersion$.class",
        "current");
    return reader.readFrom(resources);
  }
}
