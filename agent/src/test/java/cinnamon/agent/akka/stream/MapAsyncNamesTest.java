/*
 * Checks which generated Akka Streams class names the mapAsync and mapAsyncUnordered weaving
 * targets for each Akka version, and how Scala private member names come out for each Scala
 * version. The targets helper feeds an instrumenter's data built from an Akka version and a fixed
 * Scala 2.13.8 into a fresh transformer builder, then reads back the target class names in the
 * order they were added, with the fusing package prefix removed.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The generated names that the mapAsync weaving targets, by Akka and Scala version.
 */
class MapAsyncNamesTest {

    /**
     * Package path of the fused stage classes, removed from each name so the expected lists stay
     * short.
     */
    private static final String FUSING = "akka/stream/impl/fusing/";

    private static List<String> targets(TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> adder, String akkaVersion) {
        // No support jar names are given; only the Akka version changes between cases, and the
        // Scala version is fixed.
        AkkaStreamInstrumenter.AkkaStreamInstrumenterData data = new AkkaStreamInstrumenter.AkkaStreamInstrumenterData(
                new String[0], new Version(akkaVersion), new Version("2.13.8"));
        return adder.addTransformers(new AgentBuilder.TransformerBuilder.Default(), data).getTransformers()
                .stream().map(mapping -> mapping.name.replace(FUSING, "")).collect(Collectors.toList());
    }

    @Test
    void mapAsyncLogicClassByAkkaVersion() {
        // MapAsync always yields two targets, Holder and one anonymous class, whose number moves
        // with the Akka version: 23 at 2.5.7, 24 at 2.5.8, 25 at 2.5.18, 30 at 2.6.20 and back to
        // 29 at 2.7.0.
        assertEquals(List.of("MapAsync$Holder", "MapAsync$$anon$23"), targets(MapAsyncInstrumenter.instance, "2.5.7"));
        assertEquals(List.of("MapAsync$Holder", "MapAsync$$anon$24"), targets(MapAsyncInstrumenter.instance, "2.5.8"));
        assertEquals(List.of("MapAsync$Holder", "MapAsync$$anon$25"), targets(MapAsyncInstrumenter.instance, "2.5.18"));
        assertEquals(List.of("MapAsync$Holder", "MapAsync$$anon$30"), targets(MapAsyncInstrumenter.instance, "2.6.20"));
        assertEquals(List.of("MapAsync$Holder", "MapAsync$$anon$29"), targets(MapAsyncInstrumenter.instance, "2.7.0"));
    }

    @Test
    void mapAsyncUnorderedLogicClassByAkkaVersion() {
        // mapAsyncUnordered has a single anonymous class target, numbered 24 at 2.5.0 up to 31 at
        // 2.5.19 and 30 at 2.7.0.
        assertEquals(List.of("MapAsyncUnordered$$anon$24"), targets(MapAsyncUnorderedInstrumenter.instance, "2.5.0"));
        assertEquals(List.of("MapAsyncUnordered$$anon$25"), targets(MapAsyncUnorderedInstrumenter.instance, "2.5.9"));
        assertEquals(List.of("MapAsyncUnordered$$anon$26"), targets(MapAsyncUnorderedInstrumenter.instance, "2.5.10"));
        assertEquals(List.of("MapAsyncUnordered$$anon$31"), targets(MapAsyncUnorderedInstrumenter.instance, "2.5.19"));
        assertEquals(List.of("MapAsyncUnordered$$anon$30"), targets(MapAsyncUnorderedInstrumenter.instance, "2.7.0"));
    }

    @Test
    void privateMemberNamesByScalaVersion() {
        // Base name without the trailing number; the member name methods below only need the class
        // prefix.
        String anon = FUSING + "MapAsync$$anon";
        // On Scala 2.11 a reachable private method carries its class path with each slash turned
        // into a dollar, then $$ and the name: akka/stream/impl/fusing/MapAsync$$anon plus pushOne
        // gives akka$stream$impl$fusing$MapAsync$$anon$$pushOne.
        assertEquals("akka$stream$impl$fusing$MapAsync$$anon$$pushOne",
                new cinnamon.agent.core.scala.Class(new Version("2.11.12"), anon).getReachablePrivateMethod("pushOne"));
        // On Scala 2.12 the same kind of lookup keeps the plain method name.
        assertEquals("pushNextIfPossible",
                new cinnamon.agent.core.scala.Class(new Version("2.12.17"), anon).getPublicToPrivateMethod("pushNextIfPossible"));
        // Given parameter and return descriptors, the result is the name followed by (params) and
        // the return type.
        assertEquals("futureCompleted(Lscala/util/Try;)V",
                new cinnamon.agent.core.scala.Class(new Version("2.13.8"), FUSING + "MapAsyncUnordered$$anon")
                        .getPublicToPrivateMethod("futureCompleted", "Lscala/util/Try;", "V"));
    }
}
