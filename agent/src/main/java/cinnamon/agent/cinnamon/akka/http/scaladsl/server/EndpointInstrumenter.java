package cinnamon.agent.cinnamon.akka.http.scaladsl.server;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.TransformerAdder;

public final class EndpointInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, data) -> builder;

    private EndpointInstrumenter() {
    }
}
