package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Persistence version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaPersistenceInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/persistence/", new AkkaTransformerFilter(
                    "Akka Persistence",
                    "akka-persistence",
                    "akka/persistence/Eventsourced",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaPersistenceInstrumenter() {
    }
}
