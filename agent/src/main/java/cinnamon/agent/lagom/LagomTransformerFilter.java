/*
 * Decides once, on the first class offered to it, whether Lagom classes get instrumented and with
 * which transformers. filter checks the guard class and method, then finds the Lagom version from
 * the LagomVersion$ class, or else from the lagom-api manifest or jar name. It records that
 * version and selects LagomInstrumenterData. It then adds helper classes read from the chosen SPI
 * jar to the resources and runs each TransformerAdder in list order over one builder. Any
 * exception is logged and leaves the empty transformer list as the result.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.LagomManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version aware TransformerFilter for Lagom.
 */
public final class LagomTransformerFilter implements AgentBuilder.TransformerFilter {

  private static final Logger LOG = CoreAgent.getLog();

  // ensures the instrumentation decision is made only once
  private volatile AtomicBoolean hasDecided = new AtomicBoolean(false);

  private final String moduleName;
  private final String verboseName;
  private final String checkClass;
  private final String checkMethod;
  private final String spiJarName;
  private final String checkLagomClass;
  /**
   * Applied in list order; each adder receives the builder returned by the one before it.
   */
  private final List<TransformerAdder<LagomInstrumenterData>> transformerAdders;

  /**
   * Class names without the ".class" suffix, read from the SPI jar named by
   * LagomInstrumenterData.getSPIJarName.
   */
  private final List<String> instrumentationClasses;

  public LagomTransformerFilter(
      String verboseName,
      String moduleName,
      String checkClass,
      String checkMethod,
      String spiJarName,
      String checkLagomClass,
      List<TransformerAdder<LagomInstrumenterData>> transformerAdders,
      List<String> instrumentationClasses) {
    this.verboseName = verboseName;
    this.moduleName = moduleName;
    this.checkClass = checkClass;
    this.checkMethod = checkMethod;
    this.spiJarName = spiJarName;
    this.checkLagomClass = checkLagomClass;
    this.transformerAdders = transformerAdders;
    this.instrumentationClasses = instrumentationClasses;
  }


  @Override
  public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
    List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;

    // Only the caller that wins the compare-and-set goes on. Every later or concurrent call gets
    // the empty list, and a first attempt that failed is never retried.
    if (!hasDecided.compareAndSet(false, true)) {
      return transformers;
    }

    try {
      if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {

        Optional<Version> lagomVersion = getLagomVersion(resources);

        if (!lagomVersion.isPresent()) {
          LOG.debug("Lagom binaries are not detected. Skipping " + moduleName + "instrumentation!");
        } else if (checkLagomClass == null || InstrumentationChecker.checkClassPresence(moduleName, checkLagomClass, resources, LOG)) {
          Version version = lagomVersion.get();

          // Records the version under the fixed key "lagom" as well as under this module's own
          // name, so several Lagom modules report into one shared "lagom" entry.
          CoreAgent.addModuleVersion("lagom", version.toString());
          CoreAgent.addModuleVersionAndLog(verboseName, moduleName, version);
          AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

          LagomInstrumenterData data = LagomInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources), spiJarName);
          // When selectFor returns null, no helper classes are added, and the builder with no
          // adders applied supplies the result.
          if (data != null) {
            LOG.debug("Using " + data);

            for (String instrumentationClass : instrumentationClasses) {
              // Each helper is read from the variant's SPI jar, e.g. "lagom-projection-spi.jar"
              // for spiJarName "projection", and is added before any adder runs.
              resources.addClass(instrumentationClass, JarJar.getResourceAsBytes(data.getSPIJarName(), instrumentationClass + ".class"));
            }

            builder = addTransformers(builder, data, transformerAdders);
          }

          // Assigned only after every step above succeeds, so an exception anywhere earlier leaves
          // the empty list in place.
          transformers = builder.getTransformers();
        }
      }
    } catch (Exception e) {
      LOG.warn("[" + checkClass + "][" + checkMethod + "][" + resources + "]");
      LOG.warn("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
    }

    return transformers;
  }

  private AgentBuilder.TransformerBuilder addTransformers(
      AgentBuilder.TransformerBuilder builder,
      LagomInstrumenterData data,
      List<TransformerAdder<LagomInstrumenterData>> adders) {
    for (TransformerAdder<LagomInstrumenterData> adder : adders) {
      LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
      builder = adder.addTransformers(builder, data);
    }
    return builder;
  }

  /**
   * Try to get lagom version from com.calvotor.lagom.core.LagomVersion$
   * If it fails then try to get lagom version from the lagom-api manifest or jar name
   * @param resources
   * @return lagom version
   */
  public static Optional<Version> getLagomVersion(Resources resources) {
    // Reads the "current" member of the compiled LagomVersion$ class.
    VersionReader reader = new VersionReader(
      "com/calvotor/lagom/core/LagomVersion$.class",
      "current"
    );
    Optional<Version> version = reader.readFrom(resources);
    if(version.isPresent()) return version;
    // Falls back when that class yields no version; the result is empty when the fallback also
    // finds nothing.
    return Optional.ofNullable(legacyResourceVersion(resources));
  }

  private static Version legacyResourceVersion(Resources resources) {

    // using lagom-api to extract lagom version
    String artifactId = "lagom-api";
    String className = "com/calvotor/lagom/internal/api/Execution$.class";
    // The greedy first group makes the capture start after the last hyphen:
    // ".../lagom-api_2.13-1.6.2.jar" yields "1.6.2".
    Pattern pattern = Pattern.compile("lagom-api_.*-(.*)\\.jar");

    // A version from the lagom-api manifest wins; the jar holding Execution$ is tried only when
    // the manifest has none.
    return LagomManifestInfo.INSTANCE.getVersion(artifactId).orElseGet(() -> {
      // no manifest version, try using the jar name of the class
      String jar = resources.getResourcePath(className);
      if (jar != null) {
        Matcher matcher = pattern.matcher(jar);
        if (matcher.find()) {
          String version = matcher.group(1);
          LOG.debug(() -> "Extracted version [" + version + "] from JAR name: " + artifactId + " - " + matcher.group(0));
          return new Version(version);
        }
      }

      // A null here becomes Optional.empty in getLagomVersion.
      return null;
    });

  }
}
