package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.TransformerAdder;

public final class PhasedFusingActorMaterializerInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> builder;

    private PhasedFusingActorMaterializerInstrumenter() {
    }
}
