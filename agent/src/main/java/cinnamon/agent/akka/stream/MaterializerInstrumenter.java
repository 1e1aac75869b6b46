package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds the instrumentation marker to Materializer, so a second decision does not instrument again.
 */
public final class MaterializerInstrumenter {

    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder
            .transform("akka/stream/Materializer", Helpers.addMethod(data, "cnmHasInstrumentation()Z"));

    private MaterializerInstrumenter() {
    }
}
