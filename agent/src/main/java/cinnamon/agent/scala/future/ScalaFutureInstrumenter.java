package cinnamon.agent.scala.future;

import cinnamon.agent.core.util.TransformerFilterAdder;

public final class ScalaFutureInstrumenter {

    // Registers no filter: the agent has no target or template for it.
    public static final TransformerFilterAdder instance = builder -> builder;

    private ScalaFutureInstrumenter() {
    }
}
