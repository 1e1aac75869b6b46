package akka.http.scaladsl.server

import akka.http.instrument.HttpContext
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.PathMatcher._
import akka.http.scaladsl.server.util.Tuple
import cinnamon.agent.api.OriginalMethod

/**
 * PathMatcher class instrumentation.
 */
abstract class InstrumentedPathMatcher[L](implicit override val ev: Tuple[L]) extends PathMatcher[L] {

  /**
   * Records a readable endpoint name while the original matcher runs. Only the outermost call
   * (level 0) publishes it; nested matchers only add to the shared state.
   */
  def applyMatching(path: Uri.Path): Matching[L] = {
    val instrumentation = HttpContext.localInstrumentation()
    if (instrumentation != null && instrumentation.isPathDirectiveMappingEnabled) {
      val state = HttpContext.pathMatcherState

      // Save original state to help formatting decisions
      val level = state.level
      if (level == 0) {
        // A different path at the top level means the state belongs to an earlier match, so it is
        // discarded.
        if (path != state.rest) state.reset(path)
      }
      val position = state.position
      val numExtractions = state.numExtractions
      val rest = state.rest
      // Raised before delegating so that nested matchers see a non-zero level.
      state.level += 1

      var res = OriginalMethod.callTyped[Matching[L]]()
      try {
        res match {
          case Unmatched =>
            // A failed alternative rolls back every field, leaving no trace in the name.
            state.set(position, level, numExtractions, rest)
          case m: Matched[L] =>
            val mRest       = m.pathRest
            val extractions = m.extractions

            // Save some counters to ease understanding the following cases
            val originalCount = rest.charCount
            val stateCount    = state.rest.charCount
            val matchCount    = mRest.charCount
            var numExtr       = state.numExtractions

            extractions match {
              case () =>
                // The path matcher doesn't extract anything
                if (stateCount > 0) {
                  // Some string must be appended to the state (besides '/' which is ignored).
                  val len = originalCount - matchCount
                  // Rest "/users/42" (9 chars) matched down to "/42" (3) gives len 6, appending
                  // "/users". The length check keeps the slice inside the path.
                  if (originalCount == stateCount && len > 0 && len <= path.toString.length) {
                    // The path matcher is the first one matching some chars in this path segment.
                    // We append the consumed chars to the state.
                    state.append(path.toString, 0, len)
                  }
                }

              case single: Tuple1[_] =>
                // If the path matcher extracted just one value, the numExtractions count was not increased.
                val stateNumExtr = numExtr
                // A single extraction counts as at least one.
                numExtr = Math.max(1, stateNumExtr)

                if (stateCount > 0 || stateNumExtr < numExtr) {
                  // The state was modified

                  if ((originalCount == stateCount && matchCount < originalCount) || // Some chars are consumed
                    (originalCount == stateCount && stateNumExtr == numExtr) || // No chars consumed, extraction count unchanged
                    (stateCount == 0 && stateNumExtr == 0)) { // No chars in state

                    // De-append consumed path segments
                    state.setPosition(position)

                    // Writes a type placeholder instead of the value, e.g. an extracted Int boxes
                    // to Integer and gives "<Integer>".
                    state.append('<') // Append the extracted value
                    val sn =
                      try single._1.getClass.getSimpleName
                      catch {
                        // getSimpleName can throw for some nested classes. The fallback keeps the
                        // last dotted segment, so "a.b.Outer$Inner" becomes "Outer.Inner".
                        case _: Throwable =>
                          val parts = single._1.getClass.getName.split('.')
                          parts(parts.length - 1).replace('$', '.')
                      }

                    state.append(sn)
                    state.append('>')
                  }
                  // else,
                  // If the state was modified, but not in the previous cases,
                  // there is nothing to do for this segment, as we got nested path matchers.
                }

              // The arity is kept so that later single extractions see a non-zero count.
              case tuple: Product =>
                // Count the extractions
                numExtr = tuple.productArity
            }

            // Puts the level back to the caller's value and records the unmatched remainder.
            state.set(level, numExtr, mRest)
        }
      } catch {
        // Formatting errors drop the partial name but keep the level, and the match result is
        // still returned.
        case e: IndexOutOfBoundsException =>
          state.reset(Uri.Path.Empty)
          state.level = level
      }

      // A name is published only once the outermost matcher has consumed the whole path. The reset
      // makes the next request start clean.
      if (level == 0 && res.isInstanceOf[Matched[L]] && state.rest.charCount == 0) {
        val name = state.getString
        if (name.nonEmpty) {
          HttpContext.setCurrentHttpRequestEndpointName(name)
        }

        state.reset(Uri.Path.Empty)
      }

      res
    } else {
      OriginalMethod.callTyped[Matching[L]]()
    }
  }

