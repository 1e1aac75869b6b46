package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Actor Typed version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaActorTypedInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/actor/typed/", new AkkaTransformerFilter(
                    "Akka Actor Typed",
                    "akka-actor-typed",
                    "akka/actor/typed/ActorSystem",
                    "cnmHasInstrumentation()Z",
                    "typed",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaActorTypedInstrumenter() {
    }
}
