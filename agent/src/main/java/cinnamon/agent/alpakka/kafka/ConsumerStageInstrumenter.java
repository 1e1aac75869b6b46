package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.TransformerAdder;

public final class ConsumerStageInstrumenter {

    // Adds no transformation: the agent has no target or template for it.
    public static final TransformerAdder<AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder;

    /**
     * Members of akka/kafka/internal/BaseSingleSourceLogic.
     */
    public static final class BaseSingleSourceLogic {
        /**
         * The marker method whose presence means the consumer stage is instrumented.
         */
        public static final String cnmPush = "cnmPush()V";

        private BaseSingleSourceLogic() {
        }
    }

    private ConsumerStageInstrumenter() {
    }
}
