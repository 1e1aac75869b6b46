package cinnamon.agent.core.util;

/**
 * Registers one or more transformer filters on the builder and returns the builder.
 */
@FunctionalInterface
public interface TransformerFilterAdder {

    AgentBuilder addTransformerFilters(AgentBuilder builder);
}
