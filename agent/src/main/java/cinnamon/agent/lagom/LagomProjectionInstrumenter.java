/*
 * Registers one filter for class names starting with com/calvotor/lagom/internal/projection, built
 * from fixed settings.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Records the Lagom projection module's version and selects its "projection" support jar.
 */
public final class LagomProjectionInstrumenter {

    private static final String PROJECTION_REGISTRY = "com/calvotor/lagom/internal/projection/ProjectionRegistryActor";

    /**
     * The registry actor's class name and "cnmHasInstrumentation()Z" have the form of the
     * checkClass and checkMethod that InstrumentationChecker.shouldInstrument takes. The null and
     * the two empty lists leave those settings empty.
     */
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("com/calvotor/lagom/internal/projection", new LagomTransformerFilter(
                    "Lagom Projection",
                    "lagom-projection",
                    PROJECTION_REGISTRY,
                    "cnmHasInstrumentation()Z",
                    "projection",
                    null,
                    Collections.emptyList(),
                    Collections.emptyList()));

    private LagomProjectionInstrumenter() {
    }
}
