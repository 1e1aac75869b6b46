package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Cluster version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaClusterInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/cluster/", new AkkaTransformerFilter(
                    "Akka Cluster",
                    "akka-cluster",
                    "akka/cluster/Cluster",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaClusterInstrumenter() {
    }
}
