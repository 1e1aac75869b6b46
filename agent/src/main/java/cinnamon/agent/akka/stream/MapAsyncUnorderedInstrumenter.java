/*
 * Instruments the stage logic of Akka Streams' MapAsyncUnordered, which is a compiler-generated
 * anonymous class whose name differs between Akka versions. versionedStrings picks that class name
 * from the Akka version in the instrumenter data and stores it under a lookup key. The instance
 * lambda reads the name back and registers one transformer on that class. The transformer, built
 * by Helpers.replaceMethodAndKeepOriginal, merges code from a source class into the
 * futureCompleted method and keeps the original body.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncUnorderedInstrumenter {
    private static final String MAP_ASYNC_UNORDERED            = "akka/stream/impl/fusing/MapAsyncUnordered";
    /**
     * Map key under which versionedStrings stores the chosen logic class name; it is not itself a
     * class name.
     */
    private static final String MAP_ASYNC_UNORDERED_LOGIC      = "map-async-unordered-logic";

    /**
     * Candidate internal names of the anonymous logic class; versionedStrings picks exactly one of
     * these for a given Akka version.
     */
    private static final String MAP_ASYNC_UNORDERED_LOGIC_250_257   = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$24";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_258_259   = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$25";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_2510_2518 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$26";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212  = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$31";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_27X       = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$30";
    /**
     * Passed to Helpers.replaceMethodAndKeepOriginal as the class whose code is merged into the
     * target.
     */
    private static final String MAP_ASYNC_UNORDERED_LOGIC_SOURCE = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$1";
    private static final String MAP_ASYNC_UNORDERED_ANON       = "akka/stream/impl/fusing/MapAsyncUnordered$$anon";

    /**
     * Name, argument descriptor (one scala.util.Try) and return descriptor (void) that together
     * identify futureCompleted in JVM descriptor form.
     */
    private static final String FUTURE_COMPLETED               = "futureCompleted";
    private static final String FUTURE_COMPLETED_ARGS          = "Lscala/util/Try;";
    private static final String FUTURE_COMPLETED_RESULT        = "V";

    /**
     * Returns a new map on each call, so callers share no state. The only entry is the logic class
     * name under MAP_ASYNC_UNORDERED_LOGIC.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> map = new HashMap<>();

        // The comparisons run from the lowest bound upward, and the first one that holds decides.
        // For example, a version at or above AKKA_2510_VERSION but below AKKA_2519_VERSION fails
        // the first two tests and gets $$anon$26. Any version at or above AKKA_27_VERSION falls
        // through to $$anon$30, so that range has no upper bound.
        String logicClass =
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ?
                        MAP_ASYNC_UNORDERED_LOGIC_250_257 :
                        (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0 ?
                            MAP_ASYNC_UNORDERED_LOGIC_258_259 :
                            ( data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0 ? 
                                MAP_ASYNC_UNORDERED_LOGIC_2510_2518:
                                ( data.getAkkaVersion().compareTo(AkkaVersions.AKKA_27_VERSION) < 0 ?
                                    MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212:  
                                    MAP_ASYNC_UNORDERED_LOGIC_27X 
                                ) 
                            )

                        );

        map.put(MAP_ASYNC_UNORDERED_LOGIC, logicClass);

        return map;
    }

    /**
     * The Scala version from data is used to resolve how the public futureCompleted maps to a
     * private method on the anonymous class. That mapping is the method the merge targets.
     */
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance =
            (builder, data) -> builder
                    .transform(
                            versionedStrings(data).get(MAP_ASYNC_UNORDERED_LOGIC),
                            Helpers.replaceMethodAndKeepOriginal(
                                    data, MAP_ASYNC_UNORDERED_LOGIC_SOURCE, Helpers.APPEND_ORIGINAL,
                                    new cinnamon.agent.core.scala.Class(
                                data.getScalaVersion(),
                                MAP_ASYNC_UNORDERED_ANON
                            )
                            .getPublicToPrivateMethod(
                                FUTURE_COMPLETED,
                                FUTURE_COMPLETED_ARGS,
                                FUTURE_COMPLETED_RESULT))
                    );
}
