/*
 * Registers one transformation, on the endpoint name directives' module class. Its bytes stay
 * unchanged; the support classes are defined in its class loader as it loads.
 */
package cinnamon.agent.cinnamon.akka.http.scaladsl.server;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Defines NamedStandardRoute and HttpContext where the endpoint name directive loads.
 */
public final class EndpointNameDirectiveInstrumenter {

    /**
     * Helpers.defineClasses expands both prefixes through getClassesStartingWith, so every class
     * under them is defined, inner classes included, from whichever carried jar holds it.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, data) -> builder
            .transform("com/calvotor/cinnamon/akka/http/scaladsl/server/EndpointNameDirectives$", Helpers.defineClasses(data,
                    "akka/http/instrument/HttpContext",
                    "akka/http/scaladsl/server/NamedStandardRoute"));

    private EndpointNameDirectiveInstrumenter() {
    }
}
