package cinnamon.agent.play.libs.ws.ahc;

import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

public final class AhcWSClientInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder;

    private AhcWSClientInstrumenter() {
    }
}
