package cinnamon.agent.akka.cluster.tools;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

/**
 * Records the Akka Cluster Tools version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaClusterToolsInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith(Arrays.asList("akka/cluster/pubsub/", "akka/cluster/singleton/", "akka/cluster/client/"), new AkkaTransformerFilter(
                    "Akka Cluster Tools",
                    "akka-cluster-tools",
                    "akka/cluster/pubsub/DistributedPubSubMediator",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaClusterToolsInstrumenter() {
    }
}
