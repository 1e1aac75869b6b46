package akka.stream.impl.fusing;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import scala.util.Try;

/**
 * Template, never loaded: MapAsyncUnorderedInstrumenter puts this futureCompleted before the
 * original body of the mapAsyncUnordered logic's futureCompleted.
 */
final class MapAsyncUnordered$$anon$1 {

    private void futureCompleted(Try<?> result) {
        AkkaStreamInstrumentation.get().mapAsyncUnorderedFutureCompleted(result);
    }
}
