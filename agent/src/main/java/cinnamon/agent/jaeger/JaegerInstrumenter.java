package cinnamon.agent.jaeger;

import cinnamon.agent.core.util.TransformerFilterAdder;

public final class JaegerInstrumenter {

    // Registers no filter: the agent has no target or template for it.
    public static final TransformerFilterAdder instance = builder -> builder;

    private JaegerInstrumenter() {
    }
}
