package sample

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Play client request names, through the ClientContext the agent defines where Request loads.
 */
class PlayRequestTest {
  private lazy val output = ForkedExample.run("sample.PlayRequestRun").linesIterator.toSeq

  @Test
  def theNameHoldsInsideTheBlockOnItsThreadOnly(): Unit =
    AkkaHttpTest.assertInOrder(output, "Play request name inside: list-users", "Play request name after: null", "other thread: null")

  @Test
  def theNameIsClearedWhenTheBlockThrows(): Unit =
    AkkaHttpTest.assertInOrder(output, "failed block: true", "after failure: null")
}
