/*
 * Tests on one forked run of FutureRules with all three printing plugins, shared through a lazy
 * val. Each test reads one section and the future ids on its result line, then counts or orders
 * the plugin lines for those ids.
 */
package sample

import org.junit.jupiter.api.Assertions.{ assertEquals, assertFalse, assertTrue }
import org.junit.jupiter.api.Test

object JavaFutureTest {
  lazy val output: Seq[String] = ForkedExample.run(
    Seq("-javaagent:" + ForkedExample.agentJar, "-Dcinnamon.instrumentations=sample.PrintingAkkaHttp,sample.PrintingAkkaStream,sample.PrintingJavaFuture"),
    "sample.FutureRules").linesIterator.toSeq

  /**
   * The lines between "== name" and the next section.
   */
  def section(name: String): Seq[String] = output.dropWhile(_ != s"== $name").drop(1).takeWhile(!_.startsWith("== "))

  /**
   * Finds the future ids on the first line starting with prefix, or none; a test's Seq pattern
   * then fails with a MatchError when the line is missing.
   */
  def idIn(lines: Seq[String], prefix: String): Seq[String] =
    lines.find(_.startsWith(prefix)).map(_.split(" ").toSeq.filter(_.startsWith("future@"))).getOrElse(Seq.empty)

  def count(lines: Seq[String], text: String): Int = lines.count(_.contains(text))
}

/**
 * Java 17's CompletableFuture woven from folder 002's template, with the printing plugin.
 */
class JavaFutureTest {
  import JavaFutureTest._
  import AkkaHttpTest.assertInOrder

  @Test
  def futuresKeepTheirResultsAndReportEveryEvent(): Unit = {
    val chain = section("chain")
    // The chain gives 20, then 20 + 1, then 21 + 21, then -1 from exceptionally, then -1 * 2.
    assertTrue(chain.contains("future results 20, 21, 42, -1, -2"), output.mkString("\n"))
    assertFalse(output.exists(_.contains("Cannot create")), output.mkString("\n"))
    // The same chain run without the agent must give the same results.
    val without = ForkedExample.run(Seq.empty, "sample.FutureRules", "chain").linesIterator.toSeq
    assertTrue(without.contains("future results 20, 21, 42, -1, -2"), without.mkString("\n"))
    // The first plugin line of the chain is taken to be the supplyAsync future's, and its second
    // word is that future's id.
    val supplied = chain.find(_.startsWith("[plugin]")).get.split(" ")(1)
    assertInOrder(chain, s"$supplied created", s"$supplied runnable scheduled", s"$supplied runnable started",
      s"$supplied completing", s"$supplied runnable completed")
    assertInOrder(chain, s"$supplied callback added", s"$supplied callback scheduled", s"$supplied callback started",
      s"$supplied callback completed")
  }

  @Test
  def aCompletionRaceCompletesAndFiresOnce(): Unit = {
    val race = section("race")
    val Seq(raced) = idIn(race, "race wins 1 consistent true")
    assertEquals(1, count(race, s"$raced callback started"), race.mkString("\n"))
  }

  @Test
  def aDisabledContextIsNotHandedOn(): Unit = {
    val disabled = section("disabled")
    val Seq(future) = idIn(disabled, "disabled 2")
    // The disabled future's callback is scheduled with a null completing context.
    assertTrue(disabled.contains(s"[plugin] $future callback scheduled after completing null"), disabled.mkString("\n"))
  }

  @Test
  def bothJoinsTheContextsAndEitherRunsOnTheFirstCompleted(): Unit = {
    val both = section("both")
    val Seq(a, b) = idIn(both, "both 3")
    // thenCombine joins a's and b's contexts, which are their own ids.
    assertTrue(both.contains(s"[plugin] $a joined with $b contexts $a and $b"), both.mkString("\n"))
    val either = section("either")
    val Seq(c, d) = idIn(either, "either 300")
    assertEquals(1, count(either, s"$d callback started"), either.mkString("\n"))
    // c never completes, so it runs no callback and nothing is joined.
    assertEquals(0, count(either, s"$c callback started") + count(either, "joined"), either.mkString("\n"))
  }

  @Test
  def exceptionalResultsPassThroughAndAreReportedWhereTheyRun(): Unit = {
    val exceptional = section("exceptional")
    val Seq(failed) = idIn(exceptional, "exceptional boom 7")
    // The two dependents, thenApplyAsync and exceptionally, each run one callback on the failed
    // future.
    assertEquals(2, count(exceptional, s"$failed callback started"), exceptional.mkString("\n"))
    assertEquals(2, count(exceptional, s"$failed callback completed"), exceptional.mkString("\n"))
  }
}
