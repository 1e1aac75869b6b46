package cinnamon.agent.akka.sbr;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Akka Split Brain Resolver version and selects its support jar the first time one of its classes
 * loads.
 */
public final class AkkaSplitBrainResolverInstrumenter {

    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/cluster/sbr/", new AkkaTransformerFilter(
                    "Akka Split Brain Resolver",
                    "akka-split-brain-resolver",
                    "akka/cluster/sbr/SplitBrainResolver",
                    "cnmHasInstrumentation()Z",
                    Collections.emptyList(),
                    Collections.emptyList()));

    private AkkaSplitBrainResolverInstrumenter() {
    }
}
