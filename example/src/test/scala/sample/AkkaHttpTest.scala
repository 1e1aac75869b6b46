/*
 * JUnit tests that run the example and HttpRules in forked JVMs with the agent and the HTTP
 * printing plugin, then check the order of plugin and program lines. The outputs are lazy vals on
 * the companion, so all tests of the class share one run of each program.
 */
package sample

import org.junit.jupiter.api.Assertions.{ assertEquals, assertTrue }
import org.junit.jupiter.api.Test

object AkkaHttpTest {
  val plugin = Seq("-javaagent:" + ForkedExample.agentJar, "-Dcinnamon.instrumentations=sample.PrintingAkkaHttp")
  lazy val example: Seq[String] = ForkedExample.run(plugin, "sample.Example").linesIterator.toSeq
  lazy val rules: Seq[String] = ForkedExample.run(plugin, "sample.HttpRules").linesIterator.toSeq

  /**
   * The lines that contain the texts, in that order, each after the one before.
   */
  def assertInOrder(lines: Seq[String], texts: String*): Unit =
    // Each text must appear at or after from, and the next search starts one line past the match:
    // for texts a, b over lines [b, a, b], a is found at 1 and b at 2.
    texts.foldLeft(0) { (from, text) =>
      val at = lines.indexWhere(_.contains(text), from)
      assertTrue(at >= 0, s"no '$text' after line $from in:\n${lines.mkString("\n")}")
      at + 1
    }
}

/**
 * The woven Akka HTTP 10.2 classes, in the example and in the rules program, each run with the
 * agent and the printing plugin.
 */
class AkkaHttpTest {
  import AkkaHttpTest._

  @Test
  def clientTelemetryReportsEachRequestInOrder(): Unit = {
    // Unnamed calls report name null, and the pool stops before the program prints the response.
    assertInOrder(example, "client pool started localhost:", "client request /users/42 name null", "client request dispatched /users/42",
      "client request modified /users/42", "client response /users/42 200 OK", "client response completed /users/42",
      "client pool stopped", "response /users/42: 200 OK user 42")
    assertInOrder(example, "client request /users/7 name get-user", "named response /users/7: 200 OK user 7")
  }

  @Test
  def clientTelemetryReportsOutstandingRequestsFailedWhenTheConnectionEnds(): Unit = {
    // The trailing space matches the response line but not the completed line; a missing line
    // becomes "" so the check fails with the whole output.
    val failure = rules.find(_.contains("client response /abrupt ")).getOrElse("")
    assertTrue(failure.nonEmpty && !failure.contains("200"), rules.mkString("\n"))
    assertInOrder(rules, "client response /abrupt ", "client response completed /abrupt", "client pool stopped", "response /abrupt: true")
  }

  @Test
  def serverTelemetryReportsConnectionsAndRequests(): Unit = {
    assertInOrder(example, "server connection from 127.0.0.1", "server request /users/42", "response /users/42: 200 OK")
    // Each of the example's four calls runs the connection flow anew, so there are four
    // connections.
    assertEquals(4, example.count(_.contains("server connection from")), example.mkString("\n"))
  }

  @Test
  def pathMatchersNameTheEndpoint(): Unit = {
    assertInOrder(example, "server endpoint /users/42 named /users/<Integer>", "server endpoint /shop/items/book named /shop/items/<String>")
    // IntNumber, Segment and LongNumber name as <Integer>, <String> and <Long>.
    assertInOrder(rules, "server endpoint /a/b named /a/b", "server endpoint /orders/3/book named /orders/<Integer>/<String>",
      "server endpoint /y named /y", "server endpoint /v1/shop/items/12 named /v1/shop/items/<Long>")
    assertInOrder(rules, "response /a/b: Success(200 OK)", "response /orders/3/book: Success(200 OK)", "response /y: Success(200 OK)")
  }

  @Test
  def namedRouteReportsItsName(): Unit =
    // The path matcher names /health first, then the named directive renames it health-check.
    assertInOrder(example, "server endpoint /health named /health", "server endpoint /health named health-check", "response /health: 200 OK ok")
}
