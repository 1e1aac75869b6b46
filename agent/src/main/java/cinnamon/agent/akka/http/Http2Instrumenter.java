package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Makes Akka HTTP's HTTP/2 telemetry hook create the agent's TelemetrySpiImpl, and defines it and
 * the client telemetry stage in the application's class loader.
 */
public final class Http2Instrumenter {

    private static final String TELEMETRY_SPI = "akka/http/impl/engine/http2/TelemetrySpi$";
    private static final String TELEMETRY_SPI_TEMPLATE = "akka/http/impl/engine/http2/TelemetrySpiTemplate";
    private static final String CREATE = "create(Lakka/actor/ActorSystem;)Lakka/http/impl/engine/http2/TelemetrySpi;";

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> builder
            .transform(TELEMETRY_SPI, Helpers.defineClasses(data,
                            "akka/http/impl/engine/http2/ClientTelemetryBidi",
                            "akka/http/impl/engine/http2/TelemetrySpiImpl")
                    .andThen(Helpers.replaceMethodAndKeepOriginal(data, TELEMETRY_SPI_TEMPLATE, Helpers.CALL_ORIGINAL, CREATE)));

    private Http2Instrumenter() {
    }
}
