/*
 * Checks where library filters find a version when the usual class gives none, and that a filter
 * acts only once. A Resources wrapper over the test class path can hide named resources, or serve
 * them from a chosen path with this test class's own bytes. Recorded versions are read from
 * CoreAgent's private static map, which is shared by every test in this JVM.
 */
package cinnamon.agent.library;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaTransformerFilter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.lagom.LagomTransformerFilter;
import cinnamon.agent.play.PlayAhcWSInstrumenter.PlayAhcWSTransformerFilter;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Where the filters find versions when the first place has none, and that each decides once.
 */
class LibraryFilterTest {

    private final Resources classPath = Resources.of(getClass().getClassLoader());

    /**
     * The test class path with some resources hidden and others given a path of their own.
     */
    private Resources resources(Map<String, String> paths, String... hidden) {
        // Hidden names read as absent; mapped names still read as present, but only the path is
        // the chosen one.
        return new Resources() {
            @Override
            public byte[] getBytes(String resource) {
                if (Arrays.asList(hidden).contains(resource)) return null;
                // A mapped resource returns this test class's bytes, not the library's, so only
                // its path is left to carry the version.
                return paths.containsKey(resource) ? classPath.getBytes("cinnamon/agent/library/LibraryFilterTest.class") : classPath.getBytes(resource);
            }

            @Override
            public String getResourcePath(String resource) {
                return paths.containsKey(resource) ? paths.get(resource) : classPath.getResourcePath(resource);
            }

            @Override
            public void addClass(String className, byte[] bytes) {
                classPath.addClass(className, bytes);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> recorded() throws Exception {
        // The map is private, so reflection is used to read it; it is static, so values stay there
        // across tests.
        Field versions = CoreAgent.class.getDeclaredField("moduleVersions");
        versions.setAccessible(true);
        return (Map<String, String>) versions.get(null);
    }

    @Test
    void alpakkaKafkaFallsBackToTheAkkaManifest() throws Exception {
        AlpakkaKafkaTransformerFilter filter = new AlpakkaKafkaTransformerFilter(
                "akka/kafka/internal/BaseSingleSourceLogic", "cnmPush()V", Collections.emptyList());
        // Akka's Kafka Version$ class is hidden, so the filter cannot take the version from it;
        // the recorded alpakka-kafka version must still come out as 2.1.1.
        filter.filter(resources(Collections.emptyMap(), "akka/kafka/Version$.class"), "akka/kafka/ConsumerSettings");
        assertEquals("2.1.1", recorded().get("alpakka-kafka"));
    }

    @Test
    void playAhcWsFallsBackToTheJarName() throws Exception {
        PlayAhcWSTransformerFilter filter = new PlayAhcWSTransformerFilter("play/libs/ws/ahc/AhcWSClient", "getInstrumentation()V", Collections.emptyList());
        // The class path is given as a jar named play-ahc-ws_2.13-2.8.19.jar, and 2.8.19 is what
        // must be recorded.
        filter.filter(resources(Map.of("play/libs/ws/ahc/AhcWSClient.class",
                "jar:file:/lib/play-ahc-ws_2.13/2.8.19/play-ahc-ws_2.13-2.8.19.jar!/play/libs/ws/ahc/AhcWSClient.class")), "play/libs/ws/ahc/AhcWSClient");
        assertEquals("2.8.19", recorded().get("play-ahc-ws"));
    }

    @Test
    void lagomFallsBackToTheLagomApiJarName() {
        // The lagom-api jar name lagom-api_2.13-1.6.4.jar yields 1.6.4.
        Resources lagomApi = resources(Map.of("com/calvotor/lagom/internal/api/Execution$.class",
                "jar:file:/lib/lagom-api_2.13-1.6.4.jar!/com/calvotor/lagom/internal/api/Execution$.class"));
        assertEquals(Optional.of(new Version("1.6.4")), LagomTransformerFilter.getLagomVersion(lagomApi));
        // On the real test class path no such jar exists, so the result is empty.
        assertEquals(Optional.empty(), LagomTransformerFilter.getLagomVersion(classPath));
    }

    @Test
    void aSecondClassUnderTheSamePrefixAddsNothing() {
        AgentBuilder.TransformerFilter filter = new AkkaHttpInstrumenter.AkkaHttpTransformerFilter("akka/http/scaladsl/HttpExt",
                "cnmHasInstrumentation()Z", Collections.singletonList(HttpExtInstrumenter.instance));
        // The first call, for a class under the prefix, returns one transformer from the single
        // instrumenter given.
        assertEquals(1, filter.filter(classPath, "akka/http/scaladsl/Http$").size());
        // A second call on the same filter returns nothing, since the decision is made only once.
        assertTrue(filter.filter(classPath, "akka/http/scaladsl/HttpExt").isEmpty());
    }
}
