package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.TransformerAdder;

public final class MaterializerInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder;

    private MaterializerInstrumenter() {
    }
}
