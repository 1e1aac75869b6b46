package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Cluster Sharding version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaClusterShardingInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/cluster/sharding/", new AkkaTransformerFilter(
                    "Akka Cluster Sharding",
                    "akka-cluster-sharding",
                    "akka/cluster/sharding/ClusterSharding",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaClusterShardingInstrumenter() {
    }
}
