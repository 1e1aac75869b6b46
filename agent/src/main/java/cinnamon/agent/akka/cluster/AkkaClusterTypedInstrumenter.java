package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Cluster Typed version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaClusterTypedInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/cluster/typed/", new AkkaTransformerFilter(
                    "Akka Cluster Typed",
                    "akka-cluster-typed",
                    "akka/cluster/typed/Cluster",
                    "cnmHasInstrumentation()Z",
                    "typed",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaClusterTypedInstrumenter() {
    }
}
