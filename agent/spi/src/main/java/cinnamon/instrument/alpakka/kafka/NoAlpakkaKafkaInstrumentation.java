package cinnamon.instrument.alpakka.kafka;

/**
 * Disabled: no plugin is named.
 */
public final class NoAlpakkaKafkaInstrumentation extends EmptyAlpakkaKafkaInstrumentation {
}
