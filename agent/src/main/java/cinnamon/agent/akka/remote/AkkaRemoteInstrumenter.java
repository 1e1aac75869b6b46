package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Remote version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaRemoteInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/remote/", new AkkaTransformerFilter(
                    "Akka Remote",
                    "akka-remote",
                    "akka/remote/RemoteActorRefProvider",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaRemoteInstrumenter() {
    }
}
