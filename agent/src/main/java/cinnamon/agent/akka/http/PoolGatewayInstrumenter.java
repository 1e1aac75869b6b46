package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.TransformerAdder;

public final class PoolGatewayInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder;

    private PoolGatewayInstrumenter() {
    }
}
