package cinnamon.agent.cinnamon.info;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.TransformerAdder;

public final class VersionInfoInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, data) -> builder;

    private VersionInfoInstrumenter() {
    }
}
