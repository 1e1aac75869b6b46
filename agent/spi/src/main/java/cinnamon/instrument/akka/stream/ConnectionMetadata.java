package cinnamon.instrument.akka.stream;

/**
 * What a plugin keeps for one connection between stream stages.
 */
public interface ConnectionMetadata {
}
