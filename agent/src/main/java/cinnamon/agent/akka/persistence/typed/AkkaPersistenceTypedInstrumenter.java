package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Persistence Typed version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaPersistenceTypedInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/persistence/typed/", new AkkaTransformerFilter(
                    "Akka Persistence Typed",
                    "akka-persistence-typed",
                    "akka/persistence/typed/scaladsl/EventSourcedBehavior",
                    "cnmHasInstrumentation()Z",
                    "typed",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaPersistenceTypedInstrumenter() {
    }
}
