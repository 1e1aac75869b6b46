package cinnamon.agent.core.util;

/**
 * Adds the transformations of one part of a library, given the data selected for its version.
 */
@FunctionalInterface
public interface TransformerAdder<T> {

    AgentBuilder.TransformerBuilder addTransformers(AgentBuilder.TransformerBuilder builder, T data);
}
