/*
 * Groups two or more Alpakka Kafka plugins, as create builds it, keeping them in naming order; it
 * declares no events yet.
 */
package cinnamon.instrument.alpakka.kafka;

import java.util.List;

/**
 * Several plugins, in the order named.
 */
public final class AlpakkaKafkaEnsemble extends AlpakkaKafkaInstrumentation {

    private final AlpakkaKafkaInstrumentation[] plugins;

    public AlpakkaKafkaEnsemble(List<AlpakkaKafkaInstrumentation> plugins) {
        this.plugins = plugins.toArray(new AlpakkaKafkaInstrumentation[0]);
    }
}
