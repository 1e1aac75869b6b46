package cinnamon.instrument.alpakka.kafka;

/**
 * Doing nothing: the base that plugins extend.
 */
public class EmptyAlpakkaKafkaInstrumentation extends AlpakkaKafkaInstrumentation {
}
