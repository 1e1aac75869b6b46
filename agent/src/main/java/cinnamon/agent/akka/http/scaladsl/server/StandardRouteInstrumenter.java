package cinnamon.agent.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Defines NamedStandardRoute, and the HttpContext it reports through, where Akka HTTP's routing
 * loads. StandardRoute's companion is the target: NamedStandardRoute extends the StandardRoute
 * trait, which must not be mid-load when it is defined.
 */
public final class StandardRouteInstrumenter {

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
            .transform("akka/http/scaladsl/server/StandardRoute$", Helpers.defineClasses(data,
                    "akka/http/instrument/HttpContext",
                    "akka/http/scaladsl/server/NamedStandardRoute"));

    private StandardRouteInstrumenter() {
    }
}
