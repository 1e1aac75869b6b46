package cinnamon.agent.cinnamon.play.scaladsl.client;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Defines ClientContext, which holds the Play client request name, where the Request API loads.
 */
public final class PlayRequestInstrumenter {

    public static final TransformerAdder<ClassBytesLoader> instance = (builder, data) -> builder
            .transform("com/calvotor/cinnamon/play/scaladsl/client/Request$", Helpers.defineClasses(data,
                    "play/instrument/ClientContext"));

    private PlayRequestInstrumenter() {
    }
}
