/*
 * Adds context propagation to Akka Stream's mapAsync stage by changing two classes:
 * MapAsync$Holder gets an extra method, and the anonymous stage-logic class gets a chained call to
 * that method in the method that pushes the next element. The logic class name and the push
 * method's name change between Akka releases. For that reason, versionedStrings picks both from
 * the version in the instrumenter data before the instance registers the transformations.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

/**
 * Injects into the logic of the mapAsync operation to propagate the context.
 */
public class MapAsyncInstrumenter {

    private static final String MAP_ASYNC = "akka/stream/impl/fusing/MapAsync";

    private static final String MAP_ASYNC_HOLDER = "akka/stream/impl/fusing/MapAsync$Holder";

    private static final String MAP_ASYNC_LOGIC = "map-async-logic";
    private static final String MAP_ASYNC_LOGIC_250_257 = "akka/stream/impl/fusing/MapAsync$$anon$23";
    private static final String MAP_ASYNC_LOGIC_258_259 = "akka/stream/impl/fusing/MapAsync$$anon$24";
    private static final String MAP_ASYNC_LOGIC_2510_2518 = "akka/stream/impl/fusing/MapAsync$$anon$25";
    private static final String MAP_ASYNC_LOGIC_2519_25X_212 = "akka/stream/impl/fusing/MapAsync$$anon$30";
    private static final String MAP_ASYNC_LOGIC_27X = "akka/stream/impl/fusing/MapAsync$$anon$29";

    private static final String MAP_ASYNC_ANON = "akka/stream/impl/fusing/MapAsync$$anon";
    private static final String PUSH_NEXT = "push-next";
    private static final String PUSH_ONE = "pushOne";
    private static final String PUSH_ONE_METHOD = "pushOne()V";
    private static final String PUSH_NEXT_IF_POSSIBLE = "pushNextIfPossible"; //Used from Akka 2.5.8

    private static final String BUFFER = "akka/stream/impl/Buffer";
    private static final String DEQUEUE = "dequeue()Ljava/lang/Object;";

    /**
     * Descriptor of the added method: it takes no arguments and returns a Holder, with the return
     * type built by Helpers.objectType from the Holder's internal name.
     */
    private static final String CNM_DEQUEUE_CONTEXT = "cnmDequeueContext()" + Helpers.objectType(MAP_ASYNC_HOLDER);

    private static final int[] NO_ALOADS = new int[]{};

    /**
     * Returns a map keyed by MAP_ASYNC_LOGIC and PUSH_NEXT, computed fresh on each call from
     * data.getAkkaVersion(), which here holds the akka-stream version.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        final Map<String, String> result = new HashMap<>();

        //The name of the anonymous logic class depends on the Akka version
        String logicAnonMapAsync = data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ? MAP_ASYNC_LOGIC_250_257
                : data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0 ? MAP_ASYNC_LOGIC_258_259
                : data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0 ? MAP_ASYNC_LOGIC_2510_2518
                : data.getAkkaVersion().compareTo(AkkaVersions.AKKA_27_VERSION) < 0 ? MAP_ASYNC_LOGIC_2519_25X_212
                : MAP_ASYNC_LOGIC_27X;
        // The chain above checks bounds from lowest to highest, so the first bound the version
        // falls below wins. For example, a version at or above AKKA_2510_VERSION but below
        // AKKA_2519_VERSION gets MapAsync$$anon$25, and anything from AKKA_27_VERSION up gets
        // $$anon$29.
        result.put(MAP_ASYNC_LOGIC, logicAnonMapAsync);

        //The method that pushes the next element depends on the Akka version
        String pushNext =
                data.getAkkaVersion().compareTo(AkkaVersions.AKKA_255_VERSION) < 0 ? PUSH_ONE_METHOD
                        : data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0 ?
                        new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getReachablePrivateMethod(PUSH_ONE)
                        : new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON).getPublicToPrivateMethod(PUSH_NEXT_IF_POSSIBLE);
        // Below AKKA_255_VERSION the plain descriptor pushOne()V is used. Below AKKA_258_VERSION
        // the method name is resolved from pushOne, and from then on from pushNextIfPossible, each
        // through the Scala Class helper with the detected Scala version.
        result.put(PUSH_NEXT, pushNext);

        return result;
    }

    /**
     * The transform targets and the hook method all come from versionedStrings, computed once per
     * call of this adder, so supporting another Akka release only means extending that map. The
     * Holder transformation is registered before the logic-class transformation in the same
     * builder chain.
     */
    public final static TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {
        final Map<String, String> versionedStrings = versionedStrings(data);

        // Add a context-dequeue method to the Holder and chain it to the Buffer dequeue in the
        // mapAsync logic's push method.
        return builder.transform(MAP_ASYNC_HOLDER, Helpers.addMethod(data, CNM_DEQUEUE_CONTEXT))
                .transform(versionedStrings.get(MAP_ASYNC_LOGIC),
                        Helpers.insertChainCall(data, versionedStrings.get(MAP_ASYNC_LOGIC), versionedStrings.get(PUSH_NEXT),
                                BUFFER, DEQUEUE,
                                MAP_ASYNC_HOLDER, NO_ALOADS,
                                MAP_ASYNC_HOLDER, CNM_DEQUEUE_CONTEXT));
    };
}
