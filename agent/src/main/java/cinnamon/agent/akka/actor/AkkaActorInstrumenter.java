package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Actor version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaActorInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/actor/", new AkkaTransformerFilter(
                    "Akka Actor",
                    "akka-actor",
                    "akka/actor/ActorCell",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaActorInstrumenter() {
    }
}
