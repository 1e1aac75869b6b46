/*
 * Each test forks LoadClasses, or the example, with the agent and no plugin. It loads some of a
 * library's classes and then checks the version lines the agent logs and which support classes are
 * defined. Requiring exactly one version line while two classes of the library load checks that
 * the library is detected only once.
 */
package sample

import org.junit.jupiter.api.Assertions.{ assertEquals, assertFalse, assertTrue }
import org.junit.jupiter.api.Test

/**
 * Each library filter, on the real library: it decides once, logs the version once and defines
 * its support classes in the application's class loader.
 */
class DetectionTest {

  private def load(classes: String*)(supportClasses: String*): String =
    // Classes before "--" are loaded and those after it are checked; with no support classes only
    // "--" follows, and nothing is checked.
    ForkedExample.run("sample.LoadClasses", (classes ++ Seq("--") ++ supportClasses): _*)

  private def assertOnce(output: String, line: String): Unit =
    assertEquals(1, ForkedExample.count(output, line), output)

  private def assertDefined(output: String, classes: String*): Unit =
    // Passes only where LoadClasses printed "defined" rather than "missing" for each class.
    classes.foreach(name => assertTrue(output.contains("defined " + name), output))

  @Test
  def akkaHttp(): Unit = {
    val output = load("akka.http.scaladsl.Http", "akka.http.scaladsl.model.HttpRequest")(
      "cinnamon.instrument.akka.http.AkkaHttpInstrumentation", "cinnamon.instrument.akka.http.AkkaHttpEnsemble")
    assertOnce(output, "Akka HTTP version 10.2.10")
    assertDefined(output, "cinnamon.instrument.akka.http.AkkaHttpInstrumentation", "cinnamon.instrument.akka.http.AkkaHttpEnsemble")
  }

  @Test
  def akkaStreams(): Unit = {
    val output = load("akka.stream.Materializer", "akka.stream.scaladsl.Source")(
      "cinnamon.instrument.akka.stream.AkkaStreamInstrumentation", "cinnamon.instrument.akka.stream.AkkaStreamEnsemble$MultiConnectionMetadata")
    assertOnce(output, "Akka Stream version 2.6.20")
    assertDefined(output, "cinnamon.instrument.akka.stream.AkkaStreamInstrumentation", "cinnamon.instrument.akka.stream.AkkaStreamEnsemble$MultiConnectionMetadata")
  }

  @Test
  def alpakkaKafka(): Unit = {
    val output = load("akka.kafka.ConsumerSettings", "akka.kafka.ProducerSettings")(
      "cinnamon.instrument.alpakka.kafka.AlpakkaKafkaInstrumentation", "cinnamon.instrument.alpakka.kafka.NoAlpakkaKafkaInstrumentation")
    assertOnce(output, "Alpakka Kafka version 2.1.1")
    assertDefined(output, "cinnamon.instrument.alpakka.kafka.AlpakkaKafkaInstrumentation", "cinnamon.instrument.alpakka.kafka.NoAlpakkaKafkaInstrumentation")
  }

  @Test
  def playServerAndAhcWs(): Unit = {
    // Play's server and its WS client each log a version line of their own.
    val output = load("play.core.server.AkkaHttpServer", "play.libs.ws.ahc.AhcWSClient")()
    assertOnce(output, "Play version 2.8.19")
    assertOnce(output, "Play-AHC-WS version 2.8.19")
  }

  @Test
  def lagom(): Unit = {
    // These two classes together must set off three Lagom version lines.
    val output = load("com.calvotor.cinnamon.akka.pattern.InstrumentedMessageExtractor",
      "com.calvotor.lagom.internal.projection.ProjectionRegistryActor")()
    assertOnce(output, "Lagom Scala DSL Persistence version 1.6.7")
    assertOnce(output, "Lagom Java DSL Persistence version 1.6.7")
    assertOnce(output, "Lagom Projection version 1.6.7")
  }

  @Test
  def akkaModules(): Unit = {
    // The example loads its whole library class list, so each Akka module's version should be
    // logged once; the run must also print no error, warning or exception.
    val output = ForkedExample.run("sample.Example")
    Seq("Akka Actor", "Akka Actor Typed", "Akka Persistence", "Akka Persistence Typed", "Akka Remote", "Akka Cluster",
      "Akka Cluster Typed", "Akka Cluster Sharding", "Akka Cluster Sharding Typed", "Akka Cluster Tools",
      "Akka Split Brain Resolver").foreach(module => assertOnce(output, s"$module version 2.6.20"))
    assertOnce(output, "Scala version 2.13.18")
    assertFalse(output.contains("ERROR") || output.contains("WARN") || output.contains("Exception"), output)
  }
}