  /**
   * Same bookkeeping as applyMatching, but the result is always Matched, so there is no rollback
   * branch.
   */
  def applyMatched(path: Uri.Path): Matched[L] = {
    val instrumentation = HttpContext.localInstrumentation()
    if (instrumentation != null && instrumentation.isPathDirectiveMappingEnabled) {
      val state = HttpContext.pathMatcherState

      // Save original state to help formatting decisions
      val level = state.level
      if (level == 0) {
        if (path != state.rest) state.reset(path)
      }
      val position = state.position
      val rest = state.rest
      state.level += 1

      var res = OriginalMethod.callTyped[Matched[L]]()
      try {
        val mRest       = res.pathRest
        val extractions = res.extractions

        // Save some counters to ease understanding the following cases
        val originalCount = rest.charCount
        val stateCount    = state.rest.charCount
        val matchCount    = mRest.charCount
        var numExtr       = state.numExtractions

        extractions match {
          case () =>
            // The path matcher doesn't extract anything
            if (stateCount > 0) {
              // Some string must be appended to the state (besides '/' which is ignored).
              val len = originalCount - matchCount
              if (originalCount == stateCount && len > 0 && len <= path.toString.length) {
                // The path matcher is the first one matching some chars in this path segment.
                // We append the consumed chars to the state.
                state.append(path.toString, 0, len)
              }
            }

          case single: Tuple1[_] =>
            // If the path matcher extracted just one value, the numExtractions count was not increased.
            val stateNumExtr = numExtr
            numExtr = Math.max(1, stateNumExtr)

            // For non-negative counts this equals the "stateNumExtr < numExtr" test in
            // applyMatching.
            if (stateCount > 0 || stateNumExtr == 0) {
              // The state was modified

              if ((originalCount == stateCount && matchCount < originalCount) || // Some chars are consumed
                (originalCount == stateCount && stateNumExtr == numExtr) || // No chars consumed, extraction count unchanged
                (stateCount == 0 && stateNumExtr == 0)) { // No chars in state

                // De-append consumed path segments
                state.setPosition(position)

                state.append('<') // Append the extracted value
                val sn =
                  try single._1.getClass.getSimpleName
                  catch {
                    case _: Throwable =>
                      val parts = single._1.getClass.getName.split('.')
                      parts(parts.length - 1).replace('$', '.')
                  }

                state.append(sn)
                state.append('>')
              }
              // else,
              // If the state was modified, but not in the previous cases,
              // there is nothing to do for this segment, as we got nested path matchers.
            }

          case tuple: Product =>
            // Count the extractions
            numExtr = tuple.productArity
        }

        state.set(level, numExtr, mRest)
      } catch {
        case e: IndexOutOfBoundsException =>
          state.reset(Uri.Path.Empty)
          state.level = level
      }

      if (level == 0 && res.isInstanceOf[Matched[L]] && state.rest.charCount == 0) {
        val name = state.getString
        if (name.nonEmpty) {
          HttpContext.setCurrentHttpRequestEndpointName(name)
        }

        state.reset(Uri.Path.Empty)
      }

      res
    } else {
      OriginalMethod.callTyped[Matched[L]]()
    }
  }
}
