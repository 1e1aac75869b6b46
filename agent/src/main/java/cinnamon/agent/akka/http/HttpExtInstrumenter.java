/*
 * When HttpExt loads, adds two methods to it: the cnmHasInstrumentation marker and
 * cnmInstrumentation, which returns an AkkaHttpInstrumentation.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds the instrumentation marker and the SPI instance to HttpExt.
 */
public final class HttpExtInstrumenter {

    private static final String HTTP_EXT = "akka/http/scaladsl/HttpExt";
    /**
     * JVM method descriptor: no arguments, returning
     * cinnamon.instrument.akka.http.AkkaHttpInstrumentation.
     */
    private static final String CNM_INSTRUMENTATION = "cnmInstrumentation()Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
            .transform(HTTP_EXT, Helpers.addMethod(data, "cnmHasInstrumentation()Z")
                    .andThen(Helpers.addMethod(data, CNM_INSTRUMENTATION)));

    private HttpExtInstrumenter() {
    }
}
