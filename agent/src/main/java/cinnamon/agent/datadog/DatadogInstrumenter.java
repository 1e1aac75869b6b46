package cinnamon.agent.datadog;

import cinnamon.agent.core.util.TransformerFilterAdder;

public final class DatadogInstrumenter {

    // Registers no filter: the agent has no target or template for it.
    public static final TransformerFilterAdder instance = builder -> builder;

    private DatadogInstrumenter() {
    }
}
