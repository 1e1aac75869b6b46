package cinnamon.agent.cinnamon.akka.pattern;

import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.lagom.LagomInstrumenterData;

public final class InstrumentedMessageExtractorInstrumenters {

    public static final class LagomScalaDslPersistenceCommand {
        // Adds no transformation: the agent has no target or template for it.
        public static final TransformerAdder<LagomInstrumenterData> instance = (builder, data) -> builder;

        private LagomScalaDslPersistenceCommand() {
        }
    }

    public static final class LagomJavaDslPersistenceCommand {
        // Adds no transformation: the agent has no target or template for it.
        public static final TransformerAdder<LagomInstrumenterData> instance = (builder, data) -> builder;

        private LagomJavaDslPersistenceCommand() {
        }
    }

    private InstrumentedMessageExtractorInstrumenters() {
    }
}
