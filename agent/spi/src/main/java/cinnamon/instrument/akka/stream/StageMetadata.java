package cinnamon.instrument.akka.stream;

/**
 * What a plugin keeps for one stream stage.
 */
public interface StageMetadata {
}
