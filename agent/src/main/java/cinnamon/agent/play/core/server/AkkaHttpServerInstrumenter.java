package cinnamon.agent.play.core.server;

import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

public final class AkkaHttpServerInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder;

    private AkkaHttpServerInstrumenter() {
    }
}
