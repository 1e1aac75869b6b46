package cinnamon.agent.cinnamon.akka.http.scaladsl.client;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Defines HttpContext, which holds the client request name, where the client Request API loads.
 */
public final class AkkaHttpRequestInstrumenter {

    public static final TransformerAdder<ClassBytesLoader> instance = (builder, data) -> builder
            .transform("com/calvotor/cinnamon/akka/http/scaladsl/client/Request$", Helpers.defineClasses(data,
                    "akka/http/instrument/HttpContext"));

    private AkkaHttpRequestInstrumenter() {
    }
}
