/*
 * Fans each Akka Streams event out to a fixed array of plugins. AkkaStreamInstrumentation.create
 * builds it only when two or more plugins load, and the nested metadata types hold one entry per
 * plugin in that same order.
 */
package cinnamon.instrument.akka.stream;

import java.util.List;

/**
 * Hands every event to several plugins.
 */
public final class AkkaStreamEnsemble extends AkkaStreamInstrumentation {

    private final AkkaStreamInstrumentation[] plugins;

    public AkkaStreamEnsemble(List<AkkaStreamInstrumentation> plugins) {
        // The list is copied into an array once, so each event loops over a plain array; array
        // order is the order in which the plugins were named.
        this.plugins = plugins.toArray(new AkkaStreamInstrumentation[0]);
    }

    @Override
    public void mapAsyncDequeue(Object holder) {
        // Plugins run in order on the caller's thread; an exception from one plugin stops the rest
        // from seeing that event.
        for (AkkaStreamInstrumentation plugin : plugins) plugin.mapAsyncDequeue(holder);
    }

    @Override
    public void mapAsyncUnorderedFutureCompleted(Object result) {
        for (AkkaStreamInstrumentation plugin : plugins) plugin.mapAsyncUnorderedFutureCompleted(result);
    }

    /**
     * The stage metadata of each plugin, in plugin order.
     */
    public static final class MultiStageMetadata implements StageMetadata {
        public final StageMetadata[] metadata;

        public MultiStageMetadata(StageMetadata[] metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * The connection metadata of each plugin, in plugin order.
     */
    public static final class MultiConnectionMetadata implements ConnectionMetadata {
        public final ConnectionMetadata[] metadata;

        public MultiConnectionMetadata(ConnectionMetadata[] metadata) {
            this.metadata = metadata;
        }
    }
}
