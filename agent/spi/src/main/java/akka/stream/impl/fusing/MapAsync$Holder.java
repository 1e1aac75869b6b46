package akka.stream.impl.fusing;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

/**
 * Template, never loaded: MapAsyncInstrumenter copies cnmDequeueContext into MapAsync's Holder and
 * chains it to the buffer's dequeue in the mapAsync logic.
 */
public final class MapAsync$Holder {

    public MapAsync$Holder cnmDequeueContext() {
        AkkaStreamInstrumentation.get().mapAsyncDequeue(this);
        return this;
    }
}
