package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.Version;

/**
 * Alpakka Kafka versions at which the agent's choices change.
 */
public final class AlpakkaKafkaVersions {

    /**
     * Lowest version selectFor accepts.
     */
    public static final Version ALPAKKA_KAFKA_11x = new Version("1.1");

    private AlpakkaKafkaVersions() {
    }
}
