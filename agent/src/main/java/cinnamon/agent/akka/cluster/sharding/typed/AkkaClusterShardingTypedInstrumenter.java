package cinnamon.agent.akka.cluster.sharding.typed;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Cluster Sharding Typed version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaClusterShardingTypedInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/cluster/sharding/typed/", new AkkaTransformerFilter(
                    "Akka Cluster Sharding Typed",
                    "akka-cluster-sharding-typed",
                    "akka/cluster/sharding/typed/scaladsl/ClusterSharding",
                    "cnmHasInstrumentation()Z",
                    "typed",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaClusterShardingTypedInstrumenter() {
    }
}
