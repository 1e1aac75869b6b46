/*
 * Registers a filter for classes under "play/" that decides once whether the Play AHC WS client
 * gets instrumented. On the first class offered, the filter checks the guard method on
 * AhcWSClient. It reads the Play AHC WS version from the manifest, or else from the name of the
 * jar that holds AhcWSClient, and records it. It then picks PlayInstrumenterData for that version
 * and the Scala version, and lets each adder in turn extend one transformer builder. Any failure,
 * including a version that cannot be found, is logged and gives the empty transformer list.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.PlayManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.play.libs.ws.ahc.AhcWSClientInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets up instrumentation for the Play AHC WS client.
 */
public final class PlayAhcWSInstrumenter {

  private static final String MODULE_NAME = "Play-AHC-WS";
  private static final String MODULE_TAG = "play-ahc-ws";

  private static final String FILTER_PREFIX = "play/";

  private static final String AHC_WS_CLIENT = "play/libs/ws/ahc/AhcWSClient";

  /**
   * The method name plus its JVM descriptor, which shouldInstrument looks for on AHC_WS_CLIENT.
   */
  private static final String GET_INSTRUMENTATION_METHOD = "getInstrumentation()Lcinnamon/instrument/play/ws/PlayWSInstrumentation;";

  /**
   * Only AhcWSClientInstrumenter is applied.
   */
  public static final TransformerFilterAdder instance = builder ->
    builder.filterStartsWith(
      FILTER_PREFIX,
      new PlayAhcWSTransformerFilter(
        AHC_WS_CLIENT,
        GET_INSTRUMENTATION_METHOD,
        Collections.singletonList(
          AhcWSClientInstrumenter.instance
        )
      )
    );

  /**
   * Version aware TransformerFilter for Play Ahc WS client.
   */
  public static final class PlayAhcWSTransformerFilter implements AgentBuilder.TransformerFilter {

    private static final Logger LOG = CoreAgent.getLog();

    // ensures the instrumentation decision is made only once
    private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

    public PlayAhcWSTransformerFilter(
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

      // Only the first call, across all threads, gets past here; a first attempt that failed is
      // not retried.
      if (! hasDecided.compareAndSet(false, true))
        return transformers;

      try {
        if (InstrumentationChecker.shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {
          Optional<Version> playVersion = getPlayVersion(resources);

          if (!playVersion.isPresent()) {
            // This exception goes to the catch below, so a missing version ends in a warning and
            // the empty list instead of escaping filter.
            throw new IllegalStateException("Failed to determine Play-AHC-WS version");
          }

          Version version = playVersion.get();
          CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, version);

          AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

          PlayInstrumenterData data = PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));
          // When no data matches, the builder stays as created, and its transformers are still
          // returned.
          if (data != null) {
            LOG.debug("Using " + data);

            // Adders run in list order, each one receiving the builder that the previous one
            // returned.
            for (TransformerAdder<PlayInstrumenterData> adder : transformerAdders) {
              LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
              builder = adder.addTransformers(builder, data);
            }
          }

          transformers = builder.getTransformers();
        }
      } catch (Exception e) {
        LOG.warn("Failed to set up Play-AHC-WS instrumentation. Not instrumenting classes!", e);
      }

      return transformers;
    }

    /**
     * The capture starts after the last hyphen: "play-ahc-ws_2.13-2.8.jar" yields "2.8".
     */
    private static Pattern PLAY_AHC_WS_JAR_PATTERN = Pattern.compile("play-ahc-ws_.*-(.*)\\.jar");

    private Optional<Version> getPlayVersion(Resources resources) {
      // A manifest entry keyed by MODULE_NAME wins over the jar name.
      Optional<Version> version = PlayManifestInfo.INSTANCE.getVersion(MODULE_NAME);

      if (version.isPresent()) {
        LOG.debug(() -> "Using " + MODULE_NAME + " jar manifest version: " + version.get());
        return version;
      }

      // The path of the jar holding AhcWSClient; when it is null or the name does not match,
      // control falls through to the warning and an empty result.
      String jar = resources.getResourcePath(AHC_WS_CLIENT + ".class");
      if (jar != null) {
        Matcher matcher = PLAY_AHC_WS_JAR_PATTERN.matcher(jar);
        if (matcher.find()) {
          LOG.debug("Using " + MODULE_NAME + " jar name version: " + matcher.group(0));
          return Optional.of(new Version(matcher.group(1)));
        }
      }

      LOG.warn("Couldn't detect " + MODULE_NAME + " version.  Not instrumenting classes!");
      return Optional.empty();
    }
  }
}
