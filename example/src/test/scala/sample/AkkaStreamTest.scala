/*
 * Runs StreamRun in a forked JVM with the stream plugin and checks both streams' results, one
 * plugin line per element of each stream, and the Materializer marker.
 */
package sample

import org.junit.jupiter.api.Assertions.{ assertEquals, assertTrue }
import org.junit.jupiter.api.Test

/**
 * The woven mapAsync and mapAsyncUnordered stages of Akka 2.6.20, run with the agent and the
 * printing plugin.
 */
class AkkaStreamTest {

  @Test
  def mapAsyncStagesKeepTheirResultsAndReportEachElement(): Unit = {
    val output = ForkedExample.run(Seq("-javaagent:" + ForkedExample.agentJar, "-Dcinnamon.instrumentations=sample.PrintingAkkaStream"), "sample.StreamRun")
    assertTrue(output.contains("mapAsync results 10, 20, 30"), output)
    assertTrue(output.contains("mapAsyncUnordered results 100, 200, 300"), output)
    // ForkedExample.count counts occurrences anywhere in the whole output.
    assertEquals(3, ForkedExample.count(output, "mapAsync element dequeued"), output)
    assertEquals(3, ForkedExample.count(output, "mapAsyncUnordered future completed with Success"), output)
    assertTrue(output.contains("marker true"), output)
  }
}
